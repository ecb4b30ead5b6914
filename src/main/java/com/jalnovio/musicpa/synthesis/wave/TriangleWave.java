/*
 * Fills each channel's buffer with one triangle period: up from 0 to +Amplitude and back in the
 * first half, down to -Amplitude and back in the second.
 */
package com.jalnovio.musicpa.synthesis.wave;

public class TriangleWave extends Wave {
    public TriangleWave(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize, amplitude);
    }

    @Override
    protected void UpdateBuffer() {
        for(int c = 0; c < Channels.size(); c++) {
            double[] outputBuffer = AccessOutputBuffer(c);
            for (int i = 0; i < outputBuffer.length; i++) {
                if(i < outputBuffer.length / 2) {
                    // Positive half.
                    double pos = (double)i / outputBuffer.length;
                    // pos 0 gives 0, pos 0.25 gives Amplitude and pos near 0.5 returns toward 0;
                    // the second branch mirrors this, with pos 0.75 giving -Amplitude.
                    outputBuffer[i] = Amplitude - 2 * Amplitude * Math.abs(((pos * 2) - 0.5) % 2);
                }
                else {
                    // Negative half.
                    double pos = (double)i / outputBuffer.length;
                    outputBuffer[i] = 2 * Amplitude * Math.abs(((pos * 2) - 1.5) % 2) - Amplitude;
                }
            }
        }
    }
}
