package com.jalnovio.musicpa.synthesis.wave;

import java.util.Random;

public class Noise extends Wave {

    public Noise(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize, amplitude);
    }

    @Override
    protected void UpdateBuffer() {
        // Use different seed for each channel, so they aren't identical.
        for(int c = 0; c < Channels.size(); c++) {
            double[] outputBuffer = AccessOutputBuffer(c);
            // The seed depends only on the channel, so every refill writes the same sequence for
            // that channel.
            Random rnd = new Random(c);
            // Uniform noise between -Amplitude and +Amplitude.
            for (int i = 0; i < outputBuffer.length; i++) {
                // nextDouble is in [0, 1), so output is in [-Amplitude, +Amplitude).
                outputBuffer[i] = Amplitude * ((rnd.nextDouble() * 2) - 1);
            }
        }
    }
}
