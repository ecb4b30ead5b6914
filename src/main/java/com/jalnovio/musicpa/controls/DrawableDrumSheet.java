/*
 * Turns finger strokes drawn over the note bar into grid points for a DrawableSheetListener, or,
 * outside painting mode, selects existing keys and reports swipes and pinches. Every touch event
 * goes to the PaintGestureDetector, which calls back onPathChanged, onPathFinished, onClick and
 * onLongClick. The fling and scale detectors also receive events, but only while mPainting is
 * false. Each ACTION_DOWN caches the x positions of the vertical time step lines in mXSlots, and
 * each new stroke segment is checked against them to collect grid points. Those points build up in
 * mNotePoints until they are handed to the listener and cleared.
 */
package com.jalnovio.musicpa.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.PaintGestureDetector;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.DrumNotesBarView;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

public class DrawableDrumSheet extends  DrumNotesBarView implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, PaintGestureDetector.OnPaintListener {

	/**
	 * True while strokes become notes; false switches touches to key selection, swipes and
	 * pinches.
	 */
	boolean mPainting = true;
	DrawableSheet.DrawableSheetListener mListener;
	float[] mXSlots = null;
	private Path mDrawnPath = new Path();
	private Paint mStepsPaint = new Paint();
	private Paint mPathPaint = new Paint();
	/**
	 * Grid points of the current stroke, with x as a time step index and y as a vertical row.
	 */
	private ArrayList<Point> mNotePoints = new ArrayList<Point>();
	private GestureDetectorCompat mDetector; 
	private ScaleGestureDetector mScaleDetector;
	private PaintGestureDetector mPaintDetector;
	private int mTimeSteps;
	/**
	 * Finger span when a pinch began; it stays non-zero while a pinch is in progress, and onFling
	 * checks it to ignore flings.
	 */
	float initialSpan = 0.f;
	
	
	@SuppressLint("ClickableViewAccessibility")
	public DrawableDrumSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mDetector = new GestureDetectorCompat(context, this);
		mScaleDetector = new ScaleGestureDetector(context, this);
		mPaintDetector = new PaintGestureDetector(context,this);
		
		mStepsPaint.setColor(Color.argb(50, 127, 127, 127));
		mStepsPaint.setStrokeWidth(3);
		
		mPathPaint.setColor(Color.argb(50, 51, 181, 229));
		mPathPaint.setStrokeWidth(7);
		mPathPaint.setStyle(Paint.Style.STROKE);
		
		HeaderHeightSteps = 3;
		setStep(30.f);
		setMarginX(getMarginX() * 3);
		setTag(new ChordSchemaElement(0, TimeSignature.Default.getBeatsPerBar()));
		
		
		OnTouchListener iListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Slots are rebuilt at the start of every gesture so they follow the current width
				// and step count; a setNumTimeSteps call during a stroke only takes effect at the
				// next touch down.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					
					float marginX = getMarginX();
					
					// x positions of the time step lines, used to sample the drawn path
					mXSlots = new float[mTimeSteps];
					for (int i=0; i<mXSlots.length; i++)
					{
						// Same formula as the lines in onDraw, so sampled x values sit exactly on
						// the drawn lines; width 1000, margin 50, note width 20 and 4 steps give
						// 60, 285, 510 and 735.
						mXSlots[i] =  marginX + getNoteWidthPx()/2.f + i/(float)mTimeSteps*(getWidth() - 2 * marginX);
					}
					
				}
				
				// Pinch and fling detection only run outside painting mode, while the paint
				// detector sees every event and its result decides whether the touch is consumed.
				if (mPainting == false)
				{
					mScaleDetector.onTouchEvent(event);
					mDetector.onTouchEvent(event);
				}
				return mPaintDetector.OnTouchEvent(event);
			}
		};

		
		
		setOnTouchListener(iListener);
		setNumTimeSteps (1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float marginX = getMarginX();
		
		for (int i=0; i<mTimeSteps; i++)
		{
			float x = marginX + getNoteWidthPx()/2.f + i*((getWidth() - marginX*2)/mTimeSteps);
			canvas.drawLine(x, 0, x, canvas.getHeight(), mStepsPaint); 
		}
		
		canvas.drawPath(mDrawnPath, mPathPaint);
	}

	
	public void setPathDrawnListener(DrawableSheet.DrawableSheetListener listener)
	{
		mListener = listener;
	}
	
	public void setNumTimeSteps(int nSteps)
	{
		mTimeSteps = nSteps;
		// Redraws the step lines; mXSlots keeps the old count until the next ACTION_DOWN.
		invalidate();
	}
	
	private void addInterpolatedPoints(PointF p1, PointF p2)
	{					
		// Each point Utils.Intersect returns for this segment against the slot positions is
		// snapped to the grid and collected.
		ArrayList<PointF> points = Utils.Intersect(p1, p2, mXSlots);
		for (PointF p:points)
			addPoint(ScaleToNote(p));
	}
	
	private void addPoint(Point note)
	{
		
		// Points before the first step or at or after mTimeSteps are dropped, and a point equal to
		// the last stored one is skipped, so a stroke lingering in one cell yields one entry.
		if (note.x >= 0 && note.x < mTimeSteps) {
			if (mNotePoints.size() == 0)
				mNotePoints.add(note);
			else {
				if (!mNotePoints.get(mNotePoints.size()-1).equals(note))
					mNotePoints.add(note);
			}
		}
	}
	
	private void selectNearestNote(PointF p)
	{
		// Only keys whose drawn centre lies within 30 dp of the touch can be selected.
		TimedInstrumentKey nearest = findNearestKey(p, BaseUtils.DpToPx(getResources(), 30.f));
		if (mListener != null && nearest != null)
		{
			mListener.onNoteSelected(nearest, mKeys.indexOf(nearest));	
		}
		
	}
	
	protected TimedInstrumentKey findNearestKey(PointF p, float minDist)
	{
		getDrawingRect(mDrawingRect);	
		// Pixel width of one duration unit, which getNoteRect uses to place each key by its start.
		float xStep = (this.getWidth() - 2*marginX)/(float)this.getElement().Duration;
		
		TimedInstrumentKey nearestKey = null; 
		
		if (mKeys != null)
		{
			float curDist = Float.MAX_VALUE;
			for (TimedInstrumentKey key:mKeys)
			{
				getNoteRect(mNoteRectF, mDrawingRectF, marginX, (float) key.start, xStep, getPosition(key.Note));
				float r = (float)Math.sqrt((mNoteRectF.centerX() - p.x)*(mNoteRectF.centerX() - p.x) +
											(mNoteRectF.centerY() - p.y)*(mNoteRectF.centerY() - p.y));
				// Keeps the key with the smallest centre distance that is also under minDist; the
				// result is null when none qualifies or mKeys is null.
				if (r < minDist && r < curDist)
				{
					nearestKey = key;
					curDist = r;
				}
			}
			
		}		
		return nearestKey;		
	}
	

	private Point ScaleToNote(PointF p) {
		float marginX = getMarginX();

		// Example: width 1000, margin 50, note width 20, 4 steps and 400 px between header and
		// footer; x 510 gives round(450*4/900) = 2, and a point 100 px below the header gives
		// round(100*8/400) = 2.
		float timeScale = mTimeSteps/(float)(this.getWidth() - 2*marginX);
		int noteSteps = 8;
		float marginY = getHeaderHeight();

		float noteScale = noteSteps/(float)(this.getHeight() - getHeaderHeight() - getFooterHeight());
		return new Point(Math.round((p.x - marginX - getNoteWidthPx()/2.f)*timeScale),
				Math.round((p.y - marginY)*noteScale));
	}

	
	public void setPainting(boolean val)
	{
		// Only a real change interrupts the paint detector's current gesture, toggles key
		// highlighting and notifies the listener.
		if (mPainting != val) {
			this.setLongClickable(mPainting);
			mPaintDetector.interruptHandling();
			mPainting = val;
			setHightlightKey(!mPainting);
			if (mListener != null)
				mListener.onStateChanged(mPainting);
		}
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		if (mPainting || initialSpan != 0 || mListener == null)
			return true;
		
		// The dominant axis wins: a downward fling reports (0, 1) and a leftward one (-1, 0);
		// equal speeds count as horizontal.
		if (Math.abs(velocityY) > Math.abs(velocityX))
			mListener.onSwipeGesture(0, (velocityY > 0)?1:-1);
		else
			mListener.onSwipeGesture((velocityX > 0)?1:-1, 0);
		
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		initialSpan = detector.getCurrentSpan();
		return true;
	}
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// A factor above 1 means the fingers moved apart and is reported as true, below 1 as
		// false, and an unchanged span reports nothing.
		float factor = detector.getCurrentSpan()/initialSpan;
		initialSpan = 0.f;
		if (!mPainting && mListener != null && factor != 1.0)
		{
			mListener.onScaleGesture(factor>1);
		}
	}

	@Override
	public void onPathChanged(ArrayList<PointF> points){
		if (mPainting)
		{
			PointF last = points.get(points.size()-1);
			// The first point of a stroke starts a fresh path; later points extend it and collect
			// grid points from the segment between the newest point and the one before.
			if (points.size() == 1)
			{
				mDrawnPath.reset();
				mDrawnPath.moveTo(last.x, last.y);
			} else
			{
				mDrawnPath.lineTo(last.x, last.y);
				addInterpolatedPoints(last, points.get(points.size()-2));
			}   				
			invalidate();
		}
	}
	@Override
	public void onPathFinished(ArrayList<PointF> points) {
		if (mPainting)
		{
			// The final point is processed first so the last segment's grid points are included
			// before the list is handed over.
			onPathChanged(points);
			mDrawnPath.reset();
			if (mListener != null)
				mListener.onPathDrawn(mNotePoints);
			mNotePoints.clear();
			invalidate();
		}
	}
	
	@Override
	public void onClick(PointF point) {
		if (mPainting)
		{
			// A tap while painting reports a single-point path, or an empty list when the tap
			// falls outside the time steps.
			addPoint(ScaleToNote(point));
			if (mListener != null)
				mListener.onPathDrawn(mNotePoints);
			mNotePoints.clear();
		} else
		{
			selectNearestNote(point);
		}
		
	}

	@Override
	public void onLongClick(PointF point) {
		if (mPainting)
		{
			// A long press while painting leaves painting mode and immediately selects the key
			// under the finger.
			setPainting(false);
			selectNearestNote(point);
		}
	}
}
