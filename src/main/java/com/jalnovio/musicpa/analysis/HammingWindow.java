/*
 * Supplies Hamming window weights: 0.08 at both ends of a frame and 1.0 at its centre.
 */
package com.jalnovio.musicpa.analysis;

public class HammingWindow implements WindowInterface {
    @Override
    public double Window(int n, int frameSize) {
        return 0.54 - 0.46 * Math.cos(2 * Math.PI * n / (frameSize - 1));
    }
}
