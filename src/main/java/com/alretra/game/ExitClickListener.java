package com.alretra.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitClickListener implements DialogInterface.OnClickListener {
	private GameActivity activity;
	private final int keyCode;
	private final KeyEvent keyEvent;

	ExitClickListener(final GameActivity activity, final int keyCode , final KeyEvent keyEvent) {
		this.activity = activity;
		this.keyCode = keyCode;
		this.keyEvent = keyEvent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The stored key event is replayed first so that the render loop stops before the ad view's
		// timers stop and the activity finishes.
		activity.surfaceView.onKeyDown(keyCode, keyEvent);
		activity.advView.stopTimers();
		activity.finish();
	}
}
