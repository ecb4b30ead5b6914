/*
 * Closing segment of a tab staff: a fixed 7-pixel block with background, string lines and a
 * 4-pixel black bar line at x = 5.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class EndOfTabView extends TabView {
    boolean mRepeat = false;
    Paint endPaint = new Paint();

    public EndOfTabView(Context context) {
        super(context, 6);
        endPaint.setColor(Color.BLACK);
        endPaint.setStrokeWidth(4);
    }

    /**
     * Repeats the paint setup because this constructor does not chain to the plain one, then
     * copies layout from the style view.
     */
    public EndOfTabView(Context context, TabView style) {
        super(context, style.mNumStrings);
        endPaint.setColor(Color.BLACK);
        endPaint.setStrokeWidth(4);

        this.HeaderHeightSteps = style.HeaderHeightSteps;
        this.FooterHeightSteps = style.FooterHeightSteps;
        this.mSelectedWidthIdx = style.mSelectedWidthIdx;
        this.mLineStepDp = style.mLineStepDp;
        this.mLineStep = style.mLineStep;
    }

    @Override
    public int calculateWidth(float heightPx) {
        return 7;
    }

    /**
     * The bar spans from the first string to the last, (mNumStrings - 1) line steps, shifted down
     * one pixel; six strings at mLineStep 20 give 100 pixels.
     */
    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        drawSheetLines(canvas, drawingRectF);

        // Draw end bar line
        canvas.drawLine(drawingRectF.left + 5, drawingRectF.top + getHeaderHeight() + 1,
                drawingRectF.left + 5, drawingRectF.top + getHeaderHeight() + (mNumStrings - 1) * mLineStep + 1, endPaint);
    }
}
