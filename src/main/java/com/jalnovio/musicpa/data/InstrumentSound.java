/*
 * Describes how an instrument sounds: its type, a sound id, a MIDI program and a MIDI channel.
 * Objects are never modified after construction. create builds one from stored values and fills in
 * defaults, and the change methods return altered copies. The static MidiPrograms map lists the
 * programs offered for each instrument type.
 */
package com.jalnovio.musicpa.data;

import com.leff.midi.event.ProgramChange.MidiProgram;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Settings.Instrument;

import java.util.HashMap;

public class InstrumentSound {
    /**
     * Built once at class load. An instrument missing from the map gets null from get.
     */
    public static HashMap<Instrument, MidiProgram[]> MidiPrograms = getMidiProgramMap();

    private Instrument mType;
    private String mSoundID;
    private MidiProgram mProgram;
    private int mMidiChannel;

    public InstrumentSound(Instrument type, String instrumentSoundId, MidiProgram midiProgram, int midiChannel) {
        mType = type;
        mSoundID = instrumentSoundId;
        mProgram = midiProgram;
        mMidiChannel = midiChannel;
    }
    
    public Instrument getType() {
        return mType;
    }
    public String getSoundID() {
        return mSoundID;
    }
    public MidiProgram getProgram() {
        return mProgram;
    }
    public int getMidiChannel() {
        return mMidiChannel;
    }

    @Override
    public int hashCode() {
        // The channel is left out of the hash but included in equals, so sounds that differ only
        // by channel share a hash code. All three fields used here must be non-null.
        return mType.hashCode() ^ mSoundID.hashCode() ^ mProgram.hashCode();
    }

    @Override
    public String toString() {
        // The channel is not part of this text.
        return mType.name() + ";" + mSoundID + ";"
                + mProgram.name();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else {
                if (obj instanceof InstrumentSound) {
                    InstrumentSound other = (InstrumentSound) obj;
                    
                    result = mType.equals(other.mType)
                            && mSoundID.equals(other.mSoundID)
                            && mProgram.equals(other.mProgram)
                            && (mMidiChannel == other.mMidiChannel);
                }
            }
        }
        
        return result;
    }

    public static InstrumentSound create (
            Instrument instrument,
            String instrumentSoundId,
            int midiEquivalent,
            int midiChannel) {
        
        // A null id is replaced here because hashCode, equals and toString dereference it.
        if (instrumentSoundId == null)
            instrumentSoundId = "default";

        MidiProgram program;
        // -1 means no stored program, and a per-instrument default is used instead. Any other
        // value is an ordinal into MidiProgram.values(); 0 selects the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        if (midiEquivalent == -1) {
            program = DefaultEquivalent(instrument);
        } else {
            program = MidiProgram.values()[midiEquivalent]; 
        }

        return new InstrumentSound(instrument, instrumentSoundId, program, midiChannel);
    }

    /**
     * Keyboard, and any instrument not matched below, gets the grand piano. Guitar and BassGuitar
     * take the first entry of their lists in MidiPrograms.
     */
    private static MidiProgram DefaultEquivalent(Instrument instrument) {
        MidiProgram program = MidiProgram.ACOUSTIC_GRAND_PIANO;

        if (instrument == Instrument.Keyboard) {
            program = MidiProgram.ACOUSTIC_GRAND_PIANO;
        } else if (instrument == Instrument.Guitar) {
            program = MidiProgram.ACOUSTIC_GUITAR_NYLON;
        } else if (instrument == Instrument.BassGuitar) {
            program = MidiProgram.ACOUSTIC_BASS;
        }
        
        return program;
    }

    private static HashMap<Instrument, MidiProgram[]> getMidiProgramMap() {
        HashMap<Instrument, MidiProgram[]> map = new HashMap<Settings.Instrument, MidiProgram[]>();
        
        map.put(Instrument.Keyboard, 
                new MidiProgram[] {
                    MidiProgram.ACOUSTIC_GRAND_PIANO,
                    MidiProgram.BRIGHT_ACOUSTIC_PIANO,
                    MidiProgram.ELECTRIC_GRAND_PIANO,
                    MidiProgram.HONKYTONK_PIANO,
                    MidiProgram.ELECTRIC_PIANO_1,
                    MidiProgram.ELECTRIC_PIANO_2,
                    MidiProgram.HARPSICHORD,
                    MidiProgram.CLAVINET,
                    MidiProgram.CELESTA,
                    MidiProgram.DRAWBAR_ORGAN,
                    MidiProgram.PERCUSSIVE_ORGAN,
                    MidiProgram.ROCK_ORGAN,
                    MidiProgram.CHURCH_ORGAN,
                    MidiProgram.REED_ORGAN,
                    MidiProgram.ACCORDION,
                });
        map.put(Instrument.Guitar,
                new MidiProgram[] {
                    MidiProgram.ACOUSTIC_GUITAR_NYLON,
                    MidiProgram.ACOUSTIC_GUITAR_STEEL,
                    MidiProgram.ELECTRIC_GUITAR_JAZZ,
                    MidiProgram.ELECTRIC_GUITAR_CLEAN,
                    MidiProgram.ELECTRIC_GUITAR_MUTED,
                    MidiProgram.OVERDRIVEN_GUITAR,
                    MidiProgram.DISTORTION_GUITAR,
                    MidiProgram.GUITAR_HARMONICS,
                });
        map.put(Instrument.BassGuitar, 
                new MidiProgram[] {
                    MidiProgram.ACOUSTIC_BASS,
                    MidiProgram.ELECTRIC_BASS_FINGER,
                    MidiProgram.ELECTRIC_BASS_PICK,
                    MidiProgram.FRETLESS_BASS,
                    MidiProgram.SLAP_BASS_1,
                    MidiProgram.SLAP_BASS_2,
                    MidiProgram.SYNTH_BASS_1,
                    MidiProgram.SYNTH_BASS_2,
                });
        // Custom1 may choose from every MIDI program.
        map.put(Instrument.Custom1, MidiProgram.values());
        
        return map;
    }

    public InstrumentSound changeSoundID(String instrumentSoundId) {
        // Each change method builds a new object and leaves this one untouched.
        return new InstrumentSound(getType(), instrumentSoundId, getProgram(), getMidiChannel());
    }

    public InstrumentSound changeProgram(MidiProgram midiProgram) {
        return new InstrumentSound(getType(), getSoundID(), midiProgram, getMidiChannel());
    }

    public InstrumentSound changeMidiChannel(int midiChannel) {
        return new InstrumentSound(getType(), getSoundID(), getProgram(), midiChannel);
    }

    public float getStrumDelay() {
        float result = 0.0f;
        
        // Only Guitar gets a nonzero strum delay of 0.025; every other type returns 0.
        switch(mType) {
            case Guitar: 
                result =  0.025f; 
                break;
            default:
                break;
        }
        
        return result;
    }

    public static Instrument instrumentFor(Instrument instr) {
        // Custom1 is treated as Keyboard, and every other instrument is returned unchanged.
        switch (instr) {
            case Custom1:
                instr = Settings.Instrument.Keyboard;
                break;
            default:
                break;
        }
        
        return instr;
    }
}
