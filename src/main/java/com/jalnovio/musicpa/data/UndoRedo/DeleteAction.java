/*
 * Removes a set of notes from a track in Do and adds the same set back in Undo, ignoring what
 * addTimedKeys returns.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public class DeleteAction extends NoteTrackAction {


    NoteTrack mDelta;

    public DeleteAction(NoteTrack delta)
    {
        mDelta = delta;
    }

    @Override
    public void Do(NoteTrack notes)
    {
       notes.removeTimedKeys(mDelta);
    }

    @Override
    public void Undo(NoteTrack notes)
    {
        notes.addTimedKeys(mDelta, false);
    }
}
