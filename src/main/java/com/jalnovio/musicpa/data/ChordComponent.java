/*
 * Describes one timed slice of a chord: a start, a duration and an optional array of key indices,
 * where null means all keys. ChordSchema.toNoteTrack scales start and duration by the owning
 * element's duration. parse and toString(separator) round-trip the fields as start, duration and
 * then indices, each followed by the separator.
 */
package com.jalnovio.musicpa.data;

public class ChordComponent  {
    public float Start;
    public float Duration;
    public int[] Subset;

    public ChordComponent() {
        this (0.0f, 1.0f, null);
    }

    public ChordComponent(float start, float duration) {
        Start = start;
        Duration = duration;
        Subset = null;
    }

    public ChordComponent(float start, float duration, int ... subset) {
        Start = start;
        Duration = duration;
        Subset = subset;
    }

    /**
     * Clones the index array so that a copy and its source can be edited independently.
     */
    public ChordComponent(ChordComponent elem) {
        Start = elem.Start;
        Duration = elem.Duration;
        if (elem.Subset == null)
            Subset = null;
        else
            Subset = elem.Subset.clone();
    }

    /**
     * Needs at least two fields; with exactly two, Subset stays null. For example "0.5:0.25:0:2"
     * with ":" gives start 0.5, duration 0.25 and Subset {0, 2}. The trailing separator that
     * toString writes yields no extra field because split drops trailing empty strings. The
     * separator is a regular expression.
     */
    public static ChordComponent parse(String value, String separator) {
        String[] split = value.split(separator);
        Float start, dur;
        start = Float.parseFloat(split[0]);
        dur = Float.parseFloat(split[1]);
        ChordComponent retval;
        if (split.length == 2) {
            retval = new ChordComponent(start, dur, null);
        } else {
            int[] indices = new int[split.length-2];
            for (int i=0; i < split.length-2; ++i) {
                indices[i] = Integer.parseInt(split[i+2]);
            }
            retval = new ChordComponent(start, dur, indices);
        }
        return retval;
    }

    public String toString(String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(Start).append(separator).append(Duration).append(separator);
        if (Subset != null) {
            for (int i : Subset) {
                sb.append(i).append(separator);
            }
        }
        return sb.toString();
    }
}
