// Stand-in for the MIDI file library (com.leff.midi): the time signature meta event.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

/**
 * Numerator and real denominator (8 for 6/8); the file stores the denominator as a power of 2.
 * Meter is MIDI clocks per metronome click, division 32nd notes per quarter note.
 */
public class TimeSignature extends MidiEvent {
    private int mNumerator = 4;
    private int mDenominator = 4;
    private int mMeter = 24;
    private int mDivision = 8;

    public TimeSignature() {
        super(0, null);
    }

    public TimeSignature(long tick, long delta, int num, int den, int meter, int div) {
        super(tick, null);
        setTimeSignature(num, den, meter, div);
    }

    public void setTimeSignature(int num, int den, int meter, int div) {
        mNumerator = num;
        mDenominator = den;
        mMeter = meter;
        mDivision = div;
    }

    public int getNumerator() {
        return mNumerator;
    }

    public int getRealDenominator() {
        return mDenominator;
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        byte[] data = {(byte) mNumerator, (byte) Integer.numberOfTrailingZeros(mDenominator),
                (byte) mMeter, (byte) mDivision};
        return new MetaMessage(0x58, data, data.length);
    }
}
