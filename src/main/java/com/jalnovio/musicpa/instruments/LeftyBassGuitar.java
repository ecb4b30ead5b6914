/*
 * Mirrors a BassGuitar for left-handed play: each string reverses its key offsets using its
 * mOffsets entry, and the root marker moves from fret 0 to fret 11. The default base x becomes the
 * total width.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.util.AttributeSet;

public class LeftyBassGuitar extends BassGuitar {

	public LeftyBassGuitar(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// switch sides
		for(int i = 0; i < mStrings.size(); i++){
			GuitarString string = mStrings.get(i);
			string.setStringKeyOffsetReverse(mOffsets[i]);
			string.getFret(0).setStringRoot(false);
			string.getFret(11).setStringRoot(true);
			
			string.getFret(11).setLeftHanded(true);
		}
	}

	@Override
	public int getDefaultBaseX() {
		return getTotalWidth();
	}
}
