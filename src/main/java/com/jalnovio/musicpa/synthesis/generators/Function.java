/*
 * Abstract generator that passes one input value through Calculate, using the input whose index
 * equals the requested channel.
 */
package com.jalnovio.musicpa.synthesis.generators;

public abstract class Function extends UnitGenerator
{
	int mBufferSize = 0;
	public Function(int bufferSize)
	{
		super(0, 1);
		
		mBufferSize = bufferSize; 
	}
	
	/**
	 * The base version reads channel 0, but this class has no channels.
	 */
	@Override
	public int getBufferSize() {
		return mBufferSize;
	}
	
	@Override
	protected void UpdateBuffer() { }

	@Override
	public double GetValue(int channel, double pos)
	{
		UnitGenerator input = AccessInput(channel);
		if (input != null)
			return Calculate(input.GetValue(pos));
		else
			return 0;
	}

	protected abstract double Calculate(double input);

}
