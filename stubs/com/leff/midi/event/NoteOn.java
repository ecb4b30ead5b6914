// Stand-in for the MIDI file library (com.leff.midi): a note start.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class NoteOn extends ChannelEvent {
    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, ShortMessage.NOTE_ON, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }
}
