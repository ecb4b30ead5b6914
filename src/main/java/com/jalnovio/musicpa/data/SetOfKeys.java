/*
 * Holds a named list of integer key numbers on the MIDI scale, where 69 is 440 Hz and each step is
 * one semitone, and derives new sets from it. Transpose, ShiftToOctave, Modulo, insert and
 * ShiftHighestTo each build and return a new set and leave this one unchanged. The static helpers
 * convert between frequencies, key numbers, note names and octaves. The two-argument KeyToString
 * and KeyToUnicodeString take the flats-or-sharps choice from Settings.UseFlats().
 */
package com.jalnovio.musicpa.data;

import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class SetOfKeys extends ArrayList<Integer> {

	public static String[]	KeyNamesSharp			= new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#",
	        "A", "A#", "B" };															// 12
	public static String[]	KeyNamesFlats			= new String[] { "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab",
	        "A", "Bb", "B" };															// 12
	public static String[]	KeyNamesSharpUnicode	= new String[] { "C", "C\u266F", "D", "D\u266F", "E", "F",
	        "F\u266F", "G", "G\u266F", "A", "A\u266F", "B" };							// 12
	public static String[]	KeyNamesFlatsUnicode	= new String[] { "C", "D\u266D", "D", "E\u266D", "E", "F",
	        "G\u266D", "G", "A\u266D", "A", "B\u266D", "B" };							// 12

	private static final long	serialVersionUID	= 7318345893499468255L;

	String				mName;

	public SetOfKeys(String name) {
		super();
		this.mName = name;
	}

	public SetOfKeys(String name, int... keyIds) {
		super();
		this.mName = name;
		for (int id : keyIds)
			add(Integer.valueOf(id));
	}

	public SetOfKeys(String name, ArrayList<Integer> keys) {
		super(keys);
		this.mName = name;
	}

	public SetOfKeys(SetOfKeys other) {
		// Goes through the ArrayList-taking constructor, so the new set starts with the same
		// elements and name.
		this(other.mName, other);
	}

	public String getName() {
		return this.mName;
	}

	public SetOfKeys Transpose(int toneDistance) {
		// The name is kept, and each key is shifted by the same signed distance.
		SetOfKeys newKeys = new SetOfKeys(this.mName);
		for (int i = 0; i < size(); i++)
			newKeys.add(Integer.valueOf(get(i) + toneDistance));
		return newKeys;
	}

	public SetOfKeys Transpose(int toneDistance, String newName) {
		SetOfKeys retKeys = Transpose(toneDistance);
		retKeys.mName = newName;
		return retKeys;
	}

	public SetOfKeys ShiftToOctave(int octaveIdx) {
		SetOfKeys retval = null;
		if (size() > 0) {
			// Only the first key decides the shift. For example, first key 62 with octaveIdx 3
			// gives -12*5 + 48 = -12, so every key drops 12 and the first becomes 50, whose Octave
			// is 3.
			int toneDist = -12 * (get(0) / 12) + ((octaveIdx + 1) * 12);
			retval = this.Transpose(toneDist);
		} else
			retval = new SetOfKeys(this);
		return retval;
	}

	public SetOfKeys Modulo() {
		SetOfKeys newKeys = new SetOfKeys(this.mName);
		for (int i = 0; i < size(); i++)
			newKeys.add(Integer.valueOf(get(i) % 12));
		return newKeys;
	}

	public static int FromFreq(double freq) {
		// Rounds 69 + 12*log2(freq/440) to the nearest key; 261.63 Hz gives about -9.0 + 69 = 60.
		return (int) Math.round(12 * Math.log(freq / 440) / Math.log(2)) + 69;
	}

	public static double FromFreqAnalog(double freq) {
		// Non-positive frequencies give -1 instead of a log error; the result is not rounded.
		return (freq <= 0 ? -1 : 12 * Math.log(freq / 440) / Math.log(2) + 69);
	}

	public static int FromFreq(float freq) {
		return SetOfKeys.FromFreq((double) freq);
	}

	public static double ToFrequency(int keyNum) {
		// Inverse of FromFreq: key 60 gives 440 * 2^(-9/12), about 261.63 Hz.
		return 440 * Math.pow(2, (keyNum - 69) / 12.0);
	}

	public static String KeyToString(int key, boolean prependOctave) {
		return KeyToString(key, Settings.UseFlats(), prependOctave);
	}

	public static String KeyToUnicodeString(int key, boolean prependOctave) {
		return KeyToUnicodeString(key, Settings.UseFlats(), prependOctave);
	}

	public static String KeyName(int key, boolean useFlats) {
		String left = SetOfKeys.KeyWithPrefix(key, useFlats);
		return String.valueOf(left.charAt(0));
	}

	public static String Prefix(int key, boolean useFlats) {
		String left = SetOfKeys.KeyWithPrefix(key, useFlats);
		return (left.length() > 1 ? String.valueOf(left.charAt(1)) : "");
	}

	public static String PrefixToMusicXml(String prefix) {
		return (prefix == null || prefix.length() == 0) ? "" : (prefix.equals("b") ? "flat" : "sharp");
	}

	public static String KeyWithPrefix(int key, boolean useFlats) {
		// Adds octaves until the key is non-negative so the modulo indexes the 12-entry table; -1
		// becomes 11, which is "B".
		while (key < 0)
			key += 12;
		return (useFlats ? SetOfKeys.KeyNamesFlats[key % 12] : SetOfKeys.KeyNamesSharp[key % 12]);
	}

	public static int Octave(int key) {
		return (key / 12) - 1;
	}

	public static String KeyToString(int key, boolean useFlats, boolean prependOctave) {
		String retString;
		// The octave is taken before the key is normalised, using Java's truncating division: 60
		// gives "C4", and -1 gives octave 0 - 1 = -1.
		int octave = (key / 12) - 1;

		while (key < 0)
			key += 12;
		retString = (useFlats ? SetOfKeys.KeyNamesFlats[key % 12] : SetOfKeys.KeyNamesSharp[key % 12])
		        + (prependOctave ? octave : "");

		return retString;
	}

	public static String KeyToUnicodeString(int key, boolean useFlats, boolean prependOctave) {
		String retString;
		int octave = (key / 12) - 1;

		while (key < 0)
			key += 12;
		retString = (useFlats ? SetOfKeys.KeyNamesFlatsUnicode[key % 12] : SetOfKeys.KeyNamesSharpUnicode[key % 12])
		        + (prependOctave ? octave : "");

		return retString;
	}

	public boolean HasSameNotes(SetOfKeys keys) {
		// The check uses contains in both directions, so order and repeated keys do not matter.
		return ((IsSubsetOf(keys)) && (keys.IsSubsetOf(this)));
	}

	public boolean IsSubsetOf(SetOfKeys keys) {
		for (Integer key : this) {
			if (keys.contains(key) == false)
				return false;
		}
		return true;
	}

	public String toReadableString(boolean useFlats, boolean prependOctave) {
		String totalString = "";
		for (int key : this) {
			totalString += (SetOfKeys.KeyToString(key, useFlats, prependOctave) + " ");
		}
		return totalString;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public SetOfKeys insert(int index, int key) {
		SetOfKeys newSet = new SetOfKeys(this);
		// The key goes into a copy at the given list position, so later indices move up by one.
		newSet.add(index, key);
		return newSet;
	}

	// Moves every key into the octave that ends at the given key
	public SetOfKeys ShiftHighestTo(int key) {
		SetOfKeys retval = null;

		// Find closest note to key
		int closestKey = -1;
		int minDistance = Integer.MAX_VALUE;
		for (int midiCode : this) {
			// Each key is reduced to its pitch class and raised by octaves while it is 12 or more
			// below key. With key 64, 65 becomes 53 and 61 stays 61; a pitch class already above
			// key, as with key 3, stays where it is.
			midiCode = midiCode % 12;
			while (key - midiCode >= 12)
				midiCode += 12;
			int myDistance = Math.abs(midiCode - key);
			if (myDistance < minDistance) {
				minDistance = myDistance;
				closestKey = midiCode;
			}
		}

		// Shift based on this
		if (closestKey != -1) {
			retval = new SetOfKeys(getName());
			for (int midiCode : this) {
				midiCode = midiCode % 12;
				while (key - midiCode >= 12)
					midiCode += 12;
				retval.add(Integer.valueOf(midiCode));
			}
		}

		return retval;
	}

	public static int GetKeyIdxByString(String base) {
		int retval = -1;
		for (int idx = 0; idx < SetOfKeys.KeyNamesFlats.length; idx++) {

			// Either spelling matches, so "Db" and "C#" both give 1; an unknown name gives -1.
			if ((base.compareTo(SetOfKeys.KeyNamesFlats[idx]) == 0) ||
					(base.compareTo(SetOfKeys.KeyNamesSharp[idx]) == 0)) {
				retval = idx;
				break;
			}
		}
		return retval;
	}

	public InstrumentKeys ToInstrumentKeys(Object object) {
		InstrumentKeys retval = new InstrumentKeys(this.mName);
		for (int key : this)
			retval.add(key, (String) null);
		return retval;
	}

	public boolean containsModulo(int note) {
		// Compares pitch classes only; with the set {61}, note 73 matches because both are 1
		// modulo 12.
		return Modulo().contains(note % 12);
	}
}
