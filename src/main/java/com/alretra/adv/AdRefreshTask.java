/*
 * On each timer tick, posts message 2 so the handler reports service stats.
 */
package com.alretra.adv;

import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {
	private DdyAdvView adView;

	AdRefreshTask(DdyAdvView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		DdyAdvView.handler.sendEmptyMessage(2);
	}
}
