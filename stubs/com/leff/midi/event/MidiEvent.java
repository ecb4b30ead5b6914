// Stand-in for the MIDI file library (com.leff.midi): base of all timed events.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;

/**
 * An event at an absolute tick. As a plain MidiEvent it carries a message the app has no class
 * for, so that a file read and written again keeps it.
 */
public class MidiEvent {
    private final long mTick;
    private final MidiMessage mMessage;

    public MidiEvent(long tick, MidiMessage message) {
        mTick = tick;
        mMessage = message;
    }

    public long getTick() {
        return mTick;
    }

    public MidiMessage toMessage() throws InvalidMidiDataException {
        return mMessage;
    }
}
