/*
 * Base button for one chord schema element, which is read from the view's tag. Width is chosen
 * from a fixed table of design widths in dp, selected by index. At measure time that width is
 * snapped with BaseUtils.nearest to a fraction of the available width, unless a desired width
 * overrides it. Height comes from each subclass's design height. Subclasses paint through
 * drawToCanvas and may react to highlightTime, which does nothing here.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.ChordSchemaElement;

public abstract class SchemaElementView extends Button
{
	public Point Location;

	protected int mIndex = -1;
	protected int mTrackIdx, mMenuResource = 0;// default no menu
	protected String mTrackId;

	/**
	 * Design widths in dp, indexed by mSelectedWidthIdx.
	 */
	float[] Widths = { 60, 75, 90, 110, 130, 180, 220, 260, 300 };

	protected int mDesiredWidth = -1;
	protected float marginX = 10;

	protected int mSelectedWidthIdx = 4;// Medium
	protected boolean mOutOfBounds = false;

	protected boolean mDrawIndex = true;
	protected boolean mDrawTrackId = true;
	protected boolean mDraw = true;

	public SchemaElementView(Context context)
	{
		super(context);
	}

	public SchemaElementView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChordSchemaElement getElement()
	{
		// The element is whatever object was set as the tag; a tag of another type throws
		// ClassCastException.
		return (ChordSchemaElement) this.getTag();
	}

	protected abstract float getDesignHeightDp();

	public int calculateHeight()
	{
		return (int) BaseUtils.DpToPx(getResources(), getDesignHeightDp());
	}

	public void setIndex(int idx)
	{
		mIndex = idx;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public void setTrackIdx(int idx)
	{
		mTrackIdx = idx;
	}

	public int getTrackIdx()
	{
		return mTrackIdx;
	}

	/**
	 * Example: maxWidth 800 gives candidates 800, 400, 266.7, 200, 133.3, 100, 66.7 and 50. A
	 * design width of 130dp at one pixel per dp snaps to 133.3, and subtracting 4 then truncating
	 * gives 129.
	 */
	public int calculateWidth(float maxWidth)
	{
		int[] allowedMeasures = { 1, 2, 3, 4, 6, 8, 12, 16 };
		float[] elementWidths = new float[allowedMeasures.length];
		for (int i = 0; i < elementWidths.length; i++)
			elementWidths[i] = maxWidth / allowedMeasures[i];
		float width = BaseUtils.DpToPx(getResources(), getDesignWidthDp());
		return (int) (BaseUtils.nearest(elementWidths, width) - 4);
	}

	public void setMarginX(float val)
	{
		if (marginX != val)
		{
			// Redraws only when the margin actually changes.
			marginX = val;
			invalidate();
		}
	}

	public float getMarginX()
	{
		return marginX;
	}

	public void setElementScale(int selIdx)
	{
		mSelectedWidthIdx = selIdx;
		invalidate();
	}

	public void setElementFixedWidth(int width)
	{
		// Converts the pixel width to dp, snaps it to a Widths entry and selects that index; if no
		// entry equals the snapped value, the scale is left as it was.
		float dp = BaseUtils.PxToDp(getResources(), width);
		float nearest = BaseUtils.nearest(Widths, dp);
		for (int i = 0; i < Widths.length; i++)
			if (nearest == Widths[i])
			{
				setElementScale(i);
				return;
			}
	}

	protected final float getDesignWidthDp()
	{
		return Widths[mSelectedWidthIdx];
	}

	public int getMenuResource()
	{
		return mMenuResource;
	}

	public void setDesiredWidth(int width)
	{
		if (mDesiredWidth != width)
		{
			// A new desired width changes the measured width, so it triggers a layout pass.
			mDesiredWidth = width;
			requestLayout();
		}
	}

	public int getDesiredWidth()
	{
		return mDesiredWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width, height;
		int desiredWidth, desiredHeight;

		// -1 means no explicit width, so the width is derived from the offered size. An offered
		// size of 0 makes every candidate 0 and the result -4, which the width branches clamp to
		// 0.
		desiredWidth = (mDesiredWidth == -1) ? calculateWidth(widthSize) : mDesiredWidth;
		desiredHeight = calculateHeight();

		if (widthMode == MeasureSpec.EXACTLY)
		{
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST)
		{
			// Can't be bigger than...
			width = Math.max(0, Math.min(widthSize, desiredWidth));
		} else
		{
			// Be whatever you want
			width = Math.max(0, desiredWidth);
		}

		if (heightMode == MeasureSpec.EXACTLY)
		{
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST)
		{
			// Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else
		{
			// Be whatever you want
			height = desiredHeight;
		}

		// MUST CALL THIS
		setMeasuredDimension(width, height);
	}

	/**
	 * Paints the element into the given rectangle; LineNoteView's onDraw calls it with its own
	 * inset bounds.
	 */
	public abstract void drawToCanvas(Canvas canvas, RectF rect);

	public void setOutOfBounds(boolean value)
	{
		mOutOfBounds = value;
	}

	public void setDrawIndex(boolean value)
	{
		mDrawIndex = value;
	}

	public void setDrawTrackId(boolean value)
	{
		mDrawTrackId = value;
	}

	public void setDraw(boolean value)
	{
		mDraw = value;
	}

	/**
	 * Does nothing by default; views that can show a time span override it.
	 */
	public void highlightTime(double mStart, double mDur)
	{}
}
