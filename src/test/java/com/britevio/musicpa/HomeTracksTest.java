/*
 * Checks the track list opened from Home's instrument button. A plain tap on a track name makes
 * that track the only active one and closes the list. The edit icon in the next column adds a
 * track to the active set. row() opens the list when it is closed and returns a cell by column and
 * row, and tracks() returns null once the list is gone.
 */
package com.britevio.musicpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovio.musicpa.controls.SongTracksView;
import com.jalnovio.musicpa.data.Song;

import org.junit.Test;

import java.util.Arrays;

/** Job 17: picking the active track(s) on Home, and Back closing the track list (job 12). */
public class HomeTracksTest extends AppTestBase {

    @Test
    public void tapPicksOneTrackAndTheEditIconAddsAnother() {
        assertTrue(view(R.id.chords_detail).isShown());
        row(1, 3).performClick(); // the name "Drums"
        // Lets 600 ms pass, so delayed work such as closing the list has run before tracks() is
        // checked for null.
        idle(600);
        assertNull(tracks());
        assertEquals("[3]", Arrays.toString(song().getActiveChannelIndices()));
        assertEquals("Drums", text(R.id.home_track_instrument));
        assertNull(view(R.id.chords_detail));
        assertTrue(view(R.id.home_track_samples).isEnabled());

        // row() reopens the list; with two active tracks the label gains a plus and the samples
        // button is disabled.
        row(2, 0).performClick(); // the edit icon of "Piano"
        assertEquals("[3, 0]", Arrays.toString(song().getActiveChannelIndices()));
        assertEquals("Drums+", text(R.id.home_track_instrument));
        assertFalse(view(R.id.home_track_samples).isEnabled());

        activity.onBackPressed();
        idle(600);
        assertNull(tracks());
        assertEquals(activity.getString(R.string.activity_home), activity.getTitle());
    }

    @Test
    public void longPressOnTheOnlyActiveTrackKeepsItOnce() {
        // A long press on track 0, already the only active track, must leave it active exactly
        // once, neither removed nor listed twice.
        row(1, 0).performLongClick();
        idle(600);
        assertEquals("[0]", Arrays.toString(song().getActiveChannelIndices()));
        assertEquals("Piano", text(R.id.home_track_instrument));
    }

    @Test
    public void editIconOnTheOnlyActiveTrackKeepsItOnce() {
        row(2, 0).performClick(); // the edit icon of "Piano"
        assertEquals("[0]", Arrays.toString(song().getActiveChannelIndices()));
        assertEquals("Piano", text(R.id.home_track_instrument));
    }

    /** Opens the track list from Home's instrument button, if not open, and returns a cell. */
    private View row(int column, int row) {
        if (tracks() == null)
            click(R.id.home_track_instrument);
        // Each column of the track view is a ViewGroup whose children are the per-track cells, so
        // row(2, 0) is the edit icon of track 0.
        return ((ViewGroup) tracks().getChildAt(column)).getChildAt(row);
    }

    private SongTracksView tracks() {
        return find(view(R.id.assistant_detail_container), SongTracksView.class);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static Song song() {
        return library().getActiveSong();
    }
}
