/*
 * Spinner of note names in the sharp or flat spelling given by the current setting, prefixed with
 * the R.string.any and R.string.first_note strings and titled with R.string.music_note.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

public class DetectBaseNoteSpinner extends SimpleSpinner {
  int mSelectedIdx = 0;

  AdapterView.OnItemSelectedListener mListener;

  public DetectBaseNoteSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);

    String[] t;
    if (!Settings.UseFlats()) {
      t = SetOfKeys.KeyNamesSharp;
    } else {
      t = SetOfKeys.KeyNamesFlats;
    }

    mEntries = t;

    // The key names shift to positions 2 and up, after the two fixed entries.
    String[] extEntries = new String[2 + mEntries.length];
    System.arraycopy(mEntries, 0, extEntries, 2, mEntries.length);
    extEntries[0] = context.getString(R.string.any);
    extEntries[1] = context.getString(R.string.first_note);
    mEntries = extEntries;
    mTitle = context.getString(R.string.music_note);
  }
}
