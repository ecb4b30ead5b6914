/*
 * Represents the C major key signature, which has no clef signs of its own. Every per-note query
 * is passed on to one of two registered C major variants, chosen at call time by the flats
 * setting. The static getEntries builds the list of signature names for display.
 */
package com.jalnovio.musicpa.data;

import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class CmajorKeySignature extends KeySignature {

	/**
	 * Both variants are looked up once, when the class initializes. Because each query checks
	 * Settings.UseFlats() again when it runs, a changed setting takes effect without building a
	 * new object.
	 */
	static KeySignature cMajorFlat = KeySignatures
			.get(KeySignatures.Signature.CmajorF);
	static KeySignature cMajorSharp = KeySignatures
			.get(KeySignatures.Signature.CmajorS);

	static String Major = "C";
	static String Minor = "A";

	@Override
	public String getMajor() {
		return Major;
	}

	@Override
	public String getMinor() {
		return Minor;
	}

	@Override
	public KeySignatures.Signature getSignature() {
		return KeySignatures.Signature.Cmajor;
	}

	@Override
	public int[] getGClefSigns() {
		// C major carries no accidentals on either clef, so both clef methods return empty arrays
		// rather than null.
		return new int[0];
	}

	@Override
	public int[] getFClefSigns() {
		return new int[0];
	}

	@Override
	public boolean isSharp(int key) {
		if (Settings.UseFlats()) {
			return cMajorFlat.isSharp(key);
		} else {
			return cMajorSharp.isSharp(key);
		}
	}

	@Override
	public boolean isFlat(int key) {
		if (Settings.UseFlats()) {
			return cMajorFlat.isFlat(key);
		} else {
			return cMajorSharp.isFlat(key);
		}
	}

	@Override
	public boolean isNeutral(int key) {
		if (Settings.UseFlats()) {
			return cMajorFlat.isNeutral(key);
		} else {
			return cMajorSharp.isNeutral(key);
		}
	}

	@Override
	public int getPosition(int key) {
		if (Settings.UseFlats()) {
			return cMajorFlat.getPosition(key);
		} else {
			return cMajorSharp.getPosition(key);
		}
	}

	@Override
	public boolean isSharpSignature() {
		// This follows the same setting as the delegating queries, so it reports sharp exactly
		// when the sharp variant is answering them.
		return !Settings.UseFlats();
	}

	public static ArrayList<String> getEntries() {
		ArrayList<String> retval = new ArrayList<String>();
		KeySignatures.Signature[] keySignatures = KeySignatures.Signature
				.values();

		// The free version is limited to a fixed list of six signatures. That list already leaves
		// out both C major variants.
		if (Settings.isFreeVersion()) {
			keySignatures = new KeySignatures.Signature[] {
					KeySignatures.Signature.Cmajor,
					KeySignatures.Signature.Gmajor,
					KeySignatures.Signature.Ebmajor,
					KeySignatures.Signature.Fmajor,
					KeySignatures.Signature.Dmajor,
					KeySignatures.Signature.Fsmajor };
		}

		for (KeySignatures.Signature sig : keySignatures) {
			// CmajorF and CmajorS are skipped so that C major appears once in the list, through
			// Cmajor's own entry.
			if (!sig.equals(KeySignatures.Signature.CmajorF)
					&& !sig.equals(KeySignatures.Signature.CmajorS)) {
				retval.add(KeySignatures.get(sig).toString());
			}
		}

		return retval;
	}
}
