package com.jalnovio.base;

import android.support.v4.graphics.ColorUtils;

/**
 * Colour helpers on top of the support library's ColorUtils.
 */
public final class ColorUtil {

	/**
	 * Returns color with its alpha replaced by alpha (0-255).
	 */
	public static int alpha(int color, int alpha) {
		return ColorUtils.setAlphaComponent(color, alpha);
	}

	/**
	 * Blends each ARGB channel; t is the share of c2, so 0 gives c1 and 1 gives c2.
	 */
	public static int mixColors(int c1, int c2, float t) {
		return ColorUtils.blendARGB(c1, c2, t);
	}
}
