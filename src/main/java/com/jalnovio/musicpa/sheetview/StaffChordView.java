/*
 * Draws a single chord on a staff: updateLayout turns each key of the element into a SheetNote at
 * the staff position the subclass's getPosition returns, and drawToCanvas draws those notes around
 * the horizontal centre, shifted sideways where the layout says, with any sign bitmap beside them.
 * It then adds one stem and flag spanning the chord, the staff lines and the header. Setting the
 * tag rebuilds the layout.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteSlot;
import com.jalnovio.musicpa.data.SheetNote;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

public abstract class StaffChordView extends SheetView {

    protected NoteSlot mLayout = new NoteSlot();

    public StaffChordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaffChordView(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        updateLayout();
    }

    /**
     * Returns the staff position for a note number, or Integer.MIN_VALUE to leave that note out of
     * the chord.
     */
    protected abstract int getPosition(int note);

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        for (int noteIdx = 0; noteIdx < mLayout.size(); noteIdx++) {
            SheetNote chordNote = mLayout.get(noteIdx);
            // The shift is counted in note widths, so a shift of 1 moves the head one note width
            // from the centre column.
            float shift = mLayout.getShift(noteIdx) * getNoteWidthPx();

            getNoteRect(mNoteRectF, drawingRectF, (int) (drawingRectF.centerX() + shift - getNoteWidthPx() / 2f), 0, 0, chordNote.Position);
            drawNote(canvas, chordNote.Duration, false);
            drawMissingNoteLine(canvas, chordNote.Position);
            if (chordNote.Special > 0) {
                drawSpecial(canvas, chordNote.Special);
            }
        }

        // One stem serves the whole chord, from the first unshifted note to the last note, with 50
        // px added to the distance between their centres.
        NoteDuration style = NoteDurationSpinner.DurationToDurationStyle(mElement.Duration);
        if (style.Stem) {
            int topPosition = mLayout.getFirstNonShiftedNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, (int) (drawingRectF.centerX() - getNoteWidthPx() / 2f), 0, 0, topPosition);
            float top = mNoteRectF.centerY();
            int bottomPosition = mLayout.getLastNote().Position;
            getNoteRect(mNoteRectF, drawingRectF, (int) (drawingRectF.centerX() - getNoteWidthPx() / 2f), 0, 0, bottomPosition);
            float bottom = mNoteRectF.centerY();
            drawStem(canvas, (int) (bottom - top + 50), false);
            drawFlag(canvas, (int) (bottom - top + 50), false, style);
        }
        // Staff lines and header are drawn after the notes, so they cross over the note heads.
        drawSheetLines(canvas, drawingRectF);
        drawHeader(canvas, drawingRectF, Paint.Align.CENTER);
    }

    private void drawSpecial(Canvas canvas, int level) {
        Bitmap bmp = getSignBitmap(level);

        // The sign bitmap scales with the line step, e.g. a 28 px step gives 0.2, turning a 100 by
        // 150 bitmap into 20 by 30, placed just left of the note and centred on it vertically.
        float scale = mLineStep / 140f;

        int w = (int) Math.ceil(bmp.getWidth() * scale);
        int h = (int) Math.ceil(bmp.getHeight() * scale);
        int dx = (int) (mNoteRectF.left - w);
        int dy = (int) (mNoteRectF.centerY() - (h / 2));

        Rect dstRect = new Rect(dx, dy, dx + w, dy + h);
        canvas.drawBitmap(bmp, null, dstRect, null);
    }


    @Override
    protected void updateLayout() {
        // Rebuilt from scratch on each call; keys placed at Integer.MIN_VALUE are dropped, and
        // each kept key is wrapped with the extra values 0 and 0 and given the element's duration
        // style and its special flag.
        mLayout.clear();
        if (mElement.Keys != null)
            for (InstrumentKey key : mElement.Keys) {
                int val = key.Note;
                int offset = getPosition(val);
                if (offset != Integer.MIN_VALUE) {
                    SheetNote chordNote = new SheetNote(
                            new TimedInstrumentKey(key, 0, 0)
                            , offset
                            , NoteDurationSpinner.DurationToDurationStyle(mElement.Duration)
                            , isSpecial(key.Note)
                            , false
                            , 0, 0);
                    mLayout.add(chordNote);
                }
            }
        invalidate();
    }

    @Override
    public void setElementScale(int ses) {
        super.setElementScale(ses);
        // Chord views take a ninth of the design width as line step, where TabView takes a tenth.
        setStep(getDesignWidthDp() / 9f);
    }
}
