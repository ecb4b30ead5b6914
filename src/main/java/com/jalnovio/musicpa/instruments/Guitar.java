package com.jalnovio.musicpa.instruments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

/**
 * Offsets are the open-string note numbers from the high e string down to the low E string,
 * matched index by index with StringNames.
 */
public class Guitar extends StringInstrument implements IInstrument {

  public static int Offsets[] = {64, 59, 55, 50, 45, 40};

  public static String StringNames[] = {"e", "B", "G", "D", "A", "E"};

  public Guitar(Context context, AttributeSet attrs) {
    super(context, attrs, Settings.Instrument.Guitar, Offsets, StringNames);
  }

  @Override
  @SuppressLint("DrawAllocation")
  protected void onLayout(boolean b, int l, int t, int r, int bh) {
    super.onLayout(b, l, t, r, bh);

    // The scaled background is rebuilt only when the layout changed. If scaling runs out of
    // memory, the old background stays.
    if(b) {
      try {

        // Scale the fret board texture to the view size
        BitmapDrawable texture = (BitmapDrawable) getResources().getDrawable(R.drawable.guitar_texture);
        Bitmap bmp = Bitmap.createScaledBitmap(texture.getBitmap(), r - l, bh - t, false);
        if (bmp != null) {
          setBackground(new BitmapDrawable(this.getResources(), bmp));
        }
      } catch (java.lang.OutOfMemoryError e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Draw dots for frets 3, 5, 7, 9, 12, 15, 17
    int singleDotFrets[] = {3, 5, 7, 9, 15, 17};
    int doubleDotFrets[] = {12};

    int scaledFretWidth = (int) BaseUtils.DpToPx(getResources(), FretWidthDp);

    for(int f : singleDotFrets){
      // Centres a dot in fret f. With 40 px frets, fret 3 gets x = 120 + 20 = 140.
      canvas.drawCircle( (int) (scaledFretWidth * f + scaledFretWidth / 2l), canvas.getHeight() / 2, scaledFretWidth / 4, mFretMarkerPaint);
    }

    for(int f : doubleDotFrets){
      canvas.drawCircle( (int) (scaledFretWidth * f + scaledFretWidth / 2l), canvas.getHeight() * 1 / 4, scaledFretWidth / 4, mFretMarkerPaint);
      canvas.drawCircle( (int) (scaledFretWidth * f + scaledFretWidth / 2l), canvas.getHeight() * 3 / 4, scaledFretWidth / 4, mFretMarkerPaint);
    }
  }

  /**
   * Converts a chord to the highlighted keys on the guitar.
   *
   * @param anchors used to limit highlighted keys to a reasonable range. Changes to the base note causes large shifts in highlighted keys.
   */
  @Override
  public InstrumentKeys ChordToKeys(int baseNote, SetOfKeys chord, int anchors[], boolean allKeys) {

    InstrumentKeys keys;

    // Support empty set for convenience
    if(chord.size() > 0) {

      // Strings are ordered low E first
      ArrayList<GuitarString> activeStrings = getStrings("E", "A", "D", "G", "B", "e");

      if(!allKeys) {

        ArrayList<InstrumentKey> remove = new ArrayList<>();

        // One key per string is picked near the anchors, then the bass is adjusted toward the
        // chord root. The first E key that already matches or can be shifted ends the search.
        // Otherwise it is dropped and the A string is tried the same way.
        keys = HighlightSpreadOver(activeStrings, chord, anchors);

        // Prefer the base note on the low E string
        for(InstrumentKey ik : keys){
          if(ik.Origin.equals("E")) {
            // Compares pitch classes, so 52 and 40 both give 4.
            if(ik.Note % 12 != baseNote % 12) {
              // try to shift to the base note, otherwise drop the key
              if(!tryShift(ik, baseNote, anchors)) {
                remove.add(ik);
              } else {
                return keys;
              }
            } else {
              // keep this note
              return keys;
            }
          }
        }

        // Do the same for A
        keys.removeAll(remove);
        for(InstrumentKey ik : keys){
          if(ik.Origin.equals("A")) {
            if(ik.Note % 12 != baseNote % 12) {
              // try to shift to the base note, otherwise drop the key
              if(!tryShift(ik, baseNote, anchors)) {
                remove.add(ik);
              } else {
                return keys;
              }
            }
          }
        }

        keys.removeAll(remove);
        return keys;
      } else {
        // allKeys ignores the anchors and returns every fret 0–11 that matches the chord.
        return GetAllMatchingFrets(activeStrings, chord, 0, 11);
      }
    } else {
      return new InstrumentKeys("empty"  );
    }
  }

  /**
   * Moves ik to a fret within two frets of the string's anchor that plays baseNote, clamped to
   * 0–11. Anchor -2 disables shifting. Anchor -1 falls back to the average anchor, then to fret 2;
   * anchor 1 searches frets 0–3. Returns false when no fret fits.
   */
  private boolean tryShift(InstrumentKey ik, int baseNote, int anchors[]) {
    boolean retval = false;

    int anchor = getAnchor(ik.Origin);
    if(anchor != -2) {
      if(anchor == -1) {
        anchor = averageAnchor(anchors);
      }
      if(anchor == -1) {
        anchor = 2;
      }
      int min = Math.max(0, anchor - 2);
      int max = Math.min(11, anchor + 2);
      int candidate = getFretModulo(getString(ik.Origin), min, max, baseNote);
      if (candidate != -1) {
        ik.Note = candidate; // updating the note makes the backing store point accordingly
        retval = true;
      }
    }

    return retval;
  }

  /**
   * Total height must be pre-calculated for the scrollbar
   */
  @Override
  public int getTotalHeight() {
    return (int) BaseUtils.DpToPx(getResources(), FretHeightDp) * 6;
  }

  @Override
  public ArrayList<String> getOrigins() {
    ArrayList<String> retval = new ArrayList<String>();
    for(String s : StringNames){
      retval.add(s);
    }
    return retval;
  }

  @Override
  public String getOriginFor(int note, int min, int max) {
    String retval = null;
    // Returns the first string, from high e downwards, where note - offset lies in [min, max], or
    // null. Note 67 with 0–5 gives "e".
    for(int i = 0; i < Offsets.length; i++){
      int localOffset = note - Offsets[i];
      if(localOffset >= min && localOffset <= max) {
        retval = StringNames[i];
        break;
      }
    }
    return retval;
  }

}
