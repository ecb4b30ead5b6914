/*
 * Draws a solo line as guitar or bass tablature: setNotes stores copies of a track's timed keys,
 * and drawToCanvas maps each key's start time to an x position across the element's duration and
 * writes its fret number (note minus the string's offset) on the string named by the key's origin,
 * or on the first string that can play it. A translucent band marks the span given to
 * highlightTime, and the drawHeader override writes key comments into the header. The element set
 * through setTag supplies the duration, so it must be set before drawing.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.instruments.BassGuitar;
import com.jalnovio.musicpa.instruments.Guitar;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class SoloTabView extends TabView implements INotesView {

    protected int[] offsets = null;
    protected String[] stringNames = null;
    ArrayList<TimedInstrumentKey> mKeys;
    double mHighlightStart = 0;
    double mHighlightDuration = 0;
    Paint highlightPaint;

    public SoloTabView(Context context) {
        this(context, Settings.Instrument.Guitar);
    }

    public SoloTabView(Context context, Settings.Instrument instrument1) {
        // Any instrument other than Guitar falls back to the bass tables; offsets and names are
        // parallel arrays indexed by string.
        this(context
                , instrument1 == Settings.Instrument.Guitar ? Guitar.Offsets : BassGuitar.Offsets
                , instrument1 == Settings.Instrument.Guitar ? Guitar.StringNames : BassGuitar.StringNames);
    }

    public SoloTabView(Context context, int[] offsets1, String[] strings) {
        // The number of offsets fixes how many strings are drawn.
        super(context, offsets1.length);
        offsets = offsets1;
        stringNames = strings;
        highlightPaint = new Paint();
        // Alpha 50 of 255, so the highlight tints what lies beneath it instead of hiding it.
        highlightPaint.setColor(Color.argb(50, 51, 181, 229));
    }

    @Override
    public ArrayList<TimedInstrumentKey> getNotes() {
        // Returns the stored list itself, which is null until setNotes runs.
        return mKeys;
    }

    @Override
    public void setNotes(NoteTrack notes) {
        mTrackId = notes.getId();
        // A new list of copies made by the copy constructor replaces any earlier notes.
        mKeys = new ArrayList<TimedInstrumentKey>();
        for (TimedInstrumentKey note : notes) {
            TimedInstrumentKey noteCopy = new TimedInstrumentKey(note);
            mKeys.add(noteCopy);
        }
        invalidate();
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {

        // Text size follows the width, e.g. a 200 px wide element gets 10 px text for the track
        // and index label.
        textPaint.setTextSize(drawingRectF.width() / 20);
        float headerIndent = 10f;
        // Pixels per time unit across the width minus a 10 px indent on each side, e.g. width 220
        // and duration 4 give s = 50, so a key starting at 1 sits at x = 60.
        float s = (drawingRectF.width() - headerIndent * 2) / (float) mElement.Duration;
        if (getDrawBackground())
            canvas.drawRect(drawingRectF, backgroundPaint);
        if (mDrawBarLine)
            drawBarLine(canvas, drawingRectF);
        // Strings are drawn before the frets so each fret's background box masks the string line
        // under its digits.
        drawSheetLines(canvas, drawingRectF);
        int headerHeight = getHeaderHeight();
        if (mKeys != null && mKeys.size() > 0) {
            for (int i = 0; i < offsets.length; i++) {
                // Y of string i is the header height plus i line steps, the same rows
                // drawSheetLines uses.
                float fi = (float) mLineStep * i + headerHeight;
                for (TimedInstrumentKey key : mKeys) {
                    float fx = headerIndent + (float) (key.start * s);
                    // Keys without a string origin are placed on the first string that can play them
                    if (key.Origin == null || key.Origin.equals("null")) {
                        // An unassigned key is drawn only on the first string whose offset is at
                        // or below its note, e.g. offset 40 takes note 43 as fret 3.
                        if (firstPlayableString(key.Note) == i)
                            drawFret(canvas, drawingRectF, Integer.valueOf(key.Note - offsets[i]).toString(), fx, fi);
                    } else if (key.Origin.equals(stringNames[i]))
                        drawFret(canvas, drawingRectF, Integer.valueOf(key.Note - offsets[i]).toString(), fx, fi);
                }
            }
        }
        // The highlight band is drawn after frets and header so it overlays them; the label comes
        // last, on top.
        drawHeader(canvas, drawingRectF, Paint.Align.CENTER);
        if (mHighlightDuration > 0)
            canvas.drawRect(drawingRectF.left + headerIndent + (float) (mHighlightStart * s)
                    , drawingRectF.top
                    , drawingRectF.left + headerIndent + (float) ((mHighlightStart + mHighlightDuration) * s)
                    , drawingRectF.bottom
                    , highlightPaint);
        // Combines the track id and the 1-based index, e.g. id T2 with mIndex 0 gives T2 1; the
        // result is right-aligned at the top, 10 px from the edge.
        String info = mDrawTrackId ? mTrackId : null;
        if (mIndex > -1 && mDrawIndex) {
            String indexText = Integer.valueOf(mIndex + 1).toString();
            info = info == null ? indexText : info + " " + indexText;
        }
        if (info != null) {
            Rect rect = new Rect();
            textPaint.getTextBounds(info, 0, info.length(), rect);
            canvas.drawText(info, drawingRectF.right - rect.width() - headerIndent, drawingRectF.top + rect.height() + 2, textPaint);
        }
    }

    @Override
    protected void drawHeader(Canvas canvas, RectF drawingRectF, Paint.Align align) {
        super.drawHeader(canvas, drawingRectF, align);
        int headerHeight = getHeaderHeight();
        if (mKeys != null) {
            float lastfx = Float.NEGATIVE_INFINITY;
            for (TimedInstrumentKey key : mKeys) {
                if (key.Comment != null) {
                    // This scale uses marginX instead of the 10 px indent, e.g. width 220, marginX
                    // 10 and duration 4 give s = 50; after a comment at 60 the next must start at
                    // 110 or later.
                    float s = (drawingRectF.width() - marginX * 2) / (float) mElement.Duration;
                    float fx = marginX + (float) key.start * s;
                    // Skip comments that would overlap the previously drawn one
                    if (fx >= lastfx + s) {
                        canvas.drawText(key.Comment, drawingRectF.left + fx, drawingRectF.top + (float) headerHeight / 2, textPaint);
                        lastfx = fx;
                    }
                }
            }
        }

    }

    /**
     * Scans strings in array order and returns the first whose offset is at or below the note, or
     * -1 when none is, which matches no string, so such a key is not drawn.
     */
    private int firstPlayableString(int note) {
        for (int i = 0; i < offsets.length; i++) {
            if (note >= offsets[i])
                return i;
        }
        return -1;
    }

    @Override
    public void highlightTime(double start, double duration) {
        mHighlightStart = start;
        mHighlightDuration = duration;
        invalidate();
    }
}
