/*
 * A vertical container that paints its SchemaElementView children itself, one below the other,
 * onto its own canvas; setParentDraw switches that painting on or off.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalnovio.musicpa.sheetview.SchemaElementView;

public class TrackBarView extends LinearLayout {

    private boolean mDrawChildren = true;

    public TrackBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // ViewGroups skip onDraw by default, and clearing this flag lets the stacked painting
        // below run.
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
    }

    public void setParentDraw(boolean draw) {
        mDrawChildren = draw;
        setWillNotDraw(!mDrawChildren);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawChildren) {
            // Draw the children stacked vertically onto this view's canvas
            Rect rc = new Rect();
            int startPosY = 0;
            for (int i = 0; i < getChildCount(); i++) {
                // Every child must be a SchemaElementView or the cast throws. Each child's rect is
                // shifted down to the bottom of the previous one, so unscrolled children 40 and 60
                // tall cover 0 to 40 and 40 to 100.
                SchemaElementView elem = (SchemaElementView) getChildAt(i);
                elem.getDrawingRect(rc);
                RectF rcF = new RectF(rc);
                rcF.top += startPosY;
                rcF.bottom += startPosY;

                elem.drawToCanvas(canvas, rcF);
                startPosY = (int) rcF.bottom;
            }
        }
    }
}
