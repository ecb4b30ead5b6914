package com.jalnovio.musicpa.synthesis.filter;

import com.jalnovio.musicpa.synthesis.generators.StaticInput;
import com.jalnovio.musicpa.synthesis.generators.UnitGenerator;

/**
 * Resonant two-pole low-pass over the sum of its inputs. The cutoff is read per sample from a
 * frequency source; the resonance (0..1) sets the peak at the cutoff.
 */
public class LPRezFilter extends UnitGenerator
{
	private UnitGenerator mFrequency = new StaticInput(20000);
	private double mRes = 0;
	private double mSampleRate;
	
	public LPRezFilter(int bufferSize, int sampleRate)
	{
		this(1, bufferSize, sampleRate);
	}
	
	public LPRezFilter(int channels, int bufferSize, int sampleRate)
	{
		super(channels, bufferSize);
		mSampleRate = sampleRate;
	}
	
	public LPRezFilter setFrequency(double frequency)
	{
		return setFrequency(new StaticInput(frequency));
	}
	
	public LPRezFilter setFrequency(UnitGenerator freq)
	{
		mFrequency.removeInvalidListener(this);
		mFrequency = freq;
		mFrequency.addInvalidListener(this);
		invalidate();
		return this;
	}
	
	public void setRes(double res)
	{
		mRes = res;
		invalidate();
	}
	
	@Override
	public void validate()
	{
		mFrequency.validate();
		super.validate();
	}
	
	@Override
	protected void UpdateBuffer() {
		// Q runs from 0.5 (no peak) at res 0 towards infinity as res nears 1.
		double q = 0.5 / (1 - mRes);
		for (int channel = 0; channel < Channels.size(); channel++)
		{
			double[] outputBuffer = AccessOutputBuffer(channel);
			double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
			
			for (int i = 0; i < outputBuffer.length; i++)
			{
				double x = 0;
				for (UnitGenerator input : Inputs)
					x += input.GetValue(i);
				
				// RBJ cookbook low-pass, cutoff kept below Nyquist
				double w0 = 2 * Math.PI * Math.min(mFrequency.GetValue(0, i), 0.45 * mSampleRate) / mSampleRate;
				double cos = Math.cos(w0);
				double alpha = Math.sin(w0) / (2 * q);
				double y = ((1 - cos) / 2 * (x + 2 * x1 + x2) + 2 * cos * y1 - (1 - alpha) * y2) / (1 + alpha);
				
				x2 = x1;
				x1 = x;
				y2 = y1;
				y1 = y;
				outputBuffer[i] = y;
			}
		}
	}
}
