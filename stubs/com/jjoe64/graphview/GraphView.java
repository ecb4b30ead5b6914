// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry serves: only what the app calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalnovio.base.PointD;

import java.util.ArrayList;
import java.util.List;

/**
 * Plots its series in the view's bounds, scaled to the range of all points (or to manual Y
 * bounds), with the axis labels the label formatter gives. Subclasses draw the series.
 */
public abstract class GraphView extends View {
    private static final int LABEL_COUNT = 5;

    /** One data point. */
    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public GraphViewData(PointD point) {
            this(point.x, point.y);
        }
    }

    private final List<GraphViewSeries> mSeries = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CustomLabelFormatter mLabelFormatter;
    private boolean mManualYAxis;
    private double mManualMaxY, mManualMinY;
    // the plot area and the ranges it shows, set for each draw
    private float mLeft, mBottom;
    private double mMinX, mRangeX, mMinY, mRangeY;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
        mLabelFormatter = formatter;
        invalidate();
    }

    public void addSeries(GraphViewSeries series) {
        mSeries.add(series);
        invalidate();
    }

    public void removeAllSeries() {
        mSeries.clear();
        invalidate();
    }

    public void setManualYAxis(boolean manual) {
        mManualYAxis = manual;
        invalidate();
    }

    public void setManualYAxisBounds(double max, double min) {
        mManualMaxY = max;
        mManualMinY = min;
        mManualYAxis = true;
        invalidate();
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint);

    protected float toX(double x) {
        return mLeft + (float) ((x - mMinX) / mRangeX) * (getWidth() - mLeft);
    }

    protected float toY(double y) {
        return mBottom - (float) ((y - mMinY) / mRangeY) * mBottom;
    }

    /**
     * Unlike GraphView, which also draws grid lines behind the plot, this stub draws only the axis
     * labels and the series.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries series : mSeries) {
            for (GraphViewData d : series.values) {
                minX = Math.min(minX, d.valueX);
                maxX = Math.max(maxX, d.valueX);
                minY = Math.min(minY, d.valueY);
                maxY = Math.max(maxY, d.valueY);
            }
        }
        if (minX > maxX) return;
        if (mManualYAxis) {
            minY = mManualMinY;
            maxY = mManualMaxY;
        }
        mMinX = minX;
        mRangeX = maxX > minX ? maxX - minX : 1;
        mMinY = minY;
        mRangeY = maxY > minY ? maxY - minY : 1;

        // labels first: they take the left and bottom edges
        String[] xLabels = new String[LABEL_COUNT];
        String[] yLabels = new String[LABEL_COUNT];
        float textHeight = mPaint.getTextSize();
        mLeft = 0;
        mBottom = getHeight();
        for (int i = 0; i < LABEL_COUNT; i++) {
            xLabels[i] = formatLabel(mMinX + mRangeX * i / (LABEL_COUNT - 1), true);
            yLabels[i] = formatLabel(mMinY + mRangeY * i / (LABEL_COUNT - 1), false);
            if (yLabels[i] != null) mLeft = Math.max(mLeft, mPaint.measureText(yLabels[i]) + textHeight / 2);
            if (xLabels[i] != null) mBottom = getHeight() - textHeight * 1.5f;
        }
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float y = mBottom - mBottom * i / (LABEL_COUNT - 1);
            if (yLabels[i] != null) canvas.drawText(yLabels[i], 0, Math.max(textHeight, y), mPaint);
            float x = mLeft + (getWidth() - mLeft) * i / (LABEL_COUNT - 1);
            if (xLabels[i] != null) canvas.drawText(xLabels[i], Math.min(x, getWidth() - mPaint.measureText(xLabels[i])), getHeight(), mPaint);
        }

        canvas.save();
        canvas.clipRect(mLeft, 0, getWidth(), mBottom);
        for (GraphViewSeries series : mSeries) {
            mPaint.setColor(series.getStyle().color);
            drawSeries(canvas, series.values, mPaint);
        }
        canvas.restore();
    }

    /**
     * In this stub a missing formatter, or a null result from it, leaves the label out; GraphView
     * instead falls back to its own number formatting.
     */
    private String formatLabel(double value, boolean isValueX) {
        return mLabelFormatter == null ? null : mLabelFormatter.formatLabel(value, isValueX);
    }
}
