/*
 * Builds a voice where square and saw oscillators, weighted 0.25 each, pass through a 100 Hz
 * high-pass and then a resonant low-pass whose cutoff follows an ADSR envelope. The same envelope
 * object sweeps the cutoff through FrequencyGenerator, and envelope.Mult(0.5) is set as the
 * instrument's envelope.
 */
package com.jalnovio.musicpa.synthesis.instruments;

import com.jalnovio.musicpa.synthesis.filter.BiquadFilter;
import com.jalnovio.musicpa.synthesis.filter.LPRezFilter;
import com.jalnovio.musicpa.synthesis.generators.Envelope;
import com.jalnovio.musicpa.synthesis.generators.Function;
import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.wave.Wave;

public class Juno_60_01 extends Instrument {
    public Juno_60_01(int channels, int bufferSize, int sampleRate, double freq) {
        super(bufferSize, sampleRate, freq);

        SignalGenerator square = new SignalGenerator(channels, bufferSize, sampleRate, freq,
            Wave.WaveShape.Square);
        SignalGenerator saw = new SignalGenerator(channels, bufferSize, sampleRate, freq,
                Wave.WaveShape.Saw);

        Muxer muxer = new Muxer(channels, bufferSize);
        muxer.addInput(square, 0.25);
        muxer.addInput(saw, 0.25);

        Intermediate = muxer;

        BiquadFilter hpf = new BiquadFilter(channels, bufferSize, BiquadFilter.Type.BESSEL_HP,
            sampleRate, 100, 1);
        hpf.addInput(muxer);

        Envelope envelope = Envelope.ADSR(bufferSize, 0.0, 1.0, 0.2, 0.5,
                0.4, 0.5, 0.8, 1.0);

        // The cutoff is 5000 * env + 20, so env 0 gives 20 Hz, 0.5 gives 2520 Hz and 1.0 gives
        // 5020 Hz.
        FrequencyGenerator filterEnvelope = new FrequencyGenerator(20, 5000);
        filterEnvelope.addInput(envelope);

        LPRezFilter lpf = new LPRezFilter(channels, bufferSize, sampleRate);
        // setFrequency returns the filter, which lets setRes chain on it; the cutoff comes from
        // filterEnvelope rather than a constant.
        lpf.setFrequency(filterEnvelope).setRes(0.95);
        lpf.addInput(hpf);

        addInput(lpf , 1);
        setEnvelope(envelope.Mult(0.5));
    }

    @Override
    public String getName() {
        return "Juno 60-01";
    }

    /**
     * Linear map from an input value to a cutoff frequency, scaled by mMaxFreq and offset by
     * mMinFreq.
     */
    private class FrequencyGenerator extends Function {
        double mMinFreq;
        double mMaxFreq;

        public FrequencyGenerator(double minFreq, double maxFreq) {
            super(1);
            mMinFreq = minFreq;
            mMaxFreq = maxFreq;
        }

        @Override
        protected double Calculate(double val) {
            return mMaxFreq * val + mMinFreq;
        }
    }
}
