/*
 * Draws the start of a percussion staff: two filled vertical bars serve as the clef, followed by
 * the time signature.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

public class BeginDrumSheetView extends ClefSheetView {
    public BeginDrumSheetView(Context context) {
        super(context);
        // Only this constructor forces a single staff; the style constructor keeps the mode
        // ClefSheetView copies from the style.
        mDouble = false;
    }

    public BeginDrumSheetView(Context context, SheetView style) {
        super(context, style);
    }

    @Override
    protected void drawClef(Canvas canvas, RectF drawingRectF) {
        // Bars start one line step below the header and are two steps tall and half a step wide,
        // with a one-bar gap between them; at mLineStep 20 they cover x 20..30 and 40..50.
        float offsetTop = getHeaderHeight() + mLineStep;
        float height = 2 * mLineStep;
        float width = mLineStep / 2;
        float offsetLeft = mLineStep;

        canvas.drawRect(drawingRectF.left + offsetLeft, drawingRectF.top + offsetTop, drawingRectF.left + offsetLeft + width, drawingRectF.top + offsetTop + height, notePaint);
        offsetLeft += 2 * width;
        canvas.drawRect(drawingRectF.left + offsetLeft, drawingRectF.top + offsetTop, drawingRectF.left + offsetLeft + width, drawingRectF.top + offsetTop + height, notePaint);

        drawTimeSignature(canvas, drawingRectF, getHeaderHeight());
    }

    @Override
    public int calculateWidth(float heightPx) {
        // Leaves room for a one-digit time signature, measured with "4" at the same 2.2-step text
        // size that drawTimeSignature uses.
        int width = mLineStep * 3;
        if (mDrawTimeSignature) {
            String text = "4";
            timeSigPaint.setTextSize(mLineStep * 2.2f);

            float txtWidth = timeSigPaint.measureText(text);
            width += (int) txtWidth;
        }
        return width;
    }
}
