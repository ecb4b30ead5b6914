/*
 * Lays out a horizontal row of octave views, one per configured octave, and passes each octave's
 * press and long-press events on to the listeners registered on the keyboard. When the keyboard is
 * active and glissando is on, it takes over touch dispatch. Each pointer is hit-tested against
 * every key and its event is translated into that key's coordinates. mActiveKeys maps each pointer
 * to the key it holds, so a finger sliding across keys cancels the old key and presses the new
 * one. Highlight calls send a note to the octave whose first and twelfth key ids bracket it, and
 * the chord and scale methods turn a set of notes into keys, with anchors that can place the chord
 * and add or move a bass note.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * getOctave(0) is read without a size check by several methods, so at least one octave must exist
 * before they are called.
 */
public class Keyboard extends LinearLayout implements IInstrument {
	ArrayList<KeyboardOctave> mOctaves = new ArrayList<KeyboardOctave>();
	
	/**
	 * Read once when the view is built, so a later change to the setting does not resize an
	 * existing keyboard.
	 */
	final int NumberOfOctaves = Settings.getNumberOfOctaves();

	private int[] mAnchors = new int[3];
	private ArrayList<KeyPressedCallback> mPressedCallbacks = new ArrayList<KeyPressedCallback>();
	private ArrayList<KeyPressedCallback> mLongPressedCallbacks = new ArrayList<KeyPressedCallback>();
	
	/**
	 * Maps a MotionEvent pointer id to the key that pointer is pressing; only the glissando path
	 * fills or clears it.
	 */
	HashMap<Integer, KeyboardKey> mActiveKeys = new HashMap<Integer, KeyboardKey>();
	/**
	 * Set once a long press has been relayed; every down, up or cancel seen by
	 * handleMultiTouchEvent clears it.
	 */
	private boolean mHasRaisedLongPressEvent = false;

	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setOrientation(LinearLayout.HORIZONTAL);      

		// These defaults match the values ChordToKeys treats as unset: no top-note anchor, no bass
		// anchor, and move the key down rather than add a bass note.
		mAnchors[0] = -1;
		mAnchors[1] = -1;
		mAnchors[2] = 0;
		
	    for (int i = 0; i < NumberOfOctaves; i++) {
	    	// Octave indices start at 3, so three octaves get indices 3, 4 and 5; getOctaveByIndex
	    	// searches by this value, not by list position.
	    	KeyboardOctave octave = new KeyboardOctave(i + 3, context, attrs);
	    	octave.setOnKeyPressedListener(new KeyPressedCallback() {		
				@Override
				public void OnPressed(View o, InstrumentKey key, boolean state) {
					// Every octave shares this relay, so a press on any key reaches every keyboard
					// listener in the order they were added.
					for (KeyPressedCallback cb : mPressedCallbacks) {
						cb.OnPressed(o, key, state);
					}					
				}
	    	});
	    	octave.setOnKeyLongPressedListener(new KeyPressedCallback() {		
				@Override
				public void OnPressed(View o, InstrumentKey key, boolean state) {
					// While playing glissando on an active keyboard, only one long press is raised per touch.
					if (mHasRaisedLongPressEvent == false || isActive() == false || Settings.IsGlissando() == false) {
						mHasRaisedLongPressEvent = true;
						for (KeyPressedCallback cb : mLongPressedCallbacks) {
							cb.OnPressed(o, key, state);
						}					
					}
				}
	    	});
	    	mOctaves.add(octave);
	    	// Each octave gets its own pixel size, and the horizontal LinearLayout places them
	    	// left to right in creation order.
	    	addView(octave, new LinearLayout.LayoutParams(octave.GetPixelWidth(), octave.GetPixelHeight()));
	    }
	}

	// With glissando on an active keyboard, every pointer is forwarded to the key under it; a pointer
	// down or up goes only to the key of the pointer that went down or up.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isActive() == true && Settings.IsGlissando() == true) {
			// True if any pointer's event was taken by a key.
			boolean combinedRetval = false;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				try {
					combinedRetval |= handleMultiTouchEvent(ev, i);
				} catch (Exception e) {
					// A pointer that fails to be forwarded is ignored.
				}
			}
			return combinedRetval;
		} else {
			// Outside glissando, the normal view dispatch lets each octave and key handle its own
			// touches.
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Handles the pointer at index i and returns true only when a key received its event, so the
	 * caller can OR the results of all pointers.
	 */
	private boolean handleMultiTouchEvent(MotionEvent ev, int i) {
		Rect keyRect = new Rect();
		int pointerId = ev.getPointerId(i);
		
		// A cancel applies to the whole gesture, so each pointer's key gets a cancel and its
		// mapping is dropped; the untranslated coordinates are enough because the key only reads
		// the action.
		if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mHasRaisedLongPressEvent = false;
			KeyboardKey key = mActiveKeys.remove(pointerId);
			if (key != null) {
				MotionEvent sev = createMotionEvent(ev, i, 0, 0);
				key.dispatchTouchEvent(sev);				
				sev.recycle();
				return true;
			} else {
				mActiveKeys.remove(pointerId); 
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i == ev.getActionIndex()) {
			mHasRaisedLongPressEvent = false;
			KeyboardKey key = mActiveKeys.remove(pointerId);
			if (key != null) {
				MotionEvent sev = createMotionEvent(ev, i, 0, 0); 
				key.dispatchTouchEvent(sev);				
				sev.recycle();	
				return true;
			} else {
				mActiveKeys.remove(pointerId); 
			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && i == ev.getActionIndex()) {
			mHasRaisedLongPressEvent = false;
			// The first key whose rectangle contains the pointer and accepts the event wins, so
			// the order of octaves and of their hit-test keys decides which of two overlapping
			// keys gets the touch.
			for (KeyboardOctave octave : mOctaves) {
				for (KeyboardKey key : octave.getKeysForHitTest()) {
					// keyRect is one reused object, refilled for each key before the containment
					// test.
					BaseUtils.getNestedRect(keyRect, octave, key);
					if (keyRect.contains((int) ev.getX(i), (int) ev.getY(i))) {
						// Negative offsets move the event into key-local space, e.g. a pointer at
						// x=250 over a key whose left is 200 reaches that key at x=50.
						MotionEvent sev = createMotionEvent(ev, i, -keyRect.left, -keyRect.top);
						if (key.dispatchTouchEvent(sev)) {
							mActiveKeys.put(pointerId, key);
							// Events from MotionEvent.obtain come from a pool, so every created
							// event is recycled after dispatch on each exit path.
							sev.recycle();
							return true;
						}
						sev.recycle();
					}
				}
			}
		} else if (ev.getAction()==MotionEvent.ACTION_MOVE) {
			for (KeyboardOctave octave : mOctaves) {
				for (KeyboardKey key : octave.getKeysForHitTest()) {
					BaseUtils.getNestedRect(keyRect, octave, key);
					if (keyRect.contains((int) ev.getX(i), (int) ev.getY(i))) {
						MotionEvent sev = createMotionEvent(ev, i, -keyRect.left, -keyRect.top); 
						KeyboardKey oldKey = mActiveKeys.get(pointerId);
						// Sliding onto a new key cancels the old key, then sends the same event to
						// the new key as ACTION_DOWN, so the old key releases and the new one
						// starts a press.
						if (key != oldKey) {
							if (oldKey != null) {
								sev.setAction(MotionEvent.ACTION_CANCEL);
								oldKey.dispatchTouchEvent(sev);
								sev.setAction(MotionEvent.ACTION_DOWN);
							}
							key.dispatchTouchEvent(sev);
							mActiveKeys.put(pointerId, key);
						} else {
							// A move within the same key is forwarded; KeyboardKey acts only on
							// down, up and cancel, so this changes nothing there.
							key.dispatchTouchEvent(sev);
						}
						sev.recycle();
						return true;				
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds a single-pointer event for one key. Pointer down and pointer up become plain down and
	 * up, so a key sees a simple single-touch sequence whichever finger it was.
	 */
	private MotionEvent createMotionEvent(MotionEvent ev, int pointerIdx, float left, float top) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			action = MotionEvent.ACTION_DOWN;
		}
		if (action == MotionEvent.ACTION_POINTER_UP) {
			action = MotionEvent.ACTION_UP;
		}
		MotionEvent sev = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
				action,
				ev.getX(pointerIdx) + left,
				ev.getY(pointerIdx) + top,
				ev.getMetaState());
		return sev;
	}
	
	public void addOnKeyPressedListener(KeyPressedCallback callback)
	{
		mPressedCallbacks.add(callback);
	}
	
	public void addOnKeyLongPressedListener(KeyPressedCallback callback)
	{
		mLongPressedCallbacks.add(callback);
	}

	public KeyboardOctave getOctave(int i) {
		return mOctaves.get(i);
	}		

	@Override
	public void HighlightKey(InstrumentKey key) {
		for (int j = 0; j < NumberOfOctaves; j++) {
			// An octave's range runs from its key 0 id to its key 11 id inclusive; a note outside
			// every octave's range is ignored.
			if(key.Note >= mOctaves.get(j).getKey(0).getId() && key.Note <= mOctaves.get(j).getKey(11).getId()){
				mOctaves.get(j).HighlightKey(key);
			}
		}
	}
	
	@Override
	public boolean isKeyHighlighted(InstrumentKey key) {
		for (int j = 0; j < NumberOfOctaves; j++) {
			if(key.Note >= mOctaves.get(j).getKey(0).getId() && key.Note <= mOctaves.get(j).getKey(11).getId()
					&& mOctaves.get(j).isKeyHighlighted(key)){
				// Stops at the first octave in range that reports the key as highlighted.
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void UnhighlightKey(InstrumentKey key) {
		for (int j = 0; j < NumberOfOctaves; j++) {
			if(key.Note >= mOctaves.get(j).getKey(0).getId() && key.Note <= mOctaves.get(j).getKey(11).getId()){
				mOctaves.get(j).UnhighlightKey(key);
			}
		}
	}
		
	@Override
	public void HighlightKeysAlt(ArrayList<InstrumentKey>  keys) {
		// A null list is ignored here.
		if(keys==null){
			return;
		}
		for(int j=0; j<NumberOfOctaves; j++){
			for(InstrumentKey k: keys){
				if (k.Note >= getOctave(j).getKey(0).getId() && k.Note <= getOctave(j).getKey(11).getId()) {
					mOctaves.get(j).HighlightKeyAlt(k);
				}
			}
		}
	}
	
	@Override
	public void HighlightKeys(ArrayList<InstrumentKey> keys) {
		
		// Each key is compared against the note range of every octave.
		for (int j = 0; j < NumberOfOctaves; j++) {
			for (int i=0; i<keys.size(); i++) {
				if (keys.get(i).Note >= getOctave(j).getKey(0).getId() && keys.get(i).Note <= getOctave(j).getKey(11).getId()) {
					mOctaves.get(j).HighlightKey(keys.get(i));
				}
			}			
		}
	}	

	@Override
	public InstrumentKeys getAllPressedKeys() {
    	// Pressed keys are collected octave by octave, from the lowest octave up.
    	InstrumentKeys keys = new InstrumentKeys("Pressed");
		for (int j = 0; j < NumberOfOctaves; j++) {
			keys.addAll(mOctaves.get(j).getAllPressedKeys());
		}
    	return keys;
	}

	@Override
	public void setActive(boolean active) {
    	for(int i = 0; i < NumberOfOctaves; i++){
    		mOctaves.get(i).setActive(active);
    	}
	}

	@Override
	public void clearHighlightedKeys() {
		for (int j = 0; j < NumberOfOctaves; j++) {
			mOctaves.get(j).ClearHighlights();
		}
	}

	@Override
	public int getNoteMin() {
		return getOctave(0).getKey(0).getId();
	}

	@Override
	public int getNoteMax() {
		// The highest note is the twelfth key of the last octave, matching the range test used for
		// highlighting.
		return getOctave(mOctaves.size() - 1).getKey(11).getId();
	}

	@Override
	public boolean isActive() {
		// The active state is read from a single key, which is correct only while setActive is
		// applied to every octave alike.
		return getOctave(0).getKey(0).isActive();
	}

	@Override
	public InstrumentKeys ChordToKeys(int baseNote, SetOfKeys keys,
			int[] anchors, boolean all) {
		InstrumentKeys newKeys = null;
	    
	    // With all set, every note from 0 up to, but not including, the highest key whose pitch
	    // class matches a chord note is added; e.g. a chord note 64 (class 4) yields 4, 16, 28 and
	    // so on.
	    if(all){
	    	newKeys = new InstrumentKeys(keys.getName());
	    	for(int i=0; i < getOctave(mOctaves.size() - 1).getKey(11).getId(); i++){
	    		for(Integer key: keys){
	    			if(key % 12 == i % 12){
	    				newKeys.add(i, (String) null);
	    			}
	    		}
	    	}
	    } else {
	    	// Without a top-note anchor the chord goes through ShiftToOctave(4); otherwise
	    	// anchors[0] is passed to ShiftHighestTo.
	    	if(anchors[0] == -1){
	    		newKeys = keys.ShiftToOctave(4).ToInstrumentKeys(null);
	    	} else {
	    		newKeys = keys.ShiftHighestTo(anchors[0]).ToInstrumentKeys(null);
	    	}
	    	
		    boolean baseNoteFound = false;
		    
		    // If a base-note anchor is set...
		    if(anchors[1] != -1){	
		    	// Look for a key equal to the anchored base note.
			    for(int i=0; i < newKeys.size(); i++) {
			    	if(newKeys.get(i).Note == anchors[1]){
			    		if(anchors[2] != 0){
			    			// Add the bass note one octave below the key.
				    		newKeys.add(0, newKeys.get(i).Note - 12, (String) null);
			    		} else {
			    			// Move the key itself down one octave.
		    				newKeys.set(i, newKeys.get(i).Note - 12, (String) null);
			    		}
			    		
			    		// Only the first key that matches the anchor is changed.
			    		baseNoteFound = true;
			    		break;
			    	}
			    }
			    
			    // Falls back to pitch class, e.g. baseNote 62 (class 2) matches key 74 or key 50,
			    // whichever comes first in newKeys.
			    if(baseNoteFound == false){
			    	// Look for a key that matches the chord base.
				    for(int i=0; i < newKeys.size(); i++) {
				    	if(newKeys.get(i).Note % 12 == baseNote % 12){
				    		if(anchors[2] != 0){
				    			// Add the bass note one octave below the key.
				    			newKeys.add(0, newKeys.get(i).Note - 12, (String) null);
				    		} else {
				    			newKeys.set(i, newKeys.get(i).Note - 12, (String) null);
				    		}
				    		break;
				    	}
				    }
			    }
		    }
	    }

	    return newKeys;
	}

	@Override
	public InstrumentKeys ScaleToKeys(SetOfKeys keys) {
		return keys.ShiftToOctave(4).ToInstrumentKeys(null);
	}

	@Override
	public void greyOutNonScale(SetOfKeys keys) {
		for (KeyboardOctave octave : mOctaves) {
			octave.greyOutNonScale(keys);
		}
	}

	/**
	 * Searches by octave index (the value starting at 3), not by list position as getOctave does,
	 * and returns null when no octave has that index.
	 */
	public KeyboardOctave getOctaveByIndex(int octaveIdx) {
		for (KeyboardOctave octave: mOctaves) {
			if (octave.getOctaveIndex() == octaveIdx) {
				return octave;
			}
		}		
		return null;
	}

	@Override
	public void setAnchors(int[] anchors) {
		// Keeps the caller's array itself, so later changes to it, or to the array getAnchors
		// returns, are seen here.
		mAnchors = anchors;
	}

	@Override
	public int[] getAnchors() {
		return mAnchors;
	}

	@Override
	public int getDefaultBaseX() {
		// The default base position is two octave widths from the left edge.
		return getOctave(0).GetPixelWidth() * 2;
	}

	@Override
	public int getTotalWidth() {
		// Assumes every octave is as wide as the first.
		return getOctave(0).GetPixelWidth() * NumberOfOctaves;
	}

	@Override
	public int getTotalHeight() {
		return getOctave(0).GetPixelHeight();
	}

	@Override
	public Settings.Instrument getType() {
		return Settings.Instrument.Keyboard;
	}

	@Override
	public ArrayList<String> getOrigins() {
		// The keyboard has no origins, so each call returns a new empty list.
		return new ArrayList<String>();
	}

	@Override
	public String getOriginFor(int note, int min, int max) {
		return null;
	}
}
