package com.jalnovio.musicpa.analysis;

import com.jalnovio.base.PointD;

import java.util.ArrayList;

/**
 * Everything behind one plot: raw points, frequency response and any notes detected from them.
 */
public class ResponsePackage {
    // Input data for the plot
    public PointD[] Data;
    public FrequencyResponse Frequencies;

    public enum Type {None, Scope, Frequency, XCorr};

    /**
     * Used to force minimum and maximum values on the plot
     */
    public double ForcedMin = Double.NaN,
                  ForcedMax = Double.NaN;

    /**
     * When the data is yielded from a frequency analysis, notes from the detection
     */
    public ArrayList<Dsp.DspNote> DetectedNotes = new ArrayList<Dsp.DspNote>();
    public boolean IsNote = false;
}
