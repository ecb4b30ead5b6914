/*
 * Wraps a TimedInstrumentKey, passed to the superclass constructor, together with its
 * InstrumentSound. The copy constructor shares the other key's sound object, and toString appends
 * the sound in brackets.
 */
package com.jalnovio.musicpa.data;

/**
 * TimedInstrumentKey with explicit reference to an instrument.
 */
public class VoicedTimedInstrumentKey extends TimedInstrumentKey {
    InstrumentSound mSound;

    public VoicedTimedInstrumentKey(TimedInstrumentKey baseKey, InstrumentSound sound) {
        super(baseKey);
        mSound = sound;
    }
    public VoicedTimedInstrumentKey(VoicedTimedInstrumentKey other) {
        super(other); mSound = other.mSound;
    }

    public InstrumentSound getSound() { return mSound; }

    public String toString() { return super.toString() + " [" + mSound.toString() + "]"; }
}
