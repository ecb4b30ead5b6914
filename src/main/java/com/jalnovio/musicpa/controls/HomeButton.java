/*
 * Provides a GlowButton whose default image is drawn into a bitmap sized to the button, with the
 * source image scaled and centered in the upper part. Bitmaps sit in a static map keyed by mID and
 * are shared by every button with the same key. A bitmap is rebuilt only when it is missing or the
 * button's size has changed.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.ColorUtil;
import com.jalnovio.base.controls.GlowButton;

import java.util.HashMap;

public class HomeButton extends GlowButton {
	static final int ColorBlue = Color.rgb(100, 192, 255);
	/**
	 * Shared by all instances for the whole process, keyed by mID.
	 */
	static HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	static int IdCounter = 0;
	
	Paint borderPaint = new Paint();
	Paint bkPaint = new Paint();
	Path borderPath = new Path();
	
	/**
	 * With the context-only constructor mID stays null. HashMap accepts a null key, so those
	 * buttons share one cache entry.
	 */
	String mID = null;
	
	public HomeButton(Context context) {
		super(context);
		init();
	}
	
    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each XML-inflated button gets its own key from the counter.
        IdCounter++;
        mID = "CustomID/" + IdCounter;
		init();
    }
    
    @Override
    public void setBackgroundResource(int resourceId) {
    	// Buttons with the same background resource share a key and so one cached bitmap.
    	mID = "ResourceID/" + resourceId;
    	super.setBackgroundResource(resourceId);
    }
    
    private void init() {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(ColorUtil.alpha(ColorBlue, 50));
		borderPaint.setStrokeWidth(2);

		bkPaint.setStyle(Paint.Style.FILL);
		// Background is ColorBlue at a quarter intensity, giving (25, 48, 63).
		bkPaint.setColor(Color.argb(255, Color.red(ColorBlue)/4, Color.green(ColorBlue)/4, Color.blue(ColorBlue)/4));

		GlowFillPaint = new Paint();
		GlowFillPaint.setColor(Color.argb(150, Color.red(ColorBlue), Color.green(ColorBlue), Color.blue(ColorBlue)));
	}
	
	@Override
	protected Bitmap createDefaultImage(Bitmap image) {
		Bitmap bmp = null;
		// Returns null until the view has a non-zero size.
		if (getWidth() != 0 && getHeight() != 0){
			bmp = mCache.get(mID);
			if (bmp == null || bmp.getWidth() != getWidth() || bmp.getHeight() != getHeight()) {
				bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				
				// Draw the image centered in the upper region
				final int ext = 8;
	    		RectF rect = new RectF(0, 0, getWidth(), getHeight());
	    		BaseUtils.inflate(rect, -ext);

	    		// scale the image to a fraction of the bitmap height,
	    		// keeping the aspect ratio the same
	    		final float maxPercent = .8f;
	    		final float minPercent = .7f;
	    		
	    		float aspect = ((float)image.getWidth()) / image.getHeight();
				// Example: a 200x100 button with a 50x25 image (aspect 2) gives height 56, width
				// 112 and center (100, 40), so the image lands in (44, 12, 156, 68).
				int drawinstrumentHeight = (int)(bmp.getHeight() * maxPercent * minPercent);
				int drawinstrumentWidth = (int)(drawinstrumentHeight * aspect);
		    	int by = (int)(bmp.getHeight() * maxPercent / 2);
		    	int bx = bmp.getWidth()/2;
				
				// Source rectangle covering the whole image, which is scaled into positionRect.
				Rect destRect = new Rect(0, 0, image.getWidth(), image.getHeight());
				Rect positionRect = new Rect(bx-drawinstrumentWidth/2,by-drawinstrumentHeight/2,bx+drawinstrumentWidth/2,by+drawinstrumentHeight/2);
				canvas.drawBitmap(image, destRect, positionRect, null);
				
				mCache.put(mID, bmp);
			} else {
				bmp = mCache.get(mID);
			}
		}
		
		return bmp;
	}
}
