/*
 * Builds a snare hit from a 200 Hz sine at weight 0.4 and noise at 0.2, band-passed around 2500 Hz
 * and shaped by a three-point envelope over a buffer of sampleRate samples.
 */
package com.jalnovio.musicpa.synthesis.instruments;

import com.jalnovio.musicpa.synthesis.filter.BiquadFilter;
import com.jalnovio.musicpa.synthesis.generators.Envelope;
import com.jalnovio.musicpa.synthesis.generators.Muxer;
import com.jalnovio.musicpa.synthesis.generators.SignalGenerator;
import com.jalnovio.musicpa.synthesis.wave.Wave;

public class SnareDrum extends Instrument {
    public SnareDrum(int sampleRate) {
        // Make 1-second, since envelope will end long before.
        super(sampleRate, sampleRate, 200);
        // mFrequency here is the 200 set by the super call.
        SignalGenerator sine = new SignalGenerator(1, sampleRate, sampleRate, mFrequency,
            Wave.WaveShape.Sine);

        SignalGenerator noise = new SignalGenerator(1, sampleRate, sampleRate, 1,
                Wave.WaveShape.Noise);

        Muxer muxer = new Muxer(1, sampleRate);
        muxer.addInput(sine, 0.4);
        muxer.addInput(noise, 0.2);

        BiquadFilter filter = new BiquadFilter(1, sampleRate,
            BiquadFilter.Type.BP_SKIRT, sampleRate, 2500, 1);
        filter.addInput(muxer);

        Intermediate = filter;

        Envelope envelope = new Envelope(sampleRate);
        final double amplitude = 20;
        // sampleRate / 1000 is integer division done first: at 44100 Hz it is 44, so the points
        // fall at 880, 3520 and 35200 samples with levels 10, 4 and 0.
        envelope.AddPoint(sampleRate / 1000 * 20, 0.5 * amplitude);
        envelope.AddPoint(sampleRate / 1000 * 80, 0.2 * amplitude);
        envelope.AddPoint(sampleRate / 1000 * 800, 0);

        addInput(filter, 1);
        setEnvelope(envelope);
    }

    @Override
    public String getName() {
        return "Snare Drum";
    }
}
