/*
 * Base for undoable track edits: Do changes the given track and Undo reverts it.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public abstract class NoteTrackAction {

    public abstract void Do(NoteTrack timedKeys);

    public abstract void Undo(NoteTrack timedKeys);
}
