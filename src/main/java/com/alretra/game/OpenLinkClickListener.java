/*
 * Dialog button handler that opens ResponseParser.apkUrl through an ACTION_VIEW intent, so the
 * system picks an app for the link. The URL is read when the button is clicked, not when the
 * listener is built.
 */
package com.alretra.game;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import com.alretra.network.ResponseParser;

final class OpenLinkClickListener implements DialogInterface.OnClickListener {

	private GameActivity activity;

	OpenLinkClickListener(GameActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri uri = Uri.parse(ResponseParser.apkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

}
