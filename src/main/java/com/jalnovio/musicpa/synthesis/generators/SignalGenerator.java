/*
 * Oscillator that reads a one-cycle wave generator, held as input 0, through a phase accumulator.
 * Each sample advances phase by frequency over sample rate, wraps it into 0..1, and reads the wave
 * at phase times its buffer length. The frequency generator is sampled per output index, so it can
 * vary across the buffer.
 */
package com.jalnovio.musicpa.synthesis.generators;

import com.jalnovio.musicpa.synthesis.wave.Noise;
import com.jalnovio.musicpa.synthesis.wave.SawToothWave;
import com.jalnovio.musicpa.synthesis.wave.SineWave;
import com.jalnovio.musicpa.synthesis.wave.SquareWave;
import com.jalnovio.musicpa.synthesis.wave.TriangleWave;
import com.jalnovio.musicpa.synthesis.wave.Wave;

public class SignalGenerator extends UnitGenerator
{
	double mAmplitude = 1.0;
	private UnitGenerator mFrequency;
	private UnitGenerator mPhaseEnvelope;
	double mSampleRate;
	
	public SignalGenerator(int channels, int bufferSize, int sampleRate, double frequency, Wave.WaveShape shape)
	{
		super(channels, bufferSize);
		
		mSampleRate = sampleRate;
		
		mFrequency = new StaticInput(frequency);
		
		mPhaseEnvelope = null;
				
		//Create wave input
		switch (shape)
		{
		case Sine:
			addInput(new SineWave(channels, bufferSize, 1.0));
			break;
		case Square:
			addInput(new SquareWave(channels, bufferSize, 1.0));			
			break;
		case Triangle:
			addInput(new TriangleWave(channels, bufferSize, 1.0));			
			break;
		case Saw:
			addInput(new SawToothWave(channels, bufferSize, 1.0));
			break;
		case Noise:
			addInput(new Noise(channels, bufferSize, 1.0));			
			break;
		}
	}
	
	public void setAmplitude(double amp)
	{
		// This does not invalidate, so the new amplitude only shows at the next buffer update.
		mAmplitude = amp;
	}
	
	public void setFrequency(UnitGenerator freq)
	{
		mFrequency.removeInvalidListener(this);
		mFrequency = freq;
		// Frequency is not in Inputs, so this listener is what lets its changes invalidate the
		// oscillator. freq must not be null.
		mFrequency.addInvalidListener(this);
		invalidate();
	}
	
	@Override
	public void validate()
	{
		mFrequency.validate();
		if (mPhaseEnvelope != null) mPhaseEnvelope.validate();
		super.validate();
	}
	
	@Override
	protected void UpdateBuffer() {
		for (int channel = 0; channel < Channels.size(); channel++)
		{
			double dt = (1.0 / mSampleRate);
			// Phase restarts at 0 for each channel and each update, so every channel gets the same
			// samples.
			double phase = 0;
			
			UnitGenerator input = AccessInput(0);
			double[] outputBuffer = AccessOutputBuffer(channel);
			
			int inputBufferSize = input.getBufferSize();
			
			if (mPhaseEnvelope == null)
			{
				//uses phase instead of time
				for (int i = 0; i < outputBuffer.length; i++)
				{
					// For example, 441 Hz at a 44100 Hz sample rate adds 0.01 per sample. With a
					// 256-sample wave, sample 0 reads position 2.56, between entries 2 and 3.
					double frequency = mFrequency.GetValue(0, i);
					
					//clip to 0-1 range
					phase += frequency * dt;
					// Java's % keeps the sign, so a negative frequency gives a phase in -1..0,
					// which the next step moves back into 0..1.
					phase = phase % 1;
					if (phase < 0)
						phase += 1;
					
					//inputBufferSize represents a full sample!
					outputBuffer[i] = mAmplitude * input.GetValue(phase * inputBufferSize);
				}
			}
			else
			{
				for (int i = 0; i < outputBuffer.length; i++)
				{
					//phase is between 0 and 1 in the envelope
					outputBuffer[i] = mAmplitude * input.GetValue(mPhaseEnvelope.GetValue(channel, i) * inputBufferSize); 
				}
			}
		}
	}

}
