/*
 * Contract for views that take a note track, return its timed keys as a list, and carry an integer
 * index.
 */
package com.jalnovio.musicpa.sheetview;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.ArrayList;

public interface INotesView
{
	void setNotes(NoteTrack notes);

	ArrayList<TimedInstrumentKey> getNotes();
	
	void setIndex(int index);
	int getIndex();

}
