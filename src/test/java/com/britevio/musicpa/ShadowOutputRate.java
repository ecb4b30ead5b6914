package com.britevio.musicpa;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/** The device's output sample rate, which Robolectric leaves at 0 (SoundEngineAudioTrack reads it). */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowOutputRate extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 44100;
    }
}
