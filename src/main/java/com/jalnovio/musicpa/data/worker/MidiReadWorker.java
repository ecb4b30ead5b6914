/*
 * Plays a MIDI file in the background and forwards its events. A MidiProcessor keeps the timing
 * and calls onEvent on its own thread for each registered event type. Notes and program changes go
 * straight to the MIDI engine, if one is set. Note events are also passed through publishProgress,
 * so key callbacks run on the UI thread. doInBackground does no playback itself: it starts the
 * processor and sleeps until the thread is interrupted, for example by cancel(true).
 */
package com.jalnovio.musicpa.data.worker;

import android.os.AsyncTask;

import com.jalnovio.musicpa.sound.IMidiEngine;
import com.jalnovio.musicpa.sound.MidiInputListener;
import com.jalnovio.musicpa.sound.Sound;
import com.leff.midi.MidiFile;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.util.MidiEventListener;
import com.leff.midi.util.MidiProcessor;

public class MidiReadWorker extends AsyncTask<Integer, Object, Boolean> implements  MidiEventListener {

    /**
     * Receives key-down and key-up calls on the UI thread. It may be null, in which case note
     * events are published but not reported.
     */
    private MidiInputListener mKeyPressedCallback;
    private MidiProcessor mMidiProcessor;
    private Sound mSound;
    private IMidiEngine mMidiEngine = null;
    private PlaybackCallback mPlaybackCallback;

    public interface PlaybackCallback {
        void onStart(boolean fromBeginning);
        void onStop(boolean finished);
    }

    public MidiReadWorker(Sound sound, MidiInputListener keyPressedCallback, PlaybackCallback playbackCallback, MidiFile midiFile)
    {
        mKeyPressedCallback = keyPressedCallback;
        mPlaybackCallback = playbackCallback;
        mMidiProcessor = new MidiProcessor(midiFile);
        // NoteOn, NoteOff and ProgramChange are registered here.
        mMidiProcessor.registerEventListener(this, NoteOn.class);
        mMidiProcessor.registerEventListener(this, NoteOff.class);
        mMidiProcessor.registerEventListener(this, ProgramChange.class);
        // mSound has no initializer and nothing sets it earlier, so the passed sound is always
        // stored.
        if (mSound == null)
            mSound = sound;
    }

    /**
     * Tempo as reported by the processor, in microseconds per quarter note.
     */
    public int getMPQN()
    {
        return mMidiProcessor.getMPQN();
    }

    /**
     * Until this is set, events are still published to the UI thread but no MIDI output is sent.
     */
    public void setMidiEngine(IMidiEngine midiEngine)
    {
        mMidiEngine = midiEngine;
    }

    public IMidiEngine getMidiEngine()
    {
        return mMidiEngine;
    }

    @Override
    protected Boolean doInBackground(Integer... interval)
    {
        // Only the first argument is read, as the sleep period in ms, so execute must be given at
        // least one value. The loop below ends only on an InterruptedException.
        int intervalTime = interval[0];
        mMidiProcessor.start();

        while (true)
        {
            try {
                Thread.sleep(intervalTime);
            } catch (InterruptedException e) {
                break;
            }
        }

        mMidiProcessor.stop();
        return false;
    }

    @Override
    public void onStart(boolean fromBeginning) {
    }

    @Override
    public void onEvent(MidiEvent event, long ms) {
        // Called from the processor's thread. The ms argument is not used, and every send passes 0
        // as its last argument.
        if (event instanceof NoteOn) {
            if (mMidiEngine != null)
            {
                NoteOn n = (NoteOn) event;
                mMidiEngine.sendNoteOn(n.getChannel(), n.getNoteValue(), n.getVelocity(), 0);
            }
            publishProgress(event);
        } else if (event instanceof NoteOff) {

            if (mMidiEngine != null)
            {
                NoteOff n = (NoteOff) event;
                mMidiEngine.sendNoteOff(n.getChannel(), n.getNoteValue(), n.getVelocity(), 0);
            }
            publishProgress(event);
        } else if (event instanceof ProgramChange) {
                if (mMidiEngine != null) {
                    ProgramChange n = (ProgramChange) event;
                    mMidiEngine.sendProgramChange(n.getChannel(), n.getProgramNumber(), 0);
                }
        }
    }

    @Override
    public void onStop(boolean finished) {
        // Publishes false whatever finished is, so onProgressUpdate always reports onStop(true).
        publishProgress(false);
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        // Each update carries a single value: either a MidiEvent from onEvent or a Boolean from
        // onStop.
        Object test = values[0];
        MidiEvent event;

        if (test instanceof MidiEvent)
        {
            event = (MidiEvent)test;

            if (mKeyPressedCallback != null){
                if (event instanceof NoteOn){
                    NoteOn n = (NoteOn)event;
                    // The last argument is the event tick scaled by one million. For example, tick
                    // 480 is passed as 480000000.
                    mKeyPressedCallback.onKeyDown(n.getChannel(), n.getNoteValue(), n.getVelocity(), (n.getTick() * 1000* 1000));
                }
                else if (event instanceof NoteOff){
                    NoteOff n = (NoteOff)event;
                    mKeyPressedCallback.onKeyUp(n.getChannel(), n.getNoteValue(), n.getVelocity(), (n.getTick() * 1000* 1000));
                }
            }
        }
        else if (test instanceof Boolean)
        {
            Boolean running = (Boolean)test;
            if (!running ) {
                if (mPlaybackCallback != null){
                    mPlaybackCallback.onStop(true);
                }
            }
        }
    }

    public void seekTo(int milliseconds)
    {
        // Moves the processor's playback position to the given time in milliseconds.
        mMidiProcessor.seekTo(milliseconds);
    }

}
