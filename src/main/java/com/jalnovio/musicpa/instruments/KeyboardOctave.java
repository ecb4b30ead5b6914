/*
 * Builds one piano octave as a RelativeLayout: a dark grey backdrop, seven white keys, and five
 * black keys laid over them. Each key's view id is its absolute note, the octave index times 12
 * plus its semitone. Each key's press and long-press listeners stamp the octave index into the key
 * info and forward it to the callbacks set on the octave. mKeys keeps the keys in note order for
 * lookup and highlighting, while mKeysForHitTest puts black keys first.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeyboardOctave extends RelativeLayout
{
	/**
	 * Sorted by id at the end of construction, so index i holds semitone i of this octave.
	 */
	ArrayList<KeyboardKey> mKeys = new ArrayList<KeyboardKey>();
	/**
	 * Holds the same keys with every black key ahead of every white key, since black keys lie on
	 * top and must win a touch test.
	 */
	ArrayList<KeyboardKey> mKeysForHitTest = new ArrayList<KeyboardKey>();
	private KeyPressedCallback mPressedCallback;
	private KeyPressedCallback mLongPressedCallback;
	private int mOctaveIndex = 0;
	
	/**
	 * Read from Settings once, when the octave is created; an existing octave keeps its size if
	 * the scale later changes.
	 */
	final float WhiteKeyWidth = Settings.InstrumentScaleToWhiteKeyWidthInDp(Settings.getInstrumentScaleX());
	final float WhiteKeyHeight = Settings.InstrumentScaleToWhiteKeyHeightInDp(Settings.getInstrumentScaleY());

	public final float BlackKeyWidth = WhiteKeyWidth * 0.8f;
	public final float BlackKeyHeight = WhiteKeyHeight / 2f;
	
	private int DpToPx(float dp){
		return (int) BaseUtils.DpToPx(getContext().getResources(), dp);
	}
	
	public int GetPixelWidth(){
		return DpToPx(WhiteKeyWidth * 7);
	}
	
	public int GetPixelHeight(){
		return DpToPx(WhiteKeyHeight);
	}
	
	public KeyboardOctave(Context context, AttributeSet attrs)
	{
		this(0, context, attrs);
	}
	
	public int getOctaveIndex() {
		return mOctaveIndex;
	}
	
	public KeyboardKey getKey(int i)
	{
		return mKeys.get(i);
	}
	
	public KeyboardOctave(final int octaveIndex, Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mOctaveIndex = octaveIndex;
		
		int WhiteKeyWidthInPixels = DpToPx(WhiteKeyWidth); 
		int WhiteKeyHeightInPixels = DpToPx(WhiteKeyHeight); 
		
		// draw background
		{
			View bg = new View(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			bg.setBackgroundColor(Color.DKGRAY);
			lp.width = WhiteKeyWidthInPixels * 7;
			lp.height = WhiteKeyHeightInPixels;
			addView(bg, lp);
		}
		
		// draw white keys
		for (int i = 0; i < 7; i++)
		{
			// semitone index of the white key within the octave
			int id = (i * 2) - (i > 2 ? 1 : 0);
			WhiteKey k = new WhiteKey(context, attrs);
			// For i = 0..6 the formula gives 0, 2, 4, 5, 7, 9, 11; in octave 3 the fourth white
			// key (semitone 5) gets id 41.
			k.setId(mOctaveIndex * 12 + id);
			// Labels are drawn only on keys wider than 30 dp, and the second argument is true only
			// for the octave's first white key.
			if(WhiteKeyWidth > 30)
				k.setText(SetOfKeys.KeyToString(k.getId(), i == 0));
			else
				k.setText("");
			k.setGravity(Gravity.BOTTOM);
			k.setOnKeyPressedListener(new KeyPressedCallback(){

				@Override
				public void OnPressed(View v, InstrumentKey keyInfo, boolean pressedState) {
					// The octave callback is read at press time, so it may be set after
					// construction; with none set, the press is dropped and Origin is left
					// unchanged.
					if(mPressedCallback != null){
						keyInfo.Origin =  Integer.valueOf(KeyboardOctave.this.mOctaveIndex).toString();
						mPressedCallback.OnPressed(v, keyInfo, pressedState);
					}
				}
				
			});
			k.setOnKeyLongPressedListener(new KeyPressedCallback(){

				@Override
				public void OnPressed(View v, InstrumentKey keyInfo, boolean pressedState) {
					if(mLongPressedCallback != null){
						keyInfo.Origin =  Integer.valueOf(KeyboardOctave.this.mOctaveIndex).toString();
						mLongPressedCallback.OnPressed(v, keyInfo, pressedState);
					}
				}
				
			});
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Keys sit at whole white-key steps, and the 1 px top margin plus the 2 px cut from
			// width and height let the grey backdrop show as a border.
			lp.leftMargin = i * WhiteKeyWidthInPixels;
			lp.topMargin = 1;
			lp.width = WhiteKeyWidthInPixels - 2;
			lp.height = WhiteKeyHeightInPixels - 2;
			
			mKeys.add(k);
			addView(k, lp);
		}
		
		int BlackKeyWidthInPixels = DpToPx(BlackKeyWidth); 
		int BlackKeyHeightInPixels = DpToPx(BlackKeyHeight); 
		
		// draw black keys
		for (int i = 0; i < 5; i++)
		{
			// semitone index of the black key within the octave
			int id = 1 + (i * 2) + (i >= 2 ? 1 : 0);
			BlackKey k = new BlackKey(context, attrs);
			// For i = 0..4 the formula gives semitones 1, 3, 6, 8, 10; the extra 1 from i = 2 on
			// skips the gap between semitones 4 and 5.
			k.setId(mOctaveIndex * 12 + id);
			k.setOnKeyPressedListener(new KeyPressedCallback(){

				@Override
				public void OnPressed(View v, InstrumentKey keyInfo, boolean pressedState) {
					if(mPressedCallback != null){
						keyInfo.Origin =  Integer.valueOf(KeyboardOctave.this.mOctaveIndex).toString();
						mPressedCallback.OnPressed(v, keyInfo, pressedState);
					}
				}
				
			});
			k.setOnKeyLongPressedListener(new KeyPressedCallback(){

				@Override
				public void OnPressed(View v, InstrumentKey keyInfo, boolean pressedState) {
					if(mLongPressedCallback != null){
						keyInfo.Origin =  Integer.valueOf(KeyboardOctave.this.mOctaveIndex).toString();
						mLongPressedCallback.OnPressed(v, keyInfo, pressedState);
					}
				}
				
			});
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// Centres each black key on a white-key edge. With 100 px white and 80 px black keys,
			// i = 0 starts at 60 (centred on 100), and i = 2 starts at 200 + 60 + 100 = 360
			// (centred on 400).
			lp.setMargins(i * WhiteKeyWidthInPixels + (WhiteKeyWidthInPixels - BlackKeyWidthInPixels / 2) + (i >= 2 ? WhiteKeyWidthInPixels : 0), 0, 0, 0);
			lp.width = BlackKeyWidthInPixels;
			lp.height = BlackKeyHeightInPixels;
			k.setText(SetOfKeys.KeyToUnicodeString(k.getId(), false));
			
			mKeys.add(k);
			addView(k, lp);
		}
		
		// Keys were added white first, then black; sorting by id puts mKeys in semitone order,
		// which getKey and isActive rely on.
		Collections.sort(mKeys, new Comparator<KeyboardKey>(){

			@Override
			public int compare(KeyboardKey lhs, KeyboardKey rhs) {
				return lhs.getId() - rhs.getId();
			}
			
		});
		
		// black keys first, since they lie on top of the white keys
		mKeysForHitTest.addAll(mKeys);
		Collections.sort(mKeysForHitTest, new Comparator<KeyboardKey>(){

			@Override
			public int compare(KeyboardKey lhs, KeyboardKey rhs) {
				// Black maps to -1 and white to 1, giving -2, 0 or 2; because Collections.sort is
				// stable, each group keeps its note order.
				return (lhs instanceof BlackKey ? -1 : 1) - (rhs instanceof BlackKey ? -1 : 1);
			}
			
		});
	}


	public void setOnKeyPressedListener(KeyPressedCallback callback)
	{
		mPressedCallback = callback;
	}
	
	public void setOnKeyLongPressedListener(KeyPressedCallback callback)
	{
		mLongPressedCallback = callback;
	}	
	
	public void HighlightKeys(InstrumentKeys octaveKeys)
	{
		for(KeyboardKey kkey: mKeys){
			// Sets every key and clears those not listed, but leaves the alternative highlight
			// alone; ids are absolute, so only notes in this octave's range match.
			kkey.setHighlighted(octaveKeys.containsNote(kkey.getId()));
		}
	}
	
	public void HighlightKey(InstrumentKey key)
	{
		for(KeyboardKey kkey: mKeys){
			// The note is compared with the absolute id, so a note from another octave changes
			// nothing.
			if(kkey.getId() == key.Note){
				kkey.setHighlighted(true);
			}
		}
	}
	
	public void HighlightKeyAlt(InstrumentKey key)
	{
		for(KeyboardKey kkey: mKeys){
			if(kkey.getId() == key.Note){
				kkey.setHighlightedAlt(true);
			}
		}
	}
	
	public void UnhighlightKey(InstrumentKey key)
	{
		for(KeyboardKey kkey: mKeys){
			if(kkey.getId() == key.Note){
				kkey.setHighlighted(false);
			}
		}
	}

	public void ClearHighlights()
	{
		for(KeyboardKey kkey: mKeys){
			kkey.setHighlighted(false);
			kkey.setHighlightedAlt(false);
		}
	}
	
	public void setActive(boolean active)
	{
		for(KeyboardKey kkey: mKeys){
			kkey.setActive(active);
		}
		
		setClickable(active);
		setFocusable(active);
	}
	
	public boolean isKeyHighlighted(InstrumentKey key){ 
		for(KeyboardKey kkey: mKeys){ 
			if(key.Note == kkey.getId()){ 
				// Returns the state of the first key with this note, or false when the note lies
				// outside this octave.
				return kkey.isHighlighted();
			} 
		} 
		return false; 
	}

	public boolean isActive()
	{
		// Reports only the lowest key's state and relies on setActive having set every key alike.
		return getKey(0).isActive();
	}

	public InstrumentKeys getAllPressedKeys() {
		InstrumentKeys pressedKeys = new InstrumentKeys("Pressed Keys");
		for(KeyboardKey k : mKeys){
			// Pressed here means highlighted, not touched; each entry is tagged with this octave's
			// index.
			if(k.isHighlighted()){
				pressedKeys.add(k.getId(), Integer.valueOf(mOctaveIndex).toString());
			}
		}
		
		return pressedKeys;
	}

	public void greyOutNonScale(SetOfKeys scale) {
		for(KeyboardKey k : mKeys){
			// The id modulo 12 gives the semitone (id 41 gives 5), which is checked against the
			// scale; a null scale un-greys every key.
			if(scale != null && !scale.contains(k.getId() % 12))
				k.setGreyedOut(true);				
			else{
				k.setGreyedOut(false);				
			}
		}
	}

	public ArrayList<KeyboardKey> getKeys() {
		return mKeys;
	}

	public ArrayList<KeyboardKey> getKeysForHitTest() {
		return mKeysForHitTest;
	}
	
}
