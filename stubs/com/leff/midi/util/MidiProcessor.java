// Stand-in for the MIDI file library (com.leff.midi): plays a file's events to listeners in real time.
package com.leff.midi.util;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.meta.Tempo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches the events of all tracks, in tick order and at their times (following the tempo
 * events), on its own thread. Events before the seek position are skipped.
 */
public class MidiProcessor {
    private final MidiFile mMidiFile;
    private final Map<MidiEventListener, List<Class<? extends MidiEvent>>> mListeners = new LinkedHashMap<>();
    private volatile Thread mThread;
    private volatile int mMpqn = 500000;
    private long mSeekMs;

    public MidiProcessor(MidiFile midiFile) {
        mMidiFile = midiFile;
    }

    /**
     * The listener is called for events of exactly this class.
     */
    public void registerEventListener(MidiEventListener listener, Class<? extends MidiEvent> type) {
        mListeners.computeIfAbsent(listener, k -> new ArrayList<>()).add(type);
    }

    /**
     * Sets the position, in ms, where the next start() begins.
     */
    public void seekTo(long ms) {
        mSeekMs = ms;
    }

    public int getMPQN() {
        return mMpqn;
    }

    public synchronized void start() {
        if (mThread == null) {
            mThread = new Thread(this::play, "MidiProcessor");
            mThread.start();
        }
    }

    public synchronized void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private void play() {
        ArrayList<MidiEvent> events = new ArrayList<>();
        for (MidiTrack track : mMidiFile.getTracks())
            events.addAll(track.getEvents());
        Collections.sort(events, (lhs, rhs) -> Long.compare(lhs.getTick(), rhs.getTick()));

        for (MidiEventListener listener : mListeners.keySet())
            listener.onStart(mSeekMs == 0);
        long startMs = System.currentTimeMillis() - mSeekMs;
        double ms = 0;
        long lastTick = 0;
        mMpqn = 500000;
        boolean finished = true;
        for (MidiEvent event : events) {
            ms += (event.getTick() - lastTick) * (double) mMpqn / mMidiFile.getResolution() / 1000.0;
            lastTick = event.getTick();
            if (event instanceof Tempo)
                mMpqn = ((Tempo) event).getMpqn();
            if (ms < mSeekMs)
                continue;
            try {
                Thread.sleep(Math.max(0, startMs + (long) ms - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                finished = false;
                break;
            }
            for (Map.Entry<MidiEventListener, List<Class<? extends MidiEvent>>> entry : mListeners.entrySet())
                if (entry.getValue().contains(event.getClass()))
                    entry.getKey().onEvent(event, (long) ms);
        }
        synchronized (this) {
            if (mThread == Thread.currentThread())
                mThread = null;
        }
        for (MidiEventListener listener : mListeners.keySet())
            listener.onStop(finished);
    }
}
