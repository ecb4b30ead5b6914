/*
 * Identifies a sound by the instrument type and sound ID taken from an InstrumentSound, with
 * equals and hashCode built on both fields so instances can act as map or set keys.
 */
package com.jalnovio.musicpa.sound;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.britevio.musicpa.Settings;

public class SoundID {

    public Settings.Instrument Instrument;
    public String UID;

    public SoundID(InstrumentSound is) {
        Instrument = is.getType();
        UID = is.getSoundID();
    }

    @Override
    public boolean equals(Object sound) {
        boolean retval = false;

        if (sound != null && sound instanceof SoundID) {
            SoundID soundID = (SoundID) sound;

            if (Instrument.equals(soundID.Instrument) && UID.equals(soundID.UID))
                retval = true;
        }
        return retval;
    }

    @Override
    public int hashCode() {
        // Objects that are equal share both fields, so their XORed hashes match.
        return Instrument.hashCode() ^ UID.hashCode();
    }

}
