package com.jalnovio.base;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Turns the touches of one finger into paint gestures. A press that moves past the touch slop is a
 * stroke: onPathChanged gets the down point alone first, then one more point per move, and
 * onPathFinished gets the list with the up point added. A press released before that is a click,
 * and one held for the long press timeout is a long click.
 */
public class PaintGestureDetector {
	public interface OnPaintListener {
		void onPathChanged(ArrayList<PointF> points);
		void onPathFinished(ArrayList<PointF> points);
		void onClick(PointF point);
		void onLongClick(PointF point);
	}

	OnPaintListener mListener;
	Handler mHandler = new Handler(Looper.getMainLooper());
	int mTouchSlop;
	ArrayList<PointF> mPoints;
	PointF mDown;
	boolean mHandling = false;
	boolean mStroke = false;

	Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			interruptHandling();
			mListener.onLongClick(mDown);
		}
	};

	public PaintGestureDetector(Context context, OnPaintListener listener) {
		mListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public boolean OnTouchEvent(MotionEvent ev) {
		PointF p = new PointF(ev.getX(), ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			interruptHandling();
			mHandling = true;
			mDown = p;
			mPoints = new ArrayList<PointF>();
			mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mHandling)
				break;
			if (!mStroke) {
				if (Math.hypot(p.x - mDown.x, p.y - mDown.y) <= mTouchSlop)
					break;
				mHandler.removeCallbacks(mLongPress);
				mStroke = true;
				mPoints.add(mDown);
				mListener.onPathChanged(mPoints);
				// The callback may have interrupted the stroke.
				if (!mHandling)
					break;
			}
			mPoints.add(p);
			mListener.onPathChanged(mPoints);
			break;
		case MotionEvent.ACTION_UP:
			if (!mHandling)
				break;
			boolean stroke = mStroke;
			interruptHandling();
			if (stroke) {
				mPoints.add(p);
				mListener.onPathFinished(mPoints);
			} else {
				mListener.onClick(mDown);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			interruptHandling();
			break;
		}
		return true;
	}

	/**
	 * Drops the gesture in progress, so it gives no more callbacks until the next down. Safe to
	 * call from inside a callback.
	 */
	public void interruptHandling() {
		mHandler.removeCallbacks(mLongPress);
		mHandling = false;
		mStroke = false;
	}
}
