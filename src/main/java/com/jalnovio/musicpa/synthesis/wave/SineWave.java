package com.jalnovio.musicpa.synthesis.wave;

/**
 * A unit generator that generates a sine wave, with adjustable amplitude.
 */
public class SineWave extends Wave {

    /**
     * Creates a new Sine wave.
     * @param channels The number of channels to generate. Normally ONE or TWO.
     * @param bufferSize The length of the buffer to generate. Shared across all channels.
     * @param amplitude The amplitude of the wave. Between -1.0 and +1.0
     */
    public SineWave(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize, amplitude);
    }

    /**
     * Fills each channel's buffer with one period of a sine wave.
     */
    @Override
    protected void UpdateBuffer() {
        // Every channel gets identical content.
        for(int c = 0; c < Channels.size(); c++) {
            double[] outputBuffer = AccessOutputBuffer(c);
            // Move along a sine waveform.
            for (int i = 0; i < outputBuffer.length; i++) {
                // The cast keeps the division from truncating to 0. The buffer holds exactly one
                // period, so its length sets the pitch relative to playback.
                double phase = (double)i / outputBuffer.length * 2 * Math.PI;
                outputBuffer[i] = Amplitude * Math.sin(phase);
            }
        }
    }
}
