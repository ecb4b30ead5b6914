// Stand-in for the MIDI file library (com.leff.midi); the bytes are read and written by javax.sound.midi.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.InstrumentName;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;
import com.leff.midi.util.MidiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A Standard MIDI File: its resolution (ticks per quarter note) and its tracks of timed events.
 */
public class MidiFile {
    private final int mResolution;
    private final ArrayList<MidiTrack> mTracks;
    private File mFile;

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        mResolution = resolution;
        // The stub keeps a copy of the list, so later changes to the caller's list do not reach
        // this file; the library keeps the list it is given.
        mTracks = new ArrayList<>(tracks);
    }

    /**
     * Reads a format 0 or 1 file. Events the app has no class for are kept as they are.
     */
    public MidiFile(File file) throws FileNotFoundException, IOException {
        Sequence sequence;
        try {
            sequence = MidiSystem.getSequence(file);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
        mFile = file;
        mResolution = sequence.getResolution();
        mTracks = new ArrayList<>();
        for (Track track : sequence.getTracks()) {
            MidiTrack midiTrack = new MidiTrack();
            for (int i = 0; i < track.size(); i++)
                midiTrack.insertEvent(toEvent(track.get(i).getTick(), track.get(i).getMessage()));
            mTracks.add(midiTrack);
        }
    }

    private static MidiEvent toEvent(long tick, MidiMessage message) {
        if (message instanceof ShortMessage) {
            ShortMessage m = (ShortMessage) message;
            switch (m.getCommand()) {
                case ShortMessage.NOTE_ON:
                    // This stub reads a NoteOn with velocity 0 as a NoteOff, while the library
                    // keeps it as a NoteOn with velocity 0.
                    if (m.getData2() > 0) return new NoteOn(tick, m.getChannel(), m.getData1(), m.getData2());
                    // a NoteOn with velocity 0 ends the note
                case ShortMessage.NOTE_OFF:
                    return new NoteOff(tick, m.getChannel(), m.getData1(), m.getData2());
                case ShortMessage.PROGRAM_CHANGE:
                    return new ProgramChange(tick, m.getChannel(), m.getData1());
            }
        } else if (message instanceof MetaMessage) {
            byte[] data = ((MetaMessage) message).getData();
            switch (((MetaMessage) message).getType()) {
                case 0x03: // track name
                    return new TrackName(tick, 0, new String(data, StandardCharsets.UTF_8));
                case 0x04: // instrument name
                    return new InstrumentName(tick, 0, new String(data, StandardCharsets.UTF_8));
                case 0x51: // tempo
                    return new Tempo(tick, 0, MidiUtil.bytesToInt(data, 0, 3));
                case 0x58: // time signature
                    return new TimeSignature(tick, 0, data[0], 1 << data[1], data[2], data[3]);
            }
        }
        return new MidiEvent(tick, message);
    }

    public int getResolution() {
        return mResolution;
    }

    public ArrayList<MidiTrack> getTracks() {
        return mTracks;
    }

    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack track : mTracks)
            for (MidiEvent event : track.getEvents())
                length = Math.max(length, event.getTick());
        return length;
    }

    /**
     * The file this was read from, or null when it was built in memory.
     */
    public File getFile() {
        return mFile;
    }

    /**
     * Writes a format 1 file, tracks in list order.
     */
    public void writeToFile(File file) throws IOException {
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, mResolution);
            for (MidiTrack midiTrack : mTracks) {
                Track track = sequence.createTrack();
                for (MidiEvent event : midiTrack.getEvents())
                    track.add(new javax.sound.midi.MidiEvent(event.toMessage(), event.getTick()));
            }
            // This stub always writes format 1, even for a single track; the library writes format
            // 0 when there is only one track.
            MidiSystem.write(sequence, 1, file);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }
}
