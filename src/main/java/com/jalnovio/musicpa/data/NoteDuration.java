/*
 * Record with public fields describing one note length: a duration, a separate duration for
 * positioning, and drawing details such as bullet style, stem, dot, flag count and the Three flag.
 */
package com.jalnovio.musicpa.data;

public class NoteDuration {
    public enum BulletStyle { HalfBeat, OneBeat, TwoBeats, FourBeats }
    /**
     * All fields are public and mutable, so whether two objects are equal can change after they
     * are built.
     */
    public int ID;
    public double Duration;
    public double DurationForPositioning;
    public BulletStyle BulletStyle;
    public boolean Stem, Dot;
    public int NumFlags;
    public boolean Three;

    public NoteDuration(int id, double duration, double durationForPositioning, BulletStyle bulletStyle, boolean stem, boolean dot, int numFlags, boolean three) {
        ID = id;
        Duration = duration;
        DurationForPositioning = durationForPositioning;
        BulletStyle = bulletStyle;
        Stem = stem;
        Dot = dot;
        NumFlags = numFlags;
        Three = three;
    } // NoteDuration

    /**
     * Equal only when all eight fields match, with the doubles compared by ==. Null or an object
     * of another type gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean bRes = false;
        // Check if it's safe to convert
        if (o != null && o instanceof NoteDuration) {
            NoteDuration nd = (NoteDuration)o;
            // Compare all fields
            bRes = ID == nd.ID &&
                    Duration == nd.Duration &&
                    DurationForPositioning == nd.DurationForPositioning &&
                    BulletStyle == nd.BulletStyle &&
                    Stem == nd.Stem &&
                    Dot == nd.Dot &&
                    NumFlags == nd.NumFlags &&
                    Three == nd.Three;
        } // if
        return bRes;
    } // equals
} // NoteDuration
