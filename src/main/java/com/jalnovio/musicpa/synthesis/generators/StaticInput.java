/*
 * Constant generator: a single-sample buffer filled at construction, so any position, whole or
 * fractional, returns the value.
 */
package com.jalnovio.musicpa.synthesis.generators;

public class StaticInput extends UnitGenerator
{
	double mValue;
	public StaticInput(double value)
	{
		super(1, 1);
		
		mValue = value;
		
		UpdateBuffer();
	}
	@Override
	protected void UpdateBuffer() {
		double[] outputBuffer = AccessOutputBuffer(0);
		
		for (int i = 0; i < outputBuffer.length; i++)
			outputBuffer[i] = mValue;
	}
}
