/*
 * Plays a whole song through a SoundPool-based engine, optionally echoing notes to a MIDI engine.
 * Drum channels are rendered ahead of time, one WAV sample per bar, and loaded into the pool. Bars
 * with identical notes share one sample. Other channels get their instruments initialized.
 * preparePlay starts a single thread that caches or initializes the channels, waits a bounded time
 * for loading, builds a note list per bar and posts the prepared callback. The play loop then
 * plays each bar's notes plus its drum sample and sleeps for one bar.
 */
package com.jalnovio.musicpa.data.worker;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.data.io.WavFileOut;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sound.IMidiEngine;
import com.jalnovio.musicpa.sound.Sound;
import com.jalnovio.musicpa.sound.SoundEngineSoundPool;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.util.ArrayList;

public class PlaySongWorkerSoundPool
{
    Context mContext;
    Song mSong;
    int mPlayingBarIdx = 0;
    ArrayList<ArrayList<VoicedTimedInstrumentKey>> mNotesToPlay = new ArrayList<>();
    int mBarsToPlay = 0;
    volatile boolean mPlaying = false;
    SoundEngineSoundPool mSoundEngine;
    /**
     * Set true only after a full successful cache, and cleared by invalidateDrumTracks. While it
     * is true, drum channels are neither cached again nor initialized.
     */
    private boolean mDrumTracksValid;

    /**
     * Maps a drum bar index to a loaded sample ID. It is static, so all instances share it, and
     * PlayBar looks it up by song bar index.
     */
    static SparseIntArray mDrumTrackMapping = new SparseIntArray();
    IMidiEngine midiOut;

    public PlaySongWorkerSoundPool(Context context, Sound sound)
    {
        mContext = context;
        mSoundEngine = sound.createSoundEngineSoundPool();
        midiOut = sound.getMidiEngine();
    }

    public void preparePlay(final Song song, int startBar, final Handler handler, final Runnable callbackPrepared, final Runnable callbackBar, final Runnable callbackDone)
    {
        mPlaying = true;
        mPlayingBarIdx = startBar;
        mSong = song;
        mBarsToPlay = mSong.getUsedBars();

        new Thread(new Runnable() {
                public void run() {
                    onPreparePlay(handler, callbackPrepared);
                    try {
                        onPlaySong(handler, callbackBar, callbackDone);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
        }).start();
    }


    protected void onPreparePlay(Handler handler, Runnable callback){
        mNotesToPlay.clear();

        for (SongChannel channel : mSong.getChannels())
        {
            // An instrument is initialized for any channel that is not drums, or for a drum
            // channel whose caching fails. Caching runs only while the cache is invalid. Once one
            // drum channel caches successfully, any later drum channel is skipped entirely.
            if (!channel.getInstrument().getType().equals(Settings.Instrument.Drums) || !(mDrumTracksValid || cacheDrumTracks(channel)))
            {
                mSoundEngine.init(mContext, channel.getInstrument());
            }
        }

        // Polls at most 20 times at 100 ms, about 2 s in all, then goes on whether or not loading
        // is ready.
        for (int i = 0; i < 20; i++)
        {
            if (mSoundEngine.isLoadReady())
                break;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int s = 0; s < mSong.size(); s++){
            SongSection section = mSong.get(s);

            for (int barIndex = 0; barIndex < section.getNumBars(); barIndex++){
                ArrayList<VoicedTimedInstrumentKey> voicedNotes = new ArrayList<>();

                // Every track of each section is included, since this worker has no channel
                // selection.
                for (int trackIdx = 0; trackIdx < section.size(); trackIdx++){
                    ITrack track = section.get(trackIdx);
                    NoteTrack noteTrack = track.subset(barIndex * track.getBeatsPerBar(), (barIndex + 1) * track.getBeatsPerBar(), false).toNoteTrack();
                    for (TimedInstrumentKey note : noteTrack) {
                        voicedNotes.add(new VoicedTimedInstrumentKey(note, track.getInstrument()));
                    }
                }
                mNotesToPlay.add(voicedNotes);
            }
        }

        // The handler is posted to with no null check, so callers must pass one here and to
        // onPlaySong.
        handler.post(callback);
    }

    protected void onPlaySong(Handler handler, Runnable callbackBar, Runnable callbackDone) throws InterruptedException {
        while (mPlayingBarIdx < mBarsToPlay && mPlaying)
        {
            handler.post(callbackBar);
            PlayBar(mPlayingBarIdx);
            int sectionNum = mSong.getSectionForBarIndex(mPlayingBarIdx);
            long ms = (long) Utils.beatToMs(mSong.get(sectionNum).getTimeSignature().getBeatsPerBar(), mSong.getBpm()) - 8;
            Thread.sleep(ms);
            mPlayingBarIdx++;
        }

        mPlaying = false;
        handler.post(callbackDone);
    }


    private void PlayBar(int barIndex)
    {
        if (mNotesToPlay.size() > barIndex)
        {
            mSoundEngine.PlayVoicedNotes(mNotesToPlay.get(barIndex), mSong.getBpm(), midiOut);
        }

        // A key of -1 means no cached sample for this bar, so only the notes above are played.
        if (barIndex >= 0 && mDrumTrackMapping.get(barIndex, -1) != -1)
            mSoundEngine.playStream(mDrumTrackMapping.get(barIndex), 1.0f, 1.0f, 1, 0, 1.0f);
    }

    protected boolean cacheDrumTracks(SongChannel channel)
    {
        boolean resolved;

        try {

            // Any previous cache is unloaded first, so each call rebuilds the mapping from
            // scratch.
            invalidateDrumTracks();

            ArrayList<NoteTrack> tracks = new ArrayList<>();
            ArrayList<Double> trackDuration = new ArrayList<>();

            // Flattens the channel's tracks into one bar per entry, track after track. The list
            // position becomes the mapping key.
            for (NoteTrack noteTrack : channel.getTracks()) {
                for (int barIndex = 0; barIndex < noteTrack.getUsedBars(); barIndex++) {
                    double duration = noteTrack.getBeatsPerBar();
                    NoteTrack noteTrackBar = noteTrack.subset(barIndex * duration, (barIndex + 1) * duration, false).toNoteTrack();
                    tracks.add(noteTrackBar);
                    trackDuration.add(duration);
                }
            }

            // For each bar, this holds -1 if the bar is new, or the index of the first earlier bar
            // with equal notes. For bars A, B, A it becomes -1, -1, 0.
            ArrayList<Integer> resolvedTracks = new ArrayList<>();

            if (tracks.size() > 0)
                resolvedTracks.add(-1);

            for (int i = 1; i < tracks.size(); i++) {

                for (int j = 0; j < i; j++) {
                    if (tracks.get(j).equalNotes(tracks.get(i))) {
                        resolvedTracks.add(j);
                        break;
                    }
                }

                // If no match was added, the list is still of size i. Adding -1 keeps it aligned
                // with tracks.
                if (resolvedTracks.size() <= i) {
                    resolvedTracks.add(-1);
                }
            }

            for (int i = 0; i < resolvedTracks.size(); i++) {
                if (resolvedTracks.get(i) == -1) {
                    // Bar length in seconds plus a 0.25 s tail. For example, 4 beats at 120 bpm
                    // gives 4/2 + 0.25 = 2.25 s, which is 49612 samples at 22050 Hz.
                    double durationSec = trackDuration.get(i)/(mSong.getBpm() / 60.0f ) + .25;
                    int sampleRate = 22050;
                    short[] waveform = new short[(int) (sampleRate * durationSec)];
                    float gain = 1.0f;
                    File file = new File(Library.TempPath(), "temp"+i+".wav");
                    SongChannel.exportToWavForm(tracks.get(i), channel.getInstrument(), waveform, sampleRate, mSoundEngine, gain, null);
                    try {
                        WavFileOut.write(file, false, sampleRate, waveform, waveform.length);
                        // The temp file is deleted once loaded. Any exception discards the whole
                        // drum cache and reports failure.
                        mDrumTrackMapping.put(i, mSoundEngine.load(file.toString(), 0));
                        file.delete();
                    } catch (Exception e) {
                    e.printStackTrace();
                    invalidateDrumTracks();
                    return false;
                    }
                } else {
                    // The referenced bar is earlier and unique, so its sample ID is already in the
                    // mapping and is reused.
                    mDrumTrackMapping.put(i, mDrumTrackMapping.get(resolvedTracks.get(i)));
                }
            }

            mDrumTracksValid = true;
            resolved = true;

        }
        catch (OutOfMemoryError e) {
            // Reports failure with the valid flag still false. Any samples loaded before the error
            // stay mapped until the next invalidate.
            System.gc();
            resolved = false;
        }
        return resolved;
    }

    public boolean isPlaying() { return mPlaying; }

    public void stop()
    {
        mPlaying = false;
    }

    /**
     * Unloads each mapped sample ID from the engine, then empties the shared mapping.
     */
    public void invalidateDrumTracks()
    {
        mDrumTracksValid = false;
        for (int i = 0; i < mDrumTrackMapping.size(); i++)
        {
            int sampleId = mDrumTrackMapping.valueAt(i);
            mSoundEngine.unload(sampleId);
        }
        mDrumTrackMapping.clear();
    }

    public int getCurrentBar()
    {
        return mPlayingBarIdx;
    }

}
