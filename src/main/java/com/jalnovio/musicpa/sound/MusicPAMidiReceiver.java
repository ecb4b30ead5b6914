/*
 * Parses a raw MIDI byte stream into key-up and key-down events and posts them to a
 * MidiInputListener on the main thread. onSend feeds bytes one at a time to a state machine. It
 * keeps the last status byte and the first data byte of a pair, so running status and messages
 * split across calls still parse. Only note on and note off produce events; other channel messages
 * are consumed, and data bytes after a system byte are dropped.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

@TargetApi(23)
public class MusicPAMidiReceiver extends MidiReceiver {
    private MidiInputListener mInputListener;
    private Context mContext;
    private Handler mHandler;
    /**
     * Kept across onSend calls, so a message split over two buffers is still joined.
     */
    private State midiState = State.NONE;
    private int channel;
    /**
     * A value of -1 means the next data byte is the first of a two-byte message.
     */
    private int firstByte;

    private enum State {
        NOTE_OFF,
        NOTE_ON,
        POLY_TOUCH,
        CONTROL_CHANGE,
        PROGRAM_CHANGE,
        AFTERTOUCH,
        PITCH_BEND,
        NONE,
    }

    public MusicPAMidiReceiver(Context context) {
        super();
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setInputListener(MidiInputListener listener) {
        mInputListener = listener;
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        // An exception shows a toast and drops the rest of this buffer, while the parser state
        // from the last good byte carries over.
        for (int i = 0; i < count; i++) {
            try {
                processByte(msg[offset + i], timestamp);
            } catch (Exception e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }


    /**
     * b arrives as a sign-extended byte, so status bytes 0x80 to 0xFF are negative and data bytes
     * 0 to 127 are not.
     */
    private void processByte(int b, long timestamp) {
        if (b < 0) {
            // Example: 0x93 is -109, -109 >> 4 is -7, and -7 & 0x07 is 1, which gives NOTE_ON;
            // channel is then 3. Any byte from 0xF0 to 0xFF maps to 7, which is NONE.
            midiState = State.values()[(b >> 4)& 0x07];
            // For a system byte the state becomes NONE, and channel and firstByte keep their old
            // values.
            if (midiState != State.NONE) {
                channel = (b & 0x0F);
                firstByte = -1;
            }
        } else {
            // intepret the data byte based on the most recent status
            switch (midiState) {
                case NOTE_OFF:
                    if (firstByte < 0) {
                        firstByte = b;      // pitch
                    } else {
                        onKeyUp(channel, firstByte, b, timestamp);
                        // Resetting lets the next data byte start a new pair under the same
                        // status, which is running status.
                        firstByte = -1;
                    }
                    break;
                case NOTE_ON:
                    if (firstByte < 0) {
                        firstByte = b;      // pitch
                    } else {
                        // Note on with velocity 0 is the standard note-off form, so it is reported
                        // as key up with velocity 0.
                        if (b == 0) {
                            onKeyUp(channel, firstByte, 0, timestamp);
                        } else {
                            onKeyDown(channel, firstByte, b, timestamp);
                        }
                        firstByte = -1;
                    }
                    break;
                case POLY_TOUCH:
                    if (firstByte < 0) {
                        firstByte = b;      // pitch
                    } else {
                        firstByte = -1;
                    }
                    break;
                case CONTROL_CHANGE:
                    if (firstByte < 0) {
                        firstByte = b;      // controller number
                    } else {
                        firstByte = -1;
                    }
                    break;
                // Program change and channel pressure have one data byte each, and they are
                // ignored without touching firstByte.
                case PROGRAM_CHANGE:
                    break;
                case AFTERTOUCH:
                    break;
                case PITCH_BEND:
                    if (firstByte < 0) {
                        firstByte = b;      // lsb of pitch-bend
                    } else {
                        firstByte = -1;
                    }
                    break;
            }
        }
    }
    private void onKeyUp(final int channel, final int note, final int velocity, final long time) {
        // The listener gets the wall-clock time of parsing, taken before posting so queue delay
        // does not shift it.
        final long timestamp = System.currentTimeMillis();

        if (mInputListener != null) {
            // Posting to the main-looper handler moves the listener call onto the main thread, off
            // the MIDI delivery thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInputListener.onKeyUp(channel, note, velocity, timestamp);
                }
            });
        }
    }

    private void onKeyDown(final int channel, final int note, final int velocity, final long time) {
        final long timestamp = System.currentTimeMillis();

        if (mInputListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInputListener.onKeyDown(channel, note, velocity, timestamp);
                }
            });
        }
    }

    public void stop() {
    }

    public void start() {
    }
}
