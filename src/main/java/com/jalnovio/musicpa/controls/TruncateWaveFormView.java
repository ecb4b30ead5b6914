/*
 * A waveform view with two draggable markers that select a sample range. setData resets the
 * selection to the whole buffer. A touch picks the nearer marker and moves it, converting between
 * screen x and sample index through a scale of drawing-rect width over sample count. onDraw shades
 * the range and draws both markers over the waveform, and callers read the result through
 * getStartIndex and getStopIndex.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

public class TruncateWaveFormView extends WaveFormView {

    private enum HandlingMarker {
        None,
        Start,
        Stop
    }

    int startIndex = 0;
    int stopIndex = 0;

    Paint mSelectionPaint = new Paint();
    Paint mMarkerPaint = new Paint();

    HandlingMarker mMarker = HandlingMarker.None;

    public TruncateWaveFormView(Context context) {
        super(context);

        mSelectionPaint.setColor(Color.argb(50, 255, 255, 255));
        mMarkerPaint.setColor(Color.WHITE);
    }

    @Override
    public void setData(short[] data) {
        super.setData(data, data.length);

        startIndex = 0;
        // An empty buffer gives -1 here.
        stopIndex = data.length - 1;
    }

    /**
     * For example, a rect starting at x 10 and 400 px wide over 800 samples gives a scale of 0.5,
     * so index 200 maps to x 110.
     */
    float getDrawingPos(int idx) {
        float scale = mDrawingRect.width() / (float) mData.length;

        return mDrawingRect.left + (idx * scale);
    }

    /**
     * The inverse of getDrawingPos, truncated to an int and not bounded, so touches outside the
     * rect can give indices outside the buffer.
     */
    int getDataPos(float x) {
        float scale = mDrawingRect.width() / (float) mData.length;

        return (int) ((x - mDrawingRect.left) / scale);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float scale = mDrawingRect.width() / (float) mData.length;

        // Translucent white shading (alpha 50) spans from the start marker to the stop marker.
        canvas.drawRect(mDrawingRect.left + (startIndex * scale), mDrawingRect.top, mDrawingRect.left + (stopIndex * scale), mDrawingRect.bottom, mSelectionPaint);
        canvas.drawLine(mDrawingRect.left + (startIndex * scale), mDrawingRect.top, mDrawingRect.left + (startIndex * scale), mDrawingRect.bottom, mMarkerPaint);
        canvas.drawLine(mDrawingRect.left + (stopIndex * scale), mDrawingRect.top, mDrawingRect.left + (stopIndex * scale), mDrawingRect.bottom, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // On touch down the marker nearest to the touch point is grabbed and moved
        boolean handled = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A tie in distance goes to the stop marker.
            if (Math.abs(event.getX() - getDrawingPos(startIndex)) < Math.abs(event.getX() - getDrawingPos(stopIndex))) {
                startIndex = getDataPos(event.getX());
                mMarker = HandlingMarker.Start;
                invalidate();
            } else {
                stopIndex = getDataPos(event.getX());
                mMarker = HandlingMarker.Stop;
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mMarker == HandlingMarker.Start) {
                startIndex = getDataPos(event.getX());
                invalidate();
            } else if (mMarker == HandlingMarker.Stop) {
                stopIndex = getDataPos(event.getX());
                invalidate();
            } else {
                handled = false;
            }
        } else {
            // Up, cancel and every other action release the marker and report the event as
            // unhandled.
            handled = false;
            mMarker = HandlingMarker.None;
        }

        return handled;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }
}
