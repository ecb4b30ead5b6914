/*
 * Shows only the comments of a note track as a thin text strip: setNotes stores copies of the
 * track's timed keys, and drawToCanvas writes each key's comment at its start time, scaled across
 * the element's duration, on the vertical centre line. A comment is skipped when it would start
 * less than one time unit after the last one written.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.ArrayList;

public class TextBarView extends SchemaElementView implements INotesView {

    /**
     * Set by setTag and read for the duration while drawing, so the tag must come first.
     */
    private ChordSchemaElement mElement;
    private ArrayList<TimedInstrumentKey> mKeys;

    /**
     * Fixed 12 px size, independent of any line step.
     */
    private TextPaint textPaint;

    static Paint highlightPaint;

    static {
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.argb(50, 51, 181, 229));
    }

    public TextBarView(Context context) {
        super(context);
        setTextColor(Color.BLACK);
        setMinimumWidth(5);
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12f);
        textPaint.setShadowLayer(2f, 1f, 1f, Color.WHITE);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        // The tag must be a ChordSchemaElement, or this cast throws.
        mElement = (ChordSchemaElement) object;
    }

    @Override
    public void setNotes(NoteTrack notes) {
        mTrackId = notes.getId();
        mKeys = new ArrayList<TimedInstrumentKey>();
        for (TimedInstrumentKey note : notes) {
            TimedInstrumentKey noteCopy = new TimedInstrumentKey(note);
            mKeys.add(noteCopy);
        }
        invalidate();
    }

    @Override
    public ArrayList<TimedInstrumentKey> getNotes() {
        return mKeys;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        if (mKeys != null) {
            float lastfx = Float.NEGATIVE_INFINITY;
            for (TimedInstrumentKey key : mKeys) {
                if (key.Comment != null) {
                    // E.g. width 420, marginX 10 and duration 8 give s = 50; comments at 60, 80
                    // and 110 keep the first and third, since 80 is under 60 + 50.
                    float s = (drawingRectF.width() - marginX * 2) / (float) mElement.Duration;
                    float fx = marginX + (float) key.start * s;
                    // Skip comments that would overlap the previously drawn one
                    if (fx >= lastfx + s) {
                        canvas.drawText(key.Comment, drawingRectF.left + fx, drawingRectF.centerY(), textPaint);
                        lastfx = fx;
                    }
                }
            }
        }
    }

    @Override
    public void setOutOfBounds(boolean b) {
        // Sets the field directly instead of calling super. Gray while out of bounds, clear
        // otherwise.
        mOutOfBounds = b;
        setBackgroundColor(b ? Color.GRAY : Color.TRANSPARENT);
    }

    @Override
    protected float getDesignHeightDp() {
        // A fixed 12 dp whatever notes are set.
        return 12;
    }
}
