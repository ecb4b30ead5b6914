/*
 * Fixed table of chord types, each a SetOfKeys of semitone offsets above the root, named by its
 * chord symbol, with lookup by name. Offsets above 12 reach into the next octave, for example 14
 * for the ninth.
 */
package com.jalnovio.musicpa.data;

import java.util.ArrayList;

public class Chords extends ArrayList<SetOfKeys>
{
	private static final long serialVersionUID = 2759395714393596725L;

	public Chords()
	{
		add(new SetOfKeys("major",	0,4,7));
		add(new SetOfKeys("minor",	0,3,7));
		add(new SetOfKeys("7",		0,4,7,10));
		add(new SetOfKeys("m7",		0,3,7,10));
		add(new SetOfKeys("maj7",	0,4,7,11));
		add(new SetOfKeys("7b5",	0,4,6,10));
		add(new SetOfKeys("7#5",	0,4,8,10));
		add(new SetOfKeys("m7b5",	0,3,6,10));
		add(new SetOfKeys("7b9",	0,4,7,10,13));
		add(new SetOfKeys("6",		0,4,7,9));
		add(new SetOfKeys("m6",		0,3,7,9));
		add(new SetOfKeys("69",		0,4,7,9,14));
		add(new SetOfKeys("9",		0,4,7,10,14));
		add(new SetOfKeys("m9",		0,3,7,10,14));
		add(new SetOfKeys("maj9",	0,4,7,11,14));
		add(new SetOfKeys("add9",	0,4,7,14));
		add(new SetOfKeys("11",		0,4,7,10,14,17));
		add(new SetOfKeys("m11",	0,3,7,10,14,17));
		add(new SetOfKeys("maj11",	0,4,7,11,14,17));
		add(new SetOfKeys("13",		0,10,14,17,21));  // TODO: check
		add(new SetOfKeys("sus2",	0,2,7));
		add(new SetOfKeys("sus4",	0,5,7));
		add(new SetOfKeys("9sus4",	0,5,7,10,14));
		add(new SetOfKeys("dim",	0,3,6));
		add(new SetOfKeys("dim7",	0,3,6,9));
		add(new SetOfKeys("aug",	0,4,8));
	}

	/**
	 * Linear search for an exact, case-sensitive name match; returns the first match, or null when
	 * no chord has that name.
	 */
	public SetOfKeys GetChord(String name) {
        SetOfKeys retval = null;
        for (SetOfKeys k : this) {
			if (k.getName().equals(name)) {
                retval = k;
                break;
            }
		}
		return retval;
	}
};
