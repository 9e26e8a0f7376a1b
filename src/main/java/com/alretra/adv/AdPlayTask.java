/*
 * On each timer tick, posts message 1 so the handler shows the next ad.
 */
package com.alretra.adv;

import java.util.TimerTask;

final class AdPlayTask extends TimerTask {

	private DdyAdvView adView;

	AdPlayTask(DdyAdvView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		DdyAdvView.handler.sendEmptyMessage(1);
	}
}
