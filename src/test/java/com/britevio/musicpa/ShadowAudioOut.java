package com.britevio.musicpa;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Takes the samples the app writes to an AudioTrack as shorts (Robolectric drops them, and a
 * streaming write loop would wait for ever), a write a millisecond, and keeps them to be checked:
 * each write in written, and those to a static track (a sound played at once) in played too.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOut extends ShadowAudioTrack {

    public static final List<short[]> written = Collections.synchronizedList(new ArrayList<short[]>());
    public static final List<short[]> played = Collections.synchronizedList(new ArrayList<short[]>());

    @RealObject
    AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        short[] samples = Arrays.copyOfRange(data, offset, offset + size);
        written.add(samples);
        if ((int) ReflectionHelpers.getField(track, "mDataLoadMode") == AudioTrack.MODE_STATIC)
            played.add(samples);
        try { Thread.sleep(1); } catch (InterruptedException e) { }
        return size;
    }

    /** The loudest sample of these writes: 0 while they are silent or none. */
    public static int loudest(List<short[]> writes) {
        int max = 0;
        synchronized (writes) {
            for (short[] samples : writes)
                for (short s : samples)
                    max = Math.max(max, Math.abs(s));
        }
        return max;
    }
}
