package com.jalnovio.musicpa.helpers;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.sound.IMidiEngine;
import com.jalnovio.musicpa.sound.Sound;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Starts on Home and records what the app sends out: audible AudioTrack writes (which Robolectric
 * drops for short[] data) and the MIDI note messages, e.g. "On 60", "Off 60". The helpers, data and
 * instruments are instrumented so that their clock (touch times, long presses) follows idle(ms).
 */
@Config(shadows = ToolTestBase.ShadowShortWrites.class, instrumentedPackages = {
        "com.jalnovio.musicpa.helpers", "com.jalnovio.musicpa.data", "com.jalnovio.musicpa.instruments"})
public abstract class ToolTestBase extends AppTestBase {

    static final AtomicInteger sounding = new AtomicInteger();
    static final List<String> midi = Collections.synchronizedList(new ArrayList<String>());

    /** Takes short[] writes as written, counting those that are not silent. */
    @Implements(AudioTrack.class)
    public static class ShadowShortWrites extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++)
                if (data[i] != 0) { sounding.incrementAndGet(); break; }
            try { Thread.sleep(1); } catch (InterruptedException e) { }
            return size;
        }
    }

    @Before
    public void spyOnMidi() throws Exception {
        sounding.set(0);
        midi.clear();
        Field field = Sound.class.getDeclaredField("mMidiEngine");
        field.setAccessible(true);
        final Object engine = field.get(AssistantContent.getSound());
        if (Proxy.isProxyClass(engine.getClass())) return;
        field.set(AssistantContent.getSound(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IMidiEngine.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("sendNote"))
                        midi.add(method.getName().substring(8) + " " + args[1]);
                    return method.invoke(engine, args);
                }));
    }

    /** The MIDI messages sent so far that match, e.g. "On .*" (note-offs may still come from an earlier test). */
    static List<String> sent(String regex) {
        synchronized (midi) {
            return midi.stream().filter(m -> m.matches(regex)).collect(Collectors.toList());
        }
    }

    /** Opens a tool from Home's buttons and waits until its sounds are loaded. */
    void open(int toolButton) {
        click(toolButton);
        waitFor(() -> !AssistantContent.getSound().isInitializing());
    }

    void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500 && !condition.call(); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(condition.call());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle();
    }

    void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /** Taps a spinner and picks the entry with this text from its dialog. */
    void pick(int spinner, String entry) {
        tap(view(spinner));
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), entry).performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static List<Integer> notes(List<? extends InstrumentKey> keys) {
        List<Integer> notes = new ArrayList<>();
        for (InstrumentKey key : keys) notes.add(key.Note);
        return notes;
    }
}
