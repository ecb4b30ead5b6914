package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Each selected entry's drawable becomes this control's background. Subclasses create the drawable
 * for each position.
 */
public abstract class ImageSpinner extends SpinnerBase {
    protected BitmapDrawable[] mEntries;

    public ImageSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // instantiate the entries
        int nEntries = 0;
        // The count comes from the unnamespaced "numentries" XML attribute. If it is missing there
        // are no entries; a non-numeric value throws NumberFormatException.
        String s = attrs.getAttributeValue(null, "numentries");
        if (s != null) {
            nEntries = Integer.parseInt(s);
        }
        mEntries = new BitmapDrawable[nEntries];
        for (int i = 0; i < nEntries; i++) {
            // This runs from the constructor, so a subclass's own field initialisers have not run
            // yet.
            mEntries[i] = createBitmapForEntry(i);
        }
    }

    public void setEntries(ArrayList<BitmapDrawable> entries) {
        BitmapDrawable[] a = new BitmapDrawable[entries.size()];
        entries.toArray(a);
        setEntries(a);
    }

    public void setEntries(BitmapDrawable[] entries) {
        // The array is kept as given, not copied.
        mEntries = entries;

        // set the selected value to be valid (and update the button background image)
        if (mSelectedIdx < mEntries.length) {
            setSelection(mSelectedIdx);
        } else {
            setSelection(0);
        }
    }

    protected void setNumEntries(int nEntries) {
        mEntries = new BitmapDrawable[nEntries];

        // Initialize the entries -- This might bog down if there are a lot of entries
        // Clients will have to call the setEntries function if there are a lot of entries
        for (int i = 0; i < nEntries; i++) {
            mEntries[i] = createBitmapForEntry(i);
        }

        // set the selected value to be valid (and update the button background image)
        if (mSelectedIdx < mEntries.length) {
            setSelection(mSelectedIdx);
        } else {
            setSelection(0);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedIdx;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        BitmapDrawable drawable = getItemAtPosition(mSelectedIdx);
        setBackground(drawable);
    }

    private BitmapDrawable getItemAtPosition(int position) {
        // Returns null, which clears the background, when there are no entries or the selected
        // index is outside them.
        return ((mEntries == null) || (mSelectedIdx < 0) || (mSelectedIdx >= mEntries.length)) ? null
                : mEntries[position];
    }

    @Override
    public int getCount() {
        return (mEntries == null) ? 0 : mEntries.length;
    }

    protected abstract BitmapDrawable createBitmapForEntry(int position);
}
