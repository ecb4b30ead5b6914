/*
 * Applies an addition to a track and reverts it; Do keeps whatever addTimedKeys returns in mDelta,
 * so Undo removes exactly that result.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public class AddAction extends NoteTrackAction {

    NoteTrack mDelta;

    public AddAction(NoteTrack delta)
    {
        mDelta = delta;
    }

    @Override
    public void Do(NoteTrack notes)
    {
        mDelta = notes.addTimedKeys(mDelta, false);
    }

    @Override
    public void Undo(NoteTrack notes)
    {
        notes.removeTimedKeys(mDelta);
    }

}
