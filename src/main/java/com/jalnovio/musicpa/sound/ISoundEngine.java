package com.jalnovio.musicpa.sound;

import android.content.Context;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.interfaces.IGetSampleData;

import java.util.ArrayList;

/**
 * Sound playback engine that also supplies sample data through IGetSampleData. The stream ID
 * returned by StartPlaySound must be handed back to StopPlaySound together with the same MIDI note
 * to stop that sound.
 */
public interface ISoundEngine extends IGetSampleData {
    // Initialize the sound engine with the given instrument sound.
    void init(Context context, InstrumentSound instrumentSound);

    // return the initialization state of the sound engine
    boolean isInitializing();


    // start playing metronome tick with the time signature and tempo provided
    void StartPlayMetronomeTick(TimeSignature timeSignature, float tempoBPM);

    // take a Midi note and start playing it's associated sound.  Sound may be short or long so this
    // function is designed to be used in conjunction with the StopPlaySound function.
    int StartPlaySound(InstrumentSound instrumentSound, int midiNote, boolean unknownStop);

    // Prepare a list of voiced keys for playback at the given tempo.
    void prepareVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedTimedTabSectionKeys, float bpm);

    // Give back what prepareVoicedNotes holds for these keys when they will not be played.
    void releaseVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys);

    // stop the metronome
    void StopPlayMetronomeTick();

    // stop the playing sound that has been assigned when StartPlaySound was called.
    void StopPlaySound(int midiNote, int streamID);

    // Play a list of timed keys with the given instrument sound
    void PlayNotes(InstrumentSound instrumentSound, ArrayList<TimedInstrumentKey> keys, boolean fromFirstNote, float bpm, IMidiEngine midiEngine);

    // Similar to PlayNotes, but for a list of voiced keys.
    void PlayVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys, float bpm, IMidiEngine midiDevice);

    // remove the given instrument sound from the sound engine
    void unregisterSound(InstrumentSound sound);

    // Play raw sample data
    void playData(short[] data, int size);
}
