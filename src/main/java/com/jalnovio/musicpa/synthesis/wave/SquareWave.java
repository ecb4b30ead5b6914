/*
 * Fills each channel's buffer with one period of a square wave at plus or minus Amplitude.
 */
package com.jalnovio.musicpa.synthesis.wave;

public class SquareWave extends Wave {
    public SquareWave(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize, amplitude);
    }

    @Override
    protected void UpdateBuffer() {
        for(int c = 0; c < Channels.size(); c++) {
            double[] outputBuffer = AccessOutputBuffer(c);
            // Take the sign of one period of a sine waveform.
            for (int i = 0; i < outputBuffer.length; i++) {
                double phase = (double)i / outputBuffer.length * 2 * Math.PI;
                // Sample 0 is exactly 0 since sin(0) is 0; at the midpoint Math.sin(Math.PI) is a
                // tiny positive number, so that sample stays +Amplitude.
                outputBuffer[i] = Amplitude * Math.signum(Math.sin(phase));
            }
        }
    }
}
