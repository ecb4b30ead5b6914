/*
 * Drives the Sheet editor through openSheetEditor and the touch helpers. Painted strokes and
 * single paints add notes to both the note track and mBarNotes. With painting off, drags, a pinch
 * and the annotate and delete buttons act on a selected note. Notes are compared through the notes
 * helper as start-stop:pitch in beats. Other tests cover adding, playing, clearing, restyling and
 * discarding bars, the transpose and paste items of the bar menu, and undo history staying with
 * the song it was made in.
 */
package com.jalnovio.musicpa.helpers;

import static com.britevio.musicpa.ShadowAudioOut.loudest;
import static com.britevio.musicpa.ShadowAudioOut.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.britevio.musicpa.R;
import com.jalnovio.musicpa.sheetview.LineNoteView;

import org.junit.Test;

/** The Sheet editor: painting notes on the staff, editing the selected note, and the bars. */
public class SheetEditorTest extends EditorTestBase {

    /**
     * Set by open(), which each test calls first.
     */
    NotePainterHelper h;

    void open() {
        h = openSheetEditor();
    }

    @Test
    public void strokeOnTheStaffPaintsNotesAndPlaysThem() {
        open();
        // along the G line, over the first three eighths
        drag(at(-0.2f, 6), at(2.2f, 6));
        // Each eighth becomes its own half-beat note at pitch 67, and the bar copy holds the same
        // notes.
        assertEquals("0.0-0.5:67 0.5-1.0:67 1.0-1.5:67", notes(h.getNoteTrack()));
        assertEquals("0.0-0.5:67 0.5-1.0:67 1.0-1.5:67", notes(h.mBarNotes));
        assertTrue(loudest(played) > 0);
    }

    @Test
    public void selectedNoteIsMovedRepitchedResizedAnnotatedDeletedAndUndone() {
        open();
        paint(0, 6);
        paint(2, 8);
        // With painting switched off, the drags below move and repitch a note instead of adding
        // new ones.
        click(R.id.drawnotes_detail_paint_onoff);
        click(R.id.drawnotes_button_next);
        // Dragging along a line moves only the start, and the note keeps its half-beat length.
        drag(at(2, 8), at(4, 8));
        assertEquals("0.0-0.5:67 1.5-2.0:64", notes(h.getNoteTrack()));
        // Dragging across lines changes only the pitch, here from 64 to 65.
        drag(at(3, 8), at(3, 4));
        assertEquals("0.0-0.5:67 1.5-2.0:65", notes(h.getNoteTrack()));
        // Spreading two fingers lengthens the selected note from 0.5 to 0.75 beats.
        pinchOut();
        assertEquals("0.0-0.5:67 1.5-2.25:65", notes(h.getNoteTrack()));

        click(R.id.drawnotes_button_annotate);
        ((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("la");
        ok();
        assertEquals("la", h.getNoteTrack().get(1).Comment);
        click(R.id.drawnotes_button_delete);
        assertEquals("0.0-0.5:67", notes(h.getNoteTrack()));
        // Undo brings back the deleted note together with its comment.
        click(R.id.drawnotes_detail_backspace);
        assertEquals("0.0-0.5:67 1.5-2.25:65", notes(h.getNoteTrack()));
        assertEquals("la", h.getNoteTrack().get(1).Comment);
    }

    @Test
    public void barsAreAddedPlayedEditedAndDiscarded() {
        open();
        paint(0, 6);
        click(R.id.drawnotes_detail_addbar);
        view(R.id.drawnotes_detail_addbar).performLongClick();
        idle();
        // After a click and a long click on add bar, the painted note appears again 4 beats later,
        // and the track position sits at 12 beats.
        assertEquals("0.0-0.5:67 4.0-4.5:67", notes(h.getNoteTrack()));
        assertEquals(12.0, h.getNoteTrack().getPosition(), 0);

        played.clear();
        // Tapping a bar plays sound and fills mBarNotes with a single half-beat note at 0.0.
        click(bar(view(R.id.drawnotes_detail_notesection), 1, 0));
        assertTrue(loudest(played) > 0);
        assertEquals("0.0-0.5:67", notes(h.mBarNotes));
        bar(view(R.id.drawnotes_detail_notesection), 0, 0).performLongClick();
        // Clearing bar 0 removes only the note at beat 0.
        pick(R.id.notetrackview_clearbar);
        assertEquals("4.0-4.5:67", notes(h.getNoteTrack()));

        click(R.id.drawnotes_detail_nextstyle);
        pick(R.id.application_settings_sheet_view_style);
        // The sheet style setting switches the bar views to LineNoteView.
        assertTrue(bar(view(R.id.drawnotes_detail_notesection), 1, 0) instanceof LineNoteView);

        click(R.id.drawnotes_detail_discard);
        ok();
        // Discarding after confirmation leaves the track empty.
        assertEquals("", notes(h.getNoteTrack()));
    }

    @Test
    public void undoAfterAddingABarKeepsTheBar() {
        open();
        paint(0, 6);
        click(R.id.drawnotes_detail_addbar);
        click(R.id.drawnotes_detail_backspace);
        // Undo after adding the bar leaves both the painted note and its copy 4 beats later.
        assertEquals("0.0-0.5:67 4.0-4.5:67", notes(h.getNoteTrack()));
    }

    @Test
    public void barMenuTransposesAndPastesAGuitarBar() {
        // a guitar bar on the clipboard, copied in WriteNotes
        click(R.id.home_track_instrument);
        clickText("Guitar");
        openWriteNotes();
        // A C4 pressed and released in WriteNotes on the guitar fills the bar that is then copied.
        key(60, true);
        key(60, false);
        bar(view(R.id.writenotes_detail_notesection), 0, 0).performLongClick();
        pick(R.id.notetrackview_copy_to_clipboard);
        activity.onBackPressed();
        idle();
        click(R.id.home_track_instrument);
        clickText("Piano");

        open();
        paint(0, 6);
        // up 2 in this bar, then in the whole track
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            bar(view(R.id.drawnotes_detail_notesection), 0, 0).performLongClick();
            pick(R.id.notetrackview_transpose);
            // The picker value 12 means no change, so 14 raises the pitch by 2 semitones.
            find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(12 + 2);
            button(button);
        }
        bar(view(R.id.drawnotes_detail_notesection), 0, 0).performLongClick();
        pick(R.id.notetrackview_paste_from_clipboard);
        // Two raises of 2 take the painted 67 up to 71, and the pasted guitar bar adds 60 at the
        // same time.
        assertEquals("0.0-0.5:60 0.0-0.5:71", notes(h.getNoteTrack()));
    }

    @Test
    public void undoStaysInItsSong() {
        open();
        paint(0, 6);
        paint(1, 6);
        activity.onBackPressed();
        idle();
        // the song saved as "A", then the untitled one picked and undo tapped there
        click(R.id.home_song_library);
        click(R.id.library_detail_save);
        find(dialogView(), EditText.class).setText("A");
        ok();
        // Picking the untitled song makes it the active one, while "A" keeps the painted notes.
        shadowOf((ListView) view(R.id.library_detail_list)).clickFirstItemContainingText(activity.getString(R.string.untitled));
        idle();
        activity.onBackPressed();
        idle();
        open();
        click(R.id.drawnotes_detail_backspace);
        // Undo in the untitled song has none of A's edits to restore, so its track stays empty.
        assertEquals("", notes(h.getNoteTrack()));
    }
}
