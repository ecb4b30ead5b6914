/*
 * Wraps a fixed-size array of points, with x used as frequency and y as magnitude, that callers
 * fill by index through set. Views are derived from it: the largest point overall or within a
 * band, the local peaks above a floor, and a resampling onto a MIDI note scale. toMidiScale maps
 * each x to a fractional note with SetOfKeys.FromFreqAnalog, then samples that curve at evenly
 * spaced note positions by linear interpolation.
 */
package com.jalnovio.musicpa.analysis;

import com.jalnovio.base.PointD;
import com.jalnovio.musicpa.data.SetOfKeys;

import java.util.ArrayList;

/**
 * Adaptor for DFT results
 */
public class FrequencyResponse {

    /**
     * Slots stay null until set, and every query reads p.x or p.y, so callers fill every index
     * before querying.
     */
    PointD[] mPoints = null;

    public FrequencyResponse(int size) {
        mPoints = new PointD[size];
    }

    public double[] toMidiScale(int maxMidi, int valuesPerNote) {
        PointD[] pnts = new PointD[mPoints.length];
        for(int i = 0; i < mPoints.length; i++) {
            PointD p = mPoints[i];
            pnts[i] = new PointD(SetOfKeys.FromFreqAnalog(p.x), p.y);
        }

        // Output index i stands for note i / valuesPerNote; e.g. maxMidi 168 and valuesPerNote 4
        // give 672 values, with index 242 at note 60.5.
        double[] retval = new double[maxMidi * valuesPerNote];

        for(int i = 0; i < retval.length; i++) {
            retval[i] = Lerp((double) i / valuesPerNote, pnts);
        }
        return retval;
    }

    /**
     * Returns 0 below the first point and at or past the last point, where no later x exceeds the
     * input. Otherwise it interpolates from the predecessor of the first point whose x exceeds the
     * input, so points must ascend in x.
     */
    private double Lerp(double x, PointD[] pnts) {
        double retval = 0.0;

        if(x < pnts[0].x) return retval;

        for(int i = 1; i < pnts.length; i++) {
            if(pnts[i].x > x) {
                retval = Lerp(pnts[i - 1], pnts[i], x - pnts[i - 1].x);
                break;
            }
        }

        return retval;
    }

    private double Lerp(PointD val1, PointD val2, double offset) {
        // The offset is measured from val1.x; e.g. points (60,1) and (61,3) with offset 0.25 give
        // 1 + 2 * 0.25 = 1.5.
        return val1.y + (val2.y - val1.y) * (offset / (val2.x - val1.x));
    }

    public void set(int idx, PointD pnt) {
        mPoints[idx] = pnt;
    }

    public int size() {
        return mPoints.length;
    }

    public PointD get(int idx) {
        return mPoints[idx];
    }

    public PointD max() {
        // The start value lies below any real magnitude, so an empty array returns (0,
        // -Double.MAX_VALUE), and the strict comparison keeps the earliest of tied maxima.
        PointD max = new PointD(0, -Double.MAX_VALUE);
        for(PointD p : mPoints) {
            if(p.y > max.y) max = p;
        }
        return max;
    }

    public PointD max(double mn, double mx) {
        PointD max = new PointD(0, -Double.MAX_VALUE);
        for(PointD p : mPoints) {
            // Both band limits are inclusive; if no point lies in [mn, mx], the starting value is
            // returned.
            if(p.x >= mn && p.x <= mx && p.y > max.y) max = p;
        }
        return max;
    }

    public PointD firstPeak(float minValue) {
        ArrayList<PointD> peaks = getPeaks(minValue);
        // Peaks come in index order, so this is the lowest-frequency peak, or (0,0) when none
        // qualifies.
        return peaks.size() > 0 ? peaks.get(0) : new PointD(0,0);
    }

    public ArrayList<PointD> getPeaks(float minValue) {
        ArrayList<PointD> peaks = new ArrayList<>();
        // Both end points are skipped because a peak needs a neighbour on each side; the
        // comparisons are strict, so flat tops never count.
        for(int i = 1; i < mPoints.length - 1; i++) {
            if(mPoints[i].y > mPoints[i - 1].y &&
                    mPoints[i].y > mPoints[i + 1].y &&
                    mPoints[i].y > minValue)
                peaks.add(mPoints[i]);
        }

        return peaks;
    }
}
