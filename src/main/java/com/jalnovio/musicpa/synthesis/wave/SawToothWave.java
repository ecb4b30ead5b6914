package com.jalnovio.musicpa.synthesis.wave;

public class SawToothWave extends Wave {
    public SawToothWave(int channels, int bufferSize, double amplitude) {
        super(channels, bufferSize, amplitude);
    }

    @Override
    protected void UpdateBuffer() {
        for(int c = 0; c < Channels.size(); c++) {
            double[] outputBuffer = AccessOutputBuffer(c);
            // Rising ramp between -Amplitude and +Amplitude, starting at zero
            // and wrapping around halfway through the buffer.
            for (int i = 0; i < outputBuffer.length; i++) {
                double phase = (double)i / outputBuffer.length;
                // Parsed as (2A * (0.5 + phase)) % 2A. Phase 0 gives 0, just below 0.5 gives
                // nearly +A, and 0.5 drops to -A.
                outputBuffer[i] = -Amplitude + (Amplitude * 2 * (0.5 + phase) % (Amplitude * 2));
            }
        }
    }
}
