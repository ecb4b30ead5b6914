/*
 * Holds a time signature with the tick range it covers, from StartTick up to StopTick.
 */
package com.leff.midi.util;

import com.jalnovio.musicpa.data.TimeSignature;

public class SectionDef {

    public TimeSignature TimeSignature;
    public int StartTick;
    public int StopTick;

    public SectionDef(TimeSignature ts, int start, int stop) {
        TimeSignature = ts;
        StartTick = start;
        StopTick = stop;
    }
}
