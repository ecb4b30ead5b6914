/*
 * Builds a pad from the same square-and-saw mix as Simple, but its low-pass cutoff is driven by
 * HiLo, fed from a LinearInput, so the cutoff jumps between two levels on a fixed period while an
 * ADSR envelope shapes the volume.
 */
package com.jalnovio.musicpa.synthesis.instruments;

import com.jalnovio.musicpa.synthesis.filter.LPRezFilter;
import com.jalnovio.musicpa.synthesis.generators.Envelope;
import com.jalnovio.musicpa.synthesis.generators.Function;
import com.jalnovio.musicpa.synthesis.generators.LinearInput;
import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.wave.Wave;

public class SpacePad extends Instrument {
    public SpacePad(int bufferSize, int sampleRate, double freq) {
        super(bufferSize, sampleRate, freq);

        Envelope envelope = Envelope.ADSR(bufferSize, 0.0, 1.0, 0.2, 0.5,
                0.4, 0.5, 0.8, 1.0);

        SignalGenerator square = new SignalGenerator(1, bufferSize, sampleRate, freq,
            Wave.WaveShape.Square);
        SignalGenerator saw = new SignalGenerator(1, bufferSize, sampleRate, freq,
                Wave.WaveShape.Saw);

        Muxer muxer = new Muxer(1, bufferSize);
        muxer.addInput(square, 0.5);
        muxer.addInput(saw, 0.5);

        LPRezFilter lpf = new LPRezFilter(bufferSize, sampleRate);
        // A tick of 250 ms; at 44100 Hz one tick spans 11025 input values.
        HiLo hilo = new HiLo(bufferSize, sampleRate, 250);
        hilo.addInput(new LinearInput());

        lpf.setFrequency(hilo).setRes(0.95);
        lpf.addInput(muxer);

        Intermediate = muxer;
        addInput(lpf);
        setEnvelope(envelope);
    }

    @Override
    public String getName() {
        return "Space Pad";
    }

    private class HiLo extends Function {
        /**
         * The cutoff bounds are fixed here, not set by the constructor: low 100, high 100 + 1500 =
         * 1600.
         */
        private double mMinFreq = 100;
        private double mFreqRange = 1500;
        private double mTick;
        private double mSampleRate;

        public HiLo(int buffersize, double sampleRate, double tick) {
            super(buffersize);
            mTick = tick;
            mSampleRate = sampleRate;
        }

        @Override
        protected double Calculate(double val) {
            // Switch between low and high cutoff every half tick.
            double modulo = mSampleRate * mTick / 1000.0;
            // With mSampleRate 44100, modulo is 11025: input 6000 gives 6000 > 5512.5 and so 1600,
            // while input 3000 gives 100. The division uses doubles, so nothing is truncated.
            return mMinFreq + ((val % modulo) > (modulo / 2) ? mFreqRange : 0);
        }
    }
}
