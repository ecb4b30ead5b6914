/*
 * Draws one chord as a column of fret numbers on a tab staff, one row per string, then paints the
 * string lines and a centred header over it.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.instruments.BassGuitar;
import com.jalnovio.musicpa.instruments.Guitar;
import com.britevio.musicpa.Settings;

public class ChordTabView extends TabView {
    /**
     * Open-string note for each string, matched to stringNames by index; a fret number is the note
     * minus this offset.
     */
    protected int[] offsets;
    protected String[] stringNames;

    public ChordTabView(Context context) {
        this(context, Settings.Instrument.Guitar);
    }

    public ChordTabView(Context context, Settings.Instrument instrument) {
        // Any instrument other than Guitar gets the bass guitar tables.
        this(context, instrument == Settings.Instrument.Guitar ? Guitar.Offsets : BassGuitar.Offsets,
                instrument == Settings.Instrument.Guitar ? Guitar.StringNames : BassGuitar.StringNames);
    }

    public ChordTabView(Context context, int[] offsets, String[] stringNames) {
        super(context, offsets.length);

        this.offsets = offsets;
        this.stringNames = stringNames;
        HeaderHeightSteps = 3;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        float topSheet = getHeaderHeight();

        canvas.drawRect(drawingRectF, backgroundPaint);

        if (mElement.Keys != null && mElement.Keys.size() > 0) {
            for (int i = 0; i < 6; i++) {
                float x = drawingRectF.centerX();
                float y = topSheet + mLineStep * i;

                for (InstrumentKey key : mElement.Keys) {
                    // A key with no origin (null or the text "null") is drawn on every string
                    // where note minus offset is 0 to 3; offset 40 and note 42 give fret "2".
                    if (key.Origin == null || key.Origin.equals("null")) {
                        if (key.Note >= offsets[i] && key.Note <= offsets[i] + 3) {
                            drawFret(canvas, drawingRectF, Integer.valueOf(key.Note - offsets[i]).toString(), x, y);
                        }
                    } else if (key.Origin.equals(stringNames[i])) {
                        drawFret(canvas, drawingRectF, Integer.valueOf(key.Note - offsets[i]).toString(), x, y);
                    }
                }
            }
        }

        drawSheetLines(canvas, drawingRectF);
        drawHeader(canvas, drawingRectF, Paint.Align.CENTER);
    }
}
