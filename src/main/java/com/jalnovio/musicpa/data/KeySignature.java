/*
 * Represents a key signature as per-note tables indexed by key % 12. The tables give each pitch
 * class an accidental type and a position, alongside major and minor names and the signs for each
 * clef. Equality depends on the signature identifier alone.
 */
package com.jalnovio.musicpa.data;

public class KeySignature {

	// Null constructor for CmajorKeySignature
	protected KeySignature() {}
	
	public KeySignature(KeySignatures.Signature sig, String major, String minor,
			T[] keySigns, int[] positions, int[] gClefSigns, int[] fClefSigns,
			boolean sharp) {
		this.sig = sig;
		this.major = major;
		this.minor = minor;
		this.keySigns = keySigns;
		this.positions = positions;
		this.gClefSigns = gClefSigns;
		this.fClefSigns = fClefSigns;
		this.sharp = sharp;
	}

	/**
	 * Two signatures are equal when their Signature values match; names and tables are not
	 * compared.
	 */
	public boolean equals(Object other) {
		return other instanceof KeySignature
				&& getSignature().equals(
						((KeySignature) other).getSignature());
	}
	
	public KeySignatures.Signature getSignature() {
		return sig;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public String toString() {
		return getMajor() + " Major";
	}
	
	public int[] getGClefSigns() {
		return gClefSigns;
	}

	public int[] getFClefSigns() {
		return fClefSigns;
	}
	
	public boolean isSharp(int key) {
		// Every per-note lookup uses key % 12. For example, key 61 reads index 1, so the tables
		// need at least 12 entries, and a negative key gives a negative index and throws.
		return keySigns[key % 12] == T.S;
	}

	public boolean isFlat(int key) {
		return keySigns[key % 12] == T.F;
	}

	public boolean isNeutral(int key) {
		return keySigns[key % 12] == T.N;
	}

	public int getPosition(int key) {
		return positions[key % 12];
	}
	
	public boolean isSharpSignature() {
		return sharp;
	}
	
	KeySignatures.Signature sig;
	String major;
	String minor;
	T[] keySigns;
	int[] positions;
	int[] gClefSigns;
	int[] fClefSigns;
	boolean sharp;
	
	/**
	 * S, F and N are tested by the three queries above. L is not checked by any of them, so a note
	 * marked L answers false to all three.
	 */
	public enum T { L, S, F, N };
}
