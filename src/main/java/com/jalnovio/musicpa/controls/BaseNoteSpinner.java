/*
 * Spinner of note names whose entry set, flat or sharp Unicode names, is picked once at
 * construction from Settings.UseFlats(), so a later setting change reaches only new spinners; the
 * title comes from a string resource.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

public class BaseNoteSpinner extends SimpleSpinner {
    int mSelectedIdx = 0;

    AdapterView.OnItemSelectedListener mListener;
    public BaseNoteSpinner(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mEntries = Settings.UseFlats() ? SetOfKeys.KeyNamesFlatsUnicode : SetOfKeys.KeyNamesSharpUnicode;
        mTitle = ctx.getString(R.string.music_note);
    }
}
