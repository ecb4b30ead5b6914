/*
 * Shows a chord element as text on a translucent blue background, 40 dp tall, turning gray once
 * marked out of bounds, and paints itself onto a given canvas through View.draw.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

public class TextChordView extends SchemaElementView {
    public TextChordView(Context context) {
        super(context);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.argb(220, 51, 181, 229));
        setMinimumWidth(5);
    }

    @Override
    public float getDesignHeightDp() {
        return 40;
    }

    @Override
    public void setOutOfBounds(boolean b) {
        mOutOfBounds = b;
        if (b)
            setBackgroundColor(Color.GRAY);
    }

    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {

            this.draw(canvas);
    }

}
