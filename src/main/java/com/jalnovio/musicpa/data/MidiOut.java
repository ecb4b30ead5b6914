/*
 * Records notes as MIDI events into per-channel tracks and assembles them into a MidiFile. A tempo
 * track holds the title, tempo and any time signature. Note tracks are keyed by channel and must
 * be created by setInstrumentSound before notes or events go to that channel. Timing comes either
 * from explicit ticks or from wall-clock time since start(). stop() builds the file once, and
 * save() writes it.
 */
package com.jalnovio.musicpa.data;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;
import com.leff.midi.util.MidiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MidiOut {
    /** Ticks per quarter note of the file that stop() builds. */
    static final int MidiResolution = 480;

    /**
     * Keyed by channel number. HashMap order is not fixed, so stop() adds note tracks in no set
     * order.
     */
    HashMap<Integer, MidiTrack> mNoteTracks;
    MidiFile mMidiFile;
    MidiTrack mTempoTrack;
    /**
     * Zero until start() runs, so tick-less notes added before start() land at a tick for the
     * whole epoch time.
     */
    long mStartTime;
    float mBpm;
    boolean mHasNotes;

    public MidiOut(float fTempo, String szTitle) {
        reset(fTempo, szTitle);
    }

    public MidiOut(float fTempo, String szTitle, int nNum, int nDen)
    {
        reset(fTempo, szTitle, nNum, nDen);
    }

    /**
     * Clears the tracks and the built file, so the next stop() builds afresh; mStartTime keeps its
     * value.
     */
    private void reset(float fTempo, String szTitle)
    {
        mNoteTracks = new HashMap<>();
        mBpm = fTempo;
        mHasNotes = false;
        mMidiFile = null;
        mTempoTrack = new MidiTrack();
        Tempo t = new Tempo();
        t.setBpm(fTempo);
        TrackName tn = new TrackName(0, 1, szTitle);
        mTempoTrack.insertEvent(tn);
        mTempoTrack.insertEvent(t);
    }

    public void reset(float fTempo, String szTitle, int nNum, int nDen)
    {
        reset(fTempo, szTitle);
        TimeSignature time = new TimeSignature();
        time.setTimeSignature(nNum, nDen, 24, 8);
        mTempoTrack.insertEvent(time);
    }

    public void start()
    {
        mStartTime = System.currentTimeMillis();
    }

    public void addNoteStart(int nTrack, int note) {
        addNoteStart(nTrack, note, ticksSinceStart());
    }

    public void addNoteEnd(int nTrack, int note) {
        addNoteEnd(nTrack, note, ticksSinceStart());
    }

    private long ticksSinceStart() {
        return (long) MidiUtil.msToTicks(System.currentTimeMillis() - mStartTime, mBpm, MidiResolution);
    }

    /**
     * nTrack must already have a track from setInstrumentSound, or the map lookup is null. nTrack
     * is also the MIDI channel. The form without a tick turns the ms since start() into ticks at the
     * tempo and MidiResolution: at 120 bpm, a note 1500 ms after start() gets tick 1440.
     */
    public void addNoteStart(int nTrack, int note, long msTick) {
        mHasNotes = true;
        int velocity = 100;
        NoteOn on = new NoteOn(msTick, nTrack, note, velocity);
        mNoteTracks.get(nTrack).insertEvent(on);
    }

    /**
     * Needs an existing track for nTrack, like addNoteStart, but does not mark the recording as
     * having notes.
     */
    public void addNoteEnd(int nTrack, int note, long msTick) {
        int velocity = 100;
        NoteOff off = new NoteOff(msTick, nTrack, note, velocity);
        mNoteTracks.get(nTrack).insertEvent(off);
    }

    /**
     * The clone is stored with its channel set to nTrack. A track for nTrack must already exist.
     */
    public void insertEvent(ChannelEvent event, int nTrack) {
        ChannelEvent item = event.clone();
        item.setChannel(nTrack);
        mNoteTracks.get(nTrack).insertEvent(item);
    }

    public void stop() {
        // Only the first call after a reset builds the file; later calls keep it. The tempo track
        // always comes first.
        if (mMidiFile == null) {
            ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
            tracks.add(mTempoTrack);

            for (MidiTrack item : mNoteTracks.values())
                tracks.add(item);

            /////////////////////////////////
            // Create the MIDI file object //
            /////////////////////////////////
            mMidiFile = new MidiFile(MidiResolution, tracks);
        }
    }

    public MidiFile getMidiFile()
    {
        return mMidiFile;
    }

    public boolean save(File file) {

        // stop() builds the file if needed, so save works without an explicit stop. An IOException
        // is printed and returned as false.
        stop();

        boolean res = false;
        try {
            mMidiFile.writeToFile(file);
            res = true;
        } catch (IOException e) {
            System.err.println(e);
        }
        return res;
    }

    /**
     * Only addNoteStart sets the flag; insertEvent and program changes do not count.
     */
    public boolean isEmpty() { return !mHasNotes; }

    /**
     * Creates the track on first use. Each call adds another ProgramChange at tick 0, sending the
     * ordinal of getProgram()'s value as the program number.
     */
    public void setInstrumentSound(InstrumentSound instrumentSound, int nTrack) {
        if (!mNoteTracks.containsKey(nTrack))
            mNoteTracks.put(nTrack, new MidiTrack());
        mNoteTracks.get(nTrack).insertEvent(new ProgramChange(0, nTrack, instrumentSound.getProgram().ordinal()));
    }

    /**
     * Goes into the tempo track beside any signature added by reset.
     */
    public void addTimeSignature(TimeSignature time) {
        mTempoTrack.insertEvent(time);
    }

}
