/*
 * Shows one time signature as a numerator stacked over a denominator in a square spinner button,
 * and maps the spinner's selected position to a TimeSignature. The entry list starts as a shared
 * static set of nine common signatures. setEntries swaps in a caller-supplied list, and each
 * change resets the spinner's entry count so positions stay aligned with the list. Selection goes
 * through setTimeSignature and getTimeSignature, while the base spinner asks
 * getDrawCallbackForEntry for a painter for each position.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.ExternalDrawButton;
import com.jalnovio.base.controls.ExternalDrawSpinner;
import com.jalnovio.musicpa.data.TimeSignature;

import java.util.ArrayList;
import java.util.Collections;

public class TimeSignatureSpinner extends ExternalDrawSpinner {

    /**
     * Every instance that never calls setEntries shares this list, because mEntries is assigned
     * this same reference rather than a copy.
     */
    static ArrayList<TimeSignature> DefaultEntries = new ArrayList<TimeSignature>();

    static {
        DefaultEntries.add(new TimeSignature(4, 4));
        DefaultEntries.add(new TimeSignature(3, 4));
        DefaultEntries.add(new TimeSignature(2, 4));
        DefaultEntries.add(new TimeSignature(3, 8));
        DefaultEntries.add(new TimeSignature(6, 8));
        DefaultEntries.add(new TimeSignature(12, 8));
        DefaultEntries.add(new TimeSignature(5, 4));
        DefaultEntries.add(new TimeSignature(6, 4));
        DefaultEntries.add(new TimeSignature(7, 4));

    }

    ArrayList<TimeSignature> mEntries = DefaultEntries;

    public TimeSignatureSpinner(Context context) {
        this(context, null);
    }

    public TimeSignatureSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The entry count must match the list that getTimeSignature and the draw callbacks index
        // into, which here is the nine defaults.
        setNumEntries(DefaultEntries.size());

        // The button is square: 25 dp converted to pixels is used for both width and height.
        int size = (int) BaseUtils.DpToPx(getResources(), 25.0f);

        setWidth(size);
        setHeight(size);
    }

    /**
     * Builds a fresh list, so the shared defaults stay untouched.
     */
    public void setEntries(TimeSignature[] entries) {
        mEntries = new ArrayList<>();
        Collections.addAll(mEntries, entries);
        setNumEntries(mEntries.size());
    }

    /**
     * Selects the position whose entry equals ts. With duplicates the last match wins, and with no
     * match the current selection is kept. ts must not be null, because equals is called on it.
     */
    public void setTimeSignature(TimeSignature ts) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (ts.equals(mEntries.get(i))) {
                setSelection(i);
            }
        }

        invalidate();
    }

    public TimeSignature getTimeSignature() {
        return mEntries.get(getSelectedItemPosition());
    }

    @Override
    protected ExternalDrawButton.ExternalDraw getDrawCallbackForEntry(int index) {
        final int entryIndex = index;
        return new ExternalDrawButton.ExternalDraw() {

            @Override
            public void draw(Canvas canvas) {
                TimeSignature ts = mEntries.get(entryIndex);
                if (ts != null) {
                    // Numerator above the center line, denominator below it
                    TextPaint textPaint = new TextPaint();
                    // Text size is one third of the view height. With view and canvas both 75 px,
                    // the size is 25, the numerator baseline is at y 37 and the denominator
                    // baseline is at 37 + 25 = 62.
                    textPaint.setTextSize(getHeight() / 3.0f);
                    textPaint.setColor(Color.LTGRAY);
                    textPaint.setFakeBoldText(true);
                    textPaint.setTypeface(Typeface.SERIF);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(ts.Numerator), canvas.getWidth() / 2,
                            canvas.getHeight() / 2, textPaint);
                    canvas.drawText(String.valueOf(ts.Denominator), canvas.getWidth() / 2,
                            canvas.getHeight() / 2 + canvas.getHeight() / 3, textPaint);
                }
            }
        };
    }
}
