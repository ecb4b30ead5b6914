/*
 * Draws the fixed-width lead-in column of a tablature line: the string lines, a vertical line down
 * the left edge from the first to the last string, the letters T, A and B stacked between strings,
 * and the header text aligned left.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class TabTabView extends TabView {

    public TabTabView(Context context) {
        super(context, 6);
    }

    /**
     * Copies the line geometry of another tab view so this column lines up with it; the text Paint
     * is the same object, so the size set in drawToCanvas also applies to the reference view.
     */
    public TabTabView(Context context, TabView reference) {
        super(context, reference.mNumStrings);
        HeaderHeightSteps = reference.HeaderHeightSteps;
        FooterHeightSteps = reference.FooterHeightSteps;
        mSelectedWidthIdx = reference.mSelectedWidthIdx;
        mLineStepDp = reference.mLineStepDp;
        mLineStep = reference.mLineStep;
        textPaint = reference.textPaint;
    }

    @Override
    public int calculateWidth(float h) {
        // Width is 80 whatever height is passed in.
        return 80;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        drawSheetLines(canvas, drawingRectF);
        canvas.drawLine(
                1 + drawingRectF.left
                , 1 + drawingRectF.top + getHeaderHeight()
                , 1 + drawingRectF.left
                , 1 + drawingRectF.top + getHeaderHeight() + (mNumStrings - 1) * mLineStep
                , linePaint);

        textPaint.setTextSize(10 * mLineStep / 16f);
        drawTab(canvas, drawingRectF);
        drawHeader(canvas, drawingRectF, Paint.Align.LEFT);
    }

    protected void drawTab(Canvas canvas, RectF drawingRectF) {
        float fx = drawingRectF.left + mLineStep / 2;
        Rect textRect = new Rect();

        int lineNo = 1;
        for (String t : new String[]{"T", "A", "B"}) {
            // Letter n sits halfway between strings n and n+1 counting from 0, so T lies between
            // the second and third lines; adding half the text height to the baseline centres it
            // there.
            float fy = drawingRectF.top + getHeaderHeight() + mLineStep * lineNo + mLineStep / 2 + linePaint.getStrokeWidth();
            textPaint.getTextBounds(t, 0, 1, textRect);
            canvas.drawText(t, fx - textRect.width() / 2, fy + textRect.height() / 2, textPaint);
            lineNo++;
        }
    }
}
