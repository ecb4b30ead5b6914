/*
 * Holds one PCM sample as 16-bit values, together with its sample rate and an Original flag that
 * SampleMap.findNearest can filter on.
 */
package com.jalnovio.musicpa.sound;

public class SampleData
{
    public short[] Data;
    public boolean Original;
    public int SampleRate;

    public SampleData(short[] data, boolean original, int sampleRate) {
        Data = data;
        Original = original;
        SampleRate = sampleRate;
    }
}
