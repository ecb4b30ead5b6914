/*
 * Gives the note at an index new start and stop times, then re-sorts the track.
 */
package com.jalnovio.musicpa.data.UndoRedo;

import com.jalnovio.musicpa.data.NoteTrack;

public class MoveNoteAction extends NoteTrackAction {

    private final int mNoteIdx;
    private final double mNewStart;
    private final double mNewStop;

    public MoveNoteAction(int noteIdx, double newStart, double newStop)
    {
        mNoteIdx = noteIdx;
        mNewStart = newStart;
        mNewStop = newStop;
    }

    @Override
    public void Do(NoteTrack notes)
    {
        notes.get(mNoteIdx).start = mNewStart;
        notes.get(mNoteIdx).stop = mNewStop;

        // Sorting runs after both times are set, so the moved note may end up at a different
        // index.
        notes.sort();

    }

    @Override
    public void Undo(NoteTrack notes)
    {
    }

}
