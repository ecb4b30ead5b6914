/*
 * Hosts one instrument in a horizontally scrolling view, inside a vertical layout that may also
 * hold falling notes above a keyboard and a scroll bar below an active instrument. The XML
 * attributes "active" and "fallingNotes" fix these options at construction. setInstrument rebuilds
 * the content only on a type change or a forced rebuild. A scroll to the instrument's default
 * position waits for the next layout pass.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Settings.Instrument;

public class ScrollableInstrument extends HorizontalScrollView {

    IInstrument mInstrument;
	private final LinearLayout mLayout;
	boolean mActiveKeyboard;
	boolean mFallingNotesOn;
	FallingNotes mFallingNotes;
	InstrumentKey mLastKey = null;
	int mScrollTo;
	
	
	boolean mScrollRequired = false;
	
	public ScrollableInstrument(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read with no namespace and must equal "true" exactly; a missing attribute
		// or a null attrs gives false.
		mActiveKeyboard = attrs != null && attrs.getAttributeValue(null, "active") != null && 
				attrs.getAttributeValue(null, "active").compareTo("true") == 0;

		mFallingNotesOn = attrs != null && attrs.getAttributeValue(null, "fallingNotes") != null && 
				attrs.getAttributeValue(null, "fallingNotes").compareTo("true") == 0;
		
		
		// HorizontalScrollView takes a single direct child, so every piece goes into this layout.
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On an active instrument, touches within its bounds are not intercepted, so they reach
		// the keys instead of starting a scroll.
		if(mActiveKeyboard){
			Rect hitRect = new Rect();
			((View)mInstrument).getHitRect(hitRect);
			if(hitRect.contains((int)ev.getX(), (int)ev.getY())){
				return false;
			}
		}
		
		boolean result = false;
		// Any exception from the base class is treated as not intercepting.
		try{
			result = super.onInterceptTouchEvent(ev);
		}catch(Exception e){
			// swallowed on purpose
		}
		return result;
	}


	public void setInstrument(Instrument instrument){
		setInstrument(instrument, false);
	}
	
	@SuppressWarnings("deprecation")
	public boolean setInstrument(Instrument instrument, boolean bForceCreate){

		// Returns true only after a rebuild; lefty variants inherit their parent's type, so a
		// changed left-handed setting takes effect only with bForceCreate.
		if(bForceCreate || (mInstrument == null || !mInstrument.getType().equals(instrument))){
			mLayout.removeAllViews();
			
			if(instrument == Instrument.Keyboard || instrument == Instrument.Custom1){
				Keyboard keyboard = new Keyboard(getContext(), null);
				mInstrument = keyboard;
				
				if(mFallingNotesOn){
					mFallingNotes = new FallingNotes(getContext(), null);
					mFallingNotes.setKeyboard(((Keyboard)mInstrument));
					
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					// The large weight gives the falling notes all spare height above the
					// keyboard.
					ll.weight = 1000f;
					mLayout.addView(mFallingNotes, ll);
				}
				
				mLayout.addView(keyboard, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				setHorizontalScrollBarEnabled(!mActiveKeyboard);
			}
			else if(instrument == Instrument.Guitar){

				
				Guitar guitar;
				if(Settings.IsLeftHandedInstrument())
					guitar = new LeftyGuitar(getContext(), null);
				else
					guitar = new Guitar(getContext(), null);

				mInstrument = guitar;
				
				mLayout.addView(guitar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			else if(instrument == Instrument.BassGuitar){

				
				BassGuitar bassGuitar;
				if(Settings.IsLeftHandedInstrument())
					bassGuitar = new LeftyBassGuitar(getContext(), null);
				else
					bassGuitar = new BassGuitar(getContext(), null);
				
				mInstrument = bassGuitar;
				mLayout.addView(bassGuitar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			else if(instrument == Instrument.Drums){

				
				Drums drums;
				if(Settings.IsLeftHandedInstrument())
					drums = new LeftyDrums(getContext(), null);
				else
					drums = new Drums(getContext(), null);
				
				mInstrument = drums;
				mLayout.addView(drums, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}

			if(mActiveKeyboard){
				InstrumentScrollBar view = new InstrumentScrollBar(getContext());
				view.setInstrument(mInstrument);
				mLayout.addView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			
			mInstrument.setActive(mActiveKeyboard);
			mInstrument.addOnKeyPressedListener(new KeyPressedCallback(){

				@Override
				public void OnPressed(View v, InstrumentKey keyInfo, boolean pressedState) {
					// mLastKey follows the latest press and is cleared by any release, not only by
					// the release of that key.
					if(pressedState)
						mLastKey = keyInfo;
					else
						mLastKey = null;
				}
				
			});
			
			return true;
		}
		
		return false;
	}


	public IInstrument getInstrument() {
		return mInstrument;
	}

	public void setActive(boolean active){
		mInstrument.setActive(active);
	}

	public FallingNotes getFallingNotes() {
		return mFallingNotes;
	}



	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// apply a pending scroll once the layout is known
		if(mScrollRequired){
			// Runs after super.onLayout, so child widths are known; HorizontalScrollView clamps x
			// to its scroll range, so a lefty total width lands at the right end.
			scrollTo(mScrollTo, 0);
			mScrollRequired = false;
		}
	}
	
	public void scrollToDefaultBase() {
		// The target is only stored here; onLayout applies it once, after the layout that
		// requestLayout triggers.
		mScrollTo = mInstrument.getDefaultBaseX();
		mScrollRequired = true;
		requestLayout();
	}
}
