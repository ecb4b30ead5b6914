/*
 * Identity generator: on any channel, the value at a position is the position itself.
 */
package com.jalnovio.musicpa.synthesis.generators;

public class LinearInput extends UnitGenerator
{
	public LinearInput() {
		super(1, 1);
	}
	@Override
	protected void UpdateBuffer() { }
	
	@Override
	public double GetValue(int channel, double pos)
	{
		return pos;
	}

}
