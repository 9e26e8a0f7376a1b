/*
 * Dialog button handler whose click closes the dialog that raised it, whichever button index is
 * passed.
 */
package com.alretra.game;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	private GameActivity activity;

	DismissClickListener(final GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

			dialog.dismiss();

	}

}
