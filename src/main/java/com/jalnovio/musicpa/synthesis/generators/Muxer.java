/*
 * Sums all inputs into each output channel. Each input is weighted either by the shared envelope
 * or, when there is none, by its own scale factor.
 */
package com.jalnovio.musicpa.synthesis.generators;

import java.util.HashMap;

public class Muxer extends UnitGenerator
{
	Envelope mEnvelope;
	protected HashMap<Integer, Double> mScaling = new HashMap<Integer, Double>(); 
	
	public Muxer(int channels, int bufSize)
	{
		super(channels, bufSize);
	}
	
	public void setEnvelope(Envelope e)
	{
		if (mEnvelope != null)
		{
			mEnvelope.removeInvalidListener(this);
		}
		mEnvelope = e;
		if (mEnvelope != null)
		{
			mEnvelope.addInvalidListener(this);
		}
		invalidate();
	}
	
	public Envelope getEnvelope()
	{
		return mEnvelope;
	}
	
	@Override
	public void validate()
	{
		// The envelope is not in Inputs, so the base validate would not reach it.
		if (mEnvelope != null)
			mEnvelope.validate();
		super.validate();
	}
	
	public void addInput(UnitGenerator input, double scale)
	{
		super.addInput(input);
		
		// The key is the input's position when it was added. Inputs added through the base
		// addInput have no entry and get 1.0.
		mScaling.put(Inputs.size()-1, scale);
	}
	
	@Override
	protected void UpdateBuffer() {
		for (int channel = 0; channel < Channels.size(); channel++)
		{
			double[] outputBuffer = AccessOutputBuffer(channel);
			
			//clear buffer
			for (int i = 0; i < outputBuffer.length; i++)
			{
				outputBuffer[i] = 0;
			}
			
			//write signals one at a time
			for (int index = 0; index < Inputs.size(); index++)
			{
				if (mEnvelope != null)
				{
					for (int i = 0; i < outputBuffer.length; i++)
					{
						// Envelope ignores the channel argument, so every input gets the same
						// curve at sample i, and stored scales are not used.
						outputBuffer[i] += Inputs.get(index).GetValue(channel, i) * mEnvelope.GetValue(index, i);
					}
				}
				else
				{
					double scale = GetScale(index);
					for (int i = 0; i < outputBuffer.length; i++)
					{
						// The base GetValue wraps whole positions, so a 4-sample input feeding a
						// 6-sample muxer is read at 0,1,2,3,0,1.
						outputBuffer[i] += Inputs.get(index).GetValue(channel, i) * scale;
					}
				}
			}
		}
	}

	private double GetScale(int i)
	{
		if (mScaling.containsKey(i))
		{
			return mScaling.get(i);
		}
		else
			return 1.0;
	}
}
