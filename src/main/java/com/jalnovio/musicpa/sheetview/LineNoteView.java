/*
 * Draws one schema element as a colored box with a horizontal line for each timed note. A note's x
 * span follows its start and stop against the element's Duration, and its y follows its pitch
 * within startNote..endNote. The background paint is gray while out of bounds and otherwise uses
 * the last view color. highlightTime stores a time span and redraws, and drawToCanvas shades that
 * span with a translucent white overlay.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.ArrayList;

public class LineNoteView extends SchemaElementView implements INotesView
{
	ArrayList<TimedInstrumentKey> mNotes;
	
	protected Rect mDrawingRect = new Rect();
	protected RectF mDrawingRectF = new RectF();

	/**
	 * Inclusive pitch range spread over the view's height, with endNote at the top row.
	 */
	int startNote = 12;
	int endNote = 60;

	double mHighlightStart = 0;
	double mHighlightDuration = 0;

	Paint mLinePaint;
	Paint mBkPaint;
	int mViewColor = Color.argb(200, 0x33, 0xe5, 0xb5);
	Paint highlightPaint;

	public LineNoteView(Context context)
	{
		super(context);
		setTextColor(Color.BLACK);
		setMinimumWidth(5);

		mLinePaint = new Paint();
		mLinePaint.setColor(Color.BLACK);
		mLinePaint.setStrokeWidth(2);

		mBkPaint = new Paint();
		mBkPaint.setColor(mViewColor);

		highlightPaint = new Paint();
		highlightPaint.setColor(Color.argb(50, 255, 255, 255));
	}
	
	public void setViewColor(int color)
	{
		mViewColor = color;
		// The new color is stored even while out of bounds, so it appears once
		// setOutOfBounds(false) is called.
		if (mOutOfBounds)
			mBkPaint.setColor(Color.GRAY);
		else
			mBkPaint.setColor(color);
	}

	@Override
	public void setOutOfBounds(boolean outOfBounds)
	{
		super.setOutOfBounds(outOfBounds);
		// Clearing the flag restores the color last set by setViewColor.
		mBkPaint.setColor(outOfBounds ? Color.GRAY : mViewColor);

	}

	public void setNoteRange(int startNote, int endNode)
	{
		this.startNote = startNote;
		this.endNote = endNode;
	}

	@Override
	public void setNotes(NoteTrack notes)
	{
		mNotes = notes;
	}

	@Override
	public ArrayList<TimedInstrumentKey> getNotes()
	{
		return mNotes;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		getDrawingRect(mDrawingRect);

		// The right edge is pulled in by 2px, which leaves a thin strip on the right undrawn.
		mDrawingRectF.left = mDrawingRect.left + 0;
		mDrawingRectF.right = mDrawingRect.right - 2;
		mDrawingRectF.top = mDrawingRect.top + 0;
		mDrawingRectF.bottom = mDrawingRect.bottom - 0;

		drawToCanvas(canvas, mDrawingRectF);
	}

	@Override
	public void drawToCanvas(Canvas canvas, RectF drawingRect)
	{
		canvas.drawRect(drawingRect, mBkPaint);
		// With no note list, only the background and any highlight are drawn.
		if (mNotes != null)
		{
			for(TimedInstrumentKey note : mNotes)
			{
				// Time scale is pixels per duration unit, and each pitch in the inclusive range
				// gets one row inside a 2px inset at top and bottom. Example: width 200 and
				// Duration 4 give 50px per unit, so a note from 1 to 2 spans x 50..100. With range
				// 12..60, note 60 lies at top 2 and note 12 lies 48 rows lower.
				float duration = (float) (drawingRect.width() / getElement().Duration);
				float height = (drawingRect.height() - 4) / (endNote - startNote + 1);
				float width = (float) (note.stop - note.start) * duration;
				float left = (float) (note.start) * duration;
				// Higher notes sit nearer the top; a note above endNote gets an offset above the
				// inset.
				float top = 2 + (endNote - note.Note) * height;

				canvas.drawLine(drawingRect.left + left, drawingRect.top + top, drawingRect.left + left + width, drawingRect.top + top, mLinePaint);
			}
		}

		if (mHighlightDuration > 0)
		{
			// Unlike the note lines, the highlight scale leaves marginX free on both sides.
			double duration = (drawingRect.width() - marginX * 2) / getElement().Duration;
			float left = (float) (marginX + mHighlightStart * duration);
			// This value is the right edge of the span, not its length, and it is passed as the
			// rectangle's right side.
			float width = (float) (marginX + (mHighlightStart + mHighlightDuration) * duration);

			canvas.drawRect(drawingRect.left + left, drawingRect.top, drawingRect.left + width, drawingRect.bottom, highlightPaint);
		}
	}

	@Override
	public float getDesignHeightDp()
	{
		return 54;
	}

	@Override
	public void highlightTime(double start, double dur)
	{
		mHighlightStart = start;
		mHighlightDuration = dur;
		invalidate();
	}

}
