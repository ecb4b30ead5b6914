// Stand-in for the MIDI file library (com.leff.midi): the track name meta event.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import java.nio.charset.StandardCharsets;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

public class TrackName extends MidiEvent {
    private final String mName;

    /**
     * The stub ignores delta; the library keeps it as the event's delta time.
     */
    public TrackName(long tick, long delta, String name) {
        super(tick, null);
        mName = name;
    }

    public String getTrackName() {
        return mName;
    }

    @Override
    public MidiMessage toMessage() throws InvalidMidiDataException {
        byte[] data = mName.getBytes(StandardCharsets.UTF_8);
        return new MetaMessage(0x03, data, data.length);
    }
}
