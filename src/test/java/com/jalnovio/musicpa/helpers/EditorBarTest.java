/*
 * Tests the bar-level editing that the note editors share, driven mostly through WriteNotes with
 * the helpers of EditorTestBase. write() opens WriteNotes on eighth notes and presses and releases
 * each key, so every note lasts 0.5 beats and the cursor moves on after it. Tracks are compared as
 * "start-stop:note" strings. Bars are 4 beats long in these songs, and the cursor label is
 * 1-based, so beat 0.0 reads "1" and beat 1.5 reads "2 1/2".
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.loudest;
import static com.britevio.musicpa.ShadowAudioOut.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;
import com.jalnovio.musicpa.instruments.KeyboardKey;
import com.jalnovio.musicpa.sheetview.LineNoteView;
import com.jalnovio.musicpa.sheetview.NotesBarView;
import com.noisepages.nettoyeur.midi.MidiReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The editing all note editors share, driven in WriteNotes: bars, bar menu, view, undo, cursor, scale lock. */
public class EditorBarTest extends EditorTestBase {

    /**
     * Set by write(); each test then reads its note track from it.
     */
    WriteNotesHelper h;

    /** Opens WriteNotes and writes eighth notes of these pitches from the keyboard. */
    void write(int... keys) {
        // With eighth notes, write(60, 64) gives "0.0-0.5:60 0.5-1.0:64".
        h = openWriteNotes();
        for (int k : keys) {
            key(k, true);
            key(k, false);
        }
    }

    View bar(int idx) {
        // Always the bar of track 0 in WriteNotes' bar list.
        return bar(view(R.id.writenotes_detail_notesection), idx, 0);
    }

    /** Long-presses a bar and picks an item of its menu. */
    void barMenu(int barIdx, int itemId) {
        // The long press opens the bar's menu, and pick() chooses the item.
        bar(barIdx).performLongClick();
        pick(itemId);
    }

    void transpose(int barIdx, int steps, int button) {
        barMenu(barIdx, R.id.notetrackview_transpose);
        // The picker holds steps+12, so 2 semitones up is set as 14, and 12 stands for no shift.
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(steps + 12);
        // As the test below shows, the negative button transposes only the chosen bar, while the
        // positive button transposes every bar.
        button(button);
    }

    @Test
    public void barTapMovesTheCursorAndPlaysTheBar() {
        write(60, 64);
        // Bar 1 starts at beat 4.0; it is empty, so tapping it moves the cursor but plays nothing.
        click(bar(1));
        assertEquals(4.0, h.getNoteTrack().getPosition(), 0);
        assertFalse(loudest(played) > 0);
        click(bar(0));
        assertEquals(0.0, h.getNoteTrack().getPosition(), 0);
        assertEquals("1", position());
        assertTrue(loudest(played) > 0);
    }

    @Test
    public void barMenuCopiesPastesTransposesCutsAndClears() {
        write(60);
        // Copying bar 0 and pasting it into bar 1 places the same note 4 beats later.
        barMenu(0, R.id.notetrackview_copy_to_clipboard);
        barMenu(1, R.id.notetrackview_paste_from_clipboard);
        assertEquals("0.0-0.5:60 4.0-4.5:60", notes(h.getNoteTrack()));
        // Negative: only bar 1 goes from 60 to 62. Positive: both bars rise by 12, giving 72 and
        // 74.
        transpose(1, 2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0.0-0.5:60 4.0-4.5:62", notes(h.getNoteTrack()));
        transpose(1, 12, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.0-0.5:72 4.0-4.5:74", notes(h.getNoteTrack()));
        // Cutting bar 0 removes it and moves the later bars back 4 beats, so 74 ends up at 0.0.
        barMenu(0, R.id.notetrackview_cut);
        assertEquals("0.0-0.5:74", notes(h.getNoteTrack()));
        // Pasting the cut 72 into bar 0 keeps the 74 already there, so both notes start at 0.0.
        barMenu(0, R.id.notetrackview_paste_from_clipboard);
        assertEquals("0.0-0.5:72 0.0-0.5:74", notes(h.getNoteTrack()));
        barMenu(0, R.id.notetrackview_clearbar);
        assertEquals("", notes(h.getNoteTrack()));
    }

    @Test
    public void barMenuOpensTheSheetEditorOnTheBar() {
        write(60, 62);
        // The bar menu opens the Sheet editor on that bar, in a popup as wide as the window.
        barMenu(0, R.id.notetrackview_sheet_editor);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWindow().getAttributes().width);
        // the editor shows the bar alone, without its bar list
        assertEquals(View.GONE, popup.findViewById(R.id.drawnotes_detail_multiviewpager).findViewById(R.id.multiviewpager_left).getVisibility());
        // Delete removes the note at the editor's cursor, the 60 at 0.0, and leaves the 62.
        click(popup.findViewById(R.id.drawnotes_button_delete));
        assertEquals("0.5-1.0:62", notes(h.getNoteTrack()));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(popup.isShowing());
        // Back in WriteNotes, the cursor is at beat 1.0, which reads "2".
        assertEquals("2", position());

        // the edit is undone in WriteNotes, which still takes MIDI input
        click(R.id.writenotes_detail_undo);
        assertEquals("0.0-0.5:60 0.5-1.0:62", notes(h.getNoteTrack()));
        // The MIDI engine's private receiver field is read by reflection and fed a note-on and a
        // note-off, as an external keyboard would send them.
        MidiReceiver midi = ReflectionHelpers.getField(h.mSound.getMidiEngine(), "receiver");
        midi.onNoteOn(0, 64, 100);
        midi.onNoteOff(0, 64, 0);
        idle();
        // The MIDI note is written at the cursor, beat 1.0, as an eighth note.
        assertEquals("0.0-0.5:60 0.5-1.0:62 1.0-1.5:64", notes(h.getNoteTrack()));
    }

    @Test
    public void viewMenuSwitchesNotationAndSize() {
        write(60);
        click(R.id.writenotes_detail_sheetview);
        // The style item switches between LineNoteView and NotesBarView each time it is chosen.
        pick(R.id.application_settings_sheet_view_style);
        assertTrue(bar(0) instanceof LineNoteView);
        click(R.id.writenotes_detail_sheetview);
        pick(R.id.application_settings_sheet_view_style);
        assertTrue(bar(0) instanceof NotesBarView);

        int width = bar(0).getWidth();
        click(R.id.writenotes_detail_sheetview);
        pick(R.id.application_settings_sheet_view_size);
        // SeekBar progress 7 becomes scale 8 (progress + 1).
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(7);
        ok();
        idle();
        assertEquals(8, Settings.getSheetMusicScale());
        assertTrue(bar(0).getWidth() > width);
        // Settings outlive the test, so the scale is set back to 4.
        Settings.setSheetMusicScale(4);
    }

    @Test
    public void undoTakesBackTheLastNoteAndLongPressClearsTheTrack() {
        write(60, 62, 64);
        click(R.id.writenotes_detail_undo);
        // Undo takes back the last note, 64, and the cursor returns to beat 1.0, which reads "2".
        assertEquals("0.0-0.5:60 0.5-1.0:62", notes(h.getNoteTrack()));
        assertEquals("2", position());
        // A long press on undo clears the whole track and sets the cursor back to "1".
        view(R.id.writenotes_detail_undo).performLongClick();
        idle();
        assertEquals("", notes(h.getNoteTrack()));
        assertEquals("1", position());
    }

    @Test
    public void cursorStepsByTheChosenDuration() {
        write();
        // Choice 5 is a quarter: two steps forward move from 0 to 2.0, which reads "3". Then
        // choice 3 is an eighth: one step back gives 1.5, which reads "2 1/2".
        choose(view(R.id.writenotes_detail_duration), 5); // a quarter
        click(R.id.writenotes_detail_next);
        click(R.id.writenotes_detail_next);
        assertEquals("3", position());
        choose(view(R.id.writenotes_detail_duration), 3); // an eighth
        click(R.id.writenotes_detail_previous);
        assertEquals("2 1/2", position());
        assertEquals(1.5, h.getNoteTrack().getPosition(), 0);
    }

    @Test
    public void scaleLockIsHiddenAndGreysOutKeysAndGuidesPainting() {
        write();
        View lock = view(R.id.noteeditor_button_enablescale);
        // In the free version the lock's row is GONE, and the test clicks the button anyway.
        assertEquals(View.GONE, ((View) lock.getParent()).getVisibility());
        // past the free-version check: D major
        lockScale(lock, 2);
        assertTrue(((KeyboardKey) activity.findViewById(60)).isGreyedOut());
        assertFalse(((KeyboardKey) activity.findViewById(61)).isGreyedOut());
        key(60, true);
        key(60, false);
        key(61, true);
        key(61, false);
        // In D major, 60 is greyed out and pressing it writes nothing and leaves the cursor still,
        // so 61 lands at 0.0.
        assertEquals("0.0-0.5:61", notes(h.getNoteTrack()));

        // The test leaves WriteNotes for Home before it opens the Sheet editor.
        activity.onBackPressed();
        idle();
        NotePainterHelper painter = openSheetEditor();
        lock = view(R.id.drawnotes_button_enablescale);
        assertEquals(View.GONE, ((View) lock.getParent()).getVisibility());
        paint(0, 7); // the F line
        lockScale(lock, 2);
        paint(1, 7);
        // Row 7 paints 65 before the lock and 66 after it. The 61 written in WriteNotes is in the
        // same track.
        assertEquals("0.0-0.5:61 0.0-0.5:65 0.5-1.0:66", notes(painter.getNoteTrack()));
    }

    @Test
    public void longPressOnABarOfAnotherTrackEditsThatTrack() {
        write(60);
        activity.onBackPressed();
        idle();
        click(R.id.home_track_instrument);
        // A long press on "Drums" makes the drums the active track.
        withText(activity.getWindow().getDecorView(), "Drums").performLongClick();
        idle(600);
        // the piano's bar long-pressed while the drums are active
        openWriteNotes();
        // Bar 0 of track 1 is clicked first, and the menu of track 0's bar 0 then clears the piano
        // notes.
        click(bar(view(R.id.writenotes_detail_notesection), 0, 1));
        barMenu(0, R.id.notetrackview_clearbar);
        assertEquals("", notes(h.getNoteTrack()));

        activity.onBackPressed();
        idle();
        NotePainterHelper painter = openSheetEditor();
        paint(0, 6);
        click(bar(view(R.id.drawnotes_detail_notesection), 0, 1));
        // The same check is repeated in the Sheet editor: a bar of track 1 is clicked, then track
        // 0's bar 0 is long-pressed and cleared.
        bar(view(R.id.drawnotes_detail_notesection), 0, 0).performLongClick();
        pick(R.id.notetrackview_clearbar);
        assertEquals("", notes(painter.getNoteTrack()));
    }
}
