// Stand-in for the MIDI file library (com.leff.midi): a note end.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, ShortMessage.NOTE_OFF, channel, note, velocity);
    }

    public int getNoteValue() {
        return mValue1;
    }

    public int getVelocity() {
        return mValue2;
    }
}
