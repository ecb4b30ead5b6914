/*
 * Keyboard key that draws white when released and a translucent light blue when pressed, with
 * black label text.
 */
package com.jalnovio.musicpa.instruments;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class WhiteKey extends KeyboardKey {

	public WhiteKey(Context context, AttributeSet attrs) {
		super(context, attrs);
        unpressedPaint.setColor(Color.WHITE);
		pressedPaint.setColor(Color.argb(70,0x33, 0xb5, 0xe5));
		setTextColor(Color.BLACK);
	}

}
