/*
 * Timer task that, on each run, passes the activity's static servicePvList to
 * serverReporter.reportLive on the timer's thread.
 */
package com.alretra.game;

import java.util.TimerTask;

final class ScheduledMessageTask extends TimerTask {

	private GameActivity activity;

	ScheduledMessageTask(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.serverReporter.reportLive(GameActivity.servicePvList);
	}
}
