/*
 * Holds at most one copied NoteTrack and decides where it may be pasted: drum material only onto
 * drums, and other material only onto non-drum instruments.
 */
package com.jalnovio.musicpa.data;

import com.britevio.musicpa.Settings;

public class Clipboard {
	NoteTrack mNoteTrack; 
	
	public void setNoteBar(NoteTrack b) { mNoteTrack = b; };
	public NoteTrack getNoteBar() { return mNoteTrack; };
	public void clear() { mNoteTrack = null; }
	/**
	 * An empty track counts as no data.
	 */
	public boolean hasData()  { return mNoteTrack != null && !mNoteTrack.isEmpty(); }
	
	public boolean canPasteTo(Settings.Instrument instr) {
        return hasData() &&
                ((instr == Settings.Instrument.Drums) == (mNoteTrack.getInstrument().getType() == Settings.Instrument.Drums));
    }
}
