/*
 * Spinner over a shared static table of five chord durations, 1, 2, 4, 8 and 16, each stored as a
 * NoteDuration whose ordinal is its list position. Lookups go either from an ordinal to its entry
 * or from any duration to the nearest entry.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteDuration.BulletStyle;

import java.util.ArrayList;

public class ChordDurationSpinner extends SimpleSpinner {
    static ArrayList<NoteDuration> mEntries = new ArrayList<NoteDuration>();

    static {
        // Static initializers run in text order, so mEntries exists before these calls; addEntry
        // passes the current list size as the ordinal, giving 0 to 4.
        addEntry(1, 1, BulletStyle.OneBeat, true, false, 0, 1,false);
        addEntry(2, 2, BulletStyle.TwoBeats, true, false, 0, 1,false);
        addEntry(4, 4, BulletStyle.FourBeats, false, false, 0, 1,false);
        addEntry(8, 8, BulletStyle.FourBeats, false, false, 0, 1,false);
        addEntry(16,16, BulletStyle.FourBeats, false, false, 0, 1,false);
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public static ArrayList<NoteDuration> getDurations(){
        return mEntries;
    }

    private static void addEntry(double duration, double durForPos, NoteDuration.BulletStyle bullet, boolean stem, boolean dot, int flags, int maxSegmentLength,boolean triplet) {
        mEntries.add(new NoteDuration(mEntries.size(), duration, durForPos, bullet, stem, dot, flags,triplet));
    }

    public ChordDurationSpinner(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Picks the entry with the smallest absolute difference; the strict comparison keeps the
     * earlier entry on ties, so 3 maps to ordinal 1 (duration 2) and 100 maps to 4.
     */
    public static int DurationToOrdinal(double duration) {
        double smallest = Double.MAX_VALUE;
        int retval = 5;
        for (int idx = 0; idx < mEntries.size(); idx++) {
            NoteDuration note = mEntries.get(idx);
            if (Math.abs(note.Duration - duration) < smallest) {
                retval = idx;
                smallest = Math.abs(note.Duration - duration);
            }
        }
        return retval;
    }

    public static NoteDuration DurationToDurationStyle(double duration){
        return mEntries.get(DurationToOrdinal(duration));
    }

    /**
     * An idx outside 0 to 4 throws IndexOutOfBoundsException from ArrayList.get.
     */
    public static NoteDuration DurationStyleFromOrdinal(int idx){
        return mEntries.get(idx);
    }
}
