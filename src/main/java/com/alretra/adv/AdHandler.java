/*
 * Handler that turns message codes into calls on the ad view on the thread whose Looper it was
 * created on: 1 shows the next ad, 2 reports the shared stats, 3 fetches the ad list, and 4 clears
 * the stats.
 */
package com.alretra.adv;

import android.os.Handler;
import android.os.Message;

final class AdHandler extends Handler {
	private DdyAdvView adView;

	AdHandler(DdyAdvView adView) {
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			adView.showNextAd();
			break;
		case 2:
			adView.reportServicePvs(DdyAdvView.serviceStats);
			break;
		case 3:
			adView.requestAdList();
			break;
		case 4:
			DdyAdvView.serviceStats.clear();
		}
	}
}
