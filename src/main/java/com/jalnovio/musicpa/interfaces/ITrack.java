/*
 * Contract for an editable note track. It covers id, emptiness, string serialization, tempo, beats
 * per bar, key signature, instrument and bar limits. It also covers cloning, merging another
 * track, cutting out a beat range and converting to a NoteTrack.
 */
package com.jalnovio.musicpa.interfaces;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.NoteTrack;

public interface ITrack {
    String getId();

    boolean isEmpty();

    String serializeToString();

    float getBeatsPerBar();

    void setBeatsPerBar(float newValue);

    ITrack clone();

    void setKeySignature(KeySignature ks);

    float getBpm();

    void setBpm(float value);

    void setInstrument(InstrumentSound instrument);

    public void setMaxBars(int maxBars);

    int getUsedBars();

    KeySignature getKeySignature();

    void merge(ITrack other);

    ITrack subset(double startBeat,
                  double endBeat,
                  boolean cloneNotes);

    NoteTrack toNoteTrack();

    void setChangedListener(TrackChangedListener trackChangedListener);

    /**
     * Callback registered through setChangedListener; it receives the track that changed.
     */
    public interface TrackChangedListener {
        public void Changed(ITrack track);
    }

    ITrack cloneEmpty();

    InstrumentSound getInstrument();
}
