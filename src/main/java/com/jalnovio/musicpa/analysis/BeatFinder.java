package com.jalnovio.musicpa.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

//
// Protocol for finding peaks in the spectrum of an audio signal.
// The signal is first divided into several bands of frequency ranges.
// FFT is then used to extract only those components in the specific
// frequency bands.  The rising differences of the envelope of each
// extracted waveform are then found, and those above a threshold are
// kept as peaks.
//
public class BeatFinder {

    // Defaults for frequency range pairs.  Hard coded Arrays.
    public static FreqRange[] DefaultFreqRanges = new FreqRange[] {
            new FreqRange(  0,  200),
            new FreqRange(200,  400),
            new FreqRange(400,  800),
            new FreqRange(800, 1600),
            new FreqRange(1600, 3200)
    };

    // Members
    FreqRange[] mFreqRanges = DefaultFreqRanges;
    double mRelativePeakThreshold = 0.5;

    // CTOR
    public BeatFinder(FreqRange[] ranges, double relativePeakThreshold) {
        // The array is stored as given, not copied; the single-argument constructor shares the
        // static DefaultFreqRanges array.
        mFreqRanges = ranges;
        mRelativePeakThreshold = relativePeakThreshold;
    }

    public BeatFinder(double relativePeakThreshold) {
        this(DefaultFreqRanges, relativePeakThreshold);
    }


    //
    // Performs an FFT to extract different frequency ranges,
    // then finds the peaks in each range,
    // then sums all peaks and their weights to find the overall peak
    // confidence values.
    //
    // The final array returned is sorted by index:
    public ArrayList<Peak> findPeaks(short[] data, int sampleRate, int startIndex, int endIndex) {
        HashMap<FreqRange, double[]> mFilterBank = new HashMap <>();
        HashMap<FreqRange, ArrayList<Peak>> mPeaks = new HashMap <>();
        // FFT only accepts power-of-two lengths, so the window is zero-padded. For example,
        // startIndex 0 and endIndex 1000 give 1001 samples and size 1024.
        int size = nextPow(endIndex - startIndex + 1);
        double[] re = new double[size];
        double[] im = new double[size];
        // endIndex itself is not copied, and copying stops at the end of data; the rest of re
        // stays zero.
        for (int i = startIndex; i < endIndex && i < data.length; i++) {
            re[i - startIndex] = data[i];
        }

        // Extract the frequencies into arrays
        try {
            FastFourierTransform.FFT(re, im, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Lower ranges weigh more. With five ranges the integer weights are 5, 2, 1, 0, 0, so the
        // two highest default ranges add no confidence.
        int weight = mFreqRanges.length;
        for (FreqRange freqRange : mFreqRanges) {
            try {
                // extractFreqRange works on copies, so re and im stay unchanged for the next
                // range.
                mFilterBank.put(freqRange, extractFreqRange(sampleRate, freqRange.Lo, freqRange.Hi, re, im));
                ArrayList<Peak> peaks = findPeaks(mFilterBank.get(freqRange), sampleRate, mRelativePeakThreshold);
                for (Peak peak : peaks) {
                    peak.Confidence *= weight;
                }
                mPeaks.put(freqRange, peaks);
            } catch (Exception e) {
                e.printStackTrace();
            }
            weight /= 2;
        }

        // Calculate a match threshold based on sample rate (how much of a difference in samples does it take
        // to make two peaks considered different?)
        double minInterval = sampleRate * 0.0625;

        // Merge the weighted peaks of all ranges into one list, summing the confidence of close peaks
        ArrayList<Peak> weightedPeaks = new ArrayList <> ();
        // HashMap iteration order is unspecified, and a merged peak keeps the Index of the peak
        // that created it, so range order decides that Index.
        for (FreqRange freqRange : mPeaks.keySet()) {
            ArrayList<Peak> peaks = mPeaks.get(freqRange);
            for (Peak peak : peaks) {
                boolean found = false;
                for (Peak existingPeak : weightedPeaks) {
                    // Each peak is matched against a merged peak's first Index, not a running
                    // average. At 44100 Hz, minInterval is 2756.25 samples (1/16 s).
                    if (Math.abs(existingPeak.Index - peak.Index) < minInterval) {
                        existingPeak.Confidence += peak.Confidence;
                        found = true;
                        break;
                    }
                }
                // A copy is added, so summing into weightedPeaks never changes the per-range
                // peaks.
                if (!found) {
                    // add a peak
                    weightedPeaks.add(new Peak(peak.Index, peak.Confidence));
                }
            }
        }

        // Sort by index
        Collections.sort(weightedPeaks, new Comparator<Peak>() {
            @Override
            public int compare(Peak lhs, Peak rhs) {
                return ((Double) lhs.Index).compareTo( (Double) rhs.Index);
            }
        });

        return weightedPeaks;
    }


    //
    // Find peaks in the rising differences of the waveform envelope.
    //
    public ArrayList<Peak> findPeaks(double[] ddata, int sampleRate, double relativeThreshold) {

        // Resample the envelope to 40 values per second, keeping the maximum magnitude of each step.
        int step = sampleRate / 40;
        // A trailing part shorter than one step is dropped. A sampleRate below 40 makes step 0 and
        // the division throws. Input shorter than one step leaves resampled empty, and the
        // differential size becomes -1.
        double[] resampled = new double[ddata.length / step];
        for (int i = 0; i < resampled.length; i++) {
            for (int j = 0; j < step; j++) {
                resampled[i] = Math.max(resampled[i], Math.abs(ddata[i * step + j]));
            }
        }

        // Get the differential of the envelope, keeping only the increases.
        double[] differential = new double[resampled.length - 1];
        for (int i = 0; i < differential.length; i++) {
            double diff = resampled[i + 1] - resampled[i];
            if (diff > 0)
                differential[i] = diff;
        }

        // Find peaks: Find the peak amplitude so we can selectively use peaks
        double max = 0;
        // If the envelope never rises, max stays 0 and no value passes the threshold, so val/max
        // is never reached.
        for (int i = 0; i < differential.length; i++) if (Math.abs(differential[i]) > max) max = Math.abs(differential[i]);
        double threshold = max * relativeThreshold;
        ArrayList<Peak> peaks = new ArrayList <>();
        for (int i = 0; i < differential.length; i++) {
            double val = Math.abs(differential[i]);
            // The test is strictly greater, so confidence lies in (relativeThreshold, 1]. The
            // Index is in input samples at the start of the rising step; i = 3 at 44100 Hz gives
            // 3306.
            if (val > threshold)
                peaks.add(new Peak(i * step, val/max));
        }

        return peaks;
    }


    //
    // Utility method: Returns an array for an input re and im correllating to frequency values in a desired range.
    //
    private double[] extractFreqRange(int sampleRate, double lo, double hi, double[] re, double[] im) throws Exception {
        // Create new arrays for this range
        double[] fre = new double[re.length];
        double[] fim = new double[im.length];

        // Populate new arrays from re and im depending on inclusion criteria
        for (int i = 0; i < re.length; i++) {
            // With 1024 points at 44100 Hz, each bin spans about 43.07 Hz.
            double f = (double) i * sampleRate / re.length;
            // Both ends are inclusive, so a bin exactly on a shared edge such as 200 Hz lands in
            // both neighbouring ranges.
            if (f >= lo && f <= hi) {
                fre[i] = re[i];
                fim[i] = im[i];
            }
        }

        // Inverse FFT to get the waveform containing only the selected range
        FastFourierTransform.FFT(fre, fim, true);

        return fre;
    }


    /**
     * The search starts from exponent 1, so the result is never below 2; 1024 stays 1024 and 1025
     * gives 2048.
     */
    private int nextPow(int length) {
        // Get a power of two >= length
        int nextPow = 1;
        while (Math.pow(2.0, (double) nextPow) < length) nextPow++;
        nextPow = (int) Math.pow(2.0, nextPow);
        return nextPow;
    }

}
