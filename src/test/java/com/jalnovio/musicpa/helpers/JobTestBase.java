package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.ShadowOutputRate;
import com.jalnovio.musicpa.sound.IMidiEngine;
import com.jalnovio.musicpa.sound.Sound;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Finds views in dialogs and records what the app sends out: its MIDI messages, and the loudest
 * sample written to an AudioTrack (Robolectric drops short[] writes).
 */
@Config(shadows = {ShadowOutputRate.class, JobTestBase.Loudness.class})
abstract class JobTestBase extends AppTestBase {

    static volatile int loudest;

    @Implements(AudioTrack.class)
    public static class Loudness extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++)
                loudest = Math.max(loudest, Math.abs(data[i]));
            try { Thread.sleep(1); } catch (InterruptedException e) { }
            return size;
        }
    }

    /** Runs the main thread until the condition holds (or 5 s pass). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Picks this file in the latest file dialog. */
    void pickFile(String name) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name)) list.performItemClick(null, i, i);
        idle();
    }

    /** Wraps the sound's MIDI engine; each send lands in the list as e.g. "sendNoteOn[0, 60, 100, 0]". */
    static List<String> recordMidi() throws Exception {
        Sound sound = AssistantContent.getSound();
        Field field = Sound.class.getDeclaredField("mMidiEngine");
        field.setAccessible(true);
        final Object engine = field.get(sound);
        final List<String> sent = new ArrayList<String>();
        field.set(sound, Proxy.newProxyInstance(IMidiEngine.class.getClassLoader(), new Class[]{IMidiEngine.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("send"))
                        sent.add(method.getName() + Arrays.toString(args));
                    return method.invoke(engine, args);
                }));
        return sent;
    }
}
