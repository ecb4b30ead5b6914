/*
 * Collects change entries into the message of an AlertDialog.Builder titled with the version name.
 * Header entries are placed between newlines, and other entries become "- " lines only when their
 * AppType matches the running edition. The three setters attach close, rate and feedback buttons
 * to the builder, so they take effect only if called before show(), which builds and displays the
 * dialog.
 */
package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalnovio.musicpa.data.WhatsNewVersion;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class WhatsNewPopup {
	AlertDialog.Builder alert = null;

	public WhatsNewPopup(Context context, String versionName,
			ArrayList<WhatsNewVersion.WhatsNewElement> whatsNewList) {

		alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getString(R.string.whatsnew_in_v)+versionName);

		StringBuilder message = new StringBuilder();
		for (WhatsNewVersion.WhatsNewElement e : whatsNewList) {
			// Headers are always shown, whatever the edition.
			if (e.Header) {
				message.append('\n');
				message.append(e.getDescription(context));
				message.append('\n');
			} else {
				// Both is always listed, Paid only in the non-free edition and Free only in the
				// free one.
				if (e.PaidOnly == WhatsNewVersion.AppType.Both
						|| (!Settings.isFreeVersion(context) && e.PaidOnly == WhatsNewVersion.AppType.Paid)
						|| (Settings.isFreeVersion(context) && e.PaidOnly == WhatsNewVersion.AppType.Free)) {
					message.append("- ");
					message.append(e.getDescription(context));
					message.append('\n');
				}
			}
		}

		alert.setMessage(message.toString());
	}

	public void show() {
		alert.show();
	}

	public void setOnCloseListener(final DialogInterface.OnClickListener listener) {
		// Close is the negative button, rate the neutral one and feedback the positive one.
		alert.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						listener.onClick(dialog, whichButton);
					}
				});
	}

	public void setOnRateListener(final DialogInterface.OnClickListener listener) {
		alert.setNeutralButton(R.string.rate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						listener.onClick(dialog, whichButton);
					}
				});
	}

	public void setOnFeedbackListener(final DialogInterface.OnClickListener listener) {
		alert.setPositiveButton(R.string.feedback,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						listener.onClick(dialog, whichButton);
					}
				});
	}
}
