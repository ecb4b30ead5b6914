/*
 * Holds one instrument key as a note number, an origin label and an optional comment.
 */
package com.jalnovio.musicpa.data;

public class InstrumentKey {

	public String Comment;
	public String Origin;
	public int Note;
	
	public InstrumentKey(int note, String origin) {
		this (note, origin,  null);
	}
	
	public InstrumentKey(int note, String origin, String comment) {
		Note = note;
		Origin = origin;
		Comment = comment;
	}

	/**
	 * Copies the three fields; the two strings are shared with key rather than duplicated.
	 */
	public InstrumentKey(InstrumentKey key) {
	    Note = key.Note;
	    Origin = key.Origin;
	    Comment = key.Comment;
	}
	
	public String toString() {
		// Null values print as the word null; for example, note 60 with origin x and no comment
		// gives "60 (x); null".
		return Integer.valueOf(Note).toString() + " (" + Origin + "); " + Comment;
	}
}
