/*
 * Exposes a caller's array as a single-channel generator whose buffer is never recomputed.
 */
package com.jalnovio.musicpa.synthesis.generators;

//dummy class
public class Wrapper extends UnitGenerator
{
	public Wrapper(double[] output)
	{
		super(output);
	}
	
	@Override
	protected void UpdateBuffer() { }
}
