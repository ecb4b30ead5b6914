/*
 * Fills in the about page's text views: the upgrade details and a store link appear only when
 * Settings reports the free version and are hidden otherwise, while the library license notices
 * are always shown as tappable HTML links. It also keeps the page off the home screen and files it
 * under the Tools helper type.
 */
package com.jalnovio.musicpa.helpers;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

public class AboutHelper extends HelperBase {

	@Override
	public boolean onHomeScreen() { return false; }

	@Override
	public void setView(View view) {
		super.setView(view);

		TextView txt = (TextView) view.findViewById(R.id.about_activity_upgrade_details);
		if (!Settings.isFreeVersion(view.getContext())) {
			txt.setVisibility(View.GONE);
		}

		txt = (TextView) view.findViewById(R.id.about_activity_upgrade);
		if (Settings.isFreeVersion(view.getContext())) {
			txt.setText(Html.fromHtml("<a href=\"https://play.google.com/store/apps/details?id=com.britevio.musicpa\">Upgrade Now!</a><br>"));
			// The anchor in the HTML is rendered by setText, but it only responds to taps once
			// LinkMovementMethod is installed on the view.
			txt.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			txt.setVisibility(View.GONE);
		}

		txt = (TextView) view.findViewById(R.id.about_activity_midi_copyright);
		txt.setText(Html.fromHtml(
				"android-midi-lib by Jordan Sample<br><br>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a><br><br>"+
				"Android USB Midi driver by Casey Example<br><br>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a><br><br>"));
		// Same step as for the upgrade link, so the two license links can be opened.
		txt.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public HelperType getHelperType() { return HelperBase.HelperType.Tools; }

}
