/*
 * Acts as the app's single entry point for sound, joining a sample-playing engine with a MIDI
 * output engine. The constructor fills a table of default samples for each instrument, then picks
 * a SoundPool or AudioTrack engine from Settings and a MIDI engine by API level and device
 * feature. Note start and stop calls go to both engines. Chord and arpeggio helpers turn keys into
 * timed notes and hand them to PlayNotes. It also owns one microphone AudioRecord, and
 * getSampleData resolves an InstrumentSound to lazily loaded wav data.
 */
package com.jalnovio.musicpa.sound;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.ChordComponent;
import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.SamplesDb;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.TimeSignature;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.data.VoicedTimedInstrumentKey;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;
import com.britevio.musicpa.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Sound
{
    /**
     * Maps each instrument to its fallback samples. The constructor fills it before either engine
     * is created, so the engine it builds receives the full map.
     */
    private HashMap<Settings.Instrument, ArrayList<Sample>> mDefaultSounds = new HashMap<>();

    private ISoundEngine mSoundEngine;
    private IMidiEngine mMidiEngine;
    private Activity mContext;
    /**
     * There is at most one recorder and suppressor per Sound; each getAudioRecord call releases
     * and replaces them.
     */
    private AudioRecord audioRecord = null;
    private NoiseSuppressor noiseSuppressor = null;

    public final static float MetronomeBPM = 120;
    public final static double Sustain = 0.15;
    public final static String DefaultSoundId = "default";

    public final static int MidiVelocity = 100;

    public Sound(Activity context)
    {
        mContext = context;

        ArrayList<Sample> keyboardSamples = new ArrayList<>();
        // Keys are pitches in Hz: these are the C notes of octaves 2 to 5, one sample per octave,
        // each at volume 0.5.
        keyboardSamples.add(new Sample(65.407f, "Yamaha_C2.wav", 0.5f));
        keyboardSamples.add(new Sample(130.813f, "Yamaha_C3.wav", 0.5f));
        keyboardSamples.add(new Sample(261.626f, "Yamaha_C4.wav", 0.5f));
        keyboardSamples.add(new Sample(523.251f, "Yamaha_C5.wav", 0.5f));
        mDefaultSounds.put(Settings.Instrument.Keyboard, keyboardSamples);

        ArrayList<Sample> guitarSamples = new ArrayList<>();
        // Guitar samples sit at 110 Hz, 196 Hz and 329.63 Hz, so each note is served from a nearby
        // recorded pitch.
        guitarSamples.add(new Sample(110.0f, "5th_String_A_64kb.wav", 0.5f));
        guitarSamples.add(new Sample(196.0f, "3rd_String_G_64kb.wav", 0.5f));
        guitarSamples.add(new Sample(329.63f, "1st_String_E_64kb.wav", 0.5f));
        mDefaultSounds.put(Settings.Instrument.Guitar, guitarSamples);

        ArrayList<Sample> bassGuitarSamples = new ArrayList<>();
        // Bass reuses the guitar's 110 Hz sample, only louder (0.8 instead of 0.5).
        bassGuitarSamples.add(new Sample(110.0f, "5th_String_A_64kb.wav", 0.8f));
        mDefaultSounds.put(Settings.Instrument.BassGuitar, bassGuitarSamples);

        // In drums the frequency value is the midi ID
        ArrayList<Sample> drumSamples = new ArrayList<>();
        // These keys are note numbers rather than Hz, and the volumes are lower (0.2 to 0.25).
        drumSamples.add(new Sample(44.0f, "hihat.wav", 0.2f));
        drumSamples.add(new Sample(46.0f, "hihat_foot.wav", 0.2f));
        drumSamples.add(new Sample(49.0f, "crash_cymbal.wav", 0.2f));
        drumSamples.add(new Sample(51.0f, "cymbal.wav", 0.25f));
        drumSamples.add(new Sample(38.0f, "snare.wav", 0.25f));
        drumSamples.add(new Sample(37.0f, "snare_cross.wav", 0.25f));
        drumSamples.add(new Sample(36.0f, "bassdrum.wav", 0.25f));
        drumSamples.add(new Sample(50.0f, "hitom.wav", 0.25f));
        drumSamples.add(new Sample(47.0f, "midtom.wav", 0.25f));
        drumSamples.add(new Sample(43.0f, "lowtom.wav", 0.25f));
        mDefaultSounds.put(Settings.Instrument.Drums, drumSamples);

        if (Settings.getSoundEngine() == Settings.SoundEngine.SoundPool)
        {
            mSoundEngine = createSoundEngineSoundPool();
        }
        else
        {
            mSoundEngine = createSoundEngineAudioTrack();
        }

        // The SDK check runs first and short-circuits, so supportsMidi, which is built for API 23,
        // is never reached on older devices.
        if (Build.VERSION.SDK_INT >= 23 && supportsMidi(mContext))
        {
            mMidiEngine = new MidiEngineMarshmallow(mContext);
        }
        else
        {
            mMidiEngine = new MidiEngineLegacy(mContext);
        }
    }


    /**
     * FEATURE_MIDI exists only from API 23. Callers must check the SDK level before calling this,
     * as the constructor does.
     */
    @TargetApi(23)
    public static boolean supportsMidi(Activity context)
    {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MIDI);
    }

    public IMidiEngine getMidiEngine()
    {
        return mMidiEngine;
    }

    public void destroy()
    {
        if (mMidiEngine != null)
        {
            mMidiEngine.close();
        }
    }

    public ISoundEngine getSoundEngine()
    {
        return mSoundEngine;
    }

    /**
     * Builds a new engine that shares mDefaultSounds. The result is returned but not stored in
     * mSoundEngine.
     */
    public SoundEngineSoundPool createSoundEngineSoundPool()
    {
        return new SoundEngineSoundPool(mContext, mDefaultSounds);
    }

    public SoundEngineAudioTrack createSoundEngineAudioTrack()
    {
        return new SoundEngineAudioTrack(mContext, 10, mDefaultSounds);
    }

    /**
     * Records at 22050 samples per second unless the caller gives a rate.
     */
    public AudioRecord getAudioRecord()
    {
        return getAudioRecord(22050);
    }

    public AudioRecord getAudioRecord(final int samplesPerSecond)
    {
        // Releases the previous suppressor and recorder first. Any AudioRecord handed out earlier
        // is therefore no longer usable after this call.
        if (noiseSuppressor != null)
        {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }

        final int frequency = samplesPerSecond;
        final int RecorderAudioSource = MediaRecorder.AudioSource.MIC;
        final int ChannelConfiguration = AudioFormat.CHANNEL_IN_MONO;
        final int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        // Takes the larger of the platform minimum and the desired size, so the buffer never falls
        // below what AudioRecord needs. If getMinBufferSize returns a negative error code, the
        // desired size wins.
        int bufferSize = AudioRecord.getMinBufferSize(frequency, ChannelConfiguration, AudioEncoding);
        int desiredBufferSize = BaseUtils.NearestPow2(2 * 2048);
        int maxBufferSize = desiredBufferSize > bufferSize ? desiredBufferSize : bufferSize;

        audioRecord = new AudioRecord(RecorderAudioSource, frequency, ChannelConfiguration, AudioEncoding, maxBufferSize);

        // Use hardware noise suppression when the device offers it
        noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        // NoiseSuppressor.create returns null when the device has no such effect, and recording
        // then goes ahead without it.
        if (noiseSuppressor != null)
        {
            noiseSuppressor.setEnabled(true);
        }
        return audioRecord;
    }

    public void StartPlayMetronomeTick(final TimeSignature signature, float bpm)
    {
        mSoundEngine.StartPlayMetronomeTick(signature, bpm);
    }

    public void StopPlayMetronomeTick()
    {
        mSoundEngine.StopPlayMetronomeTick();
    }

    /**
     * Sends a MIDI note-on on the instrument's channel at the fixed velocity of 100, then starts
     * the sample. The returned value comes from the sound engine alone.
     */
    public int StartPlaySound(InstrumentSound is, int KeyIdx, boolean unknownStop)
    {
        mMidiEngine.sendNoteOn(is.getMidiChannel(), KeyIdx, MidiVelocity, 0);
        return mSoundEngine.StartPlaySound(is,KeyIdx, unknownStop);
    }


    /**
     * The MIDI note-off is sent at once; only the sample engine gets the sustain value.
     */
    public void StopPlaySound(InstrumentSound is, int KeyIdx, int sustain)
    {
        mMidiEngine.sendNoteOff(is.getMidiChannel(), KeyIdx, MidiVelocity, 0);
        mSoundEngine.StopPlaySound(KeyIdx, sustain);
    }

    public void StopPlaySound(InstrumentSound is, int KeyIdx)
    {
        StopPlaySound(is, KeyIdx, 150);
    }


    /**
     * Play a chord
     * @param duration Total duration of the chord in beats
     */
    public void PlayChord(final InstrumentSound is, final SetOfKeys chord, final float duration, final float strumDelay, final ChordComponent[] componentTiming)
    {
        // At 60 bpm one beat lasts one second, so duration and strumDelay act as seconds. Each
        // component's Start and Duration are fractions of duration, and each key in the chord is
        // shifted by a growing strumDelay. For example, with duration 2, strumDelay 0.05,
        // component (0.5, 0.5) and three keys, the notes start at 1.0, 1.05 and 1.1 and end at
        // 2.0, 2.05 and 2.1.
        float bpm = 60f; // single beat so duration = seconds
        ArrayList<TimedInstrumentKey> notes = new ArrayList<>();
        for (ChordComponent timing: componentTiming)
        {
            // The strum offset resets for each component, so every component strums from its first
            // key again.
            float stringStart = 0f;
            for (int keyIdx: chord)
            {
                float start = timing.Start * duration + stringStart;
                float end = (timing.Start + timing.Duration) * duration + stringStart;
                notes.add(new TimedInstrumentKey(keyIdx, chord.getName(), start, end));
                stringStart += strumDelay;
            }
        }
        PlayNotes(is, notes, true, bpm);
    }

    /**
     * Play the chord as a single component spanning the whole duration
     * @param duration Total duration of the chord in beats
     */
    public void PlayChord(final InstrumentSound is, final SetOfKeys chord, final float duration, final float strumDelay)
    {
        PlayChord(is, chord, duration, strumDelay, new ChordComponent[]{new ChordComponent(0, 1)});
    }


    /**
     *
     * @param speed in seconds
     */
    public void PlayArpeggio(InstrumentSound soundKey, final SetOfKeys arpeggio, final float speed, final float sustain)
    {
        // Each note starts speed seconds after the one before and lasts speed + sustain, so it
        // overlaps the next by sustain. With speed 0.25 and sustain 0.5, the notes start at 0,
        // 0.25 and 0.5 and each ends 0.75 later.
        double start = 0;
        float bpm = 60f;

        //Play the notes
        ArrayList<TimedInstrumentKey> notes = new ArrayList<>();
        for (int keyIdx : arpeggio)
        {
            notes.add(new TimedInstrumentKey(keyIdx, arpeggio.getName(), start, start + speed + sustain));
            start += speed;
        }
        PlayNotes(soundKey, notes, true, bpm);
    }

    public void PlayNotes(InstrumentSound is, ArrayList<TimedInstrumentKey> notes, boolean fromFirstNote, float bpm)
    {
        // An OutOfMemoryError while building or playing the notes is logged and swallowed, so the
        // request is dropped without crashing the caller.
        try
        {
            mSoundEngine.PlayNotes(is, notes, fromFirstNote, bpm, mMidiEngine);
        }
        catch (OutOfMemoryError memErr)
        {
            Log.d("SOUND", "Out of Memory playing notes");
        }
    }

    public void PlayNotes(ArrayList<VoicedTimedInstrumentKey> voicedNotes, boolean metronome, float metronomeBPM)
    {
        try
        {
            // Voiced notes carry their own instruments, so no InstrumentSound is passed here.
            // metronomeBPM serves as the tempo.
            mSoundEngine.PlayVoicedNotes(voicedNotes, metronomeBPM, mMidiEngine);
        }
        catch (OutOfMemoryError memErr)
        {
            Log.d("SOUND", "Out of Memory playing voiced notes");
        }
    }

    public void init(Context context, InstrumentSound is)
    {
        // Sets the MIDI program from the Program enum's ordinal on the instrument's channel, then
        // prepares that instrument's samples in the sound engine.
        mMidiEngine.sendProgramChange(is.getMidiChannel(), is.getProgram().ordinal(), 0);
        mSoundEngine.init(context, is);
    }

    public boolean isInitializing()
    {
        return mSoundEngine.isInitializing();
    }

    public void playFile(final File file)
    {
        // MediaPlayer.create returns null if the file cannot be opened, and the call then does
        // nothing. Otherwise the player releases itself when playback completes.
        MediaPlayer player = MediaPlayer.create(mContext, Uri.fromFile(file));
        if (player == null)
        {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
            }
        });
        player.start();
    }

    public static Settings.Instrument getSamplesType(Settings.Instrument type)
    {
        // Custom1 has no samples of its own and borrows the keyboard set.
        if (type.equals(Settings.Instrument.Custom1))
        {
            return Settings.Instrument.Keyboard;
        }
        return type;
    }

    public static HashMap<Float, LazyLoadWavData> getSampleData(InstrumentSound is, int samplesPerSecond, Context context, HashMap<Settings.Instrument, ArrayList<Sample>> defaultSounds)
    {
        HashMap<Float, LazyLoadWavData> WavSamplesData = new HashMap<>();
        // Default samples are used when the sound id is the default one or the samples database
        // has no entry for it. If the mapped type has no default list, the result is an empty map.
        if (is.getSoundID().equals(Sound.DefaultSoundId) || new SamplesDb(false).findById(is) == null)
        {
            Settings.Instrument type = getSamplesType(is.getType());
            ArrayList<Sample> defaultSample = defaultSounds.get(type);
            if (defaultSample != null)
            {
                for (Sample wave : defaultSample)
                {
                    // Entries are keyed by frequency (or drum note number), so two samples with
                    // the same key would leave only the last one in the map.
                    WavSamplesData.put(wave.Freq, new LazyLoadWavData(context, wave.SampleName, wave.Volume, samplesPerSecond));
                }
            }
        }
        else
        {
            // The earlier lookup found an entry for this sound, so samplesInfo is expected to be
            // non-null here. Its files load from the samples path at full volume, with no Context.
            SamplesDb samplesDb = new SamplesDb(false);
            SamplesDb.SamplesInfo samplesInfo = samplesDb.findById(is);

            for (Pair<Float, String> wave : samplesInfo.WavFiles)
            {
                WavSamplesData.put(wave.first, new LazyLoadWavData(null, new File(samplesInfo.SamplesPath, wave.second).getAbsolutePath(), 1f, samplesPerSecond));
            }
        }
        return WavSamplesData;
    }

    public void unregisterSound(InstrumentSound is)
    {
        mSoundEngine.unregisterSound(is);
    }

    public void playData(short[] output, int playbackRate)
    {
        mSoundEngine.playData(output, playbackRate);
    }

    public void initMidi()
    {
        // USB MIDI devices are searched for only when the user has not turned MIDI off.
        if (!mMidiEngine.userDisabled())
        {
            mMidiEngine.findUsbMidiDevices();
        }
    }

    /**
     * A non-static inner class, so each Sample needs an enclosing Sound. Freq holds Hz for melodic
     * instruments and a note number for drums.
     */
    public class Sample
    {
        public Float Freq;
        public String SampleName;
        public Float Volume;

        public Sample(float freq, String sampleName, float volume)
        {
            Freq = freq;
            SampleName = sampleName;
            Volume = volume;
        }

    }
}
