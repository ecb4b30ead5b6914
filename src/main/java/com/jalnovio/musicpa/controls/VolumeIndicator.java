package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.britevio.musicpa.R;

/**
 * The meter is a blue circle whose radius grows with the smoothed level, drawn under a black inner
 * disc and the ic_btn_speak_now icon.
 */
public class VolumeIndicator extends View {

	// Average the level with the previous one so the meter is a little smoother.
	float mLevel;
	Paint mLevelPaint = new Paint();
	Paint mBackgroundPaint = new Paint();
	
	Bitmap mBackgroundImage = null;
	Rect mBackgroundRect = new Rect();

	static final int ColorBlue = Color.rgb(100, 192, 255);
	
	// Rect returned in Draw call, so we don't create a temporary object.
	Rect mDrawingRect = new Rect();
	
	public VolumeIndicator(Context context) {
		super(context);

		Drawable bkDrawable = getResources().getDrawable(R.drawable.ic_btn_speak_now);
		// The drawable must be a BitmapDrawable; any other type makes this cast throw
		// ClassCastException.
		mBackgroundImage = ((BitmapDrawable)bkDrawable).getBitmap();
		mBackgroundRect = new Rect(0, 0, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
		
		mLevelPaint.setColor(ColorBlue);
		
		mBackgroundPaint.setColor(Color.BLACK);
	}
	
	public VolumeIndicator(Context context, AttributeSet attr) {
		super(context, attr);
		
		Drawable bkDrawable = getResources().getDrawable(R.drawable.ic_btn_speak_now);
		mBackgroundImage = ((BitmapDrawable)bkDrawable).getBitmap();
		mBackgroundRect = new Rect(0, 0, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
		
		mLevelPaint.setColor(ColorBlue);
		
		mBackgroundPaint.setColor(Color.BLACK);
	}
	
	public void setLevel(int level, int max) {
		// Normalize and average with the previous level
		float newLevel = (float)level/(float)max;
		mLevel = (mLevel + newLevel)/2.0f;
		
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// rect contains the drawing area
        getDrawingRect(mDrawingRect);
        mDrawingRect.left += getPaddingLeft();
        mDrawingRect.right -= getPaddingRight();
        mDrawingRect.top += getPaddingTop();
        mDrawingRect.bottom -= getPaddingBottom();

        // The inner disc's radius is 45% of the padded width; a 200px width gives 90px.
        float innerCircle = mDrawingRect.width() * 0.45f;
        
        // The size of the level circle is a function of mLevel.  The minimum size of the circle
        // is a function of the icon in the center (innerCircle).
        float outerCircle = Math.min(canvas.getWidth()/2, (mLevel * canvas.getWidth()) + innerCircle);
        
        // Both discs are centred on the canvas, not on the padded rect. The outer radius is capped
        // at half the canvas width.
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, outerCircle, mLevelPaint);
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, innerCircle, mBackgroundPaint);
        
        if (mBackgroundImage != null)
        	canvas.drawBitmap(mBackgroundImage, mBackgroundRect, mDrawingRect, null);
        
	}
	
}
