/*
 * Robolectric tests of the sounds screen for the active channel's instrument. They cover choosing
 * and creating sample sets and adding samples by recording from a faked microphone, importing WAV
 * files or synthesizing. They also cover playing, re-keying, truncating and deleting a sample, and
 * the MIDI program and channel page. A set is a folder under Library.DbSamplesPath with a
 * description.txt of instrument, id and frequency=file lines, and tests read that file back to see
 * what was stored. noSampleSets empties the folder before each test, and makeSet writes a set
 * straight to disk for the screen to find. Sound is checked through ShadowAudioOut's written
 * buffer, and MIDI through the recorded midi list.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.controls.TruncateWaveFormView;
import com.jalnovio.musicpa.controls.WaveFormView;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.io.WavFileIn;
import com.jalnovio.musicpa.data.io.WavFileOut;
import com.jalnovio.musicpa.instruments.Keyboard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sounds (jobs 55-60) on the active Piano channel, with sample sets the test makes or adds. */
public class SoundsTest extends AppTestBase {

    /**
     * The folder makeSet writes to and description() reads. Sets made through the screen are
     * expected to land here as well.
     */
    File set;
    /**
     * Holds the AudioRecord the fake microphone last served, so a test can check its state after
     * leaving.
     */
    AudioRecord[] mic = new AudioRecord[1];

    @Before
    public void noSampleSets() {
        set = new File(Library.DbSamplesPath, "Keyboard_0");
        // The samples folder is fixed when Library loads, so earlier tests' sets are still there.
        for (File dir : Library.DbSamplesPath.listFiles()) {
            // Deletes one level deep: the files in each set folder, then the now-empty folder.
            for (File file : dir.listFiles()) file.delete();
            dir.delete();
        }
        // Starts capturing the app's MIDI calls into midi.
        recordMidi();
    }

    SoundsHelper helper() {
        return (SoundsHelper) helper(AssistantContent.AssistantIds.Sounds);
    }

    InstrumentSound channelSound() {
        return helper().getSong().getActiveChannel().getInstrument();
    }

    /** Taps a button of the samples list's last row: Record, Import or Synthesize. */
    void tapToAdd(int label) {
        // The label's text is looked up inside the samples list, so the tap lands on that row's
        // button.
        click(withText(view(R.id.sounds_detail_samples_list), activity.getString(label)));
    }

    void menuPick(int item) {
        click(R.id.soundrow_more);
        pick(item);
    }

    void newSet(String name) {
        click(R.id.song_detail_addnewsamples);
        // The name goes into the dialog's only EditText, and OK creates the set.
        find(dialogView(), EditText.class).setText(name);
        ok();
    }

    String description() throws Exception {
        return new String(Files.readAllBytes(new File(set, "description.txt").toPath()));
    }

    static short[] tone(double hz, int amplitude, int length) {
        short[] data = new short[length];
        // A sine sampled at 22050 Hz. For example, tone(440, 8000, 22050) is one second of 440 Hz
        // with peak 8000.
        for (int i = 0; i < length; i++) data[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 22050));
        return data;
    }

    /** A set on disk whose only sample, said to be A4, is this wave. */
    void makeSet(String id, short[] sample) throws Exception {
        set.mkdirs();
        // The last line maps 440.0 Hz to the file 0.wav, the sample file this set uses.
        Files.write(new File(set, "description.txt").toPath(), ("instrument=Keyboard\nid=" + id + "\n440.0=0.wav\n").getBytes());
        WavFileOut.write(new File(set, "0.wav"), false, 22050, sample);
    }

    /** Presses A4 on the screen's keyboard for a while; returns the loudest sample played. */
    int playA4() throws Exception {
        // Key presses before the samples finish loading could play nothing.
        waitFor(() -> !AssistantContent.getSound().isInitializing());
        // Octave index 5, key 9 is the key that sends MIDI note 69 (see the midi check in
        // keyboardPlaysTheChosenSampleSet).
        View key = ((Keyboard) helper().getInstrument()).getOctaveByIndex(5).getKey(9);
        written.clear();
        // Held for 300 ms so the sound is written before the release.
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(300);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
        return loudest(written);
    }

    @Test
    public void keyboardPlaysTheChosenSampleSet() throws Exception {
        short[] square = tone(440, 30000, 22050);
        // Sets every sample to ±30000 by the sine's sign, a square wave. Its peak lies far above
        // the 20000 bound that the default sound stays under.
        for (int i = 0; i < square.length; i++) square[i] = (short) (square[i] < 0 ? -30000 : 30000);
        makeSet("Loud", square);
        click(R.id.home_track_samples);

        assertTrue(playA4() < 20000);
        // Note 69 on channel 0 at velocity 100 is sent both on and off.
        assertTrue(midi.containsAll(Arrays.asList("sendNoteOn[0, 69, 100, 0]", "sendNoteOff[0, 69, 100, 0]")));
        pick(view(R.id.sounds_detail_samples), "Loud");
        assertEquals("Loud", channelSound().getSoundID());
        assertTrue(playA4() > 20000);
        activity.onBackPressed();
        idle();
        // Going back to Home shows the chosen set's name on the samples button.
        assertEquals("Loud", ((TextView) view(R.id.home_track_samples)).getText().toString());
    }

    @Test
    public void newSampleSetOnlyOncePerInstrumentInTheFreeApp() throws Exception {
        click(R.id.home_track_samples);
        newSet("Mine");

        // A new set's description has no sample lines yet.
        assertEquals("instrument=Keyboard\nid=Mine\n", description());
        assertEquals("Mine", ((SimpleSpinner) view(R.id.sounds_detail_samples)).getSelectedItem());
        assertEquals("Mine", channelSound().getSoundID());
        click(R.id.song_detail_addnewsamples);
        // A second new set is refused with this toast, and no second folder is made.
        assertEquals(activity.getString(R.string.sounds_free_onesampleonly), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Library.DbSamplesPath.list().length);
    }

    /** Opens a new set and starts recording an A4 the microphone hears until it is stopped. */
    void startRecording() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Returns 0 until recording has started, so only reads during recording get the
                // tone.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
                mic[0] = record;
                // Each read is filled with a 440 Hz tone at peak 8000, and the 10 ms sleep paces
                // the reads.
                System.arraycopy(tone(440, 8000, size), 0, data, offset, size);
                try { Thread.sleep(10); } catch (InterruptedException e) { }
                return size;
            }
        });
        click(R.id.home_track_samples);
        newSet("Recorded");
        tapToAdd(R.string.record_sample);
        // Gives the recorder 200 ms of reads before the test stops it.
        Thread.sleep(200);
        idle();
    }

    @Test
    public void recordsASampleAtItsPitch() throws Exception {
        startRecording();
        // OK ends the recording and stores it. The detected pitch is 440 Hz.
        ok();

        assertTrue(description().endsWith("\n440.0=0.wav\n"));
        assertEquals("440.00 Hz", ((TextView) view(R.id.soundrow_sampleid)).getText().toString());
        // Waits for a note-on for note 69 with channel value -1.
        waitFor(() -> midi.contains("sendNoteOn[-1, 69, 100, 0]"));
    }

    @Test
    public void leavingWhileRecordingStopsAndStoresIt() throws Exception {
        startRecording();
        activity.onBackPressed();
        idle();

        // Leaving stops the microphone, closes the dialog, and still stores the sample at its
        // pitch.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic[0].getRecordingState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(description().endsWith("\n440.0=0.wav\n"));
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void importsAWavAtItsPitch() throws Exception {
        // One second of 220 Hz at the root of external storage, where pickFile looks.
        WavFileOut.write(new File(Environment.getExternalStorageDirectory(), "a3.wav"), false, 22050, tone(220, 8000, 22050));
        click(R.id.home_track_samples);
        newSet("Imported");
        tapToAdd(R.string.text_import);
        pickFile("a3.wav");

        assertTrue(description().endsWith("\n220.0=0.wav\n"));
        assertEquals("220.00 Hz", ((TextView) view(R.id.soundrow_sampleid)).getText().toString());
    }

    @Test
    public void importKeepsTheSampleCountAndWritesTheRiffSize() throws Exception {
        WavFileOut.write(new File(Environment.getExternalStorageDirectory(), "a4.wav"), false, 22050, tone(440, 8000, 44100));
        click(R.id.home_track_samples);
        newSet("Sized");
        tapToAdd(R.string.text_import);
        pickFile("a4.wav");

        byte[] wav = Files.readAllBytes(new File(set, "0.wav").toPath());
        // 44 header bytes plus 2 bytes per 16-bit sample. 44100 samples give 88244 bytes, so no
        // samples are dropped.
        assertEquals(44 + 2 * 44100, wav.length);
        // The RIFF size field at byte 4, little-endian, is the file length minus 8: 36 + 88200 =
        // 88236.
        assertEquals(36 + 2 * 44100, ByteBuffer.wrap(wav, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void importOfAWavCutShortSaysItCannotBeRead() throws Exception {
        File cut = new File(Environment.getExternalStorageDirectory(), "cut.wav");
        WavFileOut.write(cut, false, 22050, tone(220, 8000, 22050));
        // Only the first 40 bytes are kept, fewer than the 44-byte header, so the file holds no
        // sample data.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 40));
        click(R.id.home_track_samples);
        newSet("Cut");
        tapToAdd(R.string.text_import);
        pickFile("cut.wav");

        assertEquals(activity.getString(R.string.file_could_not_be_read), ShadowToast.getTextOfLatestToast());
        // The failed import leaves the set without a sample line.
        assertEquals("instrument=Keyboard\nid=Cut\n", description());
    }

    /** How much of a wave's energy lies in its sample-to-sample changes (high frequencies). */
    static double roughness(short[] x) {
        // A sine sampled at rate r with frequency f gives about 4·sin²(πf/r), so higher
        // frequencies give larger values. All-zero input gives 0/0, which is NaN.
        double change = 0, all = 0;
        for (int i = 1; i < x.length; i++) {
            change += Math.pow(x[i] - x[i - 1], 2);
            all += Math.pow(x[i], 2);
        }
        return change / all;
    }

    @Test
    public void synthesizesAFilteredSaw() throws Exception {
        click(R.id.home_track_samples);
        newSet("Synth");
        tapToAdd(R.string.synthesize);
        AlertDialog popup = dialog();
        View root = popup.getWindow().getDecorView();
        // This view shows the final synthesized wave, and the test reads its data before and after
        // filtering.
        WaveFormView shown = root.findViewById(R.id.popup_synth_sound_final);
        // Turning the high-pass and LFO intensity to 0 leaves the low-pass as the only change
        // between the two readings. The 120 setting is the unfiltered baseline.
        pick(root.findViewById(R.id.popup_synth_sound_voice), "Saw");
        ((SeekBar) root.findViewById(R.id.popup_synth_sound_hipass)).setProgress(0);
        ((SeekBar) root.findViewById(R.id.popup_synth_sound_lfo_intensity)).setProgress(0);
        ((SeekBar) root.findViewById(R.id.popup_synth_sound_lopass)).setProgress(120);
        double open = roughness(shown.getData());
        // A low-pass at A3 (key 57, 220 Hz) on the 440 Hz saw.
        ((SeekBar) root.findViewById(R.id.popup_synth_sound_lopass)).setProgress(57);
        short[] filtered = shown.getData();

        // The low-pass cuts the high-frequency energy more than tenfold.
        assertTrue(roughness(filtered) < open / 10);
        written.clear();
        // Tapping the wave plays it, which the test waits to hear.
        shown.performClick();
        waitFor(() -> loudest(written) > 0);
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(description().endsWith("\n440.0=0.wav\n"));
        // The stored file's samples, cut to the shown length, match the filtered wave.
        assertArrayEquals(filtered, Arrays.copyOf(new WavFileIn(new File(set, "0.wav")).getSamples(0), filtered.length));
    }

    @Test
    public void playsRekeysTruncatesAndDeletesASample() throws Exception {
        makeSet("Managed", tone(440, 8000, 22050));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each media source is described as MediaInfo(1000, 0), so the player can be prepared and
        // started. Every created player's shadow is collected for the checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        click(R.id.home_track_samples);
        pick(view(R.id.sounds_detail_samples), "Managed");

        click(R.id.soundrow_play);
        assertEquals(DataSource.toDataSource(Uri.fromFile(new File(set, "0.wav")).toString()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Re-keying to note 72 stores 440·2^(3/12) = 523.25116 Hz.
        pick(view(R.id.soundrow_midinote), SetOfKeys.KeyToUnicodeString(72, true));
        assertTrue(description().endsWith("\n523.25116=0.wav\n"));

        menuPick(R.id.songsound_edit);
        TruncateWaveFormView wave = find(dialogView(), TruncateWaveFormView.class);
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
        // Tapping the middle of the wave sets the stop index. The written file keeps samples 0
        // through that index inclusive, hence the +1.
        tap(wave, wave.getWidth() / 2f, 1);
        ok();
        assertEquals(44 + 2 * (wave.getStopIndex() + 1), new File(set, "0.wav").length());
        assertTrue(wave.getStopIndex() < 22050 * 3 / 4);

        menuPick(R.id.songsound_delete);
        assertFalse(new File(set, "0.wav").exists());
        assertEquals("instrument=Keyboard\nid=Managed\n", description());
        // After the delete, only the add row is left in the list.
        assertEquals(1, ((ListView) view(R.id.sounds_detail_samples_list)).getCount());
    }

    /** A sample file the media player cannot open: play does nothing, and the screen stays. */
    @Test
    public void playingASampleThePlayerCannotOpenDoesNothing() throws Exception {
        makeSet("Managed", tone(440, 8000, 22050));
        // The player throws an IOException for this file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.fromFile(new File(set, "0.wav")).toString()), new IOException("unsupported file"));
        click(R.id.home_track_samples);
        pick(view(R.id.sounds_detail_samples), "Managed");

        click(R.id.soundrow_play);
        // Two rows remain: the sample and the add row.
        assertEquals(2, ((ListView) view(R.id.sounds_detail_samples_list)).getCount());
    }

    @Test
    public void midiPageSetsProgramAndChannel() throws Exception {
        click(R.id.home_track_samples);
        midi.clear();
        SimpleSpinner programs = view(R.id.sounds_detail_midiprogram);
        // The fifth program entry stores ELECTRIC_PIANO_1.
        pick(programs, programs.getEntries()[4]);
        pick(view(R.id.sounds_detail_midichannel), "3");

        assertEquals("ELECTRIC_PIANO_1", channelSound().getProgram().name());
        // Choosing "3" stores channel 2.
        assertEquals(2, channelSound().getMidiChannel());
        // Program 4 is sent twice: first on channel 0 when it is picked, then on channel 2 after
        // the channel changes.
        assertEquals(Arrays.asList("sendProgramChange[0, 4, 0]", "sendProgramChange[2, 4, 0]"), midi);
    }
}
