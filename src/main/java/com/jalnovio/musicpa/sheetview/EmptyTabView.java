/*
 * Blank tab segment that paints only the background and string lines, using the style view's
 * string count.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

public class EmptyTabView extends TabView {
    TabView mRefView;

    public EmptyTabView(Context context) {
        super(context, 6);
    }

    public EmptyTabView(Context context, TabView style) {
        super(context, style.mNumStrings);
        this.mRefView = style;
        this.mSelectedWidthIdx = style.mSelectedWidthIdx;
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);
        drawSheetLines(canvas, drawingRectF);
    }

    /**
     * Reports the design height of the view it was built from, or 0 for one made with the plain
     * constructor.
     */
    @Override
    public float getDesignHeightDp() {
        return mRefView != null ? mRefView.getDesignHeightDp() : 0;
    }
}
