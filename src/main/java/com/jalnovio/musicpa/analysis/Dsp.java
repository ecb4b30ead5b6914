/*
 * Collects signal helpers for note detection: an FFT power spectrum, cross-correlation, an IIR
 * filter, window and averaging utilities, and a matcher against stored reference spectra.
 * LoadSpectra fills a shared static map with reference spectra built from named WAV files through
 * GetFrequencies, toMidiScale and normalize. TestXCorr converts an input spectrum the same way,
 * cross-correlates it with a reference, and keeps correlation peaks whose shifted difference is
 * small. It turns each shift into a MIDI offset from the reference note. With nothing loaded,
 * TestXCorr returns an empty list in both modes.
 */
package com.jalnovio.musicpa.analysis;

import android.content.Context;
import android.widget.Toast;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.PointD;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Dsp {

    //
    // Two-point moving average of the current and the previous sample.
    //
    public static double twoPointMovingAverageFilter(double input, double lastInput) {
        return (input + lastInput) / (double) 2;
    }


    /**
     * Builds the single-sided power spectrum by optionally smoothing, windowing and transforming
     * in place. Bin i gets frequency i*sampleFrequency/fftSize and unscaled power re²+im². The
     * length of data must be a power of two: FastFourierTransform.FFT throws otherwise, and that
     * is rethrown as IllegalStateException. Example: at 48000 Hz with fftSize 4096, bin 10 lies at
     * 117.19 Hz.
     */
    public static FrequencyResponse GetFrequencies(short[] data, double sampleFrequency, boolean average, WindowInterface window) {

        // Create a double array of data input and apply the filter directly
        double[] values = new double[data.length];
        double[] imValues = new double[values.length];

        for (int i = 0; i < data.length; i++) {
            if (average) {
                // For i = 0 the index clamps to 0, so the first sample is averaged with itself and
                // passes unchanged.
                values[i] = twoPointMovingAverageFilter(data[i], data[Math.max(0, i - 1)]);
            } else {
                values[i] = data[i];
            }
        }

        // Apply FFT Logic
        int fftSize = BaseUtils.NearestPow2(values.length);

        // ApplyWindow returns a new array, so the windowed samples replace values while imValues
        // stays all zero.
        if (window != null)
            values = FastFourierTransform.ApplyWindow(values, window);

        try {
            FastFourierTransform.FFT(values, imValues, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("FFT failed", e);
        }

        // Single-sided power spectrum: x is the frequency and y the power for index i
        FrequencyResponse pc = new FrequencyResponse(values.length/2);
        // Only bins below half the length are kept; for real input the upper half mirrors them.
        for (int i = 0; i < values.length / 2; i++)
        {
            double x = (i * sampleFrequency) / fftSize;
            double y = (values[i] * values[i] + imValues[i] * imValues[i]);
            pc.set(i, new PointD(x, y));
        }

        return pc;
    }

    /**
     * Full cross-correlation: maxlag is one less than the longer input, giving 2*maxlag+1 lags.
     */
    public static double[] xcorr(double[] a, double[] b) {
        int len = a.length;
        if (b.length > a.length) len = b.length;
        return xcorr(a, b, len - 1);
    }

    public static double[] xcorr(double[] a) {
        return xcorr(a, a);
    }

    /**
     * Entry y[k] sums a[n]*b[n + maxlag - k] over the overlapping n, unnormalized, so y[maxlag] is
     * lag zero. Example with both lengths 3 and maxlag 2: y[0] = a[0]*b[2], y[2] is the full dot
     * product, and y[4] = a[2]*b[0].
     */
    public static double[] xcorr(double[] a, double[] b, int maxlag) {

        double[] y = new double[maxlag*2 + 1];
        Arrays.fill(y, 0.0);

        // lag walks down from b.length-1 while k walks up. When maxlag is below b.length-1, k
        // starts negative and those lags are skipped until k reaches 0.
        int lag = b.length - 1,
                k = maxlag - b.length + 1;

        // Stops once lag passes -(a.length-1) or k runs past the last output slot.
        while (lag > -a.length) {
            if (k >= 0) {
                if (k >= y.length) {
                    break;
                } else {
                    // n and e bound the overlap so that both a[n] and b[lag+n] stay in range.
                    int e, n = 0;
                    if (lag < 0) {
                        n = -lag;
                    }
                    e = a.length - 1;
                    if (e > b.length - lag - 1) {
                        e = b.length - lag - 1;
                    }

                    for (; n <= e; n++) {
                        y[k] += a[n] * b[lag + n];
                    }
                }
            }
            lag--;
            k++;

        }
        return y;
    }



    // Midi scale
    public static final int MinNote = 41;
    /**
     * selectNotes drops any note outside MinNote..MaxNote inclusive.
     */
    public static final int MaxNote = 84;
    /**
     * Points per semitone in the MIDI-scale spectra; getNotes divides a shift by it to get
     * semitones.
     */
    public static final int Interpolation = 3;


    /**
     * One matched note: Note is the MIDI number, Diff the scaled shifted difference, Peak the
     * correlation value at the match, and UsedRefSpectrum the reference note used. The constructor
     * leaves Index at 0.
     */
    public static class DspNote {
        public int Note; // midi series
        public Float Peak; // intensity
        public Float Diff;  // diff w/ midi data
        public int UsedRefSpectrum;
        public float Index;

        public DspNote(int note, float diff, float peak, int usedRefSpectrum) {
            Note = note;
            Peak = peak;
            Diff = diff;
            UsedRefSpectrum = usedRefSpectrum;
        }

        @Override
        public String toString() {
            return Note + " (" + SetOfKeys.KeyToString(Note, true) + "): " + Diff + "d " + Peak + "p";
        }
    }


    /**
     * Compute the cross correllation between two arrays
     * @param X    0...N-1
     * @param Y    0...N-1
     * @return  xCorrVector[-(N-1)]...xCorrVector[N-1]
     */
    static public double[] CrossCorrelation(double[] X, double[] Y) {
        // Gives 2N-1 entries for N = X.length, each divided by N; Y should be at least as long as
        // X. Example with N = 2: [X0*Y1, X0*Y0 + X1*Y1, X1*Y0] / 2.
        double[] Xc = new double[X.length * 2 - 1];
        int idx = 0;
        // Entries before the centre pair the first i+1 samples of X with the last i+1 samples of
        // Y.
        for (int i = 0; i < X.length - 1; i++) {
            Xc[idx++] = SumMult(X, 0, i, Y, Y.length - 1- i, Y.length - 1) / X.length;
        }
        Xc[idx++] = SumMult(X, Y) / X.length;
        // Entries after the centre pair X from i+1 onward with the head of Y.
        for (int i = 0; i < X.length - 1; i++) {
            Xc[idx++] = SumMult(X, i + 1, X.length - 1, Y, 0, Y.length - i - 1) / X.length;
        }
        return Xc;
    }

    private static double SumMult(double[] X, double[] Y) {
        double sum = 0;
        for (int i = 0; i < X.length; i++) sum += X[i] * Y[i];
        return sum;
    }

    /**
     * The count comes from the X range alone; yTo is not read.
     */
    private static double SumMult(double[] X, int xFrom, int xTo, double[] Y, int yFrom, int yTo) {
        int len = xTo - xFrom + 1;
        double sum = 0;

        for (int i = 0; i < len; i++) sum += X[i + xFrom] * Y[i + yFrom];
        return sum;
    }

    /**
     * An empty array gives NaN, because 0.0 is divided by 0.
     */
    public static double meanAbs(double[] data) {
        double m = 0;
        for (int i = 0; i < data.length; i++) m += Math.abs(data[i]);
        return m / data.length;
    }

    public static double meanAbs(short[] data) {
        double m = 0;
        for (int i = 0; i < data.length; i++) m += Math.abs(data[i]);
        return m / data.length;
    }

    /**
     * Returns one mean per row of A, dividing every row's sum by the column count of row 0; A
     * needs at least one row.
     */
    public static double[] mean(double[][] A) {
        double[] m = new double[A.length];
        for (int x = 0, ncols = A[0].length; x < A.length; x++) {
            for (int y = 0; y < A[x].length; y++) {
                m[x] += (A[x][y]/ncols);
            }
        }
        return m;
    }

    /**
     * Applies y[t] = sum of b[k]*x[t-k] minus the sum over k>=1 of a[k]*y[t-k], with zero initial
     * state, so terms before t = 0 are dropped. Example: b = {1}, a = {1, -0.5} and x = {1, 0, 0}
     * give y = {1, 0.5, 0.25}.
     */
    public static double[] filter(double[] b, double[] a, double[] x) {
        int ia, ib, t, len;
        double[] y = new double[x.length];

        // When a[0] is not 1, the caller's b and a (from index 1) are divided by a[0] in place.
        if (a[0] != 1) {
            for (ia = 1; ia < a.length; ia++) a[ia] /= a[0];
            for (ib = 0; ib < b.length; ib++) b[ib] /= a[0];
        }

        for (t = 0; t < x.length; t++) {
            y[t] = 0;
            len = (b.length - 1 < t ? b.length - 1 : t);
            for (ib = 0; ib <= len; ib++) y[t] += b[ib]*x[t-ib];
            len = (a.length - 1 < t ? a.length - 1 : t);
            for (ia = 1; ia <= len; ia++) y[t] -= a[ia]*y[t-ia];
        }

        return y;
    }

    // hanning window: w(x) = 0.5*(1-cos(2Pi*(x+1)/(N+1)), x = 0...N-1
    public static double[] hanning(int n) {
        // x runs from 1 to n over n+1 divisions, so the ends are not zero: n = 3 gives {0.5, 1,
        // 0.5}, and n = 0 returns an empty array.
        double[] wind = new double[n];
        if (n == 1)
            wind[0] = 1;
        else
            for (int x = 1; x < n+1; x++) {
                wind[x-1] = 0.5 * (1 - Math.cos((2*Math.PI*x)/(n+1)));
            }
        return wind;
    }

    // scale a dataset so that its maximum value becomes 1
    public static void normalize(double[] data) {
        // Divides in place by the y of the point that BaseUtils.Max returns for data.
        PointD max = BaseUtils.Max(data);
        for (int i = 0; i < data.length; i++) {
            data[i] /= max.y;
        }
    }

    public static ArrayList<DspNote> TestXCorr(FrequencyResponse resp, boolean polyphonic) {
        return TestXCorr(resp, polyphonic, 0.5, 0.2);
    }

    /**
     * Uses the same toMidiScale(168, Interpolation) conversion and normalization as LoadSpectrum,
     * so positions line up with the stored references. Polyphonic mode matches one reference
     * chosen near the strongest point; monophonic mode tries every loaded reference and keeps at
     * most one note.
     */
    public static ArrayList<DspNote> TestXCorr(FrequencyResponse resp, boolean polyphonic, double xCorrThreshold, double diffThreshold) {

        double[] resp_midi_scale = resp.toMidiScale(168, Interpolation);
        normalize(resp_midi_scale);

        ArrayList<DspNote> selectedNotes;

        if (polyphonic) {
            // Choose the strongest peak, and select all xcorr hits from that subset of the c scale
            PointD p = BaseUtils.Max(resp_midi_scale);
            // The x of the strongest point is divided by Interpolation before the closest loaded
            // reference note is picked.
            Integer note = NearestSpectrumReference(p.x / Interpolation);
            double[]  ref = mMidiSpectra.get(note);
            // With no spectra loaded, the lookup falls back to 60, finds nothing, and yields an
            // empty list.
            if (ref == null) return new ArrayList<>();
            double[]   C = xcorr(resp_midi_scale, ref);
            ArrayList<DspNote> notes = getNotes(ref, C, resp_midi_scale, note, xCorrThreshold, diffThreshold);
            selectedNotes = selectNotes(notes, polyphonic);

        } else {
            // only use the one note which has the lowest diff
            ArrayList<DspNote> allCandidates = new ArrayList<>();
            // With an empty map, no candidates are gathered and selectNotes returns an empty list.
            for (Integer spectrumNote : mMidiSpectra.keySet()) {
                double[]  ref = mMidiSpectra.get(spectrumNote);
                double[]   C = xcorr(resp_midi_scale, ref);
                ArrayList<DspNote> notes = getNotes(ref, C, resp_midi_scale, spectrumNote, xCorrThreshold, diffThreshold);
                allCandidates.addAll(notes);
            }
            selectedNotes = selectNotes(allCandidates, polyphonic);
        }

        return selectedNotes;
    }

    /**
     * Scans C for strict local maxima above xCorrThreshold. Each peak's offset from the centre is
     * the shift applied to resp_midi_scale. The match is kept when the normalized shifted
     * difference, summed and divided by the response length, is below diffThreshold.
     */
    public static ArrayList<DspNote> getNotes(double[] ref, double[] C, double[] resp_midi_scale, int refNote, double xCorrThreshold, double diffThreshold) {

        ArrayList<DspNote> notes = new ArrayList<>();

        for (int i = 1 ; i < C.length-1; i++) {                         // find local maxima above the threshold
            if (C[i] > C[i-1] && C[i] > C[i+1] && C[i] > xCorrThreshold) {

                // C.length/2 equals maxlag when C comes from xcorr, because its length is
                // 2*maxlag+1, so index is the signed shift.
                int index = i - C.length / 2;

                double[] diff = DiffOffset(ref, resp_midi_scale, index, true);
                double sumDiff = BaseUtils.Sum(diff) / resp_midi_scale.length;

                if (sumDiff < diffThreshold) {			// small difference to the reference
                    // Points become whole semitones: with Interpolation 3, index 36 gives 12, so a
                    // match on reference 60 reports note 72.
                    notes.add(new DspNote((int) Math.round(index / (double) Interpolation) + refNote, (float) sumDiff, (float) C[i], refNote)); }

            }
        }
        return notes;
    }



    /**
     * Polyphonic mode keeps every in-range note in input order; monophonic mode returns at most
     * one note, the in-range one with the smallest Diff.
     */
    public static ArrayList<DspNote> selectNotes (ArrayList<DspNote> notes, boolean polyphonic) {
        if (polyphonic) {
            // Polyphonic: Take all peaks in range
            ArrayList<DspNote> list = new ArrayList<>();
            for (DspNote note : notes) {
                if (note.Note >= MinNote && note.Note <= MaxNote)
                    list.add(note);
            }
            return list;
        } else {
            // Monophonic: take the note in range with the lowest diff
            ArrayList<DspNote> best = new ArrayList<> ();
            if (notes.size() > 0) {
                // The sentinel has Note -1 and the largest float Diff. The strict comparison keeps
                // the first of equal Diffs, and if no note is in range the sentinel stays and
                // nothing is returned.
                DspNote bestNote = new DspNote(-1, Float.MAX_VALUE, 0, -1);
                for (DspNote note : notes) {
                    if (note.Note >= MinNote && note.Note <= MaxNote) {
                        if (note.Diff < bestNote.Diff) {
                            bestNote = note;
                        }
                    }
                }
                if (bestNote.Note != -1) {
                    best.add(bestNote);
                }
            }
            return best;
        }
    }

    // Take the difference between ref and the values shifted by the xcorr offset
    public static double[] DiffOffset(double[] ref, double[] values, int shift, boolean normalized) {

        // scale
        double maxRef = BaseUtils.MaxArray(ref);
        double maxValues = BaseUtils.MaxArray(values);

        int j;
        // The result has ref's length; position i compares ref[i] with values[i+shift]. When
        // normalized, each array is first divided by its BaseUtils.MaxArray result.
        double[] retval = new double[ref.length];
        for (int i = 0; i < retval.length; i++) {
            // Positions where values has no sample at i + shift stay 0.
            j = i + shift;
            if (j < 0 || j >= values.length)
                continue;
            else if (normalized)
                retval[i] = Math.abs(ref[i] / maxRef - values[j] / maxValues);
            else
                retval[i] = Math.abs(ref[i] - values[j]);
        }

        return retval;
    }


    /**
     * Shared by all callers and keyed by MIDI note; getMidiSpectra returns this same map object.
     */
    private static HashMap<Integer, double[]> mMidiSpectra = new HashMap<> ();

    public static void LoadSpectra(Context context, int refNote) {
        switch (refNote) {
            // Only notes 60 and 36 load; others are ignored. A failed load stores nothing, so a
            // later call retries.
            case 60: if (!mMidiSpectra.containsKey(60)) putSpectrum(60, LoadSpectrum(context, "Yamaha_C4.wav")); break;
            case 36: if (!mMidiSpectra.containsKey(36)) putSpectrum(36, LoadSpectrum(context, "Yamaha_C2.wav")); break;
        }
    }

    private static void putSpectrum(int note, double[] spectrum) {
        if (spectrum != null) mMidiSpectra.put(note, spectrum);
    }

    /**
     * Reads the named WAV at 48000 Hz and drops the first 0.1 s (4800 samples). It zero-pads the
     * rest into an array sized by BaseUtils.NearestPow2 and returns its Hann-windowed spectrum as
     * a normalized 168-point MIDI-scale array. Returns null after a toast when no samples are
     * read.
     */
    private static double[] LoadSpectrum(Context context, String audioFile) {
        int sampleRate = 48000;

        // Skip the first 0.1 second of the samples
        double startTimeSec = 0.1;

        // Load the samples
        LazyLoadWavData audioData = new LazyLoadWavData(context, audioFile, 1.0f, sampleRate);
        short[] objectSamples = audioData.getSamples();

        // Verify wav
        if (objectSamples == null) {
            Toast.makeText(context, "Failed to read DSP reference data. Dictate function will not work.", Toast.LENGTH_LONG).show();
            return null;
        }

        // The copy starts at the front of s, so the padding zeros sit at the end.
        int slice_offset = (int) Math.round(sampleRate * startTimeSec);
        short[] s = new short[BaseUtils.NearestPow2(objectSamples.length)];
        System.arraycopy(objectSamples, slice_offset, s, 0, objectSamples.length - slice_offset);
        FrequencyResponse resp = Dsp.GetFrequencies(s, sampleRate, false, new HannWindow());

        // scale
        double[] resp_midi_scale = resp.toMidiScale(168, Interpolation);
        normalize(resp_midi_scale);

        return resp_midi_scale;
    }

    public static HashMap<Integer, double[]> getMidiSpectra() {
        return mMidiSpectra;
    }

    /**
     * Returns the loaded key closest to x, or 60 when the map is empty; among equally close keys,
     * the first in the map's iteration order wins.
     */
    public static Integer NearestSpectrumReference(double x) {
        double dist = Double.MAX_VALUE;
        Integer retval = 60;
        for (Integer i : mMidiSpectra.keySet()) {
            if (Math.abs(i - x) < dist) {
                dist = Math.abs(i - x);
                retval = i;
            }
        }
        return retval;
    }

}
