package com.jalnovio.musicpa.synthesis.wave;

import com.jalnovio.musicpa.synthesis.generators.UnitGenerator;

import java.security.InvalidParameterException;

/**
 * A unit generator that creates a waveform.
 * This class will be subclassed to add actual waveforms (eg, square, sine, noise, etc...)
 */
public abstract class Wave extends UnitGenerator {
    /**
     * Access the amplitude of the current signal.
     */
    public double Amplitude;

    /**
     * Constructor for an abstract waveform.
     * @param channels The number of channels to generate. Normally ONE or TWO.
     * @param bufferSize The length of the buffer to generate. Shared across all channels.
     * @param amplitude The amplitude of the wave. Between -1.0 and +1.0
     */
    public Wave(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize);
        // Subclasses read this inside UpdateBuffer, so a change applies from the next call.
        Amplitude = amplitude;
    }

    // Accepts no inputs. This is a root of the unit generator tree.
    @Override
    public void addInput(UnitGenerator input) throws InvalidParameterException {
        // InvalidParameterException is unchecked, so callers are not forced to handle it.
        throw new InvalidParameterException("Sine wave is a root generator");
    }

    /**
     * Standard waveform shapes.
     */
    public enum WaveShape {
        Sine,
        Square,
        Saw,
        Triangle,
        Noise,
    }
}
