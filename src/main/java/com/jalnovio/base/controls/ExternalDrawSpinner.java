package com.jalnovio.base.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The twin of ImageSpinner whose entries are drawn by ExternalDraw callbacks: the selected entry
 * is drawn on this control. Subclasses create the callback for each position.
 */
public abstract class ExternalDrawSpinner extends SpinnerBase {
    ExternalDrawButton.ExternalDraw[] mDrawEntries;

    public ExternalDrawSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setNumEntries(int nEntries) {
        mDrawEntries = new ExternalDrawButton.ExternalDraw[nEntries];
        for (int i = 0; i < nEntries; i++) {
            mDrawEntries[i] = getDrawCallbackForEntry(i);
        }

        // set the selected value to be valid (and redraw)
        if (mSelectedIdx < mDrawEntries.length) {
            setSelection(mSelectedIdx);
        } else {
            setSelection(0);
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // There are no entries yet while SpinnerBase's constructor runs.
        if (mSelectedIdx >= 0 && mSelectedIdx < getCount()) {
            mDrawEntries[mSelectedIdx].draw(canvas);
        }
    }

    @Override
    protected int getCount() {
        return (mDrawEntries == null) ? 0 : mDrawEntries.length;
    }

    @Override
    protected Dialog createDialog(String title, int numColumns,
            DialogInterface.OnClickListener listener_) {
        return new MultiColumnItemsDialog(getContext(), title, mDrawEntries, numColumns, listener_);
    }

    protected abstract ExternalDrawButton.ExternalDraw getDrawCallbackForEntry(int index);
}
