/*
 * Builds a voice from square and saw oscillators mixed at 0.5 each, a resonant low-pass filter
 * with a fixed cutoff, and an ADSR envelope; Intermediate points at the saw alone rather than at
 * the mix.
 */
package com.jalnovio.musicpa.synthesis.instruments;

import com.jalnovio.musicpa.synthesis.filter.LPRezFilter;
import com.jalnovio.musicpa.synthesis.generators.Envelope;
import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.wave.Wave;

public class Simple extends Instrument {

    public Simple(int bufferSize, int sampleRate, double freq) {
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
        // The cutoff equals the note frequency, so freq 220 gives a 220 Hz cutoff; setVibrato
        // retunes only the oscillators and leaves this cutoff as it is.
        lpf.setFrequency(freq).setRes(0.95);
        lpf.addInput(muxer);

        Intermediate = saw;
        addInput(lpf);
        setEnvelope(envelope);
    }

    @Override
    public String getName() {
        return "Simple";
    }
}
