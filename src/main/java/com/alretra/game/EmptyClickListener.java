/*
 * Dialog button handler with an empty onClick, for buttons whose click needs no action of its own.
 */
package com.alretra.game;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {

	private GameActivity activity;

	EmptyClickListener(final GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

	}

}
