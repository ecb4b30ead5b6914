/*
 * Lays out nineteen Fret views in a row as one string and maps notes onto them. Each fret's id is
 * its note number, counted up or down from an offset. Highlighting, greying out and pressed-key
 * queries all find frets by comparing those ids. Fret callbacks pass through wrappers that write
 * the string name into the key's Origin before forwarding to this string's listeners. Fret sizes
 * come from the instrument scale in Settings, converted from dp to pixels.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class GuitarString extends LinearLayout {

  String mName;

  /**
   * Note given to the first child by setStringKeyOffset, or to the last child by the reverse
   * variant.
   */
  int mOffset = 0;

  ArrayList<Fret> mFrets = new ArrayList<Fret>();

  public float FretWidthDp = 0f;

  public float FretHeightDp = 32;

  KeyPressedCallback mPressedCallback;

  KeyPressedCallback mLongPressedCallback;

  // We need 19 frets
  final int NumFrets = 19;

  public GuitarString(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(HORIZONTAL);

    FretWidthDp = Settings.InstrumentScaleToFretWidthInDp(Settings.getInstrumentScaleX());
    FretHeightDp = Settings.InstrumentScaleToFretHeightInDp(Settings.getInstrumentScaleY());

    // Each wrapper reads mPressedCallback and mLongPressedCallback at call time, so listeners set
    // after construction still receive reports.
    for(int i = 0; i < NumFrets; i++){
      Fret fret = new Fret(context, attrs);
      fret.setOnKeyPressedListener(new KeyPressedCallback() {
        @Override
        public void OnPressed(View v, InstrumentKey key, boolean pressedState) {
          if(mPressedCallback != null){
            // The key arrives from Fret with a null origin and is stamped with this string's name
            // here.
            key.Origin = mName;
            mPressedCallback.OnPressed(v, key, pressedState);
          }
        }
      });
      fret.setOnKeyLongPressedListener(new KeyPressedCallback() {
        @Override
        public void OnPressed(View v, InstrumentKey key, boolean pressedState) {
          if(mLongPressedCallback != null){
            key.Origin = mName;
            mLongPressedCallback.OnPressed(v, key, pressedState);
          }
        }
      });
      // Only the first child is drawn as the root.
      fret.setStringRoot(i == 0);

      fret.setMinimumWidth(4);
      // Fixed pixel size taken from the dp values read from Settings above; the minimums of 4 only
      // apply below that.
      fret.setWidth( (int) BaseUtils.DpToPx(getResources(), FretWidthDp) );

      fret.setMinimumHeight(4);
      fret.setHeight( (int) BaseUtils.DpToPx(getResources(), FretHeightDp) );

      mFrets.add(fret);

      // fret.setLayoutParams allows us to add layout params with margin
      LayoutParams params = new LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      params.setMargins(0, 0, 0, 0);
      // setLayoutParams and then add child to the linear layout
      fret.setLayoutParams(params);
      addView(fret);
    }
  }

  public void setStringThickness(float thickness){
    for(Fret f : mFrets){
      f.setStringThickness(thickness);
    }
  }

  public void setActive(boolean active){
    for(Fret f : mFrets){
      f.setActive(active);
    }
  }

  public Fret getFret(int i){
    // Indexes follow child order, 0 to 18; any other index throws from ArrayList.get.
    return mFrets.get(i);
  }

  /**
   * Matches by note only, ignoring Origin. With offset 40, note 45 lights fret 5, and a note
   * outside the string's range changes nothing.
   */
  public void HighlightKey(InstrumentKey key) {
    for(Fret f : mFrets) {
      if(f.getId() == key.Note) {
        f.setHighlighted(true);
      }
    }
  }

  public void UnhighlightKey(InstrumentKey key) {
    for(Fret f : mFrets) {
      if(f.getId() == key.Note) {
        f.setHighlighted(false);
      }
    }
  }

  public void HighlightKeyAlt(InstrumentKey key) {
    for(Fret f : mFrets) {
      if(f.getId() == key.Note) {
        f.setHighlightedAlt(true);
      }
    }
  }

  /**
   * Takes a bare note number, unlike the other highlight methods, and compares it to each fret id.
   */
  public void UnhighlightKeyAlt(Integer key) {
    for(Fret f : mFrets) {
      if(f.getId() == key) {
        f.setHighlightedAlt(false);
      }
    }
  }


  public void clearHighlightedKeys(){
    for(Fret f : mFrets) {
      f.setHighlighted(false);
      f.setHighlightedAlt(false);
    }
  }

  /**
   * Default callback to be called when the fret is pressed
   */
  public void setOnKeyPressedListener(KeyPressedCallback callback){
    mPressedCallback = callback;
  }

  /**
   * Default callback to be called when the fret is long pressed
   */
  public void setOnKeyLongPressedListener(KeyPressedCallback callback){
    mLongPressedCallback = callback;
  }


  /**
   * Returns the first highlighted fret in child order, or null when none is highlighted.
   */
  public InstrumentKey getPressedKey() {
    InstrumentKey retval = null;
    for(Fret f : mFrets){
      if(f.isHighlighted()){
        retval = new InstrumentKey(f.getId(), mName);
        break;
      }
    }
    return retval;
  }

  public InstrumentKeys getPressedKeys() {
    InstrumentKeys retval = new InstrumentKeys("Pressed");
    for(Fret f : mFrets){
      if(f.isHighlighted()){
        retval.add(new InstrumentKey(f.getId(), mName));
      }
    }
    return retval;
  }

  /**
   *
   * This explicitly sets the whole range for this string
   */
  public void setStringKeyOffset(int offset){
    mOffset = offset;
    // Example: offset 40 gives ids 40 through 58 from the first child to the last. Each setId also
    // relabels the fret.
    for(int i = 0; i < mFrets.size(); i++){
      Fret f = mFrets.get(i);
      f.setId(offset + i);
    }
  }

  public int getStringKeyOffset(){
    return mOffset;
  }

  public void setStringKeyOffsetReverse(int offset) {
    mOffset = offset;
    // Numbering starts at the last child, so with offset 40 the last fret becomes 40 and the first
    // becomes 58.
    for(int i = 0; i < mFrets.size(); i++){
      Fret f = mFrets.get(mFrets.size() - 1 - i);
      f.setId(offset + i);
    }
  }

  public void setName(String name){
    mName = name;
  }

  public String getName(){
    return mName;
  }

  /**
   *
   * This greys out all keys that are not of the given scale.
   * A null scale greys out nothing.
   *
   * @param scale to make scale-bound
   */
  public void greyOutNonScale(SetOfKeys scale){
    if(scale == null){
      for(Fret f : mFrets){
        f.setGreyedOut(false);
      }
    } else {
      SetOfKeys moduloScale = scale.Modulo();
      // Frets are compared by pitch class: id 45 gives 45 % 12 = 9 and is greyed out unless the
      // modulo scale contains 9.
      for(Fret f : mFrets) {
        f.setGreyedOut(! moduloScale.contains(f.getId() % 12));
      }
    }
  }

  /**
   * Stops at the first fret whose id matches; false when the note is not on this string.
   */
  public boolean IsKeyHighlighted(InstrumentKey key){
    boolean retval = false;
    for(Fret f : mFrets) {
      if (f.getId() == key.Note) {
        retval = f.isHighlighted();
        break;
      }
    }
    return retval;
  }

}
