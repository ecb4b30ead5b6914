/*
 * Changes a note's length by moving its stop while keeping its start, and restores it later.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

public class ResizeAction extends NoteTrackAction {

    double mOldDuration;

    int mKeyIdx;

    double mNewDuration;

    public ResizeAction(int noteIdx, double newDuration)
    {
        mKeyIdx = noteIdx;
        mNewDuration = newDuration;
    }

    @Override
    public void Do(NoteTrack notes)
    {
        TimedInstrumentKey note = notes.get(mKeyIdx);
        mOldDuration = note.getDuration();
        // For example, a start of 2.0 with a new duration of 0.5 gives a stop of 2.5.
        note.stop = note.start + mNewDuration;
    }

    @Override
    public void Undo(NoteTrack notes)
    {
        TimedInstrumentKey note = notes.get(mKeyIdx);
        // Saving the current length here lets a later Do reapply it.
        mNewDuration = note.getDuration();
        note.stop = note.start + mOldDuration;
    }
}
