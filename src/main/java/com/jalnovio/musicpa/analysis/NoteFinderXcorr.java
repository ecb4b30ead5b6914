/*
 * Detects notes by cross-correlating the MIDI-scale spectrum of short audio windows with one
 * reference spectrum held in static fields. An initRefData overload must run first, reading a WAV
 * reference from a file or an app asset; isInitialized tells whether one succeeded. The
 * sample-level findNotes finds onsets with BeatFinder, takes a window after each and hands it to
 * the windowed overload. That overload builds a normalized spectrum and passes it to the spectrum
 * overload for correlation, thresholding and range filtering.
 */
package com.jalnovio.musicpa.analysis;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.io.WavFileIn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class NoteFinderXcorr {

    /**
     * Normalized reference spectrum; null until an initRefData call succeeds, and a load that
     * throws IOException leaves the earlier value in place.
     */
    private static double[] mRefSpectrum;
    private static int mRefNote;

    public static void initRefData(File ref)  {
        WavFileIn refData;
        try {
            refData = new WavFileIn(ref);
            try {
                int refSampleRate = refData.getSampleRate();
                short[] refSamples = refData.getSamples(0);
                // Zero-pads the reference to a power of two, so 30000 samples become 32768.
                int refFftSize = nextPow(refSamples.length);
                refSamples = Arrays.copyOf(refSamples, refFftSize);
                mRefSpectrum = createMidiSpectrum(refSamples, refSampleRate);
                // The reference note is the position reported by BaseUtils.Max for the spectrum
                // maximum, divided by Dsp.Interpolation and truncated to int.
                mRefNote = (int) (BaseUtils.Max(mRefSpectrum).x / Dsp.Interpolation);
            } finally {
                refData.Close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void initRefData(Context ctx, String ref){
        AssetManager am = ctx.getAssets();
        WavFileIn refData;
        try {
            refData = new WavFileIn(am.openFd(ref));
            try {
                short[] refSamples = refData.getSamples(0);
                mRefSpectrum = createMidiSpectrum(refSamples, refData.getSampleRate());
                mRefNote = (int) (BaseUtils.Max(mRefSpectrum).x / Dsp.Interpolation);
            } finally {
                refData.Close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static double[] createMidiSpectrum(short[] samples, int sampleRate){
        FrequencyResponse refFr = Dsp.GetFrequencies(samples, sampleRate, false, new HannWindow());
        return createMidiSpectrum(refFr);
    }

    public static double[] createMidiSpectrum(FrequencyResponse data){
        double[] responseMidiScale = data.toMidiScale(168, Dsp.Interpolation);
        Dsp.normalize(responseMidiScale);
        return responseMidiScale;
    }

    public static ArrayList<Dsp.DspNote> findNotes(short[] samples, int sampleRate){
        ArrayList<Dsp.DspNote> notesOverTime = new ArrayList<Dsp.DspNote>();

        BeatFinder finder = new BeatFinder(0.4);
        ArrayList<Peak> peaks = finder.findPeaks(samples, sampleRate, 0, samples.length);
        // At 44100 Hz each window spans 11025 samples (a quarter second) and starts 2205 samples
        // (1/20 s) after its onset.
        int range = sampleRate / 4;
        for (Peak pk : peaks) {
            int pStart = (int)pk.Index + sampleRate / 20;
            ArrayList<Dsp.DspNote> windowNotes = findNotes(samples, sampleRate, pStart, range);
            for (Dsp.DspNote n : windowNotes) {
                // A new note is built from the found note's fields, and its Index is set to the
                // window start rather than the onset position.
                Dsp.DspNote note = new Dsp.DspNote(n.Note, n.Diff, n.Peak, n.UsedRefSpectrum);
                note.Index = pStart;
                notesOverTime.add(note);
            }
        }
        return notesOverTime;
    }

    public static ArrayList<Dsp.DspNote> findNotes(short[] samples, int sampleRate, int pStart, int range){
        // The FFT buffer rounds range up to a power of two, 11025 to 16384; slots past range or
        // past the end of samples stay zero.
        int fftRange = nextPow(range);
        short window[] = new short[fftRange];

        for (int idx = Math.max(0, pStart); idx < pStart + range && idx < samples.length; idx++) {
            window[idx-pStart] = samples[idx];
        }
        FrequencyResponse data = Dsp.GetFrequencies(window, sampleRate, false, new HannWindow());
        double[] responseMidiScale = data.toMidiScale(168, Dsp.Interpolation);
        Dsp.normalize(responseMidiScale);
        return findNotes(responseMidiScale);
    }

    public static ArrayList<Dsp.DspNote> findNotes(double[] responseMidiScale){
        ArrayList<Dsp.DspNote> retval = new ArrayList<Dsp.DspNote>();

        double[] xcorr = Dsp.xcorr(responseMidiScale, mRefSpectrum);
        double xCorrThreshold = 0.5;
        double diffThreshold = 0.2;
        ArrayList<Dsp.DspNote> notes = Dsp.getNotes(mRefSpectrum, xcorr, responseMidiScale, mRefNote, xCorrThreshold, diffThreshold);
        for (Dsp.DspNote note : notes){
            // Keeps notes 0 to 84 inclusive, seven octaves of twelve.
            if(note.Note < 0 || note.Note > 12 * 7){
                continue;
            }
            retval.add(note);
        }
        return retval;
    }

    /**
     * Returns the smallest power of two at least length, but never below 2 because the exponent
     * starts at 1; inputs 0, 1 and 2 all give 2.
     */
    private static int nextPow(int length) {
        int expFFT = 1;
        while(Math.pow(2, expFFT) < length){
            expFFT++;
        }
        return (int) Math.pow(2, expFFT);
    }

    public static boolean isInitialized(){
        return mRefSpectrum != null;
    }
}
