/*
 * Swaps one set of notes for another by pairing a delete with an add.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public class ReplaceAction extends NoteTrackAction {

    DeleteAction mRemove;

    AddAction mAdd;

    public ReplaceAction(NoteTrack delta, NoteTrack oldDelta)
    {
        mAdd = new AddAction(delta);
        mRemove = new DeleteAction(oldDelta);
    }

    public void Do(NoteTrack notes)
    {
        mRemove.Do(notes);
        mAdd.Do(notes);
    }

    public void Undo(NoteTrack notes)
    {
        // Undo runs in reverse order: the added notes are removed first, then the old ones return.
        mAdd.Undo(notes);
        mRemove.Undo(notes);
    }
}
