/*
 * Exercises the Library screen end to end: loading a listed song after the library is reread from
 * disk, and playing then stopping it with both the Java and the native audio paths. It also covers
 * saving with a title dialog and an overwrite prompt, reverting and deleting with confirmation,
 * and importing MIDI files. Songs come from songWithNotes and saved in the base class. Their
 * content is compared through describe, which turns each channel's notes into a sorted set of
 * strings, so a song can be checked after a round trip through song.xml or a MIDI file.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.io.Audio;
import com.leff.midi.MidiFile;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * The Library screen's jobs, driven through its buttons, list and popups, on songs the tests make.
 */
public class LibraryTest extends LibraryTestBase {

    @Test
    public void tapOnSavedSongLoadsIt() {
        // The set is taken before the reread, so the loaded song can be compared with what was
        // saved.
        TreeSet<String> expected = describe(saved("Tune"));
        library().readFromDisk();   // as after a new start: songs are listed by their heading only
        idle();
        shadowOf((ListView) view(R.id.library_detail_list)).clickFirstItemContainingText("Tune");
        idle();
        // Tapping the list entry makes that song the active one and loads all of its notes.
        assertEquals("Tune", library().getActiveSong().getTitle());
        assertEquals(expected, describe(library().getActiveSong()));
    }

    /** Also shows that libresample's resampling and mixing give what the Java branches give. */
    @Test
    public void playRendersTheNotesAndStopStops() throws Exception {
        songWithNotes();
        ToggleButton play = view(R.id.library_detail_play);
        short[][] firstBar = new short[2][];
        // Run 0 renders with the Java code and run 1 with the native library, and each run starts
        // from an empty output list.
        for (int run = 0; run < 2; run++) {
            Audio.Native = run == 1;
            written.clear();
            // The first click starts playback, and the second stops it once the first buffer has
            // appeared.
            play.performClick();
            waitFor(() -> !written.isEmpty());
            assertEquals(run == 1, Audio.Native);   // the native run did not fall back to Java
            play.performClick();
            assertFalse(play.isChecked());
            Thread.sleep(2500);     // longer than a bar: the second bar (G4) is never played
            idle();
            // Only the first bar was rendered, and it came as a single buffer.
            assertEquals(1, written.size());
            firstBar[run] = written.get(0);
        }
        // C4, E4 (resampled from the nearest sample) and the bass E2: 1.2 s up to beat 2, plus 0.15 s release
        assertEquals(59535, firstBar[1].length);
        // 4410 and 30870 are 0.1 s and 0.7 s at 44100 samples per second, and E4 begins at beat 1,
        // which is 0.6 s in at 100 bpm.
        assertTrue(firstBar[1][4410] != 0 && firstBar[1][30870] != 0);  // at 0.1 s and, E4, at 0.7 s
        // Both runs must produce the same samples, one by one.
        assertArrayEquals(firstBar[0], firstBar[1]);
    }

    @Test
    public void saveAsksForTitleAndBeforeOverwriting() throws Exception {
        TreeSet<String> expected = describe(songWithNotes());
        click(R.id.library_detail_save);
        Button ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());    // no empty title
        find(dialogView(), EditText.class).setText("My Tune");
        click(ok);

        File dir = new File(Library.SavePath, "My Tune");
        // The folder takes the title as its name and holds exactly these four files.
        assertEquals(new HashSet<>(Arrays.asList("song.xml", "My Tune.mid", "Piano.png", "Bass.png")),
                new HashSet<>(Arrays.asList(dir.list())));
        Song back = library().getActiveSong();     // read back from song.xml
        assertTrue(back.isSaved());
        assertEquals(expected, describe(back));
        // The MIDI file is read back into a second Song to check the tempo, time signature and
        // notes written there.
        Song midi = new Song(new MidiFile(new File(dir, "My Tune.mid")));
        assertEquals(100f, midi.getBpm(), 0.001);
        assertEquals(3, midi.get(0).getTimeSignature().Numerator);
        assertEquals(4, midi.get(0).getTimeSignature().Denominator);
        // The lyric on note 60 is absent from the MIDI copy, while the song.xml copy keeps it with
        // its '&' and angle brackets intact.
        assertEquals(expected.toString().replace("/Rock & <roll>", ""), describe(midi).toString());

        // Adding a note changes the saved song, so the next save asks before overwriting.
        notes(back, 0).add(new TimedInstrumentKey(72, null, 4, 5));
        notes(back, 0).notifyChanged();
        click(R.id.library_detail_save);
        ok();   // overwrite: the song moves to a new folder and the old one goes
        assertFalse(dir.exists());
        // The new folder is the old path with '0' appended.
        assertEquals(dir.getPath() + "0", library().getActiveSong().getDir().getPath());
        assertEquals(describe(back), describe(library().getActiveSong()));
    }

    @Test
    public void deleteAndRevertAskFirst() {
        Song song = saved("Tune");
        TreeSet<String> expected = describe(song);
        // The added note is the change that revert must throw away.
        notes(song, 0).add(new TimedInstrumentKey(72, null, 4, 5));
        notes(song, 0).notifyChanged();
        click(R.id.library_detail_revert_changes);
        ok();
        assertEquals(expected, describe(library().getActiveSong()));

        click(R.id.library_detail_delete);
        ok();
        // Delete removes the song's folder and leaves an active song with no UID, and the library
        // then lists a single song.
        assertFalse(song.getDir().exists());
        assertNull(library().getActiveSong().getUID());
        assertEquals(1, library().getSongs().size());
    }

    @Test
    public void importIsHiddenInTheFreeAppAndReadsAMidiFile() throws Exception {
        // With 480 ticks per quarter note, the notes below are placed at whole beats times 480.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track head = seq.createTrack();
        head.add(new MidiEvent(new MetaMessage(0x51, new byte[]{0x09, 0x27, (byte) 0xC0}, 3), 0));  // 100 bpm
        // A time-signature meta event, from which the assertions below expect 3/4.
        head.add(new MidiEvent(new MetaMessage(0x58, new byte[]{3, 2, 24, 8}, 4), 0));
        // A track-name meta event, which becomes the imported song's title.
        head.add(new MidiEvent(new MetaMessage(0x03, "Imported".getBytes(), 8), 0));
        Track notes = seq.createTrack();
        notes.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 0, 0), 0));
        // Each row holds the channel, note, start beat and end beat.
        int[][] keys = {{0, 60, 0, 1}, {0, 64, 1, 2}, {0, 67, 3, 4}, {1, 48, 0, 3}};    // channel 1: no program
        for (int[] k : keys) {
            notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, k[0], k[1], 100), k[2] * 480));
            notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, k[0], k[1], 0), k[3] * 480));
        }
        // Written as a type 1 MIDI file into the save folder, where pickFile chooses it.
        MidiSystem.write(seq, 1, new File(Library.SavePath, "in.mid"));

        click(R.id.home_song_library);
        // The import button is hidden in the free app.
        assertEquals(View.GONE, view(R.id.library_detail_import).getVisibility());
        click(R.id.library_detail_import);  // behind the check
        pickFile("in.mid");

        Song song = library().getActiveSong();
        assertEquals("Imported", song.getTitle());
        // Importing also saves the song in a folder named after its title.
        assertTrue(new File(Library.SavePath, "Imported/song.xml").exists());
        assertEquals(100f, song.getBpm(), 0);
        assertEquals(3, song.get(0).getTimeSignature().Numerator);
        assertEquals(4, song.get(0).getTimeSignature().Denominator);
        // Note 67 ends at beat 4, past the first 3/4 bar, so the song has two bars.
        assertEquals(2, song.getNumBars());
        // Because describe sorts its strings, the channel-1 bass line comes before the channel-0
        // piano line.
        assertEquals("[48@0.00-3.00 , 60@0.00-1.00 64@1.00-2.00 67@3.00-4.00 ]", describe(song).toString());
    }

    @Test
    public void importKeepsTheNinthChannelApartFromTheDrums() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track notes = seq.createTrack();
        // Only a 4/4 time signature is given, with no tempo or program change.
        notes.add(new MidiEvent(new MetaMessage(0x58, new byte[]{4, 2, 24, 8}, 4), 0));
        int[][] keys = {{8, 60}, {9, 36}};     // channel 8, then the drums on channel 9
        for (int[] k : keys) {
            notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, k[0], k[1], 100), 0));
            notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, k[0], k[1], 0), 480));
        }
        MidiSystem.write(seq, 1, new File(Library.SavePath, "band.mid"));

        click(R.id.home_song_library);
        click(R.id.library_detail_import);  // behind the check
        pickFile("band.mid");

        Song song = library().getActiveSong();
        // Channels 8 and 9 become two separate song channels in that order, and only the one from
        // channel 9 gets the drum instrument.
        assertEquals(2, song.getChannels().size());
        assertNotEquals(Settings.Instrument.Drums, song.getChannels().get(0).getInstrument().getType());
        assertEquals(Settings.Instrument.Drums, song.getChannels().get(1).getInstrument().getType());
    }
}
