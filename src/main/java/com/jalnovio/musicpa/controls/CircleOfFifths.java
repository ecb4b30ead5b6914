/*
 * Draws a circle of fifths as twelve 30° segments and lets a tap select one. Major names sit in
 * the outer band, relative minors in the inner band, and a one-clef staff with the selected key
 * signature fills the centre. Segment i lies i × 30° clockwise from the top in onDraw, in hitTest
 * and in the mSigs table alike. mHighlightIndex is the shared selection: touches and
 * setSelectedSignature write it, and onDraw and getSelectedSignature read it. onSizeChanged sizes
 * the embedded staff from the radius.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.sheetview.ClefSheetView;
import com.britevio.musicpa.Settings;

public class CircleOfFifths extends View {
  /**
   * Keys run clockwise from the top, one per segment; this table spells indices 5 to 7 with
   * sharps.
   */
  static public KeySignatures.Signature SharpSigs[] = new KeySignatures.Signature[12];
  /**
   * Differs from SharpSigs only at indices 5 to 7, so an index names the same segment in both
   * tables.
   */
  static public KeySignatures.Signature FlatSigs[] = new KeySignatures.Signature[12];

  static {
    SharpSigs[0] = KeySignatures.Signature.Cmajor;
    SharpSigs[1] = KeySignatures.Signature.Gmajor;
    SharpSigs[2] = KeySignatures.Signature.Dmajor;
    SharpSigs[3] = KeySignatures.Signature.Amajor;
    SharpSigs[4] = KeySignatures.Signature.Emajor;
    SharpSigs[5] = KeySignatures.Signature.Bmajor;
    SharpSigs[6] = KeySignatures.Signature.Fsmajor;
    SharpSigs[7] = KeySignatures.Signature.Csmajor;
    SharpSigs[8] = KeySignatures.Signature.Abmajor;
    SharpSigs[9] = KeySignatures.Signature.Ebmajor;
    SharpSigs[10] = KeySignatures.Signature.Bbmajor;
    SharpSigs[11] = KeySignatures.Signature.Fmajor;
  }

  static {
    FlatSigs[0] = KeySignatures.Signature.Cmajor;
    FlatSigs[1] = KeySignatures.Signature.Gmajor;
    FlatSigs[2] = KeySignatures.Signature.Dmajor;
    FlatSigs[3] = KeySignatures.Signature.Amajor;
    FlatSigs[4] = KeySignatures.Signature.Emajor;
    FlatSigs[5] = KeySignatures.Signature.Cbmajor;
    FlatSigs[6] = KeySignatures.Signature.Gbmajor;
    FlatSigs[7] = KeySignatures.Signature.Dbmajor;
    FlatSigs[8] = KeySignatures.Signature.Abmajor;
    FlatSigs[9] = KeySignatures.Signature.Ebmajor;
    FlatSigs[10] = KeySignatures.Signature.Bbmajor;
    FlatSigs[11] = KeySignatures.Signature.Fmajor;
  }

  /**
   * Selected segment 0..11, or -1 for none.
   */
  int mHighlightIndex = -1;
  TextPaint mTextPaint = new TextPaint();
  Paint mLinePaint;
  Paint mBgPaint;
  Paint mHighlightPaint;
  KeySignatures.Signature[] mSigs;
  ClefSheetView csv;

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    float maxRadius = getOuterRadius(w);

    // For w = 1000 the radius is 490, so the staff gets width 220 (45%) and a step of 23 px
    // (radius/21, truncated) converted to dp.
    csv.setDesiredWidth((int) (maxRadius * 0.45f));
    csv.setStep(BaseUtils.PxToDp(getResources(), (int) (maxRadius / 21.0f)));
  }

  public CircleOfFifths(Context context, AttributeSet attrs) {
    super(context, attrs);
    mTextPaint.setColor(0xFF000000);
    mTextPaint.setTypeface(Typeface.MONOSPACE);

    mLinePaint = new Paint();
    mLinePaint.setColor(0xFF000000);
    mLinePaint.setStyle(Paint.Style.STROKE);
    mBgPaint = new Paint();
    mBgPaint.setColor(0xFFFFFFFF);
    mBgPaint.setStyle(Paint.Style.FILL);
    mHighlightPaint = new Paint();
    mHighlightPaint.setColor(HomeButton.ColorBlue);
    mHighlightPaint.setStyle(Paint.Style.STROKE);

    // Picked once here, so a later change to the flats setting does not relabel this instance.
    mSigs = (Settings.UseFlats()) ? FlatSigs : SharpSigs;

    csv = new ClefSheetView(context);
    csv.setBackgroundPaint(0x0);
    csv.setColor(0xFF000000);
    csv.setDrawStartBarLine(false);
    csv.setDrawTimeSignature(false);
    csv.setIsDoubleClef(false);
    csv.setElementScale(4);
    csv.setTimeSignature(TimeSignature.Default);
    csv.setKeySignature(KeySignatures.get(getSelectedSignature()));
    csv.setDesiredWidth(100);
  }

  float getOuterRadius(float width) {
    return width * 0.49f;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    float outerRadius = getOuterRadius(canvas.getWidth());
    float middleRadius = 2 * outerRadius / 3;
    float innerRadius = 1 * outerRadius / 3;
    float centerX = canvas.getWidth() / 2;
    float centerY = canvas.getHeight() / 2;

    // Background
    canvas.drawCircle(centerX, centerY, outerRadius, mBgPaint);

    // Highlight the selected segment
    float startAngle = 360 * (mHighlightIndex - 0.5f) / 12.0f - 90;
    // One arc stroked at the ring's mid radius with width outer − inner fills the whole band;
    // drawArc counts degrees clockwise from 3 o'clock, hence the −90. For index 2 it starts at 30
    // × 1.5 − 90 = −45° and sweeps 360/6/2 = 30°, centred on D.
    mHighlightPaint.setStrokeWidth(outerRadius - innerRadius);
    float linepa = (outerRadius + innerRadius) / 2;
    RectF orect = new RectF(centerX - linepa, centerY - linepa, centerX + linepa, centerY + linepa);
    if (mHighlightIndex >= 0) {
      canvas.drawArc(orect, startAngle, 360 / 6 / 2, false, mHighlightPaint);
    }

    canvas.drawCircle(centerX, centerY, outerRadius, mLinePaint);
    canvas.drawCircle(centerX, centerY, middleRadius, mLinePaint);
    canvas.drawCircle(centerX, centerY, innerRadius, mLinePaint);

    for (int i = 0; i < 12; i++) {
      // Using sin for x and −cos for y puts angle 0 at the top and runs clockwise on the y-down
      // canvas.
      double alpha = (double) i / 12.0d * 2.0d * Math.PI;
      KeySignature keySig = KeySignatures.get(mSigs[i]);

      double alphaNext = ((double) i + 0.5) / 12.0d * 2.0d * Math.PI;

      double raX = Math.sin(alpha) * ((middleRadius + outerRadius) / 2.0d);
      double raY = -Math.cos(alpha) * ((middleRadius + outerRadius) / 2.0d);

      // Font size is sin 15° (about 0.26) times the inner-edge radius of the band the text sits
      // in; adding size/2 to the baseline roughly centres the text on the point.
      double size = Math.sin(alphaNext - alpha) * middleRadius;
      mTextPaint.setTextSize((float) size);
      String text1 = keySig.getMajor();
      canvas.drawText(text1, (float) raX + centerX - mTextPaint.measureText(text1) / 2, (float) raY + centerY + (float) size / 2.0f, mTextPaint);
      raX = Math.sin(alpha) * ((innerRadius + middleRadius) / 2.0d);
      raY = -Math.cos(alpha) * ((innerRadius + middleRadius) / 2.0d);

      size = Math.sin(alphaNext - alpha) * innerRadius;
      mTextPaint.setTextSize((float) size);
      String text2 = keySig.getMinor() + "m";
      canvas.drawText(text2, (float) raX + centerX - mTextPaint.measureText(text2) / 2, (float) raY + centerY + (float) size / 2.0f, mTextPaint);

      // Dividers sit at 15° + 30°k. Using +cos mirrors each one top to bottom, which still lands
      // on a boundary because those angles are symmetric about the horizontal axis.
      double rLinesX = Math.sin(alphaNext);
      double rLinesY = Math.cos(alphaNext);

      canvas.drawLine((float) (centerX + innerRadius * rLinesX), (float) (centerY + innerRadius * rLinesY), (float) (centerX + outerRadius * rLinesX),
        (float) (centerY + outerRadius * rLinesY), mLinePaint);
    }

    float keysizex = csv.getDesiredWidth();
    float keysizey = BaseUtils.DpToPx(getResources(), csv.getDesignHeightDp());
    float keysizex2 = keysizex / 2;
    float keysizey2 = keysizey / 2;
    float x1 = centerX - keysizex2;
    float x2 = centerX + keysizex2;

    float y1 = centerY - keysizey2;
    float y2 = centerY + keysizey2;

    // Re-read on each draw so the staff follows the current selection.
    csv.setKeySignature(KeySignatures.get(getSelectedSignature()));
    csv.drawToCanvas(canvas, new RectF(x1, y1, x2, y2));
  }

  int hitTest(float x, float y) {
    float centerX = getWidth() / 2;
    float centerY = getHeight() / 2;
    float xr = x - centerX;
    // With y flipped so up is positive, atan2(xr, yr) is the angle clockwise from the top, in
    // −π..π.
    float yr = centerY - y;

    float outerRadius = getOuterRadius(getWidth());
    float innerRadius = 1 * outerRadius / 3;

    double r = Math.sqrt(xr * xr + yr * yr);

    if (r >= innerRadius && r <= outerRadius) {
      double angle = Math.atan2(xr, yr);
      // The +12 keeps the value positive before the int cast truncates, and the +0.5 rounds to the
      // nearest segment. Straight right: π/2 → 3 + 12.5 = 15.5 → 15 % 12 = 3. Ten degrees left of
      // top: −0.33 + 12.5 → 12 % 12 = 0.
      return (int) (angle / (2 * Math.PI) * 12d + 12.5) % 12;
    }

    // The centre disc and anything outside the circle select nothing.
    return -1;
  }

  public int getSelectedIndex() {
    return mHighlightIndex;
  }

  public KeySignatures.Signature getSelectedSignature() {
    return (mHighlightIndex >= 0) ? mSigs[mHighlightIndex] : KeySignatures.Signature.Cmajor;
  }

  public void setSelectedSignature(int i) {
    mHighlightIndex = i;
    invalidate();
  }

  public void setSelectedSignature(KeySignatures.Signature sig) {
    for (int i = 0; i < mSigs.length; i++) {
      // Checking both tables finds a key in either spelling. An unmatched key leaves the selection
      // unchanged.
      if ((SharpSigs[i] == sig) || (FlatSigs[i] == sig)) {
        setSelectedSignature(i);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Square view: height follows the width spec
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean consumed = true;
    // Returning true on down keeps the gesture here for the up; a miss sets -1 and clears the
    // highlight.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      setSelectedSignature(hitTest(event.getX(), event.getY()));
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      int newHit = hitTest(event.getX(), event.getY());
      // A click needs the up in the same segment as the down, and this includes -1 for both.
      if (newHit == mHighlightIndex) {
        performClick();
      } else {
        consumed = false;
      }
    } else {
      consumed = false;

    }

    return consumed;
  }
}
