/*
 * Walks the app's navigation: the first-run help overlay, the Home buttons and the drawer entries
 * each opening a screen, and Back or Up returning. assertShows() checks that a screen is shown in
 * three ways: the title equals the item's content string, its helper is active, and its view is
 * shown. The help text is read from the overlay's private mHelpText by reflection. frames() moves
 * the drawer's slide along, since Robolectric draws no frames.
 */
package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.britevio.musicpa.AssistantContent.AssistantIds;
import com.britevio.musicpa.AssistantContent.AssistantItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1/18 (first-run help), 2/16 (Home buttons and the drawer list open screens) and 12 (Up
 * and Back).
 */
public class NavigationTest extends AppTestBase {

    @Test
    public void firstRunHelpStepsThroughHintsOnce() {
        View overlay = view(R.id.assistant_detail_help);
        // Lets 250 ms pass so the delayed first-run help has appeared before its visibility is
        // read.
        idle(250);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(activity.getString(R.string.help_app), helpText(overlay));
        overlay.performClick();
        idle();
        assertEquals(activity.getString(R.string.help_app_help), helpText(overlay));
        overlay.performClick();
        idle();
        assertEquals(activity.getString(R.string.help_app_library), helpText(overlay));
        // Steps through the remaining hints; the cap of 10 clicks ends the loop even if the
        // overlay stays visible, and the check below then fails.
        for (int i = 0; i < 10 && overlay.getVisibility() == View.VISIBLE; i++)
            overlay.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // The next start is no first run: no help.
        activity = Robolectric.buildActivity(AssistantListActivity.class).setup().get();
        // A second activity on the same stored state is no first run, so its overlay stays hidden
        // even after 300 ms.
        idle(300);
        assertEquals(View.INVISIBLE, view(R.id.assistant_detail_help).getVisibility());
    }

    @Test
    public void homeButtonsOpenScreensAndBackReturnsHome() {
        // Each pair links a Home button id to the screen it must open; after every screen, Back
        // must return Home.
        Object[][] buttons = {
                {R.id.home_song_library, AssistantIds.Library}, {R.id.home_song_song, AssistantIds.Song},
                {R.id.home_song_midi, AssistantIds.PlayMidi}, {R.id.home_track_samples, AssistantIds.Sounds},
                {R.id.freeplay_detail, AssistantIds.FreePlay}, {R.id.writenotes_detail, AssistantIds.WriteNotes},
                {R.id.drawnotes_detail, AssistantIds.SheetEditor}, {R.id.chords_detail, AssistantIds.LookupChord},
                {R.id.scales_detail, AssistantIds.DeriveChord}, {R.id.detectchord_detail, AssistantIds.DetectChord}};
        for (Object[] button : buttons) {
            click((Integer) button[0]);
            assertShows(AssistantContent.getItemById((AssistantIds) button[1]));
            activity.onBackPressed();
            idle();
            assertShows(AssistantContent.getItemById(AssistantIds.Home));
        }
    }

    @Test
    public void upOpensDrawerWhoseEntriesOpenScreens() {
        DrawerLayout drawer = view(R.id.drawer_layout);
        // android.R.id.home is the Up item, and the activity must report it as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(11, list.getCount());
        // Entries are clicked from last to first, and each click must show that entry's screen.
        for (int i = list.getCount() - 1; i >= 0; i--) {
            Shadows.shadowOf(list).performItemClick(i);
            idle();
            assertShows((AssistantItem) list.getItemAtPosition(i));
        }
        frames(drawer);
        // After the entry clicks and the frames, the drawer must no longer be visible.
        assertFalse(drawer.isDrawerVisible(Gravity.START));
    }

    private void assertShows(AssistantItem item) {
        assertEquals(activity.getString(item.content), activity.getTitle());
        assertTrue(item.helper.isActive());
        assertTrue(item.helper.getView().isShown());
    }

    /** The drawer slides on draw frames, which Robolectric doesn't draw: let them pass. */
    private void frames(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            // Each computeScroll moves the slide a step; 40 rounds of 16 ms, about 640 ms, give it
            // time to finish.
            drawer.computeScroll();
            idle(16);
        }
    }

    private static String helpText(View overlay) {
        return ((String) ReflectionHelpers.getField(overlay, "mHelpText")).trim();
    }
}
