/*
 * Changes the pitch of the note at a fixed index and restores it later.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

public class ChangePitchAction extends NoteTrackAction {

    int mOldPitch;

    int mKeyIdx;

    int mNewPitch;

    public ChangePitchAction(int noteIdx, int newPitch)
    {
        mKeyIdx = noteIdx;
        mNewPitch = newPitch;
    }

    @Override
    public void Do(NoteTrack notes)
    {
        TimedInstrumentKey note = notes.get(mKeyIdx);
        mOldPitch = note.Note;
        note.Note = mNewPitch;
    }

    @Override
    public void Undo(NoteTrack notes)
    {
        TimedInstrumentKey note = notes.get(mKeyIdx);
        // Saving the current pitch here lets a later Do reapply whatever pitch the note held at
        // undo time, while Do reads the old pitch again.
        mNewPitch = note.Note;
        note.Note = mOldPitch;
    }
}
