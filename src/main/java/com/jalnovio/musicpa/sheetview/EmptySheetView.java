/*
 * Blank staff segment that paints only the background and staff lines. The style constructor
 * copies layout fields and the text paint from another SheetView, so the segment matches its
 * height and line spacing.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

public class EmptySheetView extends SheetView {
    SheetView mRefView;

    public EmptySheetView(Context context) {
        super(context);
    }

    public EmptySheetView(Context context, SheetView style) {
        this(context);
        this.HeaderHeightSteps = style.HeaderHeightSteps;
        this.FooterHeightSteps = style.FooterHeightSteps;
        this.mDouble = style.mDouble;
        this.mSelectedWidthIdx = style.mSelectedWidthIdx;
        this.mLineStepDp = style.mLineStepDp;
        this.mLineStep = style.mLineStep;
        // The paint object itself is shared with the style view.
        this.textPaint = style.textPaint;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        drawSheetLines(canvas, drawingRectF);
    }
}
