/*
 * Pairs an int sample resource with a volume scale, both stored as given.
 */
package com.jalnovio.musicpa.data;

public class SoundSample {
	public int SampleResource;
	public float Volume;
	
	public SoundSample(int sampleResource, float volumeScale) {
		SampleResource = sampleResource;
		Volume = volumeScale;
	}
}
