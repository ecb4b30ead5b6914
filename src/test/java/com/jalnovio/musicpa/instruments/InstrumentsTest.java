/*
 * Robolectric UI tests drive the on-screen instruments by sending made-up touch events to the
 * activity at computed window positions, then check the view class, the set of pressed keys and
 * the notes written to the active section's tracks. openWriteNotes goes from Home to Write Notes
 * for a track, and instrument() finds the instrument container by its "keyboard" tag. keyOnScreen
 * picks a key where a touch can land, and touch, slide and secondFinger build the gestures. The
 * touch helpers share downTime, so an ACTION_DOWN must come first for later MOVE, UP or pointer
 * events to join that gesture.
 */
package com.jalnovio.musicpa.instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * The on-screen instruments (job 61), played on Write Notes, which writes the touched keys into
 * the track when they are let go.
 */
public class InstrumentsTest extends AppTestBase {

    /**
     * Goes through every track twice, right-handed and then left-handed. The menu item selected at
     * the end of the first pass is what makes the second pass find the Lefty classes, and the
     * second pass selects the item once more.
     */
    @Test
    public void everyInstrumentDrawsAndReportsTouchedKeys() {
        String[] tracks = {"Piano", "Guitar", "Bass", "Drums"};
        // The row is the hand and the column the track index; Piano maps to Keyboard in both rows.
        Class<?>[][] kinds = {{Keyboard.class, Guitar.class, BassGuitar.class, Drums.class},
                {Keyboard.class, LeftyGuitar.class, LeftyBassGuitar.class, LeftyDrums.class}};
        // The note each track is expected to write. keys holds the id of the view to touch, which
        // equals the MIDI note number except for the drums, where the snare view is found by
        // resource id and writes 38.
        int[] notes = {60, 60, 45, 38};
        int[] keys = {60, 60, 45, R.id.drums_snare};
        for (int hand = 0; hand < 2; hand++) {
            for (int t = 0; t < tracks.length; t++) {
                openWriteNotes(tracks[t]);
                View instrument = (View) instrument().getInstrument();
                assertEquals(kinds[hand][t], instrument.getClass());
                // Bitmap.createBitmap rejects a zero width or height, so drawing needs an
                // instrument that has already been laid out.
                instrument.draw(new Canvas(Bitmap.createBitmap(instrument.getWidth(), instrument.getHeight(), Bitmap.Config.ARGB_8888)));

                View key = keyOnScreen(instrument, keys[t]);
                touch(key, MotionEvent.ACTION_DOWN);
                // One key is pressed while the finger is down, and none after it lets go.
                assertEquals(1, instrument().getInstrument().getAllPressedKeys().size());
                touch(key, MotionEvent.ACTION_UP);
                assertEquals(0, instrument().getInstrument().getAllPressedKeys().size());
                // The track index doubles as the channel read back, so Piano is channel 0 and
                // Drums channel 3; n=1 is the last note written.
                assertEquals(tracks[t], notes[t], note(t, 1));
                activity.onBackPressed();
                idle();
            }
            // Left-handed is offered on the stringed instruments and the drums.
            openWriteNotes("Guitar");
            // menuItem builds a fresh menu, so this visibility is for the Guitar track now open.
            MenuItem leftHanded = menuItem(R.id.application_settings_lefthanded);
            assertTrue(leftHanded.isVisible());
            activity.onOptionsItemSelected(leftHanded);
            idle();
            activity.onBackPressed();
            idle();
        }
    }

    /**
     * The first slide, from C to D with glissando on, leaves 60 then 62 as the track's last two
     * notes. After the menu item is selected, the slide from D to C writes 62 again, so the track
     * ends 60, 62, 62 and both reads give 62.
     */
    @Test
    public void glissandoSlidesAcrossKeys() {
        openWriteNotes("Piano");
        View keyboard = (View) instrument().getInstrument();
        View c = keyOnScreen(keyboard, 60), d = keyOnScreen(keyboard, 62);
        slide(c, d);
        assertEquals(60, note(0, 2));
        assertEquals(62, note(0, 1));
        // Glissando is on from the start; switched off, the key first touched keeps the finger.
        activity.onOptionsItemSelected(menuItem(R.id.application_settings_glissando));
        slide(d, c);
        assertEquals(62, note(0, 2));
        assertEquals(62, note(0, 1));
    }

    @Test
    public void glissandoSecondFingerActsOnItsOwnKey() {
        openWriteNotes("Piano");
        View keyboard = (View) instrument().getInstrument();
        View c = keyOnScreen(keyboard, 60), g = keyOnScreen(keyboard, 67);
        assertTrue(menuItem(R.id.application_settings_glissando).isChecked());
        // MIDI recording starts before the first touch, so the expected list begins with C's
        // note-on.
        recordMidi();
        touch(c, MotionEvent.ACTION_DOWN);
        secondFinger(c, g, MotionEvent.ACTION_POINTER_DOWN);
        secondFinger(c, g, MotionEvent.ACTION_POINTER_UP);
        // G sounds on its own and only G gets a note-off; C, still held, gets none.
        assertEquals("[sendNoteOn[0, 60, 100, 0], sendNoteOn[0, 67, 100, 0], sendNoteOff[0, 67, 100, 0]]", midi.toString());
    }

    /** With the first finger on the first key, the second goes down on (or up from) the second key. */
    private void secondFinger(View first, View second, int action) {
        // Pointer 0 stays on the first key and pointer 1 sits on the second.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        View[] keys = {first, second};
        for (int i = 0; i < 2; i++) {
            int[] xy = new int[2];
            keys[i].getLocationInWindow(xy);
            ids[i].id = i;
            // Same x rule as touch(View, int): 10 px inside the key and at least 40 px from the
            // window's left edge.
            at[i].x = Math.max(xy[0], 30) + 10;
            at[i].y = xy[1] + keys[i].getHeight() / 2f;
        }
        // downTime from the last ACTION_DOWN keeps this event in that gesture. Index 1, shifted
        // into the pointer-index bits, makes POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /**
     * The finger goes down on from, moves onto to and lifts there, all in one gesture.
     */
    private void slide(View from, View to) {
        touch(from, MotionEvent.ACTION_DOWN);
        touch(to, MotionEvent.ACTION_MOVE);
        touch(to, MotionEvent.ACTION_UP);
    }

    @Test
    public void scrollBarScrollsTheInstrument() {
        openWriteNotes("Piano");
        ScrollableInstrument scroller = instrument();
        // The bar is the second child of the scroller's first child.
        View bar = ((ViewGroup) scroller.getChildAt(0)).getChildAt(1);
        assertTrue(bar instanceof InstrumentScrollBar);
        int before = scroller.getScrollX();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        // Drags across the bar's vertical middle in 40 px steps: DOWN at x=200, MOVE at 160, 120
        // and 80, UP at 40. That is 160 px to the left in all, after which scrollX must have grown
        // by more than 100.
        for (int i = 0; i <= 4; i++)
            touch(200 - 40 * i, y, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
        assertTrue(scroller.getScrollX() > before + 100);
        // back to where a new instrument starts
        scroller.scrollToDefaultBase();
        idle();
        assertEquals(before, scroller.getScrollX());
    }

    /** The item of the options menu as the activity makes it. */
    private MenuItem menuItem(int id) {
        // A fresh RoboMenu filled by onCreateOptionsMenu, so visibility and checked state are what
        // the activity sets at this moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** From Home, with the help overlay tapped away: picks the track, then Write Notes. */
    private void openWriteNotes(String track) {
        // Waits 300 ms, then taps the help overlay at most 30 times while it stays visible, so it
        // cannot block the clicks that follow.
        idle(300);
        for (int i = 0; i < 30 && view(R.id.assistant_detail_help).getVisibility() == View.VISIBLE; i++)
            click(R.id.assistant_detail_help);
        click(R.id.home_track_instrument);
        clickText(track);
        clickText(activity.getString(R.string.activity_writenotes));
    }

    private ScrollableInstrument instrument() {
        // Looked up again on each call, so it follows whichever Write Notes screen is open.
        return (ScrollableInstrument) activity.getWindow().getDecorView().findViewWithTag("keyboard");
    }

    /** The note written n-th from the end of the channel's track in the active section. */
    private int note(int channel, int n) {
        // The path runs through the Write Notes item's library: active song, then active section,
        // then the track at the channel index.
        NoteTrack track = (NoteTrack) AssistantContent.getItemById(AssistantContent.AssistantIds.WriteNotes)
                .helper.getLibrary().getActiveSong().getActiveSection().get(channel);
        // n=1 is the last note. A track with fewer than n notes gives -1, which no expected note
        // in these tests equals.
        return track.size() < n ? -1 : track.get(track.size() - n).Note;
    }

    /**
     * Time of the latest ACTION_DOWN, shared by every later event of that gesture, including
     * secondFinger's.
     */
    private long downTime;

    /** Touches the key 10 px in from its left edge, or from the left of the screen. */
    private void touch(View key, int action) {
        int[] at = new int[2];
        key.getLocationInWindow(at);
        // x = max(left, 30) + 10, so a key starting off-screen at x=-50 is touched at 40 and one
        // at 100 is touched at 110; y is the key's vertical middle.
        touch(Math.max(at[0], 30) + 10, at[1] + key.getHeight() / 2f, action);
    }

    private void touch(float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN starts a new gesture time; MOVE and UP keep it.
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        // Idling after each event lets the UI handle it before the next one is sent.
        idle();
    }

    /** A key with this id that can be touched: the right 30 px of the screen open the side panel. */
    private View keyOnScreen(View v, int id) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A depth-first search returns the first view with this id whose right edge is past x=40
        // and whose touch point, worked out as in touch(), is left of the window's last 30 px. For
        // example, a key at x=-20 that is 50 px wide ends at 30, so it is skipped and a later view
        // with the same id is tried. The result is null if no view qualifies.
        if (v.getId() == id && at[0] + v.getWidth() > 40 && Math.max(at[0], 30) + 10 < activity.getWindow().getDecorView().getWidth() - 30)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = keyOnScreen(((ViewGroup) v).getChildAt(i), id);
                if (f != null)
                    return f;
            }
        return null;
    }
}
