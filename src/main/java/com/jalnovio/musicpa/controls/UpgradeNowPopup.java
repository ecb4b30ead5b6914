package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.britevio.musicpa.R;

/**
 * Tells the free version's user that a feature is only in the paid app, and offers to open its
 * store page.
 */
public class UpgradeNowPopup {
	AlertDialog.Builder alert = null;

	public UpgradeNowPopup(final Context context, String featureName) {
		alert = new AlertDialog.Builder(context);

		alert.setTitle(R.string.upgrade_now);
		alert.setMessage(featureName + context.getString(R.string.not_available_in_free_suffix));

		// The store page of the paid app, as on the About screen.
		alert.setPositiveButton(R.string.upgrade_now,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.britevio.musicpa")));
					}
				});
		alert.setNegativeButton(R.string.no_thanks, null);
	}

	public void show() {
		alert.show();
	}
}
