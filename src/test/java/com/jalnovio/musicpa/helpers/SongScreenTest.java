/*
 * Robolectric tests of the song screen. Each test first calls openSong, which builds a small song,
 * opens it from Home and sets the helper, song and grid fields. The test then drives the grid, the
 * track menu, the play toggle, the details dialog or the structure buttons, and checks both the
 * Song data and what the screen shows. The small helpers find views by child position in the
 * grid's tree. Grid child 0 holds the instrument column at index 0 and, at index 1, a container
 * whose first child has one group per bar with one view per channel. Sound checks clear
 * ShadowAudioOut's shared written buffer and then measure it with loudest.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.jalnovio.musicpa.controls.SongGridView;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.worker.PlaySongWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SongScreenTest extends AppTestBase {

    SongHelper helper;
    Song song;
    SongGridView grid;

    /** Makes a song (Verse of 8 bars, a piano note in bar 1, a 4-bar Chorus) and opens it from Home. */
    void openSong() {
        helper = (SongHelper) helper(AssistantContent.AssistantIds.Song);
        Library library = library();
        // The song starts with a Verse section. The note added to its first track is the piano
        // note in bar 1.
        song = new Song("Test", "Me", true);
        ((NoteTrack) song.get(0).get(0)).add(new TimedInstrumentKey(60, null, 4, 5));
        song.addSection(SongSection.SectionNames.Chorus, 4, 4, 4, KeySignatures.Default(), false);
        library.addSong(song);
        // The song must be the library's active song for the Home button to open it.
        library.setActiveSong(song);
        click(R.id.home_song_song);
        grid = view(R.id.song_grid_view);
    }

    /**
     * One row per channel in the instrument column. Index 4 can also be the "+" row when the grid
     * shows it, as in addAndDeleteTrackArePaid.
     */
    ViewGroup instruments() {
        return (ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
    }

    /**
     * Bars are counted across all sections, not within one. In songStructure, bar 18 comes after
     * Verse/8 and Verse II/8 (16 bars), so it is bar 2 of the Bridge.
     */
    View bar(int channel, int bar) {
        ViewGroup bars = (ViewGroup) ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getChildAt(0);
        return ((ViewGroup) bars.getChildAt(bar)).getChildAt(channel);
    }

    boolean highlighted(int channel) {
        // A chosen channel's row has a non-transparent ColorDrawable background. The cast fails if
        // a row's background is some other drawable.
        return ((ColorDrawable) instruments().getChildAt(channel).getBackground()).getColor() != Color.TRANSPARENT;
    }

    /** Waits for the sound's sample loading, or the playback, to finish. */
    void waitFor(boolean playing) throws InterruptedException {
        // At most 300 rounds of 20 ms, about 6 s. Because && binds tighter than ||, it waits while
        // the sound is still loading, or, only when playing is true, while the play toggle stays
        // checked.
        for (int i = 0; i < 300 && (helper.mSound.isInitializing() || playing && ((ToggleButton) view(R.id.song_detail_play)).isChecked()); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    PopupMenu longPress(int channel) {
        instruments().getChildAt(channel).performLongClick();
        idle();
        // Gives the popup Robolectric last recorded as shown, so callers read it right after the
        // long press.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The structure view's sections as shown, the active one marked with '*'. */
    String structure() {
        StringBuilder s = new StringBuilder();
        for (CheckBox c : views(view(R.id.song_detail_structure), CheckBox.class))
            s.append(c.isChecked() ? "*" : "").append(c.getText()).append('/').append(((SongSection) c.getTag()).getNumBars()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void tracksGrid() throws Exception {
        openSong();
        // Channel 1 starts chosen, and each tap on its row toggles the choice.
        assertTrue(highlighted(1));
        click(instruments().getChildAt(1));
        assertFalse(highlighted(1));
        click(instruments().getChildAt(1));
        assertTrue(highlighted(1));

        // The first tap may start loading samples, so the test waits for that and clears the
        // buffer. Only the second tap's sound is then measured.
        click(bar(0, 1));
        waitFor(false);
        written.clear();
        click(bar(0, 1));
        assertEquals(0, song.getActiveSectionIdx());
        assertEquals(1, grid.getHighlightedBar());
        assertTrue(loudest(written) > 0);
        // Before the tap the Chorus is active (see songStructure). Tapping a Verse bar makes the
        // Verse the active section.
        assertEquals("*Verse/8 Chorus/4", structure());
    }

    @Test
    public void trackMenu() throws Exception {
        openSong();
        // A fake viewer that accepts ACTION_VIEW for image/png, so the sheet-music intent has an
        // activity to start.
        ComponentName viewer = new ComponentName("viewer", "Viewer");
        IntentFilter png = new IntentFilter(Intent.ACTION_VIEW, "image/png");
        png.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, png);

        PopupMenu menu = longPress(0);
        assertTrue(menu.getMenu().findItem(R.id.song_track_sheetmusic).isVisible());
        pick(R.id.song_track_sheetmusic);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/png", intent.getType());
        byte[] sheet = Files.readAllBytes(new File(activity.getCacheDir(), "tempsheet.png").toPath());
        // A PNG file's signature has "PNG" in bytes 1 to 3, so this proves a real image was
        // written to tempsheet.png in the cache folder.
        assertEquals("PNG", new String(sheet, 1, 3));

        // Split is hidden on channel 1.
        assertFalse(longPress(1).getMenu().findItem(R.id.song_track_split).isVisible());
        click(R.id.song_structure_button_duplicate); // a shared section moves its tracks once
        longPress(0);
        pick(R.id.song_track_split);
        ok();
        // The split inserts "Piano Bass" as channel 1 and pushes the rest down, growing the count
        // from 4 to 5. The check on song.get(2) shows the other sections got the new track too.
        assertEquals("Piano Bass", song.getChannels().get(1).getId());
        assertEquals("Piano Bass", song.get(2).get(1).getId());
        // The original piano track keeps the treble clef, and the split-off track is given the
        // bass clef.
        assertEquals(NoteTrack.ClefType.Treble, song.get(0).get(0).toNoteTrack().getClefType());
        assertEquals(NoteTrack.ClefType.Bass, song.get(1).get(1).toNoteTrack().getClefType());
        assertEquals(5, instruments().getChildCount());
    }

    @Test
    public void addAndDeleteTrackArePaid() throws Exception {
        openSong();
        // Four channels to start with. Delete is hidden in the track menu here.
        assertEquals(4, instruments().getChildCount());
        assertFalse(longPress(0).getMenu().findItem(R.id.song_track_delete).isVisible());

        // Past the check: the "+" row's tap, and the hidden Delete item.
        click(R.id.song_structure_button_duplicate);
        // Null view and position -1 are what the "+" row's tap passes. The new channel is added as
        // index 4 and chosen.
        helper.onInstrumentClicked(grid, null, -1);
        idle();
        assertEquals("Custom 8", song.getChannels().get(4).getId());
        assertEquals(5, instruments().getChildCount());
        assertTrue(highlighted(4));
        click(instruments().getChildAt(2));
        // Delete is forced visible so the test can pick it.
        longPress(1).getMenu().findItem(R.id.song_track_delete).setVisible(true);
        pick(R.id.song_track_delete);
        ok();
        // Deleting channel 1 moves every later channel down one. "Bass" goes from 2 to 1, the
        // channel just unchosen at 2 stays unchosen at 1, and the new chosen channel goes from 4
        // to 3.
        assertEquals(4, song.getChannelCount());
        assertEquals("Bass", song.getChannels().get(1).getId());
        assertEquals("Bass", song.get(2).get(1).getId());
        assertFalse(highlighted(1));
        assertTrue(highlighted(3));
        grid.setAddNewInstrumentVisible(true);
        // Index 4 is now the "+" row.
        longPress(4); // the "+" row: no menu, no crash
    }

    @Test
    public void playStop() throws Exception {
        openSong();
        // At 960 BPM each run through the short song ends quickly.
        song.setBpm(960);
        ToggleButton play = view(R.id.song_detail_play);
        // Unchooses the piano, the only channel with a note.
        click(instruments().getChildAt(0));
        click(bar(1, 1));
        waitFor(false);
        written.clear();
        click(play);
        // Waits until the play toggle unchecks itself at the end of the song. The grid's highlight
        // then returns to bar 0.
        waitFor(true);
        assertEquals(0, loudest(written)); // the piano is not chosen
        assertEquals(0, grid.getHighlightedBar());

        click(instruments().getChildAt(0));
        // Starting at bar 2 skips the bar-1 note, so nothing is heard even with the piano chosen.
        click(bar(1, 2));
        click(play);
        waitFor(true);
        assertEquals(0, loudest(written)); // the note is before bar 2
        click(bar(1, 1));
        click(play);
        waitFor(true);
        assertTrue(loudest(written) > 0);
        assertFalse(play.isChecked());

        song.setBpm(240); // a bar a second
        click(play);
        // Waits up to about 2 s for the play button to be visible before stopping.
        for (int i = 0; i < 100 && play.getVisibility() != View.VISIBLE; i++) { Thread.sleep(20); idle(); }
        Thread.sleep(300);
        click(play); // stop in bar 0
        // 2.2 s is over two bars at this tempo. Whatever the worker was still doing after the stop
        // has time to end.
        Thread.sleep(2200);
        idle();
        // The worker is read through its private field. Its current bar is 1, while the grid's
        // highlight has gone back to bar 0.
        assertEquals(1, ((PlaySongWorker) ReflectionHelpers.getField(helper, "mPlaySongWorker")).getCurrentBar());
        assertEquals(0, grid.getHighlightedBar());
    }

    @Test
    public void stoppedPlaybackGivesItsPreparedBarBack() throws Exception {
        openSong();
        ((NoteTrack) song.get(0).get(0)).add(new TimedInstrumentKey(62, null, 12, 13));   // bar 3
        song.setBpm(240); // a bar a second
        ToggleButton play = view(R.id.song_detail_play);
        // Three start-and-stop runs from the empty bar 2. During each run the worker prepares bar
        // 3, which holds the added note, and is then stopped.
        for (int i = 0; i < 3; i++) {
            click(bar(1, 2));   // an empty bar: bar 3 is made ready while it plays
            click(play);
            waitFor(() -> play.getVisibility() == View.VISIBLE);
            click(play);
            waitFor(() -> grid.getHighlightedBar() == 0);   // the worker has ended
        }
        written.clear();
        click(bar(0, 1));
        // After the stopped runs, tapping bar 1 must still sound its note.
        assertTrue(loudest(written) > 0);
    }

    @Test
    public void editSongDetails() {
        openSong();
        click(R.id.song_detail_edit);
        // The first EditText is the title and the second is the composer.
        List<EditText> edits = views(dialog().getWindow().getDecorView(), EditText.class);
        edits.get(0).setText("");
        // An empty title disables OK.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        edits.get(0).setText("Night Song");
        edits.get(1).setText("Bach");
        find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(90);
        ok();
        assertEquals("Night Song", song.getTitle());
        assertEquals("Bach", song.getComposer());
        assertEquals(90, song.getBpm(), 0);
        // The composer entered also becomes the default composer in Settings.
        assertEquals("Bach", Settings.getDefaultComposer());
        assertEquals("Night Song", ((TextView) view(R.id.song_detail_title)).getText().toString());
    }

    CheckBox section(View root, int i) {
        // The i-th CheckBox under root, in layout order.
        return views(root, CheckBox.class).get(i);
    }

    @Test
    public void songStructure() {
        openSong();
        // The Chorus is active at first, since it was added last.
        assertEquals("Verse/8 *Chorus/4", structure());
        click(R.id.song_structure_button_delete);
        ok();
        assertEquals("*Verse/8", structure());
        click(R.id.song_structure_button_delete);
        // With one section left, Delete opens no dialog.
        assertFalse(dialog().isShowing());

        click(R.id.song_structure_button_duplicate);
        // A plain tap duplicates the section as shared. Both entries are the same object, so both
        // show as active.
        assertEquals("*Verse/8 *Verse II/8", structure());
        assertSame(song.get(0), song.get(1));
        // A long press makes an independent copy. It has its own tracks, which still hold the
        // note.
        view(R.id.song_structure_button_duplicate).performLongClick();
        idle();
        assertEquals("Verse/8 Verse II/8 *Verse III/8", structure());
        assertNotSame(song.get(0).get(0), song.get(2).get(0));
        assertEquals(1, song.get(2).get(0).toNoteTrack().size());

        click(R.id.song_structure_button_edit);
        // Choosing the dialog's third CheckBox and 6 in its picker renames the active section
        // Bridge with 6 bars.
        click(section(dialog().getWindow().getDecorView(), 2));
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(6);
        ok();
        assertEquals("Verse/8 Verse II/8 *Bridge/6", structure());

        click(bar(0, 18));
        // Splitting at bar 18, the Bridge's bar 2, leaves Bridge/2 and adds a 4-bar Chorus after
        // it. The new Chorus becomes active.
        click(R.id.song_structure_button_split);
        ok();
        assertEquals("Verse/8 Verse II/8 Bridge/2 *Chorus/4", structure());

        click(section(view(R.id.song_detail_structure), 2));
        click(R.id.song_structure_button_swap_next);
        // Swapping moves the chosen Bridge after the Chorus, and the Bridge stays active.
        assertEquals("Verse/8 Verse II/8 Chorus/4 *Bridge/2", structure());
    }
}
