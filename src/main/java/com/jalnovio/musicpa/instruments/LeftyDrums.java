/*
 * A Drums view that differs only by inflating the left-handed drums layout resource.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.util.AttributeSet;

import com.britevio.musicpa.R;

public class LeftyDrums extends Drums {

	public LeftyDrums(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.drums_lefthanded;
	}
}
