/*
 * Opens About from the activity's menu and checks what the free build shows there: the licence
 * text, the upgrade block that is visible, and the link that block carries.
 */
package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.R;

import org.junit.Test;

/** About (job 54), opened from the menu of the free app. */
public class AboutTest extends AppTestBase {

    @Test
    public void showsLicencesAndUpgradeLink() {
        // The shadow fires the menu item as if it had been chosen, and idle() lets the screen
        // change it causes finish.
        shadowOf(activity).clickMenuItem(R.id.application_settings_about);
        idle();

        assertEquals(activity.getString(R.string.activity_about), activity.getTitle());
        TextView licences = view(R.id.about_activity_midi_copyright);
        assertTrue(licences.getText().toString().contains("Apache License, Version 2.0"));
        assertEquals(View.VISIBLE, view(R.id.about_activity_upgrade_details).getVisibility());
        TextView upgrade = view(R.id.about_activity_upgrade);
        // The upgrade text is Spanned, so its first URLSpan holds the store link, while the
        // visible text is only the label.
        URLSpan[] links = ((Spanned) upgrade.getText()).getSpans(0, upgrade.length(), URLSpan.class);
        assertEquals("https://play.google.com/store/apps/details?id=com.britevio.musicpa", links[0].getURL());
        assertEquals("Upgrade Now!", upgrade.getText().toString().trim());
    }
}
