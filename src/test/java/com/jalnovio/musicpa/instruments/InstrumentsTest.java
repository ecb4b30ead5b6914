package com.jalnovio.musicpa.instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;

/**
 * The on-screen instruments (job 61) on Write Notes, which writes each touched key into the
 * track once it is released.
 */
public class InstrumentsTest extends AppTestBase {

    @Test
    public void everyInstrumentDrawsAndReportsTouchedKeys() {
        String[] tracks = {"Piano", "Guitar", "Bass", "Drums"};
        Class<?>[][] kinds = {{Keyboard.class, Guitar.class, BassGuitar.class, Drums.class},
                {Keyboard.class, LeftyGuitar.class, LeftyBassGuitar.class, LeftyDrums.class}};
        int[] notes = {60, 60, 45, 38};
        int[] keys = {60, 60, 45, R.id.drums_snare}; 
        for (int hand = 0; hand < 2; hand++) {
            for (int t = 0; t < tracks.length; t++) {
                openWriteNotes(tracks[t]);
                View instrument = (View) instrument().getInstrument();
                assertEquals(kinds[hand][t], instrument.getClass());
                Bitmap bitmap = Bitmap.createBitmap(instrument.getWidth(), instrument.getHeight(), Bitmap.Config.ARGB_8888);
                instrument.draw(new Canvas(bitmap));

                System.out.println("drawn " + tracks[t]);
                View key = keyOnScreen(instrument, keys[t]);
                touch(key, MotionEvent.ACTION_DOWN, 0.5f);
                assertEquals(1, instrument().getInstrument().getAllPressedKeys().size());
                touch(key, MotionEvent.ACTION_UP, 0.5f);
                assertEquals(tracks[t] + hand, notes[t], lastNote(t));
                activity.onBackPressed();
                idle();
            }
            // Left-handed is offered on the stringed instruments and the drums.
            openWriteNotes("Guitar");
            MenuItem leftHanded = menuItem(R.id.application_settings_lefthanded);
            assertTrue(leftHanded.isVisible());
            activity.onOptionsItemSelected(leftHanded);
            idle();
            activity.onBackPressed();
            idle();
        }
    }

    /** The item of the options menu as the activity makes it. */
    private MenuItem menuItem(int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void openWriteNotes(String track) {
        idle(300);
        for (int i = 0; i < 30 && view(R.id.assistant_detail_help).getVisibility() == View.VISIBLE; i++)
            click(R.id.assistant_detail_help);
        System.out.println("help " + view(R.id.assistant_detail_help).getVisibility() + " " + track);
        click(R.id.home_track_instrument);
        clickText(track);
        clickText(activity.getString(R.string.activity_writenotes));
    }

    private ScrollableInstrument instrument() {
        return (ScrollableInstrument) activity.getWindow().getDecorView().findViewWithTag("keyboard");
    }

    private int lastNote(int channel) {
        NoteTrack track = (NoteTrack) AssistantContent.getItemById(AssistantContent.AssistantIds.WriteNotes)
                .helper.getLibrary().getActiveSong().getActiveSection().get(channel);
        return track.isEmpty() ? -1 : track.get(track.size() - 1).Note;
    }

    private long downTime;

    /** Touches the screen at a point across the view (0 left edge .. 1 right edge), half way down. */
    private void touch(View v, int action, float across) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action,
                at[0] + v.getWidth() * across, at[1] + v.getHeight() / 2f, 0));
        idle();
    }

    private View keyOnScreen(View v, int id) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2;
        if (v.getId() == id && x > 0 && x < activity.getWindow().getDecorView().getWidth())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = keyOnScreen(((ViewGroup) v).getChildAt(i), id);
                if (f != null)
                    return f;
            }
        return null;
    }

    private void clickText(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup) // the last match is the one on top
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }
}
