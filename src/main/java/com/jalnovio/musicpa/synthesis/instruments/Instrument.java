/*
 * Base voice for the instruments: a one-channel Muxer that keeps the sample rate and base
 * frequency so setVibrato can later build a frequency source and hand it to every SignalGenerator
 * that FindInputs returns. Each subclass shown builds its signal chain in the constructor and
 * overrides getName.
 */
package com.jalnovio.musicpa.synthesis.instruments;

import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.generators.StaticInput;
import com.jalnovio.musicpa.synthesis.generators.UnitGenerator;
import com.jalnovio.musicpa.synthesis.wave.Wave;

import java.util.ArrayList;

public class Instrument extends Muxer {
    public UnitGenerator Intermediate;

    private int mSampleRate;
    protected double mFrequency;
    public Instrument(int bufSize, int sampleRate, double freq) {
        // Fixed at one channel here, whatever channel count a subclass gives its own generators.
        super(1, bufSize);
        mSampleRate = sampleRate;
        mFrequency = freq;
    }

    public void setVibrato(double carrierFreq, double vibratoStrength) {

        UnitGenerator freqWave;
        int bufSize = getBufferSize();
        // A positive carrierFreq combines the constant mFrequency with a sine at carrierFreq whose
        // amplitude is vibratoStrength; zero or below resets the oscillators to the plain constant
        // frequency.
        if(carrierFreq > 0) {
            freqWave = new Muxer(1, bufSize);
            freqWave.addInput(new StaticInput(mFrequency));
            SignalGenerator carrierWave = new SignalGenerator(1, bufSize, mSampleRate, carrierFreq,
                    Wave.WaveShape.Sine);
            carrierWave.setAmplitude(vibratoStrength);
            freqWave.addInput(carrierWave);
        }
        else {
            freqWave = new StaticInput(mFrequency);
        }

        ArrayList<SignalGenerator> sgs = FindInputs(SignalGenerator.class);
        for(SignalGenerator signalGenerator : sgs) {
            signalGenerator.setFrequency(freqWave);
        }

        invalidate();
    }

    public String getName() {
        return "Unnamed Instrument";
    }
}
