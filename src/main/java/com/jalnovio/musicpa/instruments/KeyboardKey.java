/*
 * A piano key, drawn as nested rounded rectangles, that turns raw touch events into press and
 * long-press callbacks. In active mode a down highlights the key and reports a press at once, and
 * an up or cancel reports the release; a long press after LongPressTime goes to the long-press
 * callback and suppresses the release. In inactive mode a down only starts the timer. An up before
 * it fires performs a click that reports the press, and a timer that fires first performs a long
 * click. Greyed-out keys ignore touches, and the highlight, alt-highlight and greyed-out flags
 * decide how onDraw paints the key.
 */
package com.jalnovio.musicpa.instruments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.britevio.musicpa.KeyPressedCallback;

public class KeyboardKey  extends Button {
	
    private static long LongPressTime = 1000; // Number of milliseconds before a long press is fired
    private boolean mActive;
    private boolean mHighlighted;
    private boolean mHighlightedAlt;
    private boolean mGreyedOut;
    private long mKeyDownTime;
    /**
     * Long.MAX_VALUE means no press is pending: the delayed check then computes a negative
     * difference and never fires.
     */
    private long mLongPressStartTime = Long.MAX_VALUE;
    /**
     * Set when a long press fires, so the click or release that follows on the same touch is not
     * reported.
     */
    private boolean mCancelPressEvent = false;
    
	private KeyPressedCallback mPressedCallback;
	private KeyPressedCallback mLongPressedCallback;
	
	private Rect rect;

	protected Paint textPaint = new Paint();
	protected Paint pressedPaint = new Paint();
	protected Paint outlinePaint = new Paint();
	protected Paint unpressedPaint = new Paint();
	protected Paint greyedOutPaint = new Paint();
	protected Paint altPaint = new Paint();

	protected Rect mDrawingRect = new Rect();
	protected RectF mDrawingRectF = new RectF();
	
    @SuppressLint("ClickableViewAccessibility")
	public KeyboardKey(Context context, AttributeSet attrs) {	            
        super(context, attrs);
        
		this.greyedOutPaint.setColor(Color.GRAY);
    	this.greyedOutPaint.setStyle(Style.FILL);
        
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setStrokeWidth(1);
        
        this.altPaint.setColor(Color.LTGRAY);

        setBackgroundColor(Color.TRANSPARENT);
        
        // The listener always returns true, so the key consumes every touch, even when greyed out
        // or when the action is ignored.
        this.setOnTouchListener(new OnTouchListener() {
        	@Override
        	public boolean onTouch(final View v, final MotionEvent event) {
        		if (mGreyedOut == false) {
        			if (mActive) {
        				handleActiveTouchEvent(v, event);
        			} else {
        				if (event.getAction() == MotionEvent.ACTION_DOWN) {
            				// The delayed check tests this timestamp, not the runnable's own
            				// start. E.g. a down at t=0 and an up at t=400 reset it to MAX_VALUE,
            				// so the check at t=1000 does nothing, and a new down at t=600 makes
            				// the older check see 400 ms and skip.
            				mLongPressStartTime = System.currentTimeMillis();
            				mCancelPressEvent = false;
            				mKeyDownTime = System.currentTimeMillis();
            			    rect = new Rect(KeyboardKey.this.getLeft(), KeyboardKey.this.getTop(), KeyboardKey.this.getRight(), KeyboardKey.this.getBottom());
            				// Handler() binds to the looper of the thread running onTouch, so the
            				// check later runs on that same thread and no locking is needed for
            				// the shared fields.
            				new Handler().postDelayed(new Runnable() {
            					public void run() {
            						if (System.currentTimeMillis() - mLongPressStartTime >= LongPressTime) {
            							mCancelPressEvent = true;
            							performLongClick();
            						}
            					}
            				}, LongPressTime);
        				} else if (event.getAction() == MotionEvent.ACTION_UP) {
            				mLongPressStartTime = Long.MAX_VALUE;
            				// Skips the click when the long click already fired during this touch.
            				if (mCancelPressEvent == false) {
            					performClick();
            				}
            			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            				mLongPressStartTime = Long.MAX_VALUE;
            			}
        			}
        		}
        	
        		return true;
        	}

        });
        
        this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An active, non-greyed key toggles its highlight before reporting, so a click
				// both shows and reports the press.
				if (mActive && isGreyedOut() == false) {
					setHighlighted(!isHighlighted());

                    if (mPressedCallback != null) {
                        mPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
					}
				}
                if (mActive == false) {
                    if (mPressedCallback != null) {
                        mPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
                    }

				}
			}
        });
        
        // An inactive key prefers the long-press callback and falls back to the press callback.
        // Returning true marks the long click handled; an active key returns false.
        this.setOnLongClickListener(new OnLongClickListener() {
        	@Override
        	public boolean onLongClick(View v) {
                if (mActive == false) {
                	if (mLongPressedCallback != null) {
                		mLongPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
                		return true;
                	}
                	if (mPressedCallback != null) {
                		mPressedCallback.OnPressed(v, new InstrumentKey(getId(), null), true);
                		return true;
                	}
                }
        	  return false;
        	}
        });
    }
	
	private void handleActiveTouchEvent(final View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLongPressStartTime = System.currentTimeMillis();
			mCancelPressEvent = false;
			mKeyDownTime = System.currentTimeMillis();
		    rect = new Rect(KeyboardKey.this.getLeft(), KeyboardKey.this.getTop(), KeyboardKey.this.getRight(), KeyboardKey.this.getBottom());
		    setHighlighted(true);
		    // The press is reported before the long-press timer starts, so it always arrives
		    // first.
		    triggerActivePressedCallback(true);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// mCancelPressEvent is set only when a long-press listener exists, so without
					// one the release on up is still reported.
					if (System.currentTimeMillis() - mLongPressStartTime >= LongPressTime) {
						if (mLongPressedCallback != null) {
							mCancelPressEvent = true;
							mLongPressedCallback.OnPressed(KeyboardKey.this, new InstrumentKey(getId(), null), true);
						}
					}
				}
			}, LongPressTime);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mLongPressStartTime = Long.MAX_VALUE;
			// Reports a release only while highlighted, so an up that follows a cancel from
			// Keyboard's glissando sends nothing more.
			if (mHighlighted) {
				setHighlighted(false);
				if (mCancelPressEvent == false) {
					triggerActivePressedCallback(false);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			mLongPressStartTime = Long.MAX_VALUE;
			if (mHighlighted) {
				setHighlighted(false);
				// triggerActivePressedCallback still checks mCancelPressEvent, so after a long
				// press neither up nor cancel reports a release.
				triggerActivePressedCallback(false);
			}
		}		
	}

	private void triggerActivePressedCallback(boolean isPressed) {
		if (mCancelPressEvent == false) {
			if (mPressedCallback != null) {
				mPressedCallback.OnPressed(KeyboardKey.this, new InstrumentKey(getId(), null), isPressed);
			}
		}
	}

    /**
     * Hook for subclasses, painted over the key's fill and under any highlight.
     */
    protected void drawEffects(Canvas canvas) { }

	@Override
    protected void onDraw(Canvas canvas) {

	// SHARED DRAWING
        
        this.getDrawingRect(this.mDrawingRect);

       	this.mDrawingRectF.left = this.mDrawingRect.left;
       	this.mDrawingRectF.right = this.mDrawingRect.right;
       	this.mDrawingRectF.top = this.mDrawingRect.top;
       	this.mDrawingRectF.bottom = this.mDrawingRect.bottom;
    	// The full rect is stroked with the black outline paint, and the fill below is inset by 1
    	// px so a 1 px border stays visible.
    	canvas.drawRoundRect(this.mDrawingRectF, 4, 4, this.outlinePaint);
    	
       	this.mDrawingRectF.left = this.mDrawingRect.left + 1;
       	this.mDrawingRectF.right = this.mDrawingRect.right - 1;
       	this.mDrawingRectF.top = this.mDrawingRect.top + 1;
       	this.mDrawingRectF.bottom = this.mDrawingRect.bottom - 1;    	    	
    	canvas.drawRoundRect(this.mDrawingRectF, 4, 4, (mGreyedOut == true ? this.greyedOutPaint : this.unpressedPaint));

    	this.drawEffects(canvas);

    	// Highlights are drawn inset from the filled key.
    	if(this.isHighlighted()){
	       	// The highlight sits 5 px inside the view on every side, e.g. from 5 to 95 on a 100 px
	       	// wide key.
	       	this.mDrawingRectF.left += 4;
	       	this.mDrawingRectF.right -= 4;
	       	this.mDrawingRectF.bottom -= 4;
	       	this.mDrawingRectF.top += 4;    	    	
	    	canvas.drawRoundRect(this.mDrawingRectF, 4, 4, this.pressedPaint);
    	} else if (this.isHighlightedAlt()) {
	       	this.mDrawingRectF.left += 4;
	       	this.mDrawingRectF.right -= 4;
	       	this.mDrawingRectF.bottom -= 4;
	       	this.mDrawingRectF.top += 4;    	    	
	    	canvas.drawRoundRect(this.mDrawingRectF, 4, 4, this.altPaint);    		
    	}

        // Button's own drawing, such as its text, goes on top of the custom shapes; the
        // transparent background set in the constructor keeps it from covering them.
        super.onDraw(canvas);
    }
    
    public void setOnKeyPressedListener(KeyPressedCallback callback)
    {
    	this.mPressedCallback = callback;
    }
    
    public void setOnKeyLongPressedListener(KeyPressedCallback callback)
    {
    	this.mLongPressedCallback = callback;
    }

    
    public void setHighlighted(boolean value) {    	
    	// Redraws only when the flag actually changes.
    	if(mHighlighted != value){
    		mHighlighted = value;
    		invalidate();
    	}  	
    }

    public boolean isHighlighted() {
    	return mHighlighted;
    }
        
    public void setHighlightedAlt(boolean value) {    	
    	if(this.mHighlightedAlt != value){
    		this.mHighlightedAlt = value;
    		invalidate();
    	}  	
    }
    
    public boolean isHighlightedAlt() {
    	return this.mHighlightedAlt;
    }
    
    /**
     * No redraw is needed, since onDraw does not read mActive; the flag only changes how touches
     * are handled.
     */
    public void setActive(boolean value) {
    	mActive = value;
    }
    
    public void setGreyedOut(boolean value) {
    	if (mGreyedOut != value) {
    		mGreyedOut = value;
        	invalidate();
    	}
    }
    
    public boolean isActive() {
    	return mActive;
    }
    
    public boolean isGreyedOut() {
    	return mGreyedOut;
    }
}
