/*
 * Runs a dialog for designing a synthesized tone and rendering it into 16-bit samples. The
 * constructor builds five named wave sources and a chain from source to resonant low pass, high
 * pass and an Instrument with an ADSR envelope. It then inflates the controls and wires each one
 * to change a single stage and call generateSound. generateSound renders the instrument and scales
 * it to the short range. It also plots one period of the unfiltered source and shows the final
 * waveform, which can be clicked to play. Starting settings are randomized. Save notifies the
 * finished listener, which then reads getScaledData and getFrequency; show must be called to
 * display the dialog.
 */
package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.sound.Sound;
import com.jalnovio.musicpa.synthesis.filter.BiquadFilter;
import com.jalnovio.musicpa.synthesis.filter.LPRezFilter;
import com.jalnovio.musicpa.synthesis.generators.Envelope;
import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.instruments.Instrument;
import com.jalnovio.musicpa.synthesis.wave.Wave;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.britevio.musicpa.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SynthSoundPopup {

    /**
     * Holds the last unscaled render from the instrument, which is kept so it can be scaled.
     */
    double[] mData;
    /**
     * Shared by every generator, filter and envelope built in the constructor, and by playback of
     * the result.
     */
    public static int SampleRate = 22050;
    AlertDialog.Builder alert = null;
    AlertDialog dialog = null;
    LineGraphView mIntermediateView = null;
    WaveFormView mWaveFormView = null;
    SimpleSpinner mWaveSpinner = null;
    SeekBar mLfoFreqBar = null;
    SeekBar mLfoAmplBar = null;
    SeekBar mLoPassBar = null;
    SeekBar mHiPassBar = null;
    SeekBar mAttackBar = null;
    View.OnClickListener mListener;
    LPRezFilter mLoPass;
    BiquadFilter mHiPass;
    short[] mScaledData;
    Instrument mInstrument;
    Sound mSound;
    /**
     * While true, generateSound does nothing, so onRandom can change several controls and render
     * only once.
     */
    private boolean mUpdating;
    Handler mHandler = new Handler();
    float mFrequency = 440.0f;
    /**
     * Spinner positions map to keys through new ArrayList(keySet()), which follows HashMap
     * iteration order rather than insertion order. The spinner entries come from the same keySet,
     * so an index matches its key as long as the map is unchanged.
     */
    HashMap<String,Muxer> mWaves = new HashMap<>();

    public SynthSoundPopup(Context context, Sound sound, String name) {
        // Three seconds of samples: 3 × 22050 = 66150.
        int nNumSamples = 3 * SampleRate;
        SignalGenerator mSineGen = new SignalGenerator(1, nNumSamples, SampleRate, mFrequency, Wave.WaveShape.Sine);
        SignalGenerator mSawGen = new SignalGenerator(1, nNumSamples, SampleRate, mFrequency, Wave.WaveShape.Saw);
        SignalGenerator mSqrGen = new SignalGenerator(1, nNumSamples, SampleRate, mFrequency, Wave.WaveShape.Square);
        SignalGenerator mTriGen = new SignalGenerator(1, nNumSamples, SampleRate, mFrequency, Wave.WaveShape.Triangle);
        Muxer mSine = new Muxer(1, nNumSamples);
        mSine.addInput(mSineGen);
        mWaves.put("Sine", mSine);
        Muxer mSaw = new Muxer(1, nNumSamples);
        mSaw.addInput(mSawGen);
        mWaves.put("Saw", mSaw);
        Muxer mSqr = new Muxer(1, nNumSamples);
        mSqr.addInput(mSqrGen);
        mWaves.put("Square", mSqr);
        Muxer mTri = new Muxer(1, nNumSamples);
        mTri.addInput(mTriGen);
        mWaves.put("Triangle", mTri);
        // Mixes the square Muxer with the saw generator at 0.5 each; the saw generator is also the
        // input of the plain "Saw" Muxer.
        Muxer mMux = new Muxer(1, nNumSamples);
        mMux.addInput(mSqr, 0.5);
        mMux.addInput(mSawGen,0.5);
        mWaves.put("Square+Saw", mMux);
        // Signal chain: wave -> low pass -> high pass -> instrument (with envelope)
        mLoPass = new LPRezFilter(nNumSamples, SampleRate);
        mHiPass = new BiquadFilter(1, nNumSamples, BiquadFilter.Type.BESSEL_HP, SampleRate);
        mInstrument = new Instrument(nNumSamples, SampleRate, mFrequency);
        // Envelope point 1 is moved later by the attack bar.
        Envelope mEnvelope = Envelope.ADSR(nNumSamples, 0, 1, 0.2 , 0.5 , 0.4 , 0.5 , 0.8 , 1);
        // The first key in map iteration order feeds the chain until a selection is made.
        String sKey = new ArrayList<String>(mWaves.keySet()).get(0);
        mLoPass.addInput(mWaves.get(sKey));
        mHiPass.addInput(mLoPass);
        // Intermediate is the unfiltered source that updateGraph plots.
        mInstrument.Intermediate = mWaves.get(sKey);
        mInstrument.addInput(mHiPass);
        mInstrument.setEnvelope(mEnvelope);

        alert = new AlertDialog.Builder(context);
        alert.setTitle(name);
        mSound = sound;
        FrameLayout layout = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.popup_synth_sound, layout);
        mWaveSpinner = (SimpleSpinner)layout.findViewById(R.id.popup_synth_sound_voice);
        mWaveSpinner.setEntries(new ArrayList<>(mWaves.keySet()));
        mAttackBar = (SeekBar)layout.findViewById(R.id.popup_synth_sound_attack);
        // The attack range is 0..19 and starts at 5. The progress is set before the listener is
        // attached, so this does not render.
        mAttackBar.setMax(19);
        mAttackBar.setProgress(5);
        mLfoFreqBar = (SeekBar)layout.findViewById(R.id.popup_synth_sound_lfo);
        mLfoFreqBar.setMax(20);
        mLfoFreqBar.setProgress(0);
        mLfoAmplBar = (SeekBar)layout.findViewById(R.id.popup_synth_sound_lfo_intensity);
        mLfoAmplBar.setMax(20);
        mLfoAmplBar.setProgress(10);
        mLoPassBar = (SeekBar)layout.findViewById(R.id.popup_synth_sound_lopass);
        mLoPassBar.setMax(120);
        // The low pass starts at the top of its 0..120 range, where the cutoff is highest.
        mLoPassBar.setProgress(mLoPassBar.getMax());
        mHiPassBar = (SeekBar)layout.findViewById(R.id.popup_synth_sound_hipass);
        mHiPassBar.setMax(120);
        mHiPassBar.setProgress(0);
        mIntermediateView = (LineGraphView)layout.findViewById(R.id.popup_synth_sound_intermediate);
        mWaveFormView = (WaveFormView)layout.findViewById(R.id.popup_synth_sound_final);
        mWaveFormView.setBackgroundColor(Color.TRANSPARENT);
        mWaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
                // Only the head of the chain is swapped. The high pass and the instrument stay
                // linked to mLoPass, so filters and envelope keep their settings.
                mLoPass.removeInputs();
                String sKey = new ArrayList<String>(mWaves.keySet()).get(position);
                mInstrument.Intermediate = mWaves.get(sKey);
                mLoPass.addInput(mWaves.get(sKey));
                generateSound();
            }
            @Override
            public void onNothingSelected( AdapterView<?> parent) {}
        });

        mAttackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves envelope point 1 to progress/50 of the buffer. Progress 5 gives 0.1, which
                // is 6615 samples if the buffer holds the 66150 samples it was built with; the
                // maximum of 19 gives 0.38.
                mInstrument.getEnvelope().Points[1].x =
                        (mAttackBar.getProgress() / 50.0) * mInstrument.getBufferSize();
                // Marks the envelope as changed so it is recomputed with the new point.
                mInstrument.getEnvelope().invalidate();
                generateSound();
            }
        });

        mLfoFreqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The frequency slider is doubled, giving 0..40, while the amplitude slider is
                // passed as 0..20. Both sliders call this with both values, so neither setting is
                // lost.
                mInstrument.setVibrato(mLfoFreqBar.getProgress()*2, mLfoAmplBar.getProgress());
                generateSound();
            }
        });

        mLfoAmplBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mInstrument.setVibrato(mLfoFreqBar.getProgress()*2, mLfoAmplBar.getProgress());
                generateSound();
            }
        });

        mLoPassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The resonance is set again to the same fixed 0.89 on every change.
                mLoPass.setRes(0.89);
                // The slider position is treated as a key number and converted to a cutoff
                // frequency; the high pass uses the same scale.
                mLoPass.setFrequency(SetOfKeys.ToFrequency(mLoPassBar.getProgress()));
                generateSound();
            }
        });

        mHiPassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mHiPass.setFrequency(SetOfKeys.ToFrequency(mHiPassBar.getProgress()));
                generateSound();
            }
        });

        mIntermediateView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Returning null for x leaves those labels to GraphView's default formatting.
                if (isValueX) {
                    return null;
                } else {
                    // Y labels get one decimal place, so -1.234 shows as "-1.2".
                    return new DecimalFormat("#0.0").format(value);
                }
            }
        });

        mWaveFormView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the scaled samples currently shown, at the same sample rate used to render
                // them.
                mSound.playData(mWaveFormView.getData(), SynthSoundPopup.SampleRate);
            }
        });

        onRandom();

        alert.setView(layout);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mListener != null) {
                    // No view is passed; the receiver fetches the result through getScaledData and
                    // getFrequency.
                    mListener.onClick(null);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                close();
            }
        });

        // The dialog cannot be dismissed with back or an outside touch, so it closes only through
        // Save or Cancel.
        alert.setCancelable(false);
    }

    private void onRandom() {
        mUpdating = true;
        // Seeded from the clock, so each dialog starts from a different random setting.
        Random rnd = new Random(System.currentTimeMillis());
        mWaveSpinner.setSelection(rnd.nextInt(mWaves.size()));
        // nextInt(max) gives 0..max-1, so the random low pass never starts fully open.
        mLoPassBar.setProgress(rnd.nextInt(mLoPassBar.getMax()));
        // Keeps the high pass at or above the low pass: low + nextInt(120 - low), e.g. low 40
        // gives 40..119. Because low is at most 119, the bound is always at least 1.
        mHiPassBar.setProgress(mLoPassBar.getProgress()+rnd.nextInt(mHiPassBar.getMax()-mLoPassBar.getProgress()));
        mLfoFreqBar.setProgress(rnd.nextInt(mLfoFreqBar.getMax()));
        mLfoAmplBar.setProgress(rnd.nextInt(mLfoAmplBar.getMax()));
        mUpdating = false;
        // A single render after all the control changes, since mUpdating blocked the renders
        // triggered by each one.
        generateSound();
    }

    private void generateSound() {
        if (!mUpdating) {
            // Recomputes the chain before its output buffer is read.
            mInstrument.validate();
            mData = mInstrument.AccessOutputBuffer();
            // Scale so the peak lands at half of the 16-bit range
            final double nScale = 32767.0 / (2.0 * max(mData));
            mScaledData = ScaleData(mData, nScale);
            // Samples in one period of the fixed frequency: 22050 / 440 = 50.11, truncated to 50.
            int iOneWave = (int)(SampleRate/mFrequency);
            updateGraph(mInstrument.Intermediate.AccessOutputBuffer(), iOneWave);
            updateWaveForm(mScaledData);
        }
    }

    private double max(double[] data) {
        // Starting at -Double.MAX_VALUE lets any sample replace it; an empty array returns that
        // start value.
        double fMax = -Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > fMax) {
                fMax = data[i];
            }
        }
        return fMax;
    }

    private void updateGraph(double[] data, int iOneWave) {
        mIntermediateView.removeAllSeries();
        // Plots only the first iOneWave samples, so the buffer must hold at least that many.
        GraphView.GraphViewData[] gd = new GraphView.GraphViewData[iOneWave];
        for (int i = 0; i < iOneWave; i++) {
            gd[i] = new GraphView.GraphViewData((double) i, data[i]);
        }
        GraphViewSeries series = new GraphViewSeries(gd);
        mIntermediateView.addSeries(series);
    }

    public static short[] ScaleData(double[] data, double scale ) {
        short[] output = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            // The cast truncates toward zero and does not clamp, so the scale must keep products
            // within the short range.
            output[i] = (short)(data[i]*scale);
        }
        return output;
    }

    private void updateWaveForm(short[] data) {
        mWaveFormView.setData(data, data.length, data.length );
    }

    public void setOnFinishedListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void show() {
        // Keeps the shown dialog so close can cancel it; calling close before show does nothing.
        dialog = alert.show();
    }

    public void close() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public float getFrequency() {
        // The fixed frequency that every generator and the instrument were built with.
        return mFrequency;
    }

    public short[] getScaledData() {
        // First filled by the render in the constructor and replaced on each control change.
        return mScaledData;
    }
}
