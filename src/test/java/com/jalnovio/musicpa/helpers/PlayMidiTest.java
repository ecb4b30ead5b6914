/*
 * Tests the PlayMidi helper. Before each test a one-beat MIDI file is written, the MIDI screen is
 * opened and the file is picked. play then drives the screen until the helper reports playback
 * over, recording key highlights and counting the drawing of falling notes. The tests check the
 * media player's data source and state, the MIDI messages sent, and stopping when the screen is
 * left. They also check that a followed program is forgotten when a file with fewer programs is
 * opened, and the speed and program controls of the paid app. Robolectric's shadow media player is
 * told that every source lasts 500 ms.
 */
package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ToggleButton;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.instruments.ScrollableInstrument;
import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * PlayMidi (jobs 52, 53) on a file the test writes: piano (program 0) plays C4 then E4 on channel
 * 0; an electric piano (program 4) plays G4 on channel 1 at the same time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the helper keeps its speed: 1x first
public class PlayMidiTest extends AppTestBase {

    /**
     * Taken from the helper registry once the file has been picked.
     */
    PlayMidiHelper helper;
    /**
     * Records whether notes 60, 64 and 67, in that order, were highlighted during any poll in
     * play.
     */
    boolean[] lit = new boolean[3];
    /**
     * Counts the rounded rectangles drawn by the falling-notes view.
     */
    int drawn;

    @Before
    public void openPickedFile() throws Exception {
        MidiTrack track = new MidiTrack();
        // 500000 µs per quarter note is 120 bpm, so the 480-tick quarter lasts 500 ms and the
        // change from C4 to E4 at tick 240 comes at 250 ms.
        track.insertEvent(new Tempo(0, 0, 500000));
        track.insertEvent(new ProgramChange(0, 0, 0));
        track.insertEvent(new ProgramChange(0, 1, 4));
        track.insertEvent(new NoteOn(0, 0, 60, 100));
        track.insertEvent(new NoteOn(0, 1, 67, 100));
        track.insertEvent(new NoteOff(240, 0, 60, 0));
        track.insertEvent(new NoteOn(240, 0, 64, 100));
        track.insertEvent(new NoteOff(480, 0, 64, 0));
        track.insertEvent(new NoteOff(480, 1, 67, 0));
        new MidiFile(480, Arrays.asList(track)).writeToFile(new File(Library.SavePath, "test.mid"));
        // Robolectric's media info gives every data source a duration of 500 ms with no
        // preparation delay, which matches the file's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        click(R.id.home_song_midi);
        // Opening the MIDI screen has already written the active song to a temporary MIDI file.
        assertTrue(new File(Library.TempPath(), "activesong1.mid").exists());
        click(R.id.playmidi_detail_selectfile);
        pickFile("test.mid");
        helper = (PlayMidiHelper) helper(AssistantContent.AssistantIds.PlayMidi);
    }

    /** Presses play and watches the keys and falling notes until the file ends. */
    private MediaPlayer play() throws Exception {
        click(R.id.playmidi_detail_playmidi);
        MediaPlayer player = helper.mMediaPlayer;
        ScrollableInstrument keyboard = view(R.id.playmidi_detail_keyboard);
        IInstrument keys = keyboard.getInstrument();
        // A small off-screen canvas whose drawRoundRect only counts calls, so the drawing of
        // falling notes can be measured.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn++;
            }
        };
        // Polling stops when the helper clears mPlaying or after 5 s of real time, so a player
        // that never finishes cannot hang the test.
        long end = System.currentTimeMillis() + 5000;
        while (helper.mPlaying && System.currentTimeMillis() < end) {
            idle();
            keyboard.getFallingNotes().draw(canvas);
            int[] notes = {60, 64, 67};
            for (int i = 0; i < 3; i++)
                lit[i] |= keys.isKeyHighlighted(new InstrumentKey(notes[i], null));
            Thread.sleep(5);
        }
        return player;
    }

    @Test
    public void playsPickedFileToTheEndOrUntilLeft() throws Exception {
        recordMidi();
        MediaPlayer player = play();

        // At 1x speed the player is given 1x.mid from the temp folder, not the picked file itself.
        assertEquals(DataSource.toDataSource(Uri.fromFile(new File(Library.TempPath(), "1x.mid")).toString()),
                shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // All three notes were lit at some point, and at the end the toggle is off and no key
        // stays lit.
        assertTrue(lit[0] && lit[1] && lit[2]);
        assertTrue(drawn > 0);
        assertFalse(((ToggleButton) view(R.id.playmidi_detail_playmidi)).isChecked());
        assertFalse(((ScrollableInstrument) view(R.id.playmidi_detail_keyboard)).getInstrument()
                .isKeyHighlighted(new InstrumentKey(64, null)));
        // The file's note-offs reach the MIDI engine as note-offs.
        assertTrue(midi.toString().contains("sendNoteOn[0, 60, 100, 0]"));
        assertTrue(midi.toString().contains("sendNoteOff[0, 60, 0, "));
        // Note-offs go out as note-offs with velocity 0, never as note-ons with velocity 0.
        assertFalse(midi.toString().contains("sendNoteOn[0, 60, 0, "));

        // Pressing play again and then back must end the running player.
        click(R.id.playmidi_detail_playmidi);
        player = helper.mMediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        activity.onBackPressed();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void openingAFileWithFewerProgramsForgetsTheFollowedOne() throws Exception {
        MidiTrack track = new MidiTrack();
        track.insertEvent(new NoteOn(0, 0, 60, 100));
        track.insertEvent(new NoteOff(480, 0, 60, 0));
        // A file with a single channel and no program change.
        new MidiFile(480, Arrays.asList(track)).writeToFile(new File(Library.SavePath, "one.mid"));
        helper.OnMidiProgramChanged(2); // behind the check: the third entry (drums)
        click(R.id.playmidi_detail_selectfile);
        pickFile("one.mid");
        recordMidi();
        play();

        // With the followed program forgotten, the note is still drawn and still sent.
        assertTrue(drawn > 0);
        assertTrue(midi.toString().contains("sendNoteOn[0, 60, 100, 0]"));
    }

    @Test
    public void speedAndFollowedProgramAreForThePaidApp() throws Exception {
        assertEquals(View.GONE, view(R.id.playmidi_detail_speed).getVisibility());
        assertEquals(View.GONE, view(R.id.playmidi_detail_instruments).getVisibility());

        // Behind the check: 2x and the piano only.
        helper.mSpeedSpinner.setSelection(4);
        helper.OnMidiProgramChanged(0);
        play();

        MidiFile fast = new MidiFile(new File(Library.TempPath(), "2x.mid"));
        // The 2x file halves the tempo's microseconds per quarter, from 500000 to 250000.
        assertEquals(250000, ((Tempo) fast.getTracks().get(0).getEvents().get(0)).getMpqn());
        // Following program 0 lights the piano notes on channel 0 but not G4 from the electric
        // piano on channel 1.
        assertTrue(lit[0] && lit[1]);
        assertFalse(lit[2]);
    }
}
