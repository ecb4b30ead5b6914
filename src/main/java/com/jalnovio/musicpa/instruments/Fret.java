/*
 * Draws one cell of a fretboard string as a Button and turns touches on it into press and release
 * reports through KeyPressedCallback. In inactive mode a touch is timed and ends in performClick
 * or performLongClick, whose listeners send the report. In active mode handleActiveTouchEvent
 * highlights the cell while a finger is on it and reports each press and release directly. Every
 * report carries an InstrumentKey built from the view id with a null origin. The drawn flags feed
 * onDraw, and their setters redraw only when the value changes.
 */
package com.jalnovio.musicpa.instruments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;

public class Fret extends Button {

  /**
   * When set, onDraw skips the string line, adds a second fret line and draws the label text.
   */
  boolean mRoot;

  /**
   * Chooses the side of the fret line; for non-root frets the line is drawn only when this is
   * false.
   */
  boolean mLeftHanded;

  /**
   * Selects the touch mode: true for direct press/release reporting, false for click/long-click
   * handling.
   */
  boolean mActive;

  boolean mHighlighted;

  boolean mHighlightedAlt;

  boolean mGreyedOut;

  KeyPressedCallback mPressedCallback;

  KeyPressedCallback mLongPressedCallback;

  private long mKeyDownTime;

  /**
   * Hold time in milliseconds that separates a short press from a long one; the comparison is
   * strictly greater than.
   */
  private static long LongPressTime = 1000;

  /**
   * Bounds in parent coordinates captured on ACTION_DOWN; ACTION_MOVE tests whether the finger is
   * still over this cell.
   */
  Rect rect;

  Rect textRect = new Rect();

  private Rect mDrawingRect = new Rect();

  private RectF mDrawingRectF = new RectF();

  private Paint textPaint = new Paint();

  private Paint unpressedPaint = new Paint();

  private Paint greyedOutPaint = new Paint();

  private Paint stringPaint = new Paint();

  private Paint fretLinePaint = new Paint();

  private Paint stringShadowPaint = new Paint();

  private Paint pressedPaint = new Paint();

  private Paint altPaint = new Paint();

  @SuppressLint("ClickableViewAccessibility")
  public Fret(final Context context, AttributeSet attrs) {
    super(context, attrs);

    unpressedPaint.setColor(Color.DKGRAY);
    greyedOutPaint.setColor(Color.argb(100, 200, 200, 200));
    pressedPaint.setColor(Color.BLUE);
    fretLinePaint.setColor(Color.rgb(255, 255, 200));
    fretLinePaint.setStrokeWidth(4);
    altPaint.setColor(Color.LTGRAY);

    stringPaint.setColor(Color.LTGRAY);
    stringShadowPaint.setColor(Color.BLACK);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(20);

    setBackgroundColor(Color.TRANSPARENT);

    setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Greyed-out frets ignore the touch but still consume it, because the listener returns
        // true.
        if(!mGreyedOut) {
          if (mActive) {
            handleActiveTouchEvent(v, event);
          } else {
            // The click is decided by hold time. For example, down at 0 ms and up at 1200 ms gives
            // 1200 > 1000, so performLongClick runs; 800 ms would run performClick.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              mKeyDownTime = System.currentTimeMillis();
              rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
              long timeDiff = System.currentTimeMillis() - mKeyDownTime;
              if (timeDiff > LongPressTime) {
                performLongClick();
              } else {
                performClick();
              }
            }
          }
        }
        // Returning true in every case keeps the default Button touch handling from running, so
        // clicks come only from the calls above.
        return true;
      }

    });

    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click in active mode toggles the highlight before reporting; a greyed-out active fret
        // does nothing.
        if(mActive && !mGreyedOut) {
          setHighlighted(!isHighlighted());
          if (mPressedCallback != null) {
            mPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
          }
        }
        // Inactive frets report every click, greyed out or not, with a pressed state of true.
        if(!mActive) {
          if (mPressedCallback != null) {
            mPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
          }
        }
      }
    });

    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        boolean retval = true;
        if(mActive){
          // For now, we ignore
          retval = false;
        } else {
          if(mLongPressedCallback != null){
            mLongPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
          } else {
            // Returning false reports the long click as unhandled when no long-press listener
            // exists.
            retval = false;
          }
        }
        return retval;
      }
    });
  }

  private void handleActiveTouchEvent(View v, MotionEvent event) {
    // The press starts the timer, so the immediate report always takes the short-press path.
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      mKeyDownTime = System.currentTimeMillis();
      rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
      setHighlighted(true);
      triggerActivePressedCallback(true, LongPressTime);
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      // The release is measured against LongPressTime, so a finger held over 1000 ms is reported
      // to the long-press listener when one is set.
      if(mHighlighted) {
        setHighlighted(false);
        triggerActivePressedCallback(false, LongPressTime);
      }
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // event coordinates are relative to this view, so adding getLeft and getTop puts them in the
      // same parent coordinates as rect.
      if(rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
        if(!mHighlighted) {
          mKeyDownTime = System.currentTimeMillis();
          rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
          setHighlighted(true);
          // Re-entering restarts the timer, and a Long.MAX_VALUE threshold can never be exceeded,
          // so this press always goes to the normal listener.
          triggerActivePressedCallback(true, Long.MAX_VALUE);
        }
      } else {
        if(mHighlighted) {
          setHighlighted(false);
          triggerActivePressedCallback(false, Long.MAX_VALUE);
        }
      }
    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
      if(mHighlighted) {
        setHighlighted(false);
        triggerActivePressedCallback(false, Long.MAX_VALUE);
      }
    }
  }

  /**
   * Sends the report to the long-press listener once elapsed time exceeds longPressTime, falling
   * back to the normal listener if none is set; otherwise it goes to the normal listener.
   */
  private void triggerActivePressedCallback(boolean pressed, long longPressTime){
    if(System.currentTimeMillis() - mKeyDownTime > longPressTime) {
      if(mLongPressedCallback != null){
        mLongPressedCallback.OnPressed(this, new InstrumentKey(getId(), null), pressed);
      } else if(mPressedCallback != null){
        mPressedCallback.OnPressed(this, new InstrumentKey(getId(), null), pressed);
      }
    } else {
      if(mPressedCallback != null){
        mPressedCallback.OnPressed(this, new InstrumentKey(getId(), null), pressed);
      }
    }
  }

  public void setStringThickness(float thickness){
    stringPaint.setStrokeWidth(thickness);
    stringShadowPaint.setStrokeWidth(thickness);
  }

  public void setActive(boolean active){
    mActive = active;
  }

  public void setGreyedOut(boolean greyedOut){
    if(mGreyedOut != greyedOut) {
      mGreyedOut = greyedOut;
      invalidate();
    }
  }

  public boolean isGreyedOut(){
    return mGreyedOut;
  }

  public boolean isActive() {
    return mActive;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Drawing is done on a RectF copy of the drawing rect.
    // The base drawText is discarded.
    getDrawingRect(mDrawingRect);
    mDrawingRectF.left = mDrawingRect.left;
    mDrawingRectF.right = mDrawingRect.right;
    mDrawingRectF.top = mDrawingRect.top;
    mDrawingRectF.bottom = mDrawingRect.bottom;

    // Draw background in grey
    if(mGreyedOut) {
      canvas.drawRect(mDrawingRectF, greyedOutPaint);
    }

    // Draw fret on right unless left handed
    if(!isLeftHanded()) {
      canvas.drawLine(mDrawingRectF.right - 2, mDrawingRectF.top, mDrawingRectF.right - 2, mDrawingRectF.bottom, fretLinePaint);
    }

    // Draw regular string if not root
    if(!mRoot && !mGreyedOut) {
      // The black shadow line sits 5 pixels below the light string line and is drawn first, so the
      // string covers its upper part.
      canvas.drawLine(mDrawingRect.left, mDrawingRect.centerY() + 5, mDrawingRect.right, mDrawingRect.centerY() + 5, stringShadowPaint);
      canvas.drawLine(mDrawingRect.left, mDrawingRect.centerY(), mDrawingRect.right, mDrawingRect.centerY(), stringPaint);
    }

    // Draw root if root
    if(mRoot) {
      if(isLeftHanded()) {
        canvas.drawLine(mDrawingRectF.left + 2, mDrawingRectF.top, mDrawingRectF.left + 2, mDrawingRectF.bottom, fretLinePaint);
      } else {
        // Right-handed roots draw this line at right minus 5 beside the regular one at right minus
        // 2, giving a doubled line; left-handed roots draw only a line at the left edge.
        canvas.drawLine(mDrawingRectF.right - 5, mDrawingRectF.top, mDrawingRectF.right - 5, mDrawingRectF.bottom, fretLinePaint);
      }
    }

    // Draw blue dot while pressed, or a light grey dot for the alternative highlight.
    if(isHighlighted()) {
      // Both dots have a 25-pixel radius, and the main highlight wins when both flags are set.
      canvas.drawCircle(mDrawingRectF.centerX(), mDrawingRectF.centerY(), 25, pressedPaint);
    } else if(isHighlightedAlt()) {
      canvas.drawCircle(mDrawingRectF.centerX(), mDrawingRectF.centerY(), 25, altPaint);
    }

    // Draw the text only if root.
    if(mRoot) {
      String text = String.valueOf(getText());
      textPaint.getTextBounds(text, 0, text.length(), textRect);
      // Centers the label on the canvas with integer division. For example, a 100 by 64 canvas and
      // 30 by 14 text give x = 35 and a baseline at y = 39.
      canvas.drawText(text, (canvas.getWidth() - textRect.width()) / 2, (canvas.getHeight() + textRect.height()) / 2, textPaint);
    }
  }

  private boolean isLeftHanded() {
    return mLeftHanded;
  }

  public void setLeftHanded(boolean b){
    if(mLeftHanded != b) {
      mLeftHanded = b;
      invalidate();
    }
  }

  public void setStringRoot(boolean root){

    if(mRoot != root) {
      mRoot = root;
      invalidate();
    }
  }

  public boolean isHighlighted() {
    return mHighlighted;
  }

  public void setHighlighted(boolean highlighted){
    if(mHighlighted != highlighted) {
      mHighlighted = highlighted;
      invalidate();
    }
  }

  public boolean isHighlightedAlt() {
    return mHighlightedAlt;
  }

  public void setHighlightedAlt(boolean b){
    if(mHighlightedAlt != b) {
      mHighlightedAlt = b;
      invalidate();
    }
  }

  @Override
  public void setId(int id) {
    // The id doubles as the note number, so relabeling here keeps the text in step with the note.
    super.setId(id);
    // the Button class does not display the Id, so set the text to the key name
    setText(SetOfKeys.KeyToString(id, true));
  }


  public void setOnKeyPressedListener(KeyPressedCallback callback){
    mPressedCallback = callback;
  }

  public void setOnKeyLongPressedListener(KeyPressedCallback callback){
    mLongPressedCallback = callback;
  }
}
