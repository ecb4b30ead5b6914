/*
 * Plays instrument notes, drum hits and a looping metronome through one Android SoundPool, and raw
 * PCM through a one-off AudioTrack. The constructor builds the pool and loads the two metronome
 * clips. init then loads an instrument's samples into mSamples, keyed by InstrumentSound: from the
 * samples database when a non-default sound has an entry there, otherwise from bundled assets. A
 * pitched note plays the sample nearest in frequency, resampled by the frequency ratio. Note
 * sequences run on a background timer or thread that polls the clock, starting and stopping
 * streams as their beat times pass, while held keys are tracked in mPlayingSounds so StopPlaySound
 * can find their stream.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.SamplesDb;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SoundSample;
import com.jalnovio.musicpa.data.SoundSamples;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SoundEngineSoundPool implements ISoundEngine {

	/**
	 * Asset sample lists per instrument, passed in by the constructor and used for default sounds
	 * and for sample data.
	 */
	private HashMap<Settings.Instrument, ArrayList<Sound.Sample>> mDefaultSounds;
	/**
	 * Loaded samples per instrument sound, mapping a sample frequency to a pool sample ID and
	 * volume; drum sounds are keyed by note index instead.
	 */
	private HashMap<InstrumentSound, SoundSamples> mSamples
            = new HashMap<InstrumentSound, SoundSamples>();
    /**
     * Maps a key index to its stream ID for notes started with unknownStop; always read and
     * written inside synchronized(this).
     */
    private HashMap<Integer, Integer> mPlayingSounds = new HashMap<Integer, Integer>();
    /**
     * Set to null when a metronome clip fails to load in the constructor; StartPlaySound (pitched
     * path) and StopPlaySound test for null before use.
     */
    private SoundPool sp;
    private int mMetronomeID;
    private int mMetronome3ID;
    /**
     * Stream of the looping metronome, or -1 when the time signature had no matching clip.
     */
    private int mMetronomeStreamID;
    /**
     * Count of load() calls still waiting for completion; see isLoadReady.
     */
    private int mLoadingCount = 0;
	private Context mContext;


    /**
     * This engine never reports loading as in progress.
     */
    @Override
    public boolean isInitializing(){ return false; }

	/**
	 * API 21+ path: media usage with sonification content, up to 20 simultaneous streams.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool createSoundPoolWithBuilder() {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		return new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.setMaxStreams(20)
				.build();
	}

	/**
	 * Pre-API 21 path: 20 streams on the music stream, with 0 passed as the sample-rate quality.
	 */
	private SoundPool createSoundPoolWithConstructor() {
		return new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
	}

	public void playStream(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		int streamID = sp.play(soundID, leftVolume, rightVolume, priority, loop, rate);
		sp.setRate(streamID, rate);
	}

    @Override
    public void StartPlayMetronomeTick(TimeSignature timsig, float bpm){
        float fMetronomeVolume = 0.4f;

        // Numerators 4 and 2 use the tick clip, 3 and 6 the tock clip, looped forever (loop -1).
        // The rate scales the clip by bpm relative to Sound.MetronomeBPM, so twice that tempo
        // gives rate 2. Any other numerator starts nothing.
        if (timsig.Numerator == 4 || timsig.Numerator == 2)
            mMetronomeStreamID = sp.play(mMetronomeID, fMetronomeVolume, fMetronomeVolume, 1, -1, bpm / Sound.MetronomeBPM);
        else if (timsig.Numerator == 3 || timsig.Numerator == 6)
            mMetronomeStreamID = sp.play(mMetronome3ID, fMetronomeVolume, fMetronomeVolume, 1, -1, bpm / Sound.MetronomeBPM);
        else
            mMetronomeStreamID = -1;

        if (mMetronomeStreamID != -1)
            sp.setRate(mMetronomeStreamID, bpm / Sound.MetronomeBPM);
    }

    @Override
    public void StopPlayMetronomeTick() {
        // Stops the stream recorded by the most recent StartPlayMetronomeTick call.
        sp.stop(mMetronomeStreamID);
    }

    @Override
    public int StartPlaySound(InstrumentSound instrumentSound, int keyIdx, boolean unknownStop) {
		int streamID = 0;
        // Falls back to the type's generic entry when this exact sound was never loaded; see
        // getSoundSamples.
        SoundSamples samples = getSoundSamples(instrumentSound);

        if(samples == null){
            Log.e("StartPlaySound", "Samples not available to play");
            streamID = -1;
        }
        else if (instrumentSound.getType() == Settings.Instrument.Drums) {
            // Drum samples are keyed by note index rather than frequency, play at their natural
            // rate and are not entered in mPlayingSounds.
            SoundSample sound = samples.get((float)keyIdx);
            streamID = sp.play(sound.SampleResource, sound.Volume, sound.Volume, 1, 0, 1f);
        } else {
            streamID = StartPlaySound(samples, keyIdx, unknownStop);
        }
		return streamID;
	}

    /**
     * Linear scan for the key closest to freq. On a tie the first entry in map iteration order
     * wins, and an empty map yields 0. With keys 220 and 440 and freq 261.6 the distances are 41.6
     * and 178.4, so 220 is returned.
     */
    private float findNearestFreq(HashMap<Float, SoundSample> samples, float freq){
        float distance = Float.MAX_VALUE;
        float closestFreq = 0;

        for (Map.Entry<Float, SoundSample> entry : samples.entrySet()) {
            if (Math.abs(entry.getKey() - freq) < distance) {
                distance = Math.abs(entry.getKey() - freq);
                closestFreq = entry.getKey();
            }
        }

        return closestFreq;
    }

    private int StartPlaySound(HashMap<Float, SoundSample> samples, int keyIdx, boolean unknownStop) {
        int streamID = 0;
        float freq = (float) SetOfKeys.ToFrequency(keyIdx);
        float closestFreq = findNearestFreq(samples, freq);
		float rate;

		// Pitch shift by resampling: for the 220 Hz sample and a 261.6 Hz key the rate is about
		// 1.19. The value is used only when closestFreq is non-zero.
		rate = freq / closestFreq;

		// A zero closestFreq means the map was empty, so 0 is returned as the stream ID.
		if (closestFreq != 0 && sp != null) {
            SoundSample sample = samples.get(closestFreq);
			streamID = sp.play(sample.SampleResource, sample.Volume, sample.Volume, 1, 0, rate);
			sp.setRate(streamID, rate);

            // Only notes meant to be stopped later by key are recorded; starting the same key
            // again replaces its earlier stream ID.
            if (unknownStop) {
                synchronized (this) {
                    mPlayingSounds.put(keyIdx, streamID);
                }
            }
        }

        return streamID;
    }


	@Override
    public void init(Context context, InstrumentSound instrument) {

		// Each instrument sound is loaded once; a later call for a key already in mSamples does
		// nothing.
		if (instrument != null && !mSamples.containsKey(instrument)) {
            loadInstrumentSounds(context, instrument);
            Toast.makeText(context, "Initializing sound for " + instrument.getType().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadInstrumentSounds(Context context, InstrumentSound instrument) {
        SoundSamples newSamples = null;

        // If the database has samples for a non-default sound, they are used for this instrument
        // instead of the default samples.
        if (!instrument.getSoundID().equals("default")) {
            newSamples = loadSamplesFromDb(instrument);
        }
        if(newSamples != null)
            mSamples.put(instrument, newSamples);
        else
            loadDefaultSounds(context, instrument);
    }

    private void loadDefaultSounds(Context context, InstrumentSound instrument){
        try {

            // If the default sound for this type is already loaded, nothing is loaded again.
            SoundSamples samples = mSamples.get(InstrumentSound.create(instrument.getType(), "default", -1, -1));

            if (samples == null) {
                samples = new SoundSamples();
                // The new map is registered under the requested instrument before it is filled,
                // and pool IDs are added as each load is issued.
                mSamples.put(instrument, samples);

                AssetManager am = context.getAssets();

                Settings.Instrument samplesType = Sound.getSamplesType(instrument.getType());
                ArrayList<Sound.Sample> soundSamples = mDefaultSounds.get(samplesType);
                for (Sound.Sample sample : soundSamples) {
                    // Each asset descriptor is closed in finally, even when load throws; an
                    // IOException skips the remaining samples but keeps those already added.
                    AssetFileDescriptor afd = am.openFd(sample.SampleName);
                    try {
                        samples.put(sample.Freq, new SoundSample(sp.load(afd, 1), sample.Volume));
                    } finally {
                        afd.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SoundSamples loadSamplesFromDb(InstrumentSound instrument){
        SamplesDb samplesDb = new SamplesDb();
        SamplesDb.SamplesInfo samplesInfo = samplesDb.findById(instrument);
        SoundSamples newSamples = null;

        if (samplesInfo != null) {
            newSamples = new SoundSamples();
            for(Pair<Float,String> pair : samplesInfo.WavFiles){
                // Files missing on disk are skipped, so the result can be an empty map; null comes
                // back only when the database has no entry.
                File f = new File (samplesInfo.SamplesPath, pair.second);
                if(!f.exists())
                    continue;
                newSamples.put(pair.first,
                        new SoundSample(sp.load(f.getAbsolutePath(), 1), 1.0f));
            }
        }

        return newSamples;
    }

    public void unload(int soundID) {
        sp.unload(soundID);
    }

    /**
     * Counts this load until SoundPool reports completion. The listener is reinstalled on each
     * call, and only loads made through this method are counted.
     */
    public int load(String path, int priority) {
        mLoadingCount = (mLoadingCount + 1);
        sp.setOnLoadCompleteListener(
                new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        mLoadingCount--;
                        // The clamp keeps the count from going negative when completions arrive
                        // for loads not counted here.
                        if (mLoadingCount < 0)
                            mLoadingCount = 0;
                    }
                });
        return sp.load(path, priority);
    }

    public boolean isLoadReady() {
        return mLoadingCount == 0;
    }

    @Override
    public void PlayNotes(final InstrumentSound instrumentSound,
                          final ArrayList<TimedInstrumentKey> keys,
                          final boolean fromFirstNote, final float bpm,
                          final IMidiEngine midiOut){
        // One-shot timer: the task cancels its own timer first, so the sequence runs once on the
        // timer's thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                int channel = instrumentSound.getMidiChannel();
                // Works on a copy, so the caller's list is left unchanged.
                ArrayList<TimedInstrumentKey> mKeys = new ArrayList<>(keys);
                HashMap<TimedInstrumentKey, Integer> streamIDs =
					new HashMap<TimedInstrumentKey, Integer>();

                if (mKeys.size() > 0) {
                    double notesTimeOffset = 0;

                    if (fromFirstNote) {
                        // Shifts all times so the first note plays at once instead of after its
                        // beat offset.
                        notesTimeOffset = Utils.beatToMs(mKeys.get(0).start, bpm);
                    }
                    long startTicks = System.currentTimeMillis();

					try {
						// Polls the clock until every note has started and stopped: start the
						// notes that are due, drop them from the pending list, sleep 5 ms, then
						// stop the notes whose stop time plus 150 ms has passed.
						while (mKeys.size() > 0 || streamIDs.size() > 0) {
							long ticks = System.currentTimeMillis() - startTicks;

							// Play Sound if right time is expired
							for (TimedInstrumentKey timedKey : mKeys) {
								if (Utils.beatToMs(timedKey.start, bpm) - notesTimeOffset < ticks) {

									int streamID =
											StartPlaySound(instrumentSound, timedKey.Note, false);
									streamIDs.put(timedKey, streamID);
									if (midiOut != null)
										midiOut.sendNoteOn(channel, timedKey.Note, Sound.MidiVelocity, 0);
								}
							}

							// Remove from the list minimizing loop
							for (TimedInstrumentKey timedKey : streamIDs.keySet()) {
								// Removal happens in a separate loop because removing from mKeys
								// while iterating it would throw ConcurrentModificationException.
								mKeys.remove(timedKey);
							}

							// Allow to schedule Stop Playing
							Thread.sleep(5);

							// Stop playing notes
							ArrayList<TimedInstrumentKey> toStopList = new ArrayList<>();
							for (TimedInstrumentKey timedKey : streamIDs.keySet()) {

								//150 is a delay to see the note played
								if (Utils.beatToMs(timedKey.stop, bpm) + 150 - notesTimeOffset < ticks) {
									// The stream stops 150 ms after the note's stop beat. A note
									// whose stop maps to 1000 ms, with no offset, stops on the
									// first pass after 1150 ms.
									StopPlayStream(streamIDs.get(timedKey));
									if (midiOut != null)
										midiOut.sendNoteOff(channel, timedKey.Note, Sound.MidiVelocity, 0);
									toStopList.add(timedKey);
								}
							}

							// Remove from the list minimizing loop
							for (TimedInstrumentKey timedKey : toStopList) {
								// A separate loop for the same reason: streamIDs was being
								// iterated above.
								streamIDs.remove(timedKey);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            }
        }, 0);
    }

	private void StopPlayStream(int streamId) {
		sp.stop(streamId);
	}

	@Override
	public void prepareVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys, float bpm) {
	}

	@Override
	public void releaseVoicedNotes(ArrayList<VoicedTimedInstrumentKey> voicedKeys) {
	}

	@Override
	public void PlayVoicedNotes(final ArrayList<VoicedTimedInstrumentKey> voicedKeys,
								final float bpm, final IMidiEngine midiOut) {
		// Unlike PlayNotes, this runs on a new thread, removes started keys from the caller's own
		// list, uses no first-note offset, polls every 1 ms and takes the sound and MIDI channel
		// from each key.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<VoicedTimedInstrumentKey, Integer> streamIDs =
					new HashMap<VoicedTimedInstrumentKey, Integer>();
				double notesTimeOffset = 0;
				long startTicks = System.currentTimeMillis();

				try {
					while (voicedKeys.size() > 0 || streamIDs.size() > 0) {
						long ticks = System.currentTimeMillis() - startTicks;

						// Play Sound if right time is expired
						for (VoicedTimedInstrumentKey timedKey : voicedKeys) {
							if (Utils.beatToMs(timedKey.start, bpm) - notesTimeOffset < ticks) {
								int streamID =
									StartPlaySound(timedKey.getSound(), timedKey.Note, false);
								streamIDs.put(timedKey, streamID);

								if (midiOut != null)
									midiOut.sendNoteOn(timedKey.getSound().getMidiChannel(),
												timedKey.Note, Sound.MidiVelocity, 0);
							}
						}

						// Remove from the list minimizing loop
						for (VoicedTimedInstrumentKey timedKey : streamIDs.keySet()) {
							// Removed after iterating voicedKeys to avoid
							// ConcurrentModificationException.
							voicedKeys.remove(timedKey);
						}

						// Allow to schedule Stop Playing
						Thread.sleep(1);

						// Stop playing notes
						ArrayList<VoicedTimedInstrumentKey> toStopList =
							new ArrayList<VoicedTimedInstrumentKey>();
						for (VoicedTimedInstrumentKey timedKey : streamIDs.keySet()) {

							//150 is a delay to see the note played
							if (Utils.beatToMs(timedKey.stop, bpm) + 150 - notesTimeOffset < ticks) {
								StopPlayStream(streamIDs.get(timedKey));
								if (midiOut != null)
									midiOut.sendNoteOff(timedKey.getSound().getMidiChannel(),
										timedKey.Note, Sound.MidiVelocity, 0);
								toStopList.add(timedKey);
							}
						}

						// Remove from the list minimizing loop
						for (VoicedTimedInstrumentKey timedKey : toStopList) {
							streamIDs.remove(timedKey);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		return;
	}

	private SoundSamples getSoundSamples(InstrumentSound instrumentSound) {
        // The fallback key has a null sound ID and the same type; if that is absent too, the
        // result is null, which StartPlaySound logs.
        return mSamples.containsKey(instrumentSound) ?
			mSamples.get(instrumentSound) :
			mSamples.get(InstrumentSound.create(instrumentSound.getType(), null, -1, -1));

    }

    @Override
    public void unregisterSound(InstrumentSound instrument) {
		SoundSamples samples = mSamples.get(instrument);
        if(samples != null) {
            // Frees every pool sample of this sound before dropping its entry.
            for (SoundSample ss : samples.values()) {
				sp.unload(ss.SampleResource);
            }
            mSamples.remove(instrument);
        }
    }

    @Override
    public void StopPlaySound(int keyIdx, int sustain) {
        int streamID = -1;
        synchronized (this) {
            // The key's mapping is always removed; a stream is stopped only if one was recorded.
            if(mPlayingSounds.containsKey(keyIdx))
                streamID = mPlayingSounds.remove(keyIdx);
               else
                mPlayingSounds.remove(keyIdx);
        }
		final int streamID_ = streamID;
        if (sp != null && streamID != -1) {
            // The stop is delayed by sustain milliseconds on a one-shot timer, so the note rings
            // out first.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    sp.stop(streamID_);
                }
    		}, sustain);
        }
    }

	@Override
	public HashMap<Float, LazyLoadWavData> getSampleData(InstrumentSound instrument, int sampleRate) {
		return Sound.getSampleData(instrument, sampleRate, mContext, mDefaultSounds);
	}

	@Override
	public void playData(short[] data, int sampleRate) {

		AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
			data.length * 2, AudioTrack.MODE_STATIC);
		at.write(data, 0, data.length);
		// A marker at the last frame fires once playback ends, and the listener then releases the
		// track.
		at.setNotificationMarkerPosition(data.length);
		at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				track.release();
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
			}
		});
		at.play();
	}

	SoundEngineSoundPool(Context context,
							 HashMap<Settings.Instrument, ArrayList<Sound.Sample>> defaultSounds) {

		mContext = context;
		mDefaultSounds = defaultSounds;

		// SoundPool.Builder and AudioAttributes exist from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			sp = createSoundPoolWithBuilder();
		} else {
			sp = createSoundPoolWithConstructor();
		}

		try {
			// Failing to open either clip leaves the pool null.
			mMetronomeID = sp.load(context.getAssets().openFd("metronome_tick.wav"), 1);
			mMetronome3ID = sp.load(context.getAssets().openFd("metronome_tock.wav"), 1);
		} catch (IOException e) {
			e.printStackTrace();
			sp = null;
		}
	}
}
