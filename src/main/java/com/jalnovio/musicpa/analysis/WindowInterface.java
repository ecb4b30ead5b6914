package com.jalnovio.musicpa.analysis;

/**
 * Per-sample weighting function, such as the HannWindow passed to Dsp.GetFrequencies.
 */
public interface WindowInterface {
    /**
     * @param idx The index of the data point
     * @param N The number of data points
     * @return A value between 0 and 1 and represents how much to multiply each data point by
     */
    double Window(int idx, int N);
}
