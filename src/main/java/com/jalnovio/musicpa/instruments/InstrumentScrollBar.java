/*
 * Draws a strip of outlined rounded ticks as wide as the attached instrument, 50 dp tall, for use
 * as a scroll bar. Without an instrument it falls back to standard measuring.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.jalnovio.base.BaseUtils;

public class InstrumentScrollBar extends View {

  IInstrument mInstrument;

  Rect mDrawingRect = new Rect();
  RectF mSurfaceRect = new RectF();

  Paint mSurfacePaint = new Paint();

  public InstrumentScrollBar(Context context) {
    super(context);    
    mSurfacePaint.setColor(Color.LTGRAY);
    mSurfacePaint.setStrokeWidth(1);
    mSurfacePaint.setStyle(Paint.Style.STROKE);
  }

  public void setInstrument(IInstrument instrument){
    mInstrument = instrument;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    // The given measure specs are ignored; the width comes from getTotalWidth.
    if(mInstrument != null) {
      setMeasuredDimension(mInstrument.getTotalWidth(),
          (int) BaseUtils.DpToPx(getResources(), 50));
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    getDrawingRect(mDrawingRect);
    // One 6-pixel tick every 32 pixels, inset 12 pixels top and bottom; a 100-pixel width gives
    // ticks at 0, 32, 64 and 96.
    for(int i = 0; i < mDrawingRect.width(); i+= 32){
      mSurfaceRect.left = mDrawingRect.left + i;
      mSurfaceRect.right = mDrawingRect.left + i + 6;
      mSurfaceRect.top = mDrawingRect.top + 12;
      mSurfaceRect.bottom = mDrawingRect.bottom - 12;
      canvas.drawRoundRect(mSurfaceRect, 3, 3, mSurfacePaint);
    }
  }

}
