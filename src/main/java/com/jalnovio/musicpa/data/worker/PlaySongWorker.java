/*
 * Plays the selected channels of a song bar by bar through the sound engine. preparePlay loads the
 * instruments of non-empty selected channels and starts one thread. That thread builds a note list
 * per bar, waits for the instruments, then runs the play loop. Each pass of the loop starts
 * preparing the next bar on a side thread, plays the current bar and sleeps for one bar. stop()
 * clears the volatile flag, which the loop checks once per bar.
 */
package com.jalnovio.musicpa.data.worker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sound.ISoundEngine;
import com.jalnovio.musicpa.sound.Sound;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

public class PlaySongWorker
{
    Context mContext;
    Song mSong;
    int mPlayingBarIdx = 0;
    /**
     * One list per bar, covering every section in order, so the outer index is the song-wide bar
     * index used by PlayBar and PrepareBar.
     */
    ArrayList<ArrayList<VoicedTimedInstrumentKey>>mNotesToPlay = new ArrayList<>();
    int mBarsToPlay = 0;
    /**
     * Volatile because stop() writes it from the caller's thread while the play thread reads it.
     */
    volatile boolean mPlaying = false;
    ISoundEngine mSoundEngine;
    Sound mSound;

    public PlaySongWorker(Context context, Sound sound)
    {
        mContext = context;
        mSoundEngine = sound.getSoundEngine();
        mSound = sound;
    }

    public void preparePlay(final Song song, final ArrayList<Integer> channels, int startBar, final Handler handler, final Runnable callbackPrepared, final Runnable callbackBar, final Runnable callbackDone)
    {
        mPlaying = true;
        mPlayingBarIdx = startBar;
        mSong = song;
        // The loop runs from startBar up to this count. A startBar at or past it plays nothing,
        // but the done callback is still posted.
        mBarsToPlay = mSong.getUsedBars();
        for (Integer i:  channels){
            // The channel indices are also used as track indices within each section when the
            // notes are built.
            SongChannel channel = song.getChannels().get(i);
            if (!channel.isEmpty())
                mSound.init(mContext, channel.getInstrument());
        }

        new Thread(new Runnable() {
            public void run() {
                onPreparePlay(channels, handler, callbackPrepared);
                try {
                    onPlaySong(handler, callbackBar, callbackDone);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    protected void onPreparePlay(ArrayList<Integer> channels, Handler handler, Runnable callback){
        mNotesToPlay.clear();

        for (int s = 0; s < mSong.size(); s++){
            SongSection section = mSong.get(s);

            for (int barIndex = 0; barIndex < section.getNumBars(); barIndex++){
                ArrayList<VoicedTimedInstrumentKey> voicedNotes = new ArrayList<VoicedTimedInstrumentKey>();
                ArrayList<Integer> trackList;
                trackList = new ArrayList<>(channels);

                for (int trackIdx: trackList){
                    ITrack track = section.get(trackIdx);
                    // Takes the beats of this bar only. For example, with 4 beats per bar, bar 2
                    // covers beats 8 up to 12.
                    NoteTrack noteTrack = track.subset(barIndex * track.getBeatsPerBar(), (barIndex + 1) * track.getBeatsPerBar(), false).toNoteTrack();
                    for (TimedInstrumentKey note : noteTrack) {
                        voicedNotes.add(new VoicedTimedInstrumentKey(note, track.getInstrument()));
                    }
                }
                mNotesToPlay.add(voicedNotes);
            }
        }

        // Waits in steps of 100 ms for as long as the sound is initializing. There is no time
        // limit.
        while (mSound.isInitializing())
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (handler != null && callback != null){
            handler.post(callback);
        }
    }

    protected void onPlaySong(Handler handler, Runnable callbackBar, Runnable callbackDone) throws InterruptedException{
        // Holds the most recently started prepare thread, so it can be joined after the loop.
        Thread prepare = null;
        while (mPlayingBarIdx < mBarsToPlay && mPlaying)
        {
            if (handler != null && callbackBar != null){
                handler.post(callbackBar);
            }

            // The next bar is prepared on its own thread while this bar plays. Its index is
            // taken when the thread is created.
            if (mPlayingBarIdx < mBarsToPlay - 1)
            {
                final int nextBarIdx = mPlayingBarIdx + 1;
                prepare = new Thread(new Runnable() {
                    public void run() {
                        PrepareBar(nextBarIdx);
                    }
                });
                prepare.start();
            }

            // Plays the bar without waiting for the side thread. The sleep below is the length of
            // this section's bar at the song tempo.
            PlayBar(mPlayingBarIdx);
            int sectionNum = mSong.getSectionForBarIndex(mPlayingBarIdx);
            long ms = (long) Utils.beatToMs(mSong.get(sectionNum).getTimeSignature().getBeatsPerBar(), mSong.getBpm());
            Thread.sleep(ms);
            mPlayingBarIdx++;
        }

        // A stop leaves the bar prepared last unplayed; once it is ready, its buffer goes back.
        if (prepare != null)
            prepare.join();
        if (mPlayingBarIdx < mBarsToPlay)
            mSoundEngine.releaseVoicedNotes(mNotesToPlay.get(mPlayingBarIdx));
        mPlaying = false;
        if (handler != null && callbackDone != null) {
            handler.post(callbackDone);
        }
    }


    private void PrepareBar(int barIndex)
    {
        // Indices outside the built bar list are ignored, so PlayBar and PrepareBar never throw on
        // range.
        if (barIndex < 0 || mNotesToPlay.size() <= barIndex)
            return;

        try {
            mSoundEngine.prepareVoicedNotes(mNotesToPlay.get(barIndex), mSong.getBpm());
        }
        catch (java.lang.OutOfMemoryError e)
        {
            Log.d("PlaySongWorker", "Out of memory");
        }
    }

    private void PlayBar(int barIndex)
    {
        if (barIndex < 0 || mNotesToPlay.size() <= barIndex)
            return;

        try {
            // The null argument means no MIDI output is passed, unlike the SoundPool worker.
            mSoundEngine.PlayVoicedNotes(mNotesToPlay.get(barIndex), mSong.getBpm(), null);
        }
        catch (java.lang.OutOfMemoryError e)
        {
            Log.d("PlaySongWorker", "Out of memory");
        }
    }

    public boolean isPlaying() { return mPlaying; }

    public void stop()
    {
        mPlaying = false;
    }

    public void invalidateDrumTracks()
    {
    }

    public int getCurrentBar()
    {
        // Written by the play thread after each bar's sleep. It holds the bar now playing, or the
        // bar count once playback is done.
        return mPlayingBarIdx;
    }
}
