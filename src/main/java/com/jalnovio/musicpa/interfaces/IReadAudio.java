/*
 * Exposes an audio source's sample rate and its 16-bit samples starting at an offset.
 */
package com.jalnovio.musicpa.interfaces;

public interface IReadAudio {
    int getSampleRate();
    short[] getSamples(int offset);
}
