/*
 * Closing segment of a staff: a fixed 7-pixel block with background, staff lines and a 4-pixel
 * black bar line at x = 5. The bar is drawn over the upper staff and, when mDouble is set, over
 * the lower one as well.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class EndOfSheetView extends SheetView {
    boolean mRepeat = false;
    Paint endPaint = new Paint();
    public EndOfSheetView(Context context) {
        super(context);
        mDouble = true;
        // Fixed black, so the bar does not follow the text colour.
        endPaint.setColor(Color.BLACK);
        endPaint.setStrokeWidth(4);
    }

    /**
     * Copies layout from the style view; the bar paint keeps the defaults set by the plain
     * constructor.
     */
    public EndOfSheetView(Context context, SheetView style) {
        this(context);
        this.mDouble = style.mDouble;
        this.HeaderHeightSteps = style.HeaderHeightSteps;
        this.FooterHeightSteps = style.FooterHeightSteps;
        this.mLineStepDp = style.mLineStepDp;
        this.mLineStep = style.mLineStep;
        this.mSelectedWidthIdx = style.mSelectedWidthIdx;
    }

    @Override
    public int calculateWidth(float heightPx) {
        // The width does not depend on the height; the 4-pixel line centred at x = 5 covers x 3 to
        // 7.
        return 7;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        drawSheetLines(canvas, drawingRectF);

        // Draw end bar line
        canvas.drawLine(drawingRectF.left + 5, drawingRectF.top + getHeaderHeight(),
                drawingRectF.left + 5, drawingRectF.top + getHeaderHeight() + 4 * mLineStep, endPaint);

        if (mDouble) {
            canvas.drawLine(drawingRectF.left + 5, drawingRectF.top + getHeaderHeight() + 6 * mLineStep,
                    drawingRectF.left + 5, drawingRectF.top + getHeaderHeight() + 10 * mLineStep, endPaint);
        }
    }
}
