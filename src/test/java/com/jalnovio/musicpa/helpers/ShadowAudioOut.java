package com.jalnovio.musicpa.helpers;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the samples the app writes to an AudioTrack as shorts (Robolectric drops them, and a
 * streaming write loop would wait for ever). What goes to a static track, the notes played at
 * once, is kept to be checked.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOut extends ShadowAudioTrack {

    static final List<short[]> played = new ArrayList<>();

    @RealObject
    AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if ((int) ReflectionHelpers.getField(track, "mDataLoadMode") == AudioTrack.MODE_STATIC) {
            synchronized (played) {
                played.add(java.util.Arrays.copyOfRange(data, offset, offset + size));
            }
        }
        return size;
    }
}
