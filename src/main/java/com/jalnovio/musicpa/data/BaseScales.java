/*
 * Builds a fixed list of twelve scales, each a SetOfKeys of semitone offsets from the root that
 * ends at the octave, 12. The names come either from an Android string array resource or from a
 * built-in English list. Both factories feed the one constructor, which reads names by position,
 * so the array must hold at least twelve entries in the order the scales are added.
 */
package com.jalnovio.musicpa.data;

import android.content.Context;

import com.britevio.musicpa.R;

import java.util.ArrayList;

public class BaseScales extends ArrayList<SetOfKeys> {
    private static final long serialVersionUID = 509709295167826961L;

    /**
     * The resource array's order must match the constructor's index order, or names end up on the
     * wrong scales.
     */
    public static BaseScales fromContext(Context ctx) {
        return new BaseScales(ctx.getResources().getStringArray(R.array.scale_array));
    }

    public static BaseScales english() {
        String[] names = new String[]{ "ionian", "dorian", "phrygian", "lydian", "mixolydian", "aeolian", "locrian",
                "melodic minor", "harmonic minor", "byzantine", "blues major", "blues minor"};
        return new BaseScales(names);
    }

    public BaseScales(String[] names) {
        add(new SetOfKeys(names[0], 0, 2, 4, 5, 7, 9, 11, 12));
        add(new SetOfKeys(names[1], 0, 2, 3, 5, 7, 9, 10, 12));
        add(new SetOfKeys(names[2], 0, 1, 3, 5, 7, 8, 10, 12));
        add(new SetOfKeys(names[3], 0, 2, 4, 6, 7, 9, 11, 12));
        add(new SetOfKeys(names[4], 0, 2, 4, 5, 7, 9, 10, 12));
        add(new SetOfKeys(names[5], 0, 2, 3, 5, 7, 8, 10, 12));
        add(new SetOfKeys(names[6], 0, 1, 3, 5, 6, 8, 10, 12));

        // Non-diatonic
        add(new SetOfKeys(names[7], 0,2,3,5, 7,9,11, 12));
        add(new SetOfKeys(names[8], 0,2,3,5, 7,8,11, 12));

        add(new SetOfKeys(names[9], 0,2,3,6, 7,8,11, 12));				// Byzantine
        // The two blues scales have seven offsets instead of eight, so scales in this list differ
        // in length.
        add(new SetOfKeys(names[10], 0,2,3,4, 7,9, 12));				// Blues Major
        add(new SetOfKeys(names[11], 0,3,5,6, 7,10, 12));				// Blues Minor
    }
 }
