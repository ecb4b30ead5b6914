/*
 * Drives the FreePlay helper through its screen by touching keys on octave 5 of its keyboard. The
 * tests check key highlighting, the sound written to the audio output and the MIDI messages sent.
 * They also check quantized and unquantized playback of a recording, and adding a recording to the
 * note track with undo. One record button both starts and stops a recording, and the timing checks
 * depend on the timed touches in playTwoNotes.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.instruments.Keyboard;
import com.jalnovio.musicpa.instruments.KeyboardKey;

import org.junit.Test;

import java.util.Arrays;

/** FreePlay: play the keyboard, record, play back and add the recording to the track. */
public class FreePlayTest extends ToolTestBase {

    FreePlayHelper helper() {
        return (FreePlayHelper) helper(AssistantContent.AssistantIds.FreePlay);
    }

    /**
     * Octave index 5 holds MIDI notes 60 upward here, so key(5, 2) is note 62 and key(5, 4) is
     * note 64.
     */
    View key(int octave, int semitone) {
        return ((Keyboard) helper().getInstrument()).getOctaveByIndex(octave).getKey(semitone);
    }

    @Test
    public void touchingKeysSoundsThemAndSendsMidi() {
        open(R.id.freeplay_detail);
        touch(key(5, 2), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(lit(2));
        // Waits until the touched key has produced audible output before it is released.
        waitFor(() -> loudest(written) > 0);
        touch(key(5, 2), MotionEvent.ACTION_UP, 1, 1);
        assertFalse(lit(2));
        // Only messages for note 62 are kept, and the note-off carries the same velocity of 100 as
        // the note-on.
        assertEquals(Arrays.asList("sendNoteOn[0, 62, 100, 0]", "sendNoteOff[0, 62, 100, 0]"), sent(".*, 62, .*"));
    }

    /** Plays key 60 from 0.1 to 1.3 beats and key 64 from 1.9 to 3.0 (120 bpm, release counting 200 ms). */
    void playTwoNotes() {
        // At 500 ms per beat the presses land at 50 ms (0.1 beat) and 950 ms (1.9 beats), and the
        // releases at 450 ms and 1300 ms become 1.3 and 3.0 beats once the release time is added.
        idle(50);
        touch(key(5, 0), MotionEvent.ACTION_DOWN, 1, 1);
        idle(400);
        touch(key(5, 0), MotionEvent.ACTION_UP, 1, 1);
        idle(500);
        touch(key(5, 4), MotionEvent.ACTION_DOWN, 1, 1);
        idle(350);
        touch(key(5, 4), MotionEvent.ACTION_UP, 1, 1);
    }

    boolean lit(int semitone) {
        return ((KeyboardKey) key(5, semitone)).isHighlighted();
    }

    @Test
    public void recordingIsQuantizedAndPlayedBack() throws Exception {
        open(R.id.freeplay_detail);
        ToggleButton metronome = view(R.id.freeplay_detail_metronome);
        click(R.id.freeplay_detail_record);
        // Starting a recording ticks the metronome at once, so audio is written before any key is
        // touched.
        assertTrue(loudest(written) > 0);
        assertEquals("1", metronome.getText());
        waitFor(() -> "2".contentEquals(metronome.getText()));
        playTwoNotes();
        // Clamping is switched on before the second record click stops the recording, and the
        // checks below show the clamped notes then play back without pressing play.
        click(R.id.freeplay_detail_clamppositions);
        midi.clear();
        click(R.id.freeplay_detail_record);

        // corrected: 60 starts at 0, 64 at beat 2 (1000 ms)
        waitFor(() -> !sent("sendNoteOn.*, 60, .*").isEmpty());
        // A short real pause and an idle pass let the key highlight catch up with the MIDI note-on
        // before it is checked.
        Thread.sleep(50);
        idle();
        assertTrue(lit(0));
        // Note 64 was recorded at 1.9 beats and clamped to beat 2, which is 1000 ms at 120 bpm, so
        // it is dark at 999 ms and lit at exactly 1000 ms.
        idle(999);
        assertFalse(lit(4));
        idle(1);
        assertTrue(lit(4));
        idle(2000);
        // After 3000 ms in all, playback has ended and the play toggle is off again.
        assertFalse(((ToggleButton) view(R.id.freeplay_detail_play)).isChecked());

        // original: 60 starts about 50 ms in
        click(R.id.freeplay_detail_clamppositions);
        midi.clear();
        click(R.id.freeplay_detail_play);
        waitFor(() -> !sent("sendNoteOn.*, 60, .*").isEmpty());
        Thread.sleep(50);
        // Unclamped, note 60 keeps its start of 0.1 beat, which is 50 ms, so it is dark at 49 ms
        // and lit at 50 ms.
        idle(49);
        assertFalse(lit(0));
        idle(1);
        assertTrue(lit(0));

        // metronome off: no tick when recording starts
        idle(2000);
        // With the metronome toggle off, starting to record writes no sound at all.
        click(R.id.freeplay_detail_metronome);
        written.clear();
        click(R.id.freeplay_detail_record);
        assertEquals(0, loudest(written));
    }

    @Test
    public void recordingIsAddedAtTheCursorAndUndone() throws Exception {
        open(R.id.freeplay_detail);
        click(R.id.freeplay_detail_record);
        playTwoNotes();
        click(R.id.freeplay_detail_record);

        NoteTrack track = helper().getNoteTrack();
        click(R.id.freeplay_detail_addbar);
        click(R.id.freeplay_detail_addbar);
        assertEquals(Arrays.asList(60, 64, 60, 64), notes(track));
        // The two add-bar clicks place the recording twice, and the second copy starts exactly 4
        // beats after the first.
        assertEquals(4.0, track.get(2).start - track.get(0).start, 1e-9);
        click(R.id.freeplay_detail_undo);
        // Undo removes only the copy added last.
        assertEquals(Arrays.asList(60, 64), notes(track));
    }
}
