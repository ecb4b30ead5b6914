/*
 * Estimates tempo from the onset peaks of a BeatFinder built with a 0.4 relative threshold. It
 * histograms the gaps between consecutive peaks and turns the most frequent gap into beats per
 * minute.
 */
package com.jalnovio.musicpa.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BpmDetector {

    //
    // Members
    //
    BeatFinder mBeatFinder;

    public BpmDetector() {
        this(BeatFinder.DefaultFreqRanges);
    }

    public BpmDetector(FreqRange[] freqRanges) {
        // Each band keeps peaks whose envelope rise is above 0.4 of that band's largest rise.
        mBeatFinder = new BeatFinder(freqRanges, 0.4);
    }

    public double detectBpm(short[] data, int sampleRate, int startIndex, int endIndex) {

        // Get peaks from BeatFinder
        ArrayList<Peak> peaks = mBeatFinder.findPeaks(data, sampleRate, startIndex, endIndex);

        // Common period between all beats (i.e. what is the histogram of all intervals?)
        ArrayList<HistogramValue> intervalHistogram = new ArrayList <>();
        // BeatFinder returns peaks sorted by index, so each interval is the positive gap in
        // samples between consecutive onsets.
        for (int i = 1; i < peaks.size(); i++) {
            double interval = (peaks.get(i).Index - peaks.get(i-1).Index);
            boolean found = false;
            for (HistogramValue v : intervalHistogram) {
                // An interval adds to every bin within sampleRate/40 samples (integer division);
                // at 44100 Hz that tolerance is 1102 samples.
                if (Math.abs(v.Index - interval) < sampleRate / 40) {
                    v.Count++;
                    found = true;
                }
            }
            int minBpm = 40, maxBpm = 240;
            double minExpectedInterval = (60.0 / maxBpm) * sampleRate;
            double maxExpectedInterval = (60.0 / minBpm) * sampleRate;
            // Only an interval that matched no bin opens a new one, and only if it lies strictly
            // between 0.25 s and 1.5 s of samples (240 and 40 BPM); at 44100 Hz that is 11025 to
            // 66150.
            if (!found && interval > minExpectedInterval && interval < maxExpectedInterval) {
                intervalHistogram.add(new HistogramValue(interval, 1));
            }
        }

        // Sort beats by count
        Collections.sort(intervalHistogram, new Comparator<HistogramValue>() {
            @Override
            public int compare(HistogramValue lhs, HistogramValue rhs) {
                // Sorts descending by count; Collections.sort is stable, so equal counts keep
                // their first-seen order.
                return rhs.Count.compareTo(lhs.Count);
            }
        });

        // Calculate Bpm
        double bpm;
        if (intervalHistogram.size() > 0) {
            // The top bin's interval becomes the tempo: 22050 samples at 44100 Hz is 0.5 s, giving
            // 120 BPM.
            double interval = intervalHistogram.get(0).Index;
            bpm = (double) 60 / (interval / (double) sampleRate);
        } else {
            // Reached with fewer than two peaks or when no interval fell in range.
            bpm = 0;
        }

        return bpm;
    }


    //
    // Inner class for processing
    //
    static class HistogramValue {
        /**
         * Holds the interval of the gap that opened the bin; later matches only raise Count.
         */
        public Double Index;
        public Integer Count;
        public HistogramValue(double index, int count) {
            Index = index;
            Count = count;
        }
    }

}
