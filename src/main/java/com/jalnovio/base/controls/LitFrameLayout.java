package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout which is "lit" with a horizontal color gradient.
 */
public class LitFrameLayout extends FrameLayout {

    /**
     * 20 gradient stops, evenly spaced from 0 to 1.
     */
    private float[] mPositions;
    private int[] mColors;

    // Lighting style
    public enum LightingStyle {
        CenterX,
        CenterXY,
        EdgeLit
    }

    // __________________________________________________________________________
    // Constructor Functions
    //

    public LitFrameLayout(Context context, AttributeSet attributes) {
        super(context, attributes);

        // The default background color for a LitFrameLayout is completely black
        // since the gradient applied on top of this color usually makes it look
        // better.  But clients can always override...
        setBackgroundColor(Color.BLACK);
        updateGradientColors();
    }

    // __________________________________________________________________________
    // Drawing Functions
    Rect drawingRect = new Rect();

    /**
     * Colour of the light. Only its alpha varies across the gradient.
     */
    final int R = 51;
    final int G = 181;
    final int B = 229;
    final int IntensityMax = 100;
    final int IntensityBase = 50;

    /**
     * alpha = 50 + (int)(100 * sin(i / 19 * pi)). This is 50 at both edges and peaks at 149 for i
     * = 9 and 10, so the middle is brightest.
     */
    private void updateGradientColors() {
        // set up the colors and gradient slopes -- use a sine pulse
        mPositions = new float[20];
        mColors = new int[mPositions.length];
        for (int i = 0; i < mPositions.length; i++) {
            mPositions[i] = (float) i / (float) (mPositions.length - 1);
            double arg = ((double) (i) / (mPositions.length - 1)) * Math.PI;
            double intensity = Math.sin(arg);
            mColors[i] = Color.argb(IntensityBase + (int) (IntensityMax * intensity), R, G, B);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background.
        getDrawingRect(drawingRect);
        // The gradient spans the view width starting at x = 0. onDraw runs before the children are
        // drawn, so the light sits over the background and under the children.
        Shader shader = new LinearGradient(0, 0, drawingRect.width(), 0, mColors, mPositions,
                Shader.TileMode.REPEAT);
        Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawRect(drawingRect, paint);
    }
}
