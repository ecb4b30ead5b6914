/*
 * Sets the comment of one note, found by index, and restores it. Do saves the current comment
 * before overwriting it, so each redo captures it again; the index must point to the same note at
 * Do and Undo.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public class AnnotateAction extends NoteTrackAction {
    private final int mNoteIndex;
    private final String mComment;

    private String mPrevComment;

    public AnnotateAction(int noteIndex, String description)
    {
        mNoteIndex = noteIndex;
        mComment = description;
    }
    @Override
    public void Do(NoteTrack notes)
    {
        mPrevComment = notes.get(mNoteIndex).Comment;
        notes.get(mNoteIndex).Comment = mComment;
    }

    @Override
    public void Undo(NoteTrack notes)
    {
        notes.get(mNoteIndex).Comment = mPrevComment;
    }

}
