/*
 * An immutable time signature that is equal to another when both its numerator and denominator
 * match, and that reports its bar length in quarter-note beats.
 */
package com.jalnovio.musicpa.data;

public class TimeSignature {
	public static final TimeSignature Default = new TimeSignature(4,4);
	public final int Numerator;
	public final int Denominator;

	public TimeSignature(int numerator, int denominator) {
		Numerator = numerator;
		Denominator = denominator;
	}	
	
	/**
	 * 4/4 gives 4 beats, 6/8 gives 6 / 8 * 4 = 3, and 3/2 gives 6.
	 */
	public float getBeatsPerBar() {
		return (float)Numerator / (float)Denominator * 4f;
	}
	@Override
	public boolean equals (Object obj) {
		if(obj != null && obj instanceof TimeSignature) {
			TimeSignature sig = (TimeSignature)obj;
			return Numerator == sig.Numerator && Denominator == sig.Denominator;
		}
		else
			return false;
	}
}
