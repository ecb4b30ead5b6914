// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry serves: only what the app calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A graph that joins the points of each series with lines.
 */
public class LineGraphView extends GraphView {
    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint) {
        for (int i = 1; i < values.length; i++) {
            canvas.drawLine(toX(values[i - 1].valueX), toY(values[i - 1].valueY),
                    toX(values[i].valueX), toY(values[i].valueY), paint);
        }
    }
}
