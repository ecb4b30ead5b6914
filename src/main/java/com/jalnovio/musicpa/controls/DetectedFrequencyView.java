/*
 * Prints a text readout on black showing all candidate frequencies and the detected one. It then
 * shows the nearest candidate with its key name and distance, and the key nearest the detected
 * frequency with that key's exact frequency. setPossibleFrequencies and setFrequency store their
 * input and invalidate, so the next draw shows it.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.SetOfKeys;

public class DetectedFrequencyView extends View {
  static final int ColorBlue = Color.rgb(100, 192, 255);
  float mFrequency;
  float[] mFrequencies;
  float mExtra;

  Rect mDrawingRect = new Rect();
  Paint linePaint = new Paint();

  public DetectedFrequencyView(Context context, AttributeSet attrs) {
    super(context, attrs);

    linePaint.setTextSize(30);
    linePaint.setColor(ColorBlue);

    setBackgroundColor(0xFF000000);
  }

  public void setPossibleFrequencies(float[] mFrequencies) {
    this.mFrequencies = mFrequencies;
    invalidate();
  }

  public void setFrequency(float f) {
    mFrequency = f;
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    getDrawingRect(mDrawingRect);

    // Lines are fixed 40 px apart from y = 40 in a 30 px font. mFrequencies must be set before the
    // first draw, since it is iterated here and passed to nearest.
    canvas.drawText("All: " + ToString(mFrequencies), 20f, 40, linePaint);
    canvas.drawText("Det: " + ToString(mFrequency), 20f, 80, linePaint);
    float nearest = BaseUtils.nearest(mFrequencies, mFrequency);
    canvas.drawText("Nea: " + nearest, 20f, 120, linePaint);

    canvas.drawText("Key: " + SetOfKeys.KeyToString(SetOfKeys.FromFreq(nearest), true), 20f, 160, linePaint);

    // Positive when the nearest candidate lies above the detected frequency.
    canvas.drawText("Dis: " + ToString(nearest - mFrequency), 20f, 200, linePaint);

    int index = SetOfKeys.FromFreq(mFrequency);
    canvas.drawText("NeK: " + SetOfKeys.KeyToString(index, false), 20f, 240, linePaint);
    float keyFreq = (float) SetOfKeys.ToFrequency(index);

    canvas.drawText("NKF: " + ToString(keyFreq), 20f, 280, linePaint);
  }

  /**
   * Varargs lets one float or a whole array print the same way, each value followed by a space.
   */
  private String ToString(float... arr) {
    StringBuilder sb = new StringBuilder();
    for (float a : arr) {
      sb.append(a).append(" ");
    }
    return sb.toString();
  }

  public void setExtra(float v) {
    mExtra = v;    
  }
}
