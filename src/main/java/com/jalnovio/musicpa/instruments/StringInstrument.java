/*
 * Lays out a vertical stack of GuitarString views built from per-string offsets and names, and
 * sends highlighting, pressed-key queries, activity and scale grey-out either to every string or
 * only to the string named by a key's Origin. Chord and scale sets of pitch classes become
 * concrete fret notes by scanning each string's frets for a note that matches modulo 12. Depending
 * on the call, it keeps every match in a fret window or picks one match per string nearest an
 * anchor. The per-string anchor array is shared state, written through setAnchors or
 * setStringAnchor and read when a chord is spread. Press and long-press events from every string
 * are passed on to the listeners registered on this view.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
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

/**
 * Parent string instrument class.
 * Subclasses can define a set of strings with their corresponding offsets and names, and this
 * class will do the rest.
 */
public abstract class StringInstrument extends LinearLayout implements IInstrument {

    /**
     * Applies the same state to every string, while isActive reads back only the first fret of the
     * first string.
     */
    @Override
    public void setActive(boolean state) {
        for(GuitarString string : mStrings) {
            string.setActive(state);
        }
    }

    @Override
    public InstrumentKeys getAllPressedKeys() {
        InstrumentKeys pressedKeys = new InstrumentKeys("Pressed");
        // Walks the strings from last to first, so the last string's pressed keys come first in
        // the result.
        for(int i = mStrings.size() - 1; i >= 0; i--) {
            InstrumentKeys keys = mStrings.get(i).getPressedKeys();
            pressedKeys.addAll(keys);
        }
        return pressedKeys;
    }

    /**
     * Holds one anchor note per string, indexed like mStrings; -1 means no anchor, and the
     * constructor fills every slot with -1.
     */
    private int[] mAnchors = null;

    /**
     * Takes the specified chord, and returns the notes to highlight on the guitar for that
     * chord.
     * @param baseNote the root note (ideally corresponding to a selected string/fret)
     * @param keys the ordered set of keys to highlight
     * @param anchors per-string anchor notes used to pick the nearest match
     * @param showAll whether to return every match within the first frets instead of one per string
     * @return An array of keys to highlight on the guitar fretboard
     */
    @Override
    public InstrumentKeys ChordToKeys(int baseNote, SetOfKeys keys, int[] anchors, boolean showAll) {
        InstrumentKeys deviceKeys;
        // An empty set yields an empty result named "empty" and skips the scan of the strings.
        if (keys.size() > 0) {
            if(showAll) {
                // Scans frets 0 to 11, which is twelve frets, and keeps only the lowest match for
                // each key on each string.
                deviceKeys = GetAllMatchingFrets(mStrings, keys, 0, 11);
            }
            else {
                deviceKeys = HighlightSpreadOver(mStrings, keys, anchors);
            }
        }
        else {
            deviceKeys = new InstrumentKeys("empty");
        }

        return deviceKeys;
    }

    /**
     * Returns a copy with baseNote on the given string put first if it is absent, then drops every
     * key whose note is below baseNote; for example, keys {40, 44, 47} with baseNote 44 give {44,
     * 47}. The loop iterates the original keys, so the copy is not changed while it is being
     * iterated.
     */
    protected InstrumentKeys insertAndTruncate(InstrumentKeys keys, int baseNote, String string) {
        InstrumentKeys copy = new InstrumentKeys(keys);
        if(!copy.containsNote(baseNote, string)) {
            copy.add(0, new InstrumentKey(baseNote, string));
        }
        for(InstrumentKey key : keys) {
            if(key.Note < baseNote) {
                copy.remove(key);
            }
        }

        return copy;
    }

    /**
     * Accepts any scale, and returns the object's ordered list of the keys matching that scale
     * @param keys the ordered set of keys to highlight
     * @return An array of keys to highlight on the guitar fretboard
     */
    @Override
    public InstrumentKeys ScaleToKeys(SetOfKeys keys) {
        InstrumentKeys deviceKeys;
        if (keys.size() > 0) {
            // Only frets 0 to 3 are scanned, so a pitch class whose lowest matching fret on a
            // string is above fret 3 is left out for that string.
            deviceKeys = GetAllMatchingFrets(mStrings, keys, 0, 3);
        } else {
            deviceKeys = new InstrumentKeys("empty");
        }

        return deviceKeys;
    }

    @Override
    public void HighlightKeys(ArrayList<InstrumentKey> keys) {
        for (GuitarString string : mStrings) {
            for(InstrumentKey key : keys) {
                // A key with no Origin goes to every string, and a key with an Origin goes only to
                // the string of that name.
                if(key.Origin != null && !key.Origin.equals(string.getName())) continue;
                string.HighlightKey(key);
            }
        }
    }

    @Override
    public void HighlightKeysAlt(ArrayList<InstrumentKey> keys) {
        for (GuitarString string : mStrings) {
            for(InstrumentKey key : keys) {
                if(key.Origin != null && !key.Origin.equals(string.getName())) continue;
                // Uses the same routing as HighlightKeys, but with each string's alternate
                // highlight.
                string.HighlightKeyAlt(key);
            }
        }
    }

    public float FretWidthDp = 0;
    public float FretHeightDp = 32;
    private ArrayList<KeyPressedCallback> mPressedCallbacks = new ArrayList<>();
    private ArrayList<KeyPressedCallback> mLongPressedCallbacks = new ArrayList<>();

    Paint mFretMarkerPaint = new Paint();
    private Settings.Instrument mInstrument;

    public StringInstrument(final Context context,
                            AttributeSet attributeSet,
                            Settings.Instrument type,
                            int[] offsets,
                            String[] names) {
        super(context, attributeSet);
        // The fret width is derived from the global horizontal instrument scale setting at the
        // time the view is built.
        FretWidthDp = Settings.InstrumentScaleToFretWidthInDp(Settings.getInstrumentScaleX());
        mFretMarkerPaint.setColor(Color.GRAY);
        mFretMarkerPaint.setStyle(Paint.Style.FILL);
        setOrientation(LinearLayout.VERTICAL);

        // This layout is a vertical list of guitar strings, each holding all of its keys
        mOffsets = offsets;
        mNames = names;
        mAnchors = new int[offsets.length];
        mInstrument = type;

        // This is to control the base string thickness, so the lowest string is always noticeably
        // thicker
        final int instrumentMinThickness = 7;
        // Shifts the thickness indices so the last string always gets index 6: with 6 strings the
        // delta is 1 and the indices run 1 to 6, and with 4 strings the delta is 3 and they run 3
        // to 6.
        final int thicknessDelta = instrumentMinThickness - offsets.length;

        // Populate our struct
        for (int i = 0; i < mOffsets.length; ++i) {
            mAnchors[i] = -1;
            final GuitarString string
                    = new GuitarString(context, attributeSet);
            // Each string's press is forwarded to the callbacks in mPressedCallbacks at the moment
            // of the press, so listeners added after construction still receive it.
            string.setOnKeyPressedListener(new KeyPressedCallback() {
                @Override
                public void OnPressed(View sender, InstrumentKey key, boolean pressed) {
                    for (KeyPressedCallback callback : mPressedCallbacks) {
                        callback.OnPressed(sender, key, pressed);
                    }
                }
            });
            // Long presses go to the separate long-press list in the same way.
            string.setOnKeyLongPressedListener(new KeyPressedCallback() {
                @Override
                public void OnPressed(View sender, InstrumentKey key, boolean pressed) {
                    for (KeyPressedCallback callback : mLongPressedCallbacks) {
                        callback.OnPressed(sender, key, pressed);
                    }
                }
            });

            final int stringIndex = i + thicknessDelta;
            string.setStringThickness(stringIndex);
            string.setStringKeyOffset(offsets[i]);
            string.setName(names[i]);
            // mStrings keeps constructor order, and getAnchor, averageAnchor and setStringAnchor
            // rely on that order to line up with mAnchors.
            mStrings.add(string);

            LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            addView(string, params);
        }
    }

    protected int[] mOffsets = null;  // The offsets of the strings specified in the constructor
    protected String[] mNames = null;
    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * this list already exists and is empty when the constructor adds to it.
     */
    protected ArrayList<GuitarString> mStrings = new ArrayList<>();

    /**
     * getString gives null for an unknown name, and that null is added to the list as is.
     */
    protected ArrayList<GuitarString> getStrings(String ... stringNames) {
        ArrayList<GuitarString> strings = new ArrayList<>();
        for(String name : stringNames) {
            strings.add(getString(name));
        }
        return strings;
    }
    /**
     * Returns, for every string, the lowest fret between minFret and maxFret matching each key
     */
    protected InstrumentKeys GetAllMatchingFrets(ArrayList<GuitarString> strings,
                                                 SetOfKeys keysToHighlight,
                                                 int minFret,
                                                 int maxFret) {

        final InstrumentKeys setOfKeys = new InstrumentKeys(keysToHighlight.getName());
        // Visits the strings from last to first, and appends each string's matches in the set's
        // key order.
        for(int i = strings.size() - 1; i >= 0; i--) {
            ArrayList<InstrumentKey> frets = new ArrayList<>();
            for (Integer baseKey : keysToHighlight) {
                // A key with no matching fret in the window is skipped for that string.
                final int modulo = getFretModulo(strings.get(i), minFret, maxFret, baseKey);
                if (modulo != -1) {
                    frets.add(new InstrumentKey(modulo, strings.get(i).getName()));
                }
            }
            setOfKeys.addAll(frets);
        }
        return setOfKeys;
    }

    protected InstrumentKeys HighlightSpreadOver(ArrayList<GuitarString> strings,
                                                 SetOfKeys setOfKeys,
                                                 int[] anchors) {
        // Picks one matching note per string, the one closest to that string's anchor
        final InstrumentKeys setOfHighlightedKeys = new InstrumentKeys(setOfKeys.getName());

        // First we need to collect all matches for these frets into their own lists
        for(int i = strings.size() - 1; i >= 0; i--) {
            final ArrayList<InstrumentKey> frets = new ArrayList<>();
            for (Integer key : setOfKeys) {
                final int modulo = getFretModulo(strings.get(i), 0, 11, key);
                if (modulo != -1) {
                    frets.add(new InstrumentKey(modulo,  strings.get(i).getName()));
                }
            }

            // A string with no match contributes nothing, and a single match is taken without
            // consulting the anchors.
            if(frets.size() > 0) {
                if(frets.size() == 1) {
                    setOfHighlightedKeys.add(frets.get(0));
                } else {
                    // An anchor of -2 leaves the string out entirely. An anchor of -1 falls back
                    // first to the average anchored fret placed on this string, then to the
                    // string's offset plus 2.
                    final int anchor = getAnchor(strings.get(i).getName());
                    if(anchor != -2) {
                        int targetFret = anchor;
                        if(targetFret == -1) {
                            final int average = averageAnchor(anchors);
                            // For example, anchors {45, -1, 50} on strings with offsets {40, 45,
                            // 50} give frets 5 and 0, which average to 2, so a string with offset
                            // 45 targets 47.
                            targetFret = average == -1 ? -1 : average + strings.get(i).getStringKeyOffset();
                        }
                        if(targetFret == -1) {
                            targetFret = strings.get(i).getStringKeyOffset() + 2;
                        }
                        // nearest cannot return null here, because frets has at least two entries
                        // and the unbounded overload filters nothing out.
                        setOfHighlightedKeys.add(nearest(frets, targetFret));
                    }
                }
            }
        }
        return setOfHighlightedKeys;
    }

    /**
     * Converts each non-negative anchor note to a fret by subtracting the offset of its string,
     * then returns the integer mean of those frets. It returns -1 when the array is null or holds
     * no set anchor, and anchors[i] is paired with mStrings.get(i).
     */
    protected int averageAnchor(int[] anchors) {
        if(anchors == null) return -1;
        int count = 0;
        int anchorSum = 0;
        for(int i = 0; i < anchors.length; i++) {
            if(anchors[i] < 0) continue;
            anchorSum += anchors[i] - mStrings.get(i).getStringKeyOffset();
            count++;
        }
        return count == 0 ? -1 : anchorSum / count;
    }

    protected int getAnchor(final String string) {
        for(int i = 0; i < mStrings.size(); i++) {
            if (mStrings.get(i).getName().equals(string)) {
                return mAnchors[i];
            }
        }
        // An unknown string name yields 0, which HighlightSpreadOver treats as an explicit target
        // rather than as -1 or -2.
        return 0;
    }

    /**
     * Returns the entry whose note is closest to value among those with notes in minFret to
     * maxFret. The strict comparison keeps the earlier entry on ties, and the result is null when
     * no entry is in range.
     */
    private InstrumentKey nearest(ArrayList<InstrumentKey> values, int value, int minFret, int maxFret) {
        int dist = Integer.MAX_VALUE;
        InstrumentKey nearest = null;
        for(int i = 0; i < values.size(); i++) {
            if(values.get(i).Note < minFret || values.get(i).Note > maxFret) continue;
            if(Math.abs(values.get(i).Note - value) < dist) {
                dist = Math.abs(values.get(i).Note - value);
                nearest = values.get(i);
            }
        }
        return nearest;
    }
    private InstrumentKey nearest(ArrayList<InstrumentKey> values, int value) {
        return nearest(values, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    // Return the note of the first fret in minFret to maxFret inclusive whose note matches key modulo 12, or -1
    protected int getFretModulo(GuitarString string, int minFret, int maxFret, int key) {
        // Compares full note ids modulo 12, so key 4 and key 16 both match a fret whose id is 28;
        // the returned value is that fret's note id, not its fret index.
        for(int i = minFret; i <= maxFret; i++) {
            if(string.getFret(i).getId() % 12 == key % 12) {
                return string.getFret(i).getId();
            }
        }
        return -1;
    }

    public ArrayList<GuitarString> getStrings() {
        return mStrings;
    }
    protected GuitarString getString(String name) {
        for(GuitarString string : mStrings) {
            if(string.getName().compareTo(name) == 0) {
                return string;
            }
        }
        return null;
    }

    @Override
    public void HighlightKey(InstrumentKey key) {
        for(GuitarString string : mStrings) {
            if(key.Origin != null && !key.Origin.equals(string.getName())) continue;
            string.HighlightKey(key);
        }
    }

    @Override
    public boolean isKeyHighlighted(InstrumentKey key) {
        for(GuitarString string : mStrings) {
            if(key.Origin != null && !key.Origin.equals(string.getName())) continue;
            if(string.IsKeyHighlighted(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void UnhighlightKey(InstrumentKey key) {
        for(GuitarString string : mStrings) {
            if(key.Origin != null && !key.Origin.equals(string.getName())) continue;
            string.UnhighlightKey(key);
        }
    }

    @Override
    public void clearHighlightedKeys() {
        for(GuitarString string : mStrings) {
            string.clearHighlightedKeys();
        }
    }

    @Override
    public void addOnKeyPressedListener(KeyPressedCallback callback) {
        mPressedCallbacks.add(callback);
    }

    @Override
    public void addOnKeyLongPressedListener(KeyPressedCallback callback) {
        mLongPressedCallbacks.add(callback);
    }

    @Override
    public int getNoteMin() {
        // Takes fret 0 of the last string as the lowest note and fret 18 of the first string as
        // the highest, so each string needs at least frets 0 to 18.
        return mStrings.get(mStrings.size() - 1).getFret(0).getId();
    }

    @Override
    public int getNoteMax() {
        return mStrings.get(0).getFret(18).getId();
    }

    @Override
    public boolean isActive() {
        return mStrings.get(0).getFret(0).isActive();
    }

    @Override
    public void greyOutNonScale(SetOfKeys baseScale) {
        for (GuitarString string : mStrings) {
            string.greyOutNonScale(baseScale);
        }
    }

    @Override
    public void setAnchors(int[] anchors) {
        // Replaces the array reference, so later setStringAnchor calls write into this array, and
        // getAnchors returns this same array.
        mAnchors = anchors;
    }

    @Override
    public int[] getAnchors() {
        return mAnchors;
    }

    @Override
    public int getDefaultBaseX() {
        return 0;
    }

    /**
     * Sets the anchor of the first string with that name, and an unknown name changes nothing.
     */
    public void setStringAnchor(String origin, int keyIdx) {
        for(int i = 0; i < mStrings.size(); i++) {
            GuitarString string = mStrings.get(i);
            if(string.getName().equals(origin)) {
                mAnchors[i] = keyIdx;
                return;
            }
        }
    }

    @Override
    public Settings.Instrument getType() {
        return mInstrument;
    }

    @Override
    public int getTotalWidth() {
        // Uses nineteen fret widths to match frets 0 to 18; the dp width is converted to pixels
        // and truncated to an int before the multiplication.
        return (int) BaseUtils.DpToPx(getResources(), FretWidthDp) * 19;
    }
}
