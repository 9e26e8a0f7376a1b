package com.alretra.game;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler {

	private GameActivity activity;

	GameHandler(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		// Only code 1002, the update answer, is handled, showing the update dialog on this handler's
		// thread. Other codes are ignored.
		switch (message.what) {
		case 1002:
			GameActivity.showUpdateDialog(activity);
			break;
		}
	}
}
