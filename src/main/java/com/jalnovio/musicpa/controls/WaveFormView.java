package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalnovio.base.BaseUtils;

/**
 * Simple non-interactive waveform viewer.
 * Allows caller to set the data, and assumes it doesn't change.
 */
public class WaveFormView extends View 
{
    static final int ColorBlue = Color.rgb(100, 192, 255);

	// Data used for the wave form.
    short[] mData = new short[0];
    /**
     * Samples at or beyond mRenderUntil are never drawn, even when they lie inside mData and
     * mDataRange.
     */
    int mRenderUntil = 1;
    
    // The max range (e.g. 0 - n, bytes audio driver can receive)
    int mDataRange = 1;
    
    // The min and max encapsulated in the mData array.
    int mMin = 0;
    /**
     * The vertical scale is mMax - mMin. setMinMax overrides the values that setData computes.
     */
    int mMax = 1;
    
    // Rect returned in Draw call, so we don't create a temporary object.
    Rect mDrawingRect = new Rect();
    Rect mTempRect = new Rect();
        
    Path mWavePath = new Path();
    Paint mWavePaint = new Paint();
    Paint mBkPaint = new Paint();
    
    private int padding = 20;

    public WaveFormView(Context context) 
    {
        super(context);
        init();
    }

    public WaveFormView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }

    public void setData(short[] data)
    {
    	// data must be non-null here, because data.length is read first.
    	setData(data, data.length, data.length);
    }
    
    public void setData(short[] data, int dataRange)
    {
    	setData(data, dataRange, dataRange);
    }
    
    public void setData(short[] data, int renderUntil, int dataRange)
    {
    	mData = data;
    	mRenderUntil = renderUntil;
    	mDataRange = dataRange;
    	
    	// Compute the min and max of the audio data range.
    	mMin = BaseUtils.MinArray(data);
    	mMax = BaseUtils.MaxArray(data);
    	
        // Force the path to be rebuilt on the next draw.
        mDrawingRect = new Rect();

    	invalidate();
    }
    
    public short[] getData()
    {
    	return mData;
    }
    
    private void init() 
    {
        // Code can set color, default black background and blue waveform.
        mBkPaint.setColor(Color.BLACK);
        
        mWavePaint.setColor(ColorBlue);
        mWavePaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Overridden so the colour fills only the waveform rect through mBkPaint; super is not called,
     * so the View's own background is unchanged.
     */
    @Override
    public void setBackgroundColor(int color)
    {
    	mBkPaint.setColor(color);
    }
    
    @Override
    public void onDraw(Canvas canvas) 
    {
        getDrawingRect(mTempRect);
        BaseUtils.inflate(mTempRect, -padding);
               
        // Make sure it's square.
        if (mTempRect.height() > mTempRect.width())
        {
        	// Only a tall rect is trimmed: 200x300 becomes a centred 200x200, while a wider rect
        	// keeps its full width.
        	int diff = mTempRect.height() - mTempRect.width();
        	mTempRect.top += diff / 2;
        	mTempRect.bottom = mTempRect.bottom - diff / 2;
        }
        
        // The path is rebuilt only when the drawing area changes; setData forces a rebuild by
        // resetting mDrawingRect.
        if (mTempRect.left != mDrawingRect.left ||
        		mTempRect.top != mDrawingRect.top ||
        		mTempRect.right != mDrawingRect.right ||
        		mTempRect.bottom != mDrawingRect.bottom)
        {
	        mDrawingRect.set(mTempRect);
			
			// Scale min and max values in data, to canvas width and height.
			// Dx and dy are the scale factors.
			float dx = ((float) mDrawingRect.width()) / (float)mDataRange;
			float dy = ((float) mDrawingRect.height()) / (float)(mMax == mMin ? 1 : mMax - mMin);
			
			// This is overly expensive if we try to access every pixel twice.
			// Limit how much data we render based on the data range, and how much
			// data is contained in the view.
			int skip = (int) Math.max(1.0f, 0.25f / dx);
			
			mWavePath.reset();

	        if (mData != null)
	        {
				// Draw path
				float x, y;
				for (int i = 0; i < mData.length && i < mDataRange && i < mRenderUntil; i += skip) 
				{
					x = mDrawingRect.left + i * dx;
					// Screen y grows downward, so mMin maps to the bottom edge and mMax to the
					// top.
					y = mDrawingRect.bottom - (mData[i] - mMin) * dy;
					if (i == 0)
						mWavePath.moveTo(x, y);
					else 
						mWavePath.lineTo(x, y);
				}
	        }
        }

        canvas.drawRect(mDrawingRect, mBkPaint);
        canvas.drawPath(mWavePath, mWavePaint);
    }
    
    /**
     * This neither invalidates the view nor resets mDrawingRect, so the new range takes effect
     * only when the path is next rebuilt.
     */
    public void setMinMax(short min, short max)
    {
    	mMin = min;
    	mMax = max;
    }

}
