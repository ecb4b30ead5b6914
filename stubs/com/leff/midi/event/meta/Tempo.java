// Stand-in for the MIDI file library (com.leff.midi): the set-tempo meta event.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.util.MidiUtil;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

/**
 * Tempo in microseconds per quarter note (MPQN); 500000 (120 bpm) when not set.
 */
public class Tempo extends MidiEvent {
    private int mMpqn;

    public Tempo() {
        this(0, 0, 500000);
    }

    public Tempo(long tick, long delta, int mpqn) {
        super(tick, null);
        mMpqn = mpqn;
    }

    public int getMpqn() {
        return mMpqn;
    }

    public void setMpqn(int mpqn) {
        mMpqn = mpqn;
    }

    public float getBpm() {
        return MidiUtil.mpqnToBpm(mMpqn);
    }

    public void setBpm(float bpm) {
        mMpqn = MidiUtil.bpmToMpqn(bpm);
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        return new MetaMessage(0x51, MidiUtil.intToBytes(mMpqn, 3), 3);
    }
}
