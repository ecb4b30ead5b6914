/*
 * Chord staff that picks its clef from the chord: the G clef when the truncated average of the key
 * notes is 63 or above, the F clef otherwise, e.g. 60, 64 and 67 average 63.67, truncated to 63,
 * giving the G clef; an empty set averages 0.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;

import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.R;

// G-Clef and F-Clef both
public class XorClefChordSheetView extends StaffChordView {

    public XorClefChordSheetView(Context context) {
        super(context);
        init();
    }

    private void init() {
        HeaderHeightSteps = 4;
        mMenuResource = R.menu.chordschemaview_xorsheetview_menu;
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        // Runs after super.setTag has set the element and built a layout; setIsGclef then rebuilds
        // it for the chosen clef.
        setIsGclef((int) Average(mElement.Keys.ToSetOfKeys()) >= 63);

    }

    @Override
    public void setIsGclef(boolean isGclef) {
        super.setIsGclef(isGclef);
        updateLayout();
    }

    private double Average(SetOfKeys keys) {
        int sum = 0;
        for (int key : keys) {
            sum += key;
        }
        return keys.size() > 0 ? (double) sum / keys.size() : 0;
    }

    @Override
    protected int getPosition(int note) {
        // Counts down from the clef's C1 line by seven steps per 12 notes plus the key signature's
        // step within the octave, e.g. note 64 gives 64 / 12 = 5 octaves, 35 steps.
        return isGClef() ? GClef.C1Line - mKeySignature.getPosition(note) - (note / 12) * 7 : FClef.C1Line - mKeySignature.getPosition(note) - (note / 12) * 7;
    }

}
