/*
 * Supplies Hann window weights: zero at both ends of a frame and 1.0 at its centre.
 */
package com.jalnovio.musicpa.analysis;

public class HannWindow implements WindowInterface {
    @Override
    public double Window(int n, int frameSize) {
        return 0.5f * (1 - Math.cos(2 * Math.PI * n / (frameSize - 1)));
    }
}
