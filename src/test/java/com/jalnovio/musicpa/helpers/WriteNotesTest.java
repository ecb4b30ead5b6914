/*
 * Robolectric tests of the WriteNotes tool, which writes notes into a track from the on-screen
 * keyboard, a MIDI receiver or the microphone. Keyboard and MIDI tests press keys and compare the
 * track as notes renders it, such as "0.0-0.5:60", along with the cursor position. Microphone
 * tests install a Mic, or an inline AudioRecordSource, as the source of ShadowAudioRecord. They
 * feed it tones built by tones and poll idle() until the helper's mRecording flag clears or a
 * deadline passes.
 */
package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;

import com.britevio.musicpa.R;
import com.jalnovio.musicpa.analysis.LiveAnalysisWorker;
import com.jalnovio.musicpa.analysis.ResponsePackage;
import com.noisepages.nettoyeur.midi.MidiReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** WriteNotes: notes from the on-screen keyboard, a MIDI keyboard and the microphone. */
public class WriteNotesTest extends EditorTestBase {

    @Test
    public void keysWriteNotesAndChordsAtTheCursor() throws Exception {
        WriteNotesHelper h = openWriteNotes();
        // A key pressed and released alone is written as one note.
        key(60, true);
        key(60, false);
        key(64, true);
        key(67, true);
        key(64, false);
        // While 67 is still held, the 64+67 chord is not yet written. It is written once all of
        // its keys are up.
        assertEquals("0.0-0.5:60", notes(h.getNoteTrack()));
        key(67, false);
        // a long press asks for the duration first: a quarter
        key(62, true);
        hold();
        key(62, false);
        // Entry 5 is the quarter, written 1.0 long where a tap gives 0.5.
        pickEntry(5);

        assertEquals("0.0-0.5:60 0.5-1.0:64 0.5-1.0:67 1.0-2.0:62", notes(h.getNoteTrack()));
        // The cursor has moved past the note, the chord and the quarter.
        assertEquals("3", position());
    }

    @Test
    public void midiKeyboardWritesNotes() {
        WriteNotesHelper h = openWriteNotes();
        // The MIDI engine's private receiver, so MIDI input can be sent straight in.
        MidiReceiver midi = ReflectionHelpers.getField(h.mSound.getMidiEngine(), "receiver");
        midi.onNoteOn(0, 60, 100);
        midi.onNoteOn(0, 64, 100);
        midi.onNoteOff(0, 60, 0);
        idle();
        // Overlapping notes wait until all are released and are then written together as one chord
        // at 0.0.
        assertEquals("", notes(h.getNoteTrack()));
        midi.onNoteOff(0, 64, 0);
        idle();
        // "MIDI note-on only" (the menu shows it while a MIDI device is connected)
        MenuItem noteOnOnly = h.getMenu().findItem(R.id.application_settings_midi_noteon_only);
        // Turned on, then off again after one note. In between, a note-on alone writes 67.
        activity.onOptionsItemSelected(noteOnOnly);
        midi.onNoteOn(0, 67, 100);
        idle();
        activity.onOptionsItemSelected(noteOnOnly);

        assertEquals("0.0-0.5:60 0.0-0.5:64 0.5-1.0:67", notes(h.getNoteTrack()));
        assertEquals("2", position());
    }

    @Test
    public void microphoneDictatesTheTonesItHears() throws Exception {
        Mic mic = new Mic();
        // Fed and ended before opening. Once the tones run out, reads return 0.
        mic.feed(tones(69, 72, 76));
        mic.end();
        WriteNotesHelper h = openWriteNotes();
        // the advanced page: scope graph, threshold 30
        choose(view(R.id.dictate_detail_graph_type), ResponsePackage.Type.Scope.ordinal());
        click(R.id.dictate_detail_settings);
        NumberPicker threshold = find(dialog().getWindow().getDecorView(), NumberPicker.class);
        // The picker shows the threshold minus 20, so 10 here is saved as 30.
        threshold.setValue(30 - 20);
        ok();

        click(R.id.writenotes_detail_recordnotes);
        // Polls for up to 10 s while the helper is still recording.
        for (long end = System.currentTimeMillis() + 10000; h.mRecording && System.currentTimeMillis() < end; Thread.sleep(10))
            idle();

        assertEquals("0.0-0.5:69 0.5-1.0:72 1.0-1.5:76", notes(h.getNoteTrack()));
        View graph = view(R.id.dictate_detail_fftgraph);
        assertTrue(graph.getVisibility() == View.VISIBLE);
        // The graph has drawn at least one series.
        assertFalse(((List<?>) ReflectionHelpers.getField(graph, "mSeries")).isEmpty());
        assertEquals(30, activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("MicrophoneThreshold", 0));
    }

    @Test
    public void microphoneDictatesLowTonesAtTheirPitch() throws Exception {
        Mic mic = new Mic();
        mic.feed(tones(43, 47));
        mic.end();
        WriteNotesHelper h = openWriteNotes();

        click(R.id.writenotes_detail_recordnotes);
        for (long end = System.currentTimeMillis() + 10000; h.mRecording && System.currentTimeMillis() < end; Thread.sleep(10))
            idle();

        assertEquals("0.0-0.5:43 0.5-1.0:47", notes(h.getNoteTrack()));
    }

    @Test
    public void microphoneWorkerEndsWhenRecordingStops() throws Exception {
        // The microphone gives each block in several reads, and an error once it is stopped.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return AudioRecord.ERROR_INVALID_OPERATION;
                java.util.Arrays.fill(data, offset, offset + size, (short) 0);
                // Returns half of each request, so one block takes several reads.
                return size > 1 ? size / 2 : size;
            }
        });
        WriteNotesHelper h = openWriteNotes();
        click(R.id.writenotes_detail_recordnotes);
        // Lets the worker start reading before it is fetched.
        Thread.sleep(100);
        idle();
        // Keeps the worker before the second click stops recording.
        LiveAnalysisWorker worker = h.mWaveAnalyzerWorker;
        click(R.id.writenotes_detail_recordnotes);
        // Polls for up to 2 s for the worker to finish.
        for (long end = System.currentTimeMillis() + 2000; worker.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end; Thread.sleep(10))
            idle();

        assertEquals(AsyncTask.Status.FINISHED, worker.getStatus());
    }

    @Test
    public void microphoneKeepsToTheLockedScaleAndStopsOnLeaving() throws Exception {
        Mic mic = new Mic();
        // Not fed yet, so it gives silence until the tones are fed.
        WriteNotesHelper h = openWriteNotes();
        // the scale lock (hidden in the free app): D major
        lockScale(view(R.id.noteeditor_button_enablescale), 2);

        click(R.id.writenotes_detail_recordnotes);
        mic.feed(tones(72, 73, 74));
        mic.await(10000);
        // With D major locked, 72 (C) is dropped, while 73 (C#) and 74 (D) are written.
        assertEquals("0.0-0.5:73 0.5-1.0:74", notes(h.getNoteTrack()));

        activity.onBackPressed();
        idle();
        // Fed after leaving; the track must not change.
        mic.feed(tones(76));
        mic.await(1000);
        mic.end();
        assertEquals("0.0-0.5:73 0.5-1.0:74", notes(h.getNoteTrack()));
    }

    /** Tones of these notes at 22050 Hz, 0.4 s each, with 0.2 s of silence before each. */
    static short[] tones(int... notes) {
        // At 22050 Hz, the gap is 4410 samples (0.2 s) and each tone 8820 samples (0.4 s).
        int rate = 22050, gap = rate / 5, len = rate * 2 / 5;
        // Each note takes a gap and a tone, and one more gap ends the array.
        short[] s = new short[notes.length * (len + gap) + gap];
        for (int n = 0; n < notes.length; n++) {
            // Equal temperament from note 69 at 440 Hz. For example, 72 gives 523.25 Hz.
            double f = 440 * Math.pow(2, (notes[n] - 69) / 12.0);
            for (int i = 0; i < len; i++)
                s[gap + n * (len + gap) + i] = (short) (8000 * Math.sin(2 * Math.PI * f * i / 22050));
        }
        return s;
    }

    /** The microphone: gives what the test feeds it, silence while there is nothing, and ends when told. */
    class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * All samples fed so far, with pos marking how many have been read. The recording thread
         * reads while the test thread feeds, so all three fields are used under the lock.
         */
        short[] data = new short[0];
        int pos;
        boolean ended;

        Mic() {
            ShadowAudioRecord.setSource(this);
        }

        synchronized void feed(short[] samples) {
            // Appends by copying into a larger array.
            short[] more = java.util.Arrays.copyOf(data, data.length + samples.length);
            System.arraycopy(samples, 0, more, data.length, samples.length);
            data = more;
        }

        synchronized void end() {
            ended = true;
        }

        /** Waits (at most this long) until what was fed has been heard, and what it gave has reached the screen. */
        void await(long ms) throws InterruptedException {
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
                idle();
                synchronized (this) {
                    // Done early once every fed sample has been read.
                    if (pos >= data.length)
                        break;
                }
            }
            // The extra 200 ms lets the last notes reach the track and the screen.
            Thread.sleep(200);
            idle();
        }

        @Override
        public int readInShortArray(short[] b, int off, int n, boolean blocking) {
            synchronized (this) {
                if (pos < data.length) {
                    // Gives at most what is left unread, even if fewer than n samples.
                    n = Math.min(n, data.length - pos);
                    System.arraycopy(data, pos, b, off, n);
                    pos += n;
                    return n;
                }
                // Once ended and everything has been read, it returns 0.
                if (ended)
                    return 0;
            }
            // Otherwise it fills the request with silence and pauses 5 ms, so reading keeps going
            // until more is fed. An interrupt returns 0.
            java.util.Arrays.fill(b, off, off + n, (short) 0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            return n;
        }
    }
}
