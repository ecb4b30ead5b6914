/*
 * Gives the four-term Blackman-Harris weight for sample n of a frame: near 0 at both ends and 1.0
 * at the centre, where the cosines reach -1, 1 and -1.
 */
package com.jalnovio.musicpa.analysis;

/*
Four-term Blackman-Harris window with a0 = 0.35875, a1 = 0.48829, a2 = 0.14128, and a3 = 0.01168.
 */
public class BlackmanHarrisWindow implements WindowInterface {
    @Override
    public double Window(int n, int frameSize) {
        return 0.35875 - 0.48829 * Math.cos((2 * Math.PI * n) / (frameSize - 1))
                + 0.14128 * Math.cos((4 * Math.PI * n) / (frameSize-1))
                - 0.01168 * Math.cos((6 * Math.PI * n) / (frameSize-1));
    }
}
