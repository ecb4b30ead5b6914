/*
 * Pairs a recorded timed key with the values needed to draw it as a sheet note: an int position, a
 * note duration, a special-type code, a highlight flag and two bridge distances, all set once by
 * the constructor.
 */
package com.jalnovio.musicpa.data;

public class SheetNote {

    public TimedInstrumentKey	Original;
    public int					Position;
    public int					Special;
    public NoteDuration			Duration;
    public boolean				Highlighted;
    public float				BridgeFromDistance;
    public float				BridgeToDistance;

    public SheetNote(TimedInstrumentKey orig, int pos, NoteDuration dur, int type, boolean highlighted,
            float bridgeFromDistance, float bridgeToDistance) {
        this.Original = orig;
        this.Position = pos;
        this.Duration = dur;
        this.Special = type;
        this.Highlighted = highlighted;
        this.BridgeFromDistance = bridgeFromDistance;
        this.BridgeToDistance = bridgeToDistance;
    }
}
