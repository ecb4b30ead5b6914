/*
 * Tests the three chord tools, each opened from Home: looking up a chord by base note and name,
 * deriving chords from a scale step, and detecting a chord from tapped keys or from the
 * microphone. The helpers convert the tool's views into MIDI note numbers, so the tests compare
 * plain lists. Sound is checked through the static buffers of ShadowAudioOut: written audio
 * samples and the MIDI messages that sent() matches. A tool keeps its selections from one test to
 * the next, so a test that changes them sets them back.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.instruments.Guitar;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.jalnovio.musicpa.instruments.KeyboardKey;
import com.jalnovio.musicpa.instruments.ScrollableInstrument;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** LookupChord, DeriveChord and DetectChord, each opened from Home's tool buttons. */
public class ChordToolsTest extends ToolTestBase {

    /**
     * Unwraps the instrument held by a ScrollableInstrument view.
     */
    IInstrument instrument(int id) {
        return ((ScrollableInstrument) view(id)).getInstrument();
    }

    KeyboardKey key(int id, int note) {
        // The octave index is note/12 and the key within it is note%12; for example, note 62 is
        // key 2 of octave 5.
        return (KeyboardKey) ((Keyboard) instrument(id)).getOctaveByIndex(note / 12).getKey(note % 12);
    }

    /**
     * The instrument's pressed (lit) keys as note numbers, ready to compare with Arrays.asList.
     */
    List<Integer> lit(int id) {
        return notes(instrument(id).getAllPressedKeys());
    }

    List<Integer> track(AssistantContent.AssistantIds tool) {
        // The note track that the tool's Add button writes into, as note numbers.
        return notes(((ChordHelperBase) helper(tool)).getNoteTrack());
    }

    /** Long-presses a key and picks this item of the menu it opens. */
    void anchor(View key, int item) {
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        // The key is held for 1001 ms of idle time between down and up, so the release ends a long
        // press and the key's menu opens.
        idle(1001);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
        pick(item);
    }

    @Test
    public void lookupChordOnKeyboard() {
        open(R.id.chords_detail);
        // The tool opens on C major, which is 60, 64 and 67.
        assertEquals(Arrays.asList(60, 64, 67), lit(R.id.chords_detail_keyboard));
        pick(view(R.id.chords_detail_basenote), "D");
        pick(view(R.id.chords_detail_chord), "minor");
        assertEquals(Arrays.asList(62, 65, 69), lit(R.id.chords_detail_keyboard));

        // Tapping any key plays the chord, even key 50, which is outside it: audio is written, and
        // each chord note is sent as a note-on on channel 0 with velocity 100.
        tap(key(R.id.chords_detail_keyboard, 50));
        assertTrue(loudest(written) > 0);
        // waitFor polls until exactly three note-on messages are recorded, and only then compares
        // them.
        waitFor(() -> sent("sendNoteOn.*").size() == 3);
        assertEquals(Arrays.asList("sendNoteOn[0, 62, 100, 0]", "sendNoteOn[0, 65, 100, 0]", "sendNoteOn[0, 69, 100, 0]"), sent("sendNoteOn.*"));

        anchor(key(R.id.chords_detail_keyboard, 62), R.id.keyboardkey_chords_makebasenote);
        // Making 62 the base note moves the root down an octave, from 62 to 50, and keeps the
        // other notes.
        assertEquals(Arrays.asList(50, 65, 69), lit(R.id.chords_detail_keyboard));
        click(R.id.writechords_detail_add);
        // Add copies the lit notes into the LookupChord track as they are, including the moved
        // root.
        assertEquals(Arrays.asList(50, 65, 69), track(AssistantContent.AssistantIds.LookupChord));
    }

    @Test
    public void lookupSevenFlatNineHasTheFlatNinth() {
        open(R.id.chords_detail);
        pick(view(R.id.chords_detail_chord), "7b9");
        // The fifth note, 73, is 60 + 13: the ninth above C, lowered by one semitone.
        assertEquals(Arrays.asList(60, 64, 67, 70, 73), lit(R.id.chords_detail_keyboard));
        pick(view(R.id.chords_detail_chord), "major");  // the tool keeps its chord for the next test
    }

    @Test
    public void lookupChordOnGuitar() {
        // The track's instrument is switched to Guitar before the tool is opened, so the tool
        // shows strings and frets instead of a keyboard.
        click(R.id.home_track_instrument);
        click(withText(activity.getWindow().getDecorView(), "Guitar"));
        open(R.id.chords_detail);
        pick(view(R.id.chords_detail_basenote), "C");
        pick(view(R.id.chords_detail_chord), "major");
        Guitar guitar = (Guitar) instrument(R.id.chords_detail_keyboard);
        assertEquals(Arrays.asList(48, 52, 55, 60, 67), lit(R.id.chords_detail_keyboard));
        anchor(guitar.getStrings().get(4).getFret(3), R.id.guitarfret_chords_dontplay);
        // Once that fret is marked as not played, 48 drops out of the lit notes.
        assertEquals(Arrays.asList(52, 55, 60, 67), lit(R.id.chords_detail_keyboard));
    }

    @Test
    public void deriveChord() {
        open(R.id.scales_detail);
        // The scale tool opens on C major, 60 to 72.
        assertEquals(Arrays.asList(60, 62, 64, 65, 67, 69, 71, 72), lit(R.id.scales_detail_keyboard));
        click(R.id.writechords_detail_add);
        // Add with no progression step chosen writes nothing and shows a toast instead.
        assertEquals(activity.getString(R.string.toast_nochordselected_select_progression), ShadowToast.getTextOfLatestToast());

        pick(view(R.id.scales_detail_progression), "IV");
        SimpleSpinner chords = view(R.id.scales_detail_possiblechords);
        // Step IV of C gives F, and the list of possible chords begins with "F major" and "F 7".
        assertEquals(Arrays.asList("F major", "F 7"), Arrays.asList(chords.getEntries()).subList(0, 2));
        assertEquals(Arrays.asList(65, 69, 72), lit(R.id.scales_detail_keyboard));
        pick(view(R.id.scales_detail_possiblechords), "F 7");
        // F 7 adds 75, three semitones above 72.
        assertEquals(Arrays.asList(65, 69, 72, 75), lit(R.id.scales_detail_keyboard));

        // Tapping key 40, which is outside the chord, plays all four notes, so four note-ons are
        // awaited.
        tap(key(R.id.scales_detail_keyboard, 40));
        assertTrue(loudest(written) > 0);
        waitFor(() -> sent("sendNoteOn.*").size() == 4);
        click(R.id.writechords_detail_add);
        assertEquals(Arrays.asList(65, 69, 72, 75), track(AssistantContent.AssistantIds.DeriveChord));
    }

    @Test
    public void detectChordFromTaps() {
        open(R.id.detectchord_detail);
        SimpleSpinner chords = view(R.id.detectchord_detail_chord);
        for (int note : new int[]{60, 64, 67}) tap(key(R.id.detectchord_detail_keyboard, note));
        assertEquals(Arrays.asList(60, 64, 67), lit(R.id.detectchord_detail_keyboard));
        // Taps on C, E and G are detected as "C major" first, with "A m7" still among the
        // candidates.
        assertEquals("C major", chords.getEntries()[0]);
        assertTrue(Arrays.asList(chords.getEntries()).contains("A m7"));

        pick(view(R.id.detectchord_detail_basenote), activity.getString(R.string.first_note));
        assertEquals("C major", chords.getEntries()[0]);
        // With the first tapped note as the base, "C major" stays first and "A m7" is no longer
        // offered.
        assertFalse(Arrays.asList(chords.getEntries()).contains("A m7"));

        // The buffer is emptied so that the check on loudest(written) below sees only the sound
        // caused by picking A.
        written.clear();
        pick(view(R.id.detectchord_detail_basenote), "A");
        // Base A selects "A m7" and marks key 69 with the alternate highlight.
        assertEquals("A m7", chords.getSelectedItem());
        assertTrue(key(R.id.detectchord_detail_keyboard, 69).isHighlightedAlt());
        assertTrue(loudest(written) > 0);

        click(R.id.detectchord_detail_clear);
        // Clear empties both the lit keys and the list of chords.
        assertEquals(Arrays.asList(), lit(R.id.detectchord_detail_keyboard));
        assertEquals(0, chords.getCount());
        // the cleared chord is not added
        click(R.id.writechords_detail_add);
        assertEquals(activity.getString(R.string.toast_nochordselected_tap_notes), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), track(AssistantContent.AssistantIds.DetectChord));
    }

    @Test
    public void detectChordFromMicrophone() {
        open(R.id.detectchord_detail);
        ToggleButton listen = view(R.id.detectchord_detail_recordnotes);
        // The record button is GONE here, but performClick still runs its listener.
        assertEquals(View.GONE, listen.getVisibility());

        // behind the check: a quiet block, then A4 (441 Hz) at 22050 Hz
        final int[] t = {0};
        // t[0] counts samples across reads: the first 4096 are silent, then a 441 Hz sine at
        // amplitude 8000. At 22050 Hz one period is exactly 50 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++, t[0]++)
                    buf[i] = t[0] < 4096 ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 441 * t[0] / 22050));
                // Sleeping size*1000/22050 ms paces the reads like a live input; a read of 2048
                // samples takes 92 ms.
                try { Thread.sleep(size * 1000 / 22050); } catch (InterruptedException e) { }
                return size;
            }
        });
        listen.performClick();
        // Listening stays on until a note lights, and is then switched off before the check.
        waitFor(() -> !lit(R.id.detectchord_detail_keyboard).isEmpty());
        listen.performClick();
        // The tone is detected as 69, which is A4, and "A major" is among the chords offered.
        assertEquals(Arrays.asList(69), lit(R.id.detectchord_detail_keyboard));
        assertTrue(Arrays.asList(((SimpleSpinner) view(R.id.detectchord_detail_chord)).getEntries()).contains("A major"));
    }
}
