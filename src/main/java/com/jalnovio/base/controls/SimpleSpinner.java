package com.jalnovio.base.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A spinner over a string list that is read from android:entries or set later.
 */
public class SimpleSpinner extends SpinnerBase {
    protected String[] mEntries;

	public SimpleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	     int[] resAttrs = { android.R.attr.entries };

	     TypedArray a = context.obtainStyledAttributes(attrs, resAttrs);

		 if (a != null) {
		     // This is 0 when android:entries is absent, which leaves mEntries null.
		     int res = a.getResourceId(0, 0);
		     if (res > 0) {
		     	try {
		     		mEntries = context.getResources().getStringArray(res);
		     	}
		     	catch (Exception ex) {
		     		// Resource was not an array of strings or something else. Just ignore it 
		     	}		     	
		     }
		     a.recycle();
		 }
	     
	     // With no entries the displayed text is null.
	     setSelection(0);	// Force the text to be displayed and triggering the callback
	}

	public String[] getEntries() {
		return mEntries;
	}

	public void setEntries(ArrayList<String> items) {
		String[] values = new String[items.size()];
		items.toArray(values);
		setEntries(values);
	}
	/**
	 * null clears the entries. The current selection is kept while it is still in range; otherwise
	 * it resets to 0.
	 */
	public void setEntries(String[] items) {
		mEntries = items;
		
		if (mEntries != null && mSelectedIdx < mEntries.length) {
			setSelection(mSelectedIdx);
		} else {
			setSelection(0); // Force the text to be displayed and triggering the callback
		}
	}

	@Override
	public void setSelection(int idx) {
		super.setSelection(idx);
		setText(getSelectedItem());
	}

	public String getSelectedItem() {
		return getItemAtPosition(mSelectedIdx);
	}

	/**
	 * Returns null for an index out of range or when no entries are set.
	 */
	public String getItemAtPosition(int i) {
		if (mEntries != null && i >= 0 && i < mEntries.length)
			return mEntries[i];
		else 
			return null;
	}

	@Override
	public int getCount() {
		return mEntries != null ? mEntries.length : 0;
	}

	@Override
	protected Dialog createDialog(String title, int nColumns, final DialogInterface.OnClickListener onClickListener) {
		return new MultiColumnItemsDialog(getContext(), title, getEntries(), nColumns, onClickListener);
	}
}
