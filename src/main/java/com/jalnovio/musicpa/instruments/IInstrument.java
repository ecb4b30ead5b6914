package com.jalnovio.musicpa.instruments;

import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.InstrumentKeys;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.KeyPressedCallback;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

/**
 * Contract for instrument views. Keys are note numbers, and an origin names where on the
 * instrument a key sits, such as a guitar string name.
 */
public interface IInstrument {

  /**
   *
   * Converts a chord to the keys of an instrument. This uses the notion of an anchor.
   *
   * @param baseNote specifies the ideal base note
   * @param chord Specifies the keys to match against
   * @param anchors array that is used to limit the range of the highlighted keys
   */
  public InstrumentKeys ChordToKeys(int baseNote, SetOfKeys chord, int anchors[], boolean allKeys);

  public InstrumentKeys ScaleToKeys(SetOfKeys scale);

  public int[] getAnchors();

  public void setAnchors(int anchors[]);

  public int getTotalHeight();

  /**
   * The scroll bar takes this as its measured width.
   */
  public int getTotalWidth();

  public Settings.Instrument getType();

  public void addOnKeyPressedListener(KeyPressedCallback callback);

  public void addOnKeyLongPressedListener(KeyPressedCallback callback);

  public void setActive(boolean active);

  public boolean isActive();

  public InstrumentKeys getAllPressedKeys();

  public void greyOutNonScale(SetOfKeys keys);

  /**
   * Retrieve the note range
   */
  public int getNoteMin();

  public int getNoteMax();

  public ArrayList<String> getOrigins();

  /**
   * For the guitar, min and max are fret positions relative to each open string; null means no
   * origin fits.
   */
  public String getOriginFor(int note, int min, int max);

  public void HighlightKeysAlt(ArrayList<InstrumentKey> pressedKeys);

  public void HighlightKeys(ArrayList<InstrumentKey> pressedKeys);

  public void HighlightKey(InstrumentKey key);

  public boolean isKeyHighlighted(InstrumentKey key);

  public void UnhighlightKey(InstrumentKey key);

  public void clearHighlightedKeys();

  public int getDefaultBaseX();
}
