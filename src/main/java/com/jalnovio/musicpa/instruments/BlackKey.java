/*
 * A keyboard key drawn black, turning translucent red when pressed, with white 12-size text and a
 * narrow shaded strip down its right edge.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

public class BlackKey extends KeyboardKey
{
    private Rect mDrawingRect = new Rect();
    private Path shadowPath = new Path();
    
    public BlackKey(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        unpressedPaint.setColor(Color.BLACK);
        pressedPaint.setColor(Color.argb(170, 220, 10, 10));
        setTextColor(Color.WHITE);
        setTextSize(12);
    }
    
    @Override
    protected void drawEffects(Canvas canvas)
    {
        // The one Path is reset and rebuilt on every draw rather than allocated there; it traces a
        // strip 5 px wide with a slanted lower end, running from the top of the key to 2 px above
        // its bottom.
        shadowPath.reset();
        shadowPath.moveTo(mDrawingRectF.right, mDrawingRectF.bottom - 2.0f);
        shadowPath.lineTo(mDrawingRectF.right - 5.0f, mDrawingRectF.bottom - 7.0f);
        shadowPath.lineTo(mDrawingRectF.right - 5.0f, mDrawingRectF.top);
        shadowPath.lineTo(mDrawingRectF.right, mDrawingRectF.top);
        shadowPath.close();
        
        canvas.drawPath(shadowPath, greyedOutPaint);
    }
}
