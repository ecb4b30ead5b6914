/*
 * A HashMap from float keys to SoundSample entries, with no behavior of its own.
 */
package com.jalnovio.musicpa.data;

import java.util.HashMap;

public class SoundSamples extends HashMap<Float, SoundSample> {
	private static final long serialVersionUID = -6405136205785951983L;
	
}
