/*
 * Estimates pitched notes in 16-bit audio. The four-argument findNotes zero-pads a sample range to
 * a power-of-two length, applies a Hann window and an FFT, and reports at most one note. That note
 * is the lowest bin whose magnitude is over 97% of the maximum and whose frequency lies between
 * Dsp.MinNote and Dsp.MaxNote. The note drops an octave when the half-frequency bin is a local
 * peak above an eighth of that level. The two-argument form runs this on a window after each onset
 * that BeatFinder finds.
 */
package com.jalnovio.musicpa.analysis;

import com.jalnovio.musicpa.data.SetOfKeys;

import java.util.ArrayList;

public class NoteFinder {

    /**
     * Finds onsets with BeatFinder at 0.4, then analyses a quarter second starting 50 ms after
     * each, or ending at the last sample where that would run past it. At 44100 Hz that is 11025
     * samples from 2205 past the onset.
     */
    public static ArrayList<Dsp.DspNote> findNotes(short[] samples, int sampleRate) {
        ArrayList<Dsp.DspNote> freqOverTime = new ArrayList<>();
        double onsetThreshold = 0.4;
        ArrayList<Peak> peaks = new BeatFinder(onsetThreshold).findPeaks(samples, sampleRate, 0, samples.length);
        int range = sampleRate / 4;
        for (Peak peak : peaks) {
            // Clamping to samples.length - range keeps the window inside the array; with input
            // shorter than range, pStart goes negative and the copy in the four-argument form
            // starts at index 0.
            int pStart = Math.min((int) peak.Index + sampleRate / 20, samples.length - range);
            ArrayList<Dsp.DspNote> notesInRange = findNotes(samples, sampleRate, pStart, range);
            // Notes are appended in onset order.
            for(Dsp.DspNote note : notesInRange) freqOverTime.add(note);
        }

        return freqOverTime;
    }

    public static ArrayList<Dsp.DspNote> findNotes(short[] samples, int sampleRate, int pStart, int range) {
        // E.g. range 11025 gives fftRange 16384, and the tail past range stays zero.
        int fftRange = nextPow(range);
        double[] re = new double[fftRange], im = new double[fftRange];

        // Copies only indices inside both the range and the array, with sample pStart at re[0].
        for (int i = Math.max(0, pStart); i < pStart + range && i < samples.length; i++) {
            re[i - pStart] = samples[i];
        }

        ArrayList<Dsp.DspNote> retval = null;
        try {

            re = FastFourierTransform.ApplyWindow(re, new HannWindow());

            // The magnitude of each bin is scanned below.
            FastFourierTransform.FFT(re, im, false);

            int step = 1;
            // resampled[i] is the largest magnitude over bins i*step to i*step+step-1, so with
            // step 1 it is simply bin i's magnitude.
            double[] resampled = new double[re.length / step];
            double fftMax = 0;

            for(int i = 0; i < resampled.length; i++){
                for(int j = 0; j < step; j++) resampled[i] = Math.max(resampled[i], Math.hypot(re[i * step + j], im[i * step + j]));
                if(resampled[i] > fftMax) fftMax = resampled[i];
            }

            // Only bins within 3% of the strongest bin are candidates.
            double amplitude = 0.97 * fftMax;
            retval = new ArrayList<>();
            for (int i = 0; i < resampled.length; i++) {
                if (resampled[i] > amplitude) {
                    // Converts a bin to Hz as i * rate / fftRange; e.g. bin 100 at 44100 Hz with
                    // 16384 points is about 269 Hz.
                    double freq = (i * step * (double) sampleRate / fftRange);
                    if (freq >= SetOfKeys.ToFrequency(Dsp.MinNote) && freq <= SetOfKeys.ToFrequency(Dsp.MaxNote)) {
                        Dsp.DspNote note
                                = new Dsp.DspNote(SetOfKeys.FromFreq(freq), 0, (float) (resampled[i] / fftMax), 0);
                        // Index records the window start, not the bin.
                        note.Index = pStart;
                        double octaveDownFreq = freq / 2;
                        if (octaveDownFreq > SetOfKeys.ToFrequency(Dsp.MinNote)){
                            // Fractional bin of half the frequency, which is half of i; e.g. bin
                            // 100 gives 50.
                            double octaveDownIdx = fftRange * octaveDownFreq / (step * sampleRate);

                            // An octave-lower local peak above 1/8 of the candidate level makes
                            // the found bin count as a harmonic, so the note drops 12 semitones.
                            if(hasPeak(resampled, octaveDownIdx, amplitude / 8)){
                                note.Note -= 12;
                            }
                        }
                        retval.add(note);
                        // Returns at the first qualifying bin, so each window yields at most one
                        // note.
                        return retval;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            retval = null;
        }

        // An empty list means no strong bin lay in the note range; null means the analysis threw.
        return retval;
    }

    /**
     * Tests whichever of the two whole bins around a fractional index is larger, checking for a
     * strict local peak above avg. Returns false when the lower bin is 0 or below, or the upper
     * bin is within two of the end.
     */
    private static boolean hasPeak(double[] b, double idx, double avg) {
        int lo = (int) idx;
        int hi = lo + 1;

        if(lo <= 0 || hi >= b.length - 2) return false;

        if(b[lo] > b[hi]){
            return hasPeak(b, lo, avg);
        }
        return hasPeak(b, hi, avg);

    }

    private static boolean hasPeak(double[] b, int i, double avg) {
        return (b[i] > avg && b[i] > b[i - 1] && b[i] > b[i + 1]);
    }

    /**
     * Returns the smallest power of two at least v, but never below 2 since x starts at 1; e.g.
     * 1024 stays 1024 and 1025 gives 2048.
     */
    private static int nextPow(int v) {
        int x = 1;
        while (Math.pow(2, x) < v) x++;
        return (int) Math.pow(2, x);
    }
}
