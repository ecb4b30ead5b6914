/*
 * Plays instrument samples, metronome loops and rendered note sequences through Android AudioTrack
 * objects. Instrument sample maps are decoded on background threads into mBufMap, and
 * getSampleAtFrequency reads them. Live notes from StartPlaySound are queued in mPlayingSounds and
 * streamed by per-track worker threads onto a fixed pool of streaming tracks. StopPlaySound marks
 * those notes so the workers fade them out. Note sequences are mixed into one of three reusable
 * SoundsBuffers and played on two alternating static tracks, with an optional MIDI echo driven
 * from a timer thread. mBufMap and mPlayingSounds are each guarded by synchronizing on the object
 * itself, and buffer rendering and playback synchronize on the engine.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.data.io.Audio;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SoundEngineAudioTrack implements ISoundEngine {
    /**
     * Milliseconds a faded-out live note stays in mPlayingSounds before removal. Half of it (150
     * ms) is also added after each note's stop time when rendering and when sending MIDI note-off.
     */
    private static final int ReleaseSampleDelay = 300;
    /**
     * Milliseconds a worker thread may go with nothing to play on its track before it stops the
     * track and exits. The timer restarts whenever the worker finds work.
     */
    private static final int KeepAlive = 10000;
    /**
     * Fixed rate for the metronome patterns and the metronome track, independent of SampleRate.
     */
    private static final int MetronomeSampleRate = 11025;
    /**
     * Static, so the patterns are built by the first constructor and shared by every later
     * instance.
     */
    private static short[] Metronome34 = null, Metronome44 = null;
    private Context mContext;
    /**
     * Pool of render buffers. When all are locked, acquireBuffer returns null and the requested
     * sequence is not played.
     */
    private SoundsBuffer[] mBuffers = new SoundsBuffer[3];
    /**
     * Number of instruments whose samples are still decoding. It is only changed while holding the
     * mBufMap lock.
     */
    private int mInitializing = 0;
    /**
     * Minimum streaming buffer in bytes for mono 16-bit output. Workers write chunks of half this
     * many shorts.
     */
    private int buffsizeInBytes = 0;
    /**
     * One streaming track per voice slot. The slot index is the TrackID and also indexes isRunning
     * and mWaitHandles.
     */
    private AudioTrack[] mAudioTrackDynamic;
    private AudioTrack mAudioTrackMetronome;
    /**
     * Two static tracks used in turn. A new sequence starts on one slot while the one started by
     * the previous call keeps playing on the other.
     */
    private AudioTrack[] mAudioTrackPlayBar= new AudioTrack[2];
    private int activePlayBarAudioTrack=0;
    /**
     * Default rate, replaced on API 17 and above by the device's native output rate. All sample
     * data and non-metronome tracks use it.
     */
    private int SampleRate = 22050;
    private Handler mHandler;
    /**
     * Maps an instrument to its decoded samples. A key mapped to null means loading has started
     * but not finished, and lookups treat it as unavailable.
     */
    private final HashMap<SoundID, SampleMap> mBufMap = new HashMap<SoundID, SampleMap>();
    /**
     * Live notes waiting to be streamed or faded. Guarded by synchronizing on the list itself.
     */
    private final ArrayList<AudioTrackPlayInfo> mPlayingSounds = new ArrayList<AudioTrackPlayInfo>();
    /**
     * Holds only the most recently started worker.
     */
    private Thread mFreePlayThread;
    /**
     * Set just before a worker starts and cleared when its loop ends. StartPlaySound uses it to
     * decide whether to start a worker or wake one.
     */
    private boolean[] isRunning;
    /**
     * Per-track monitors. StartPlaySound notifies one to wake an idle worker before its 100 ms
     * wait ends.
     */
    private Object[] mWaitHandles;
    private HashMap<Settings.Instrument, ArrayList<Sound.Sample>> mDefaultSounds;

    public SoundEngineAudioTrack(Context context, int maxSamples, HashMap<Settings.Instrument, ArrayList<Sound.Sample>> defaultSounds) {
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The property is a decimal string, parsed so every streaming track and every decoded
            // sample use the same native rate.
            SampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        }

        for (int i = 0; i < mBuffers.length; i++) {
            mBuffers[i] = new SoundsBuffer();
        }

        mHandler = new Handler();
        mContext = context;
        mDefaultSounds=defaultSounds;
        mAudioTrackDynamic = new AudioTrack[maxSamples];
        isRunning = new boolean[maxSamples];
        mWaitHandles = new Object[maxSamples];
        buffsizeInBytes = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // All streaming tracks are created up front. maxSamples therefore bounds how many live
        // notes sound on separate tracks.
        for (int i = 0; i < maxSamples; i++) {
            mAudioTrackDynamic[i] = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsizeInBytes, AudioTrack.MODE_STREAM);
        }

        if (Metronome34 == null) {
            // one bar of ticks at 120 bpm, a beat every half second
            short[] tick = new LazyLoadWavData(mContext, "metronome_tick.wav", 0.05f, MetronomeSampleRate).getSamples();
            short[] tock = new LazyLoadWavData(mContext, "metronome_tock.wav", 0.05f, MetronomeSampleRate).getSamples();
            Metronome34 = new short[16538];
            System.arraycopy(tick, 0, Metronome34, 0, tick.length);
            System.arraycopy(tock, 0, Metronome34, MetronomeSampleRate / 2, tock.length);
            System.arraycopy(tock, 0, Metronome34, MetronomeSampleRate, tock.length);
            // Two seconds at 11025 Hz. A tick at 0 and tocks at 0.5 s, 1 s and 1.5 s give four
            // beats a half second apart.
            Metronome44 = new short[MetronomeSampleRate * 2];
            System.arraycopy(tick, 0, Metronome44, 0, tick.length);
            System.arraycopy(tock, 0, Metronome44, MetronomeSampleRate / 2, tock.length);
            System.arraycopy(tock, 0, Metronome44, MetronomeSampleRate, tock.length);
            System.arraycopy(tock, 0, Metronome44, (int)(MetronomeSampleRate*1.5), tock.length);
        }
    }

    /**
     * True while any instrument started by init has not finished decoding.
     */
    public boolean isInitializing() {
        return mInitializing > 0 ? true : false;
    }

    /**
     * Registers the instrument in mBufMap at once, then decodes every sample on a new thread.
     * Progress toasts are posted through mHandler, which runs them on the thread that built the
     * engine. Calling again for an instrument already present, loaded or loading, returns without
     * work.
     */
    public void init(final Context context, final InstrumentSound instrument) {
        synchronized (mBufMap) {//ensure we don't initialize the same instrument twice
            if (mBufMap.containsKey(new SoundID(instrument))) return;//return if the instrument is already loaded
            mBufMap.put(new SoundID(instrument), null);//memorize that we're in the process of loading this instrument
            mInitializing++;
        }

        // Created on the caller's thread and touched afterwards only through mHandler posts.
        final Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        // Only the loaders are built here. Decoding happens in getSamples on the worker thread
        // below.
        final HashMap<Float, LazyLoadWavData> wavData = getSampleData(instrument, SampleRate);

        // Filled only by the loader thread and put into mBufMap at the end. Until then
        // getSampleAtFrequency sees null and plays nothing for this instrument.
        final SampleMap sampleMap = new SampleMap();
        new Thread(new Runnable() {

            @Override
            public void run() {
                int sample = 0;
                for (final Float freq : wavData.keySet()) {
                    // For drums the map keys are key indices, not frequencies, since
                    // StartPlaySound passes keyIdx straight through. No note name is shown for
                    // them.
                    final String progressText = "Loading sample " + (sample + 1) + " of " + wavData.size() + (instrument.getType() == Settings.Instrument.Drums?"":(": " + SetOfKeys.KeyToString(SetOfKeys.FromFreq(freq), true)));
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            toast.setText(progressText);
                            toast.show();
                        }
                    });

                    LazyLoadWavData loader = wavData.get(freq);
                    short[] data = loader.getSamples();
                    // Null or empty decodes are skipped. If all fail, the map stays empty and the
                    // final toast reports a decoding failure.
                    if (data != null && data.length > 0) {
                        sampleMap.put(freq, new SampleData(data, true, SampleRate));
                    }

                    sample++;
                }

                // Publishing the map and dropping the counter under one lock keeps isInitializing
                // and lookups consistent with each other.
                synchronized (mBufMap) {
                    mBufMap.put(new SoundID(instrument), sampleMap);
                    mInitializing--;

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (sampleMap.size() == 0) {
                                toast.setText("Unable to play samples due to decoding failure. There may be a problem with this device.");
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                toast.setText("Finished loading samples");
                                toast.cancel();
                            }
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Starts the worker that owns streaming track trackId. Each pass gathers that track's entries
     * from mPlayingSounds and writes one chunk per entry; the blocking writes pace the loop. When
     * it has no entries it waits up to 100 ms at a time, and it exits after KeepAlive ms with
     * nothing to play. The track is stopped but kept, so a later call can play it again.
     */
    private void startThread(final int trackId) {
        mFreePlayThread = new Thread() {
            public void run() {
                long startTick = System.currentTimeMillis();
                ArrayList<AudioTrackPlayInfo> toPlay = new ArrayList<AudioTrackPlayInfo>();
                ArrayList<AudioTrackPlayInfo> toRemove = new ArrayList<AudioTrackPlayInfo>();
                // Chunk length in shorts. For example, a 3840-byte minimum gives 1920 samples per
                // write.
                short[] data = new short[buffsizeInBytes / 2];
                if (mAudioTrackDynamic[trackId].getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrackDynamic[trackId].play();
                }
                setPriority(Thread.MAX_PRIORITY);
                while (System.currentTimeMillis() - startTick < KeepAlive) {
                    toPlay.clear();
                    toRemove.clear();
                    float volume;
                    synchronized (mPlayingSounds) {
                        // Loudness comes from the count of live notes on all tracks, not just this
                        // one. With one note, ln(2/ln 2) ≈ 1.06 gives about 0.94. With two notes,
                        // ln(3/ln 2) ≈ 1.47 gives about 0.68.
                        volume =  (float) (1.0/Math.log((mPlayingSounds.size()+1)/Math.log(2)));
                        // Entries are copied out so the slow track writes happen without holding
                        // the list lock.
                        for (AudioTrackPlayInfo info : mPlayingSounds) {
                            if (info.TrackID == trackId) toPlay.add(info);
                        }
                    }
                    if (toPlay.size() > 0) {
                        startTick = System.currentTimeMillis();
                        for (AudioTrackPlayInfo info : toPlay) {
                            // A positive CanRelease means the fade chunk was already written. The
                            // entry then only waits out the release delay before being removed.
                            if (info.CanRelease > 0) {
                                if (System.currentTimeMillis() > info.CanRelease) {
                                    toRemove.add(info);
                                }
                            } else {
                                // A fading note gets exactly one faded chunk from its current
                                // offset, then a deadline ReleaseSampleDelay ms ahead.
                                if (info.Fadeout) {
                                    Arrays.fill(data, (short) 0);//ensure that all empty bytes are 0
                                    Audio.addWavFormFade(data, 0, info.Buffer, info.Offset, volume);
                                    writeData(trackId, data);
                                    info.CanRelease = System.currentTimeMillis() + ReleaseSampleDelay;
                                } else {
                                    Arrays.fill(data, (short) 0);//ensure that all empty bytes are 0
                                    Audio.addWavForm(data, 0, info.Buffer, info.Offset, volume);
                                    // Offset moves one chunk per pass. Entries sharing a track are
                                    // written one after another, not mixed together.
                                    info.Offset += buffsizeInBytes / 2;
                                    writeData(trackId, data);
                                }
                            }
                        }
                        synchronized (mPlayingSounds) {
                            // Only entries collected this pass are removed, so notes added
                            // meanwhile by StartPlaySound stay queued.
                            for (AudioTrackPlayInfo info : toRemove) {
                                mPlayingSounds.remove(info);
                            }
                        }
                    } else {
                        try {
                            synchronized (mWaitHandles[trackId]) {
                                // The timeout lets the KeepAlive check run even when no notify
                                // arrives.
                                mWaitHandles[trackId].wait(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mAudioTrackDynamic[trackId].stop();
                isRunning[trackId]=false;
            }

        };

        // The monitor exists before isRunning turns true, so the notify path in StartPlaySound
        // never finds a missing handle for a running track.
        mWaitHandles[trackId] = new Object();
        isRunning[trackId]=true;
        mFreePlayThread.start();
    }

    /**
     * On API 23 and above, repeats blocking writes and adds each returned count until the whole
     * chunk is queued. Older versions use the three-argument write once.
     */
    @SuppressLint("NewApi")
    private void writeData(int trackId, short[] data) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int offset = 0;
            do {
                offset=offset+mAudioTrackDynamic[trackId].write(data, offset, data.length - offset, AudioTrack.WRITE_BLOCKING);
            } while (offset < data.length);
        } else {
            mAudioTrackDynamic[trackId].write(data, 0, data.length);
        }
    }

    /**
     * Called with the mPlayingSounds lock held. Returns the lowest track index no entry uses; for
     * example, entries on tracks 0 and 2 of three give 1. When every track is busy, it returns the
     * track of the entry with the fewest samples left (buffer length minus offset). Entries with
     * TrackID -1 are ignored, and an empty collection yields 0.
     */
    private int findUnusedTrack(Collection<AudioTrackPlayInfo> sounds) {
        boolean[] used = new boolean[mAudioTrackDynamic.length];
        int leastRemainingIdx = -1;
        int leastRemaining = Integer.MAX_VALUE;
        for (AudioTrackPlayInfo info : sounds) {
            if (info.TrackID >= 0) {
                used[info.TrackID] = true;
                int remainder = info.Buffer.length - info.Offset;
                if (remainder < leastRemaining) {
                    leastRemaining = remainder;
                    leastRemainingIdx = info.TrackID;
                }
            }
        }
        // Debug map of track use, one character per track: X for used, - for free.
        StringBuilder sb = new StringBuilder();
        for (boolean anUsed : used) {
            sb.append(anUsed ? "X" : "-");
        }
        android.util.Log.d("findUnusedTrack", sb.toString());
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                android.util.Log.d("findUnusedTrack", i + "");
                return i;
            }
        }

        return leastRemainingIdx;
    }

    @Override
    public HashMap<Float, LazyLoadWavData> getSampleData(InstrumentSound instrument, int sampleRate) {
        // Passes this engine's context and default sound table to Sound.
        return Sound.getSampleData(instrument, sampleRate, mContext, mDefaultSounds);
    }

    /**
     * Chooses a one-bar pattern by time signature and resamples it by Sound.MetronomeBPM divided
     * by bpm. It then loops it on a static track at MetronomeSampleRate. Eighth-note denominators
     * double bpm in the ratio. 2/4 reuses the 4/4 pattern but loops only its first half, giving
     * two beats. For signatures not matched, samples stays null: the previous metronome track is
     * still released and nothing new plays.
     */
    public void StartPlayMetronomeTick(TimeSignature timeSig, float bpm) {
        short[] samples = null;
        int loopEnd = 0;
        if (timeSig.Numerator == 3 || timeSig.Numerator == 6) {
            if (timeSig.Denominator == 4) {
                samples = Audio.scaleSample(Metronome34, Sound.MetronomeBPM / bpm);
            } else if (timeSig.Denominator == 8) {
                samples = Audio.scaleSample(Metronome34, Sound.MetronomeBPM / (bpm * 2));
            }
            assert samples != null;
            loopEnd = samples.length - 1;
        } else if (timeSig.Numerator == 4) {
            samples = Audio.scaleSample(Metronome44, Sound.MetronomeBPM / bpm);
            loopEnd = samples.length - 1;
        } else if (timeSig.Numerator == 2 && timeSig.Denominator == 4) {
            samples = Audio.scaleSample(Metronome44, Sound.MetronomeBPM / bpm);
            loopEnd = samples.length / 2;
        }
        if (mAudioTrackMetronome != null) {
            mAudioTrackMetronome.release();
        }
        if (samples != null) {
            // Static mode needs the full byte size up front, which is two bytes per 16-bit sample.
            mAudioTrackMetronome = new AudioTrack(AudioManager.STREAM_MUSIC, MetronomeSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
            mAudioTrackMetronome.write(samples, 0, samples.length);
            // Loop points are in frames. A count of -1 loops until the track is stopped.
            mAudioTrackMetronome.setLoopPoints(0, loopEnd, -1);
            if (mAudioTrackMetronome != null && mAudioTrackMetronome.getState() != AudioTrack.STATE_UNINITIALIZED) {
                mAudioTrackMetronome.play();
            }
        }
    }

    public void StopPlayMetronomeTick() {
        if (mAudioTrackMetronome != null && mAudioTrackMetronome.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrackMetronome.stop();
            mAudioTrackMetronome.release();
        }
    }

    /**
     * Returns the track the note was placed on, or -1 when no sample is available yet (instrument
     * not loaded or still loading).
     */
    public int StartPlaySound(InstrumentSound instrumentSound, int keyIdx, boolean unknownStop) {
        short[] sample;
        if (instrumentSound.getType() == Settings.Instrument.Drums) {
            sample = getSampleAtFrequency(instrumentSound, keyIdx);
        } else {
            sample = getSampleAtFrequency(instrumentSound, (float) SetOfKeys.ToFrequency(keyIdx));
        }


        if (sample == null) return -1;
        AudioTrackPlayInfo info = new AudioTrackPlayInfo(sample, System.currentTimeMillis());
        synchronized (mPlayingSounds) {
            info.Note = keyIdx;
            // Choosing the track and adding the entry under one lock means two concurrent starts
            // see each other's entries and do not pick the same free track.
            info.TrackID = findUnusedTrack(mPlayingSounds);
            mPlayingSounds.add(info);
        }

        // A running worker only needs waking, because it polls mPlayingSounds for its track on
        // every pass.
        if (!isRunning[info.TrackID]) {
            startThread(info.TrackID);
        } else {
            synchronized (mWaitHandles[info.TrackID]) {
                mWaitHandles[info.TrackID].notify();
            }
        }

        return info.TrackID;
    }

    /**
     * Echoes the keys as MIDI on a Timer thread, polling about every 5 ms. A note-on goes out once
     * a key's start time has passed, and a note-off once its stop time plus half the release delay
     * has passed. The loop ends when every key has been started and stopped. Event times are
     * passed in nanoseconds relative to the first note.
     */
    private void PlayVoicedNotesMidi(final ArrayList<VoicedTimedInstrumentKey> keys, final float bpm, final boolean fromFirstNote, final IMidiEngine midiOut) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                ArrayList<VoicedTimedInstrumentKey> copy = new ArrayList<VoicedTimedInstrumentKey>(keys);
                HashMap<VoicedTimedInstrumentKey, Integer> playingStreams = new HashMap<VoicedTimedInstrumentKey, Integer>();
                if (copy.size() > 0) {
                    // With fromFirstNote, the first element's start becomes time zero, so playback
                    // begins at that key.
                    double firstStart = fromFirstNote ? Utils.beatToMs(copy.get(0).start, bpm) : 0;
                    long startTime = System.currentTimeMillis();
                    try {
                        while (copy.size() > 0 || playingStreams.size() > 0) {
                            long curTime = System.currentTimeMillis() - startTime;
                            for (VoicedTimedInstrumentKey key : copy) {
                                if (Utils.beatToMs(key.start, bpm) - firstStart < curTime) {
                                    playingStreams.put(key, key.Note);
                                    // Milliseconds become nanoseconds, so 500 ms is 500,000,000.
                                    long targetStart = (long) ((Utils.beatToMs(key.start, bpm) - firstStart) * 1000 * 1000);
                                    if (midiOut != null) {
                                        midiOut.sendNoteOn(key.getSound().getMidiChannel(), key.Note, Sound.MidiVelocity, targetStart);
                                    }
                                }
                            }
                            // Started keys are removed after the loop, because removing from copy
                            // while iterating it would throw ConcurrentModificationException.
                            for (TimedInstrumentKey playingKey : playingStreams.keySet()) {
                                copy.remove(playingKey);
                            }
                            Thread.sleep(5);
                            ArrayList<VoicedTimedInstrumentKey> toRemove = new ArrayList<VoicedTimedInstrumentKey>();
                            for (VoicedTimedInstrumentKey key : playingStreams.keySet()) {
                                // Uses curTime from before the sleep, so a note-off can go out up
                                // to about 5 ms after its due time.
                                if (Utils.beatToMs(key.stop, bpm) + (double) ReleaseSampleDelay / 2 - firstStart < curTime) {
                                    long targetStop = (long) ((Utils.beatToMs(key.stop, bpm) + (double) ReleaseSampleDelay / 2 - firstStart) * 1000 * 1000);
                                    if (midiOut != null) {
                                        midiOut.sendNoteOff(key.getSound().getMidiChannel(), key.Note, Sound.MidiVelocity, targetStop);
                                    }
                                    toRemove.add(key);
                                }
                            }
                            for (TimedInstrumentKey keyToRemove : toRemove) {
                                playingStreams.remove(keyToRemove);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, 0);
    }

    /**
     * Takes the first unlocked buffer of the three in order and locks it for inputData.
     */
    private SoundsBuffer acquireBuffer(int len, Object inputData) {
        for (SoundsBuffer mBuffer : mBuffers) {
            if (!mBuffer.isLocked()) {
                return mBuffer.acquire(len, inputData);
            }
        }

        return null;
    }

    /**
     * Copies the keys into a temporary NoteTrack at bpm and optionally trims everything before the
     * first key. It then mixes the track into an acquired buffer sized to its duration plus half
     * the release delay. For example, if duration converts to 2000 ms, length is 2.15 s, and at
     * 22050 Hz that is 47407 samples. Returns null when the track is empty or no buffer is free.
     */
    private SoundsBuffer notesToBuffer(InstrumentSound instrumentSound, ArrayList<TimedInstrumentKey> keys, boolean fromFirstNote, float bpm) {
        NoteTrack noteTrack = new NoteTrack("temp", instrumentSound, 4, KeySignatures.Default());
        noteTrack.setBpm(bpm);
        for (TimedInstrumentKey tik : keys) {
            noteTrack.add(new TimedInstrumentKey(tik));
        }
        if (fromFirstNote && keys.size() > 0 && keys.get(0).start > 0) {
            noteTrack.cut(0, keys.get(0).start - 0.0001, false);
        }
        double duration = noteTrack.getEndPosition();
        if (duration <= 0) return null;
        double durationInSec = Utils.beatToMs(duration, bpm) / 1000 + (double) ReleaseSampleDelay / 2 / 1000;
        // The length never goes below the streaming minimum, counted in shorts.
        int len = Math.max(AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2, (int) (SampleRate * durationInSec));
        SoundsBuffer buffer = acquireBuffer(len, keys);
        if (buffer == null) {
            return null;
        }

        // Mixing starts with scale factor 1, and the returned factor is not kept.
        exportToWavFormNoCache(noteTrack, instrumentSound, buffer.Buffer, 1, SongChannel.DefaultCutOff, null);
        return buffer;
    }

    /**
     * Renders ahead of time so that a later PlayVoicedNotes with the same list object reuses the
     * buffer instead of mixing again. Matching is by reference, so it must be the identical list.
     */
    public void prepareVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys, float bpm) {
        long tick = System.currentTimeMillis();
        Log.d("SoundEngineAudioTrack", "Preparing buffer");
        voicedNotesToBuffer(voicedKeys, bpm);
        Log.d("SoundEngineAudioTrack", "Preparing buffer finished in " + (System.currentTimeMillis() - tick) + "ms");
    }

    /**
     * Unlocks every buffer whose input is this exact list. It locks on the engine, as the play
     * methods do.
     */
    public synchronized void releaseVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys) {
        for (SoundsBuffer buffer : mBuffers) {
            if (buffer.InputData == voicedKeys) {
                buffer.release();
            }
        }
    }

    /**
     * First looks for a buffer already made for this exact list and spins in 5 ms steps until that
     * buffer is Complete. This covers a prepareVoicedNotes call on another thread that is still
     * mixing. Otherwise it mixes a new buffer, with each key using its own sound.
     */
    private SoundsBuffer voicedNotesToBuffer(ArrayList<VoicedTimedInstrumentKey> voicedKeys, float bpm) {
        for (int i = 0; i < mBuffers.length; i++) {
            if (mBuffers[i].InputData == voicedKeys) {
                while (!mBuffers[i].Complete) {
                    Log.d("SoundEngineAudioTrack", "Waiting for buffer to complete");
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("SoundEngineAudioTrack", "Found prepared buffer at index " + i + ". Not generating buffer again.");
                return mBuffers[i];
            }
        }

        SoundsBuffer buffer = null;
        if (voicedKeys.size() > 0) {
            // The first key's sound is only the track's default instrument; exportToWavFormNoCache
            // uses each voiced key's own sound.
            NoteTrack noteTrack = new NoteTrack("temp", voicedKeys.get(0).getSound(), 4, KeySignatures.Default());
            for (VoicedTimedInstrumentKey vtik : voicedKeys) {
                noteTrack.add(new VoicedTimedInstrumentKey(vtik));
            }
            noteTrack.setBpm(bpm);
            double duration = noteTrack.getEndPosition();
            if (duration == 0) return null;
            double durationInSec = Utils.beatToMs(duration, bpm) / 1000 + (double) ReleaseSampleDelay / 2 / 1000;
            int len = Math.max(AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2, (int) (SampleRate * durationInSec));
            buffer = acquireBuffer(len, voicedKeys);
            if (buffer == null) {
                return null;
            }

            exportToWavFormNoCache(noteTrack, voicedKeys.get(0).getSound(), buffer.Buffer, 1, SongChannel.DefaultCutOff, null);
            // Only set after mixing finishes, which ends any wait in the search loop above.
            buffer.Complete = true;
        }
        return buffer;
    }

    /**
     * Rendering and playback run under the engine lock so successive sequences start in call
     * order. The MIDI echo then runs on its own timer thread.
     */
    public void PlayNotes(InstrumentSound instrumentSound, ArrayList<TimedInstrumentKey> keys, boolean fromFirstNote, float bpm, IMidiEngine midiOut) {
        synchronized (this) {
            SoundsBuffer buffer = notesToBuffer(instrumentSound, keys, fromFirstNote, bpm);
            playBuffer(buffer);
        }

        if (midiOut != null) {//play through the midi engine if applicable
            ArrayList<VoicedTimedInstrumentKey> vtiks = new ArrayList<VoicedTimedInstrumentKey>();
            for (TimedInstrumentKey tik : keys) {
                vtiks.add(new VoicedTimedInstrumentKey(tik, instrumentSound));
            }

            PlayVoicedNotesMidi(vtiks, bpm, fromFirstNote, midiOut);
        }
    }

    public void PlayVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys, final float bpm, IMidiEngine midiOut) {
        synchronized (this) {//when composing and playing buffers, they all have to be played in order!!!
            if (voicedKeys.size() == 0) return;//nothing to play
            SoundsBuffer buffer = voicedNotesToBuffer(voicedKeys, bpm);
            playBuffer(buffer);
        }

        if (midiOut != null) {//play through the midi engine if applicable
            PlayVoicedNotesMidi(voicedKeys, bpm, false, midiOut);
        }
    }

    /**
     * Advances to the other play-bar slot and releases the track last used there, which was
     * started two calls ago. It then creates a static track of Len samples, writes and plays it,
     * and unlocks the buffer. After the static write the track holds its own data, so the buffer
     * can be reused.
     */
    private void playBuffer(SoundsBuffer buffer) {
        if (buffer != null) {
            // Prefix increment then modulo: slot 0 becomes 1, and slot 1 becomes 2 % 2 = 0.
            activePlayBarAudioTrack = ++activePlayBarAudioTrack % mAudioTrackPlayBar.length;
            if (mAudioTrackPlayBar[activePlayBarAudioTrack] != null) {
                mAudioTrackPlayBar[activePlayBarAudioTrack].release();
            }
            mAudioTrackPlayBar[activePlayBarAudioTrack] = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.Len * 2, AudioTrack.MODE_STATIC);
            if (mAudioTrackPlayBar[activePlayBarAudioTrack] != null && mAudioTrackPlayBar[activePlayBarAudioTrack].getState() != AudioTrack.STATE_UNINITIALIZED) {
                mAudioTrackPlayBar[activePlayBarAudioTrack].write(buffer.Buffer, 0, buffer.Len);
                mAudioTrackPlayBar[activePlayBarAudioTrack].play();
            }
            buffer.release();
        }
    }

    /**
     * For each key, finds its sample (by key index for drums, by frequency otherwise) and mixes it
     * into wavTrack. The sample spans from start to stop plus half the release delay, converted to
     * sample positions. The factor returned by each Audio.addWavForm call feeds the next one and
     * is finally returned. Keys with no loaded sample are skipped but still count for progress.
     */
    private float exportToWavFormNoCache(NoteTrack noteTrack, InstrumentSound instrument, short[] wavTrack, float scaleFactor, float cutOffPoint, NoteTrack.TrackProcessingListener listener) {
        if (!noteTrack.isEmpty()) {
            int progress = 0;
            for (TimedInstrumentKey key : noteTrack) {
                InstrumentSound keySound = instrument;
                if (key instanceof VoicedTimedInstrumentKey) {
                    keySound = ((VoicedTimedInstrumentKey) key).getSound();
                }
                short[] sample;
                if (keySound.getType() == Settings.Instrument.Drums) {
                    sample = getSampleAtFrequency(keySound, key.Note);
                } else {
                    sample = getSampleAtFrequency(keySound, (float) SetOfKeys.ToFrequency(key.Note));
                }
                if (sample != null) {
                    // For example, a start of 1000 ms at 22050 Hz gives sample index 22050.
                    // Negative times are clamped to 0.
                    int sampleStart = (int) Math.max(0, Utils.beatToMs(key.start, noteTrack.getBpm()) / 1000 * SampleRate);
                    // ReleaseSampleDelay / 2 is integer division, adding 150 ms to the stop time.
                    int sampleEnd = (int) Math.max(0, (Utils.beatToMs(key.stop, noteTrack.getBpm()) + ReleaseSampleDelay / 2) / 1000 * SampleRate);
                    scaleFactor = Audio.addWavForm(wavTrack, sample, sampleStart, sampleEnd, scaleFactor, cutOffPoint);
                }

                if (listener != null) {
                    listener.onProgress(++progress);
                }
            }
        }

        return scaleFactor;
    }

    /**
     * Flattens all tracks into one list, tagging each key with its track's instrument, and sorts
     * it by start beat. The sort is stable, so keys with equal starts keep track order.
     */
    public static ArrayList<VoicedTimedInstrumentKey> toVoicedNotes(ArrayList<NoteTrack> tracks) {
        ArrayList<VoicedTimedInstrumentKey> retval = new ArrayList<VoicedTimedInstrumentKey>();
        for (NoteTrack noteTrack : tracks) {
            for (TimedInstrumentKey tik : noteTrack) {
                retval.add(new VoicedTimedInstrumentKey(tik, noteTrack.getInstrument()));
            }
        }

        Collections.sort(retval, new Comparator<VoicedTimedInstrumentKey>() {

            @Override
            public int compare(VoicedTimedInstrumentKey v1, VoicedTimedInstrumentKey v2) {
                return Double.compare(v1.start, v2.start);
            }

        });

        return retval;
    }

    /**
     * Marks every live entry with this key index for fade-out, whatever its instrument. The worker
     * then writes a fade chunk and removes the entry after ReleaseSampleDelay.
     */
    public void StopPlaySound(int keyIdx, int sustain) {
        synchronized (mPlayingSounds) {
            for (AudioTrackPlayInfo pi : mPlayingSounds) {
                if (pi.Note == keyIdx) {
                    pi.Fadeout = true;
                }
            }
        }
    }

    public void unregisterSound(InstrumentSound sound) {
        synchronized (mBufMap) {
            // If the instrument is still loading, the loader thread puts its map back when it
            // finishes.
            mBufMap.remove(new SoundID(sound));
        }
    }

    /**
     * Returns null while the instrument is unregistered or loading. Pitched instruments use an
     * entry within 0.01 of freq, or else resample the nearest entry by nearestFreq / freq. For
     * example, a nearest 440 for a target of 466.16 gives about 0.944. Drums need an exact key
     * match.
     */
    private short[] getSampleAtFrequency(InstrumentSound instrumentSound, float freq) {
        short[] retval = null;
        SampleMap instrumentBuf;
        SoundID instrumentID = new SoundID(instrumentSound);
        synchronized (mBufMap) {
            SampleMap loaded = mBufMap.get(instrumentID);
            if (loaded == null) return null;//not registered or still loading
            // The lookup works on a new SampleMap built from the loaded one, taken under the lock.
            instrumentBuf = new SampleMap(loaded);
        }

        if (instrumentSound.getType() != Settings.Instrument.Drums) {
            if (instrumentBuf.contains(freq, 0.01f)) {
                retval = instrumentBuf.get(freq, 0.01f).Data;
            } else {
                float nearestFreq = instrumentBuf.findNearest(freq, true);
                // A nearest frequency of 0 means no candidate was found, and null is returned.
                if (nearestFreq != 0) {
                    retval = Audio.scaleSample(instrumentBuf.get(nearestFreq).Data, nearestFreq / freq);
                    instrumentBuf.put(freq, new SampleData(retval, false, SampleRate));
                }
            }
        } else {
            if (instrumentBuf.containsKey(freq)) {
                retval = instrumentBuf.get(freq).Data;
            }
        }

        return retval;
    }

    /**
     * A live note being streamed. Offset is the next sample to write. TrackID stays -1 until a
     * track is assigned. CanRelease is 0 until the fade chunk is written, then holds the removal
     * time in ms.
     */
    private class AudioTrackPlayInfo {
        short[] Buffer;
        long Timestamp;
        int Note;
        int Offset = 0;
        int TrackID = -1;
        boolean Fadeout = false;
        long CanRelease = 0;

        AudioTrackPlayInfo(short[] buffer, long timestamp) {
            Buffer = buffer;
            Timestamp = timestamp;
        }
    }

    /**
     * Replaces the track in the current play-bar slot without advancing the slot. Uses the
     * caller's sample rate rather than SampleRate.
     */
    public void playData(short[] data, int sampleRate) {
        if (mAudioTrackPlayBar[activePlayBarAudioTrack]!=null) {
            mAudioTrackPlayBar[activePlayBarAudioTrack].release();
        }
        mAudioTrackPlayBar[activePlayBarAudioTrack] = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, data.length * 2, AudioTrack.MODE_STATIC);
        mAudioTrackPlayBar[activePlayBarAudioTrack].write(data, 0, data.length);
        mAudioTrackPlayBar[activePlayBarAudioTrack].play();
    }

    /**
     * Reusable mix buffer. Buffer only grows, and Len marks its valid part. acquire zeroes the
     * whole array when reusing it; for example, a 50000-sample array acquired for 30000 is fully
     * cleared and Len becomes 30000. InputData is the list it was mixed from.
     */
    private class SoundsBuffer {
        short[] Buffer=new short[0];
        int Len;
        boolean Complete;
        Object InputData;
        private boolean mAcquired;

        SoundsBuffer acquire(int len, Object inputData) {
            // Complete is reset so waiters in voicedNotesToBuffer block until mixing ends.
            mAcquired = true;
            if (Buffer.length < len) {
                Buffer = new short[len];
            } else {
                Arrays.fill(Buffer, (short) 0);
            }

            Complete = false;
            InputData = inputData;
            Len = len;
            return this;
        }

        public void release() {
            mAcquired = false;
        }

        boolean isLocked() {
            return mAcquired;
        }
    }
}
