package com.jalnovio.musicpa.data.io;

/**
 * Encapsulates a sampleName, converted to specific sample rate and amplitude.
 * Also stores the original frequency the sample is based upon.
 *
 */
public class SampleInfo {
    /**
     * Both fields are public and boxed or array typed, so either may be null.
     */
    public Float Freq;
    public short[] Data;
}
