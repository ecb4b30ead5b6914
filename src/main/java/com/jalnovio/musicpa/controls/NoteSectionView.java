/*
 * Reports the bar count for a note-track view. It is one bar with no tracks; otherwise the base
 * count plus one. While the flag is set, it is enough bars to reach past the current track's
 * position and end.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnovio.musicpa.data.NoteTrack;

public class NoteSectionView extends NoteTrackView {

    boolean mAddOneBarEvenIfCurrentBarIsEmpty;

    public NoteSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAddOneBarEvenIfCurrentBarIsEmpty = false;
    }

    @Override
    public int getNumBars() {
        if (mAllTracks.size() == 0) {
            return  1;
        }
        if (mAddOneBarEvenIfCurrentBarIsEmpty) {
            NoteTrack track = mAllTracks.get(mTrack);
            // Example: 4 beats per bar, position 9, end 6 and a base count of 2 give max(3, 2 + 2)
            // = 4.
            return Math.max(super.getNumBars(true) + 1, (int) (Math.max(track.getPosition(), track.getEndPosition()) / track.getBeatsPerBar()) + 2);
        }
        return super.getNumBars(false) + 1;
    }

    public void setAddOneBarEvenIfCurrentBarIsEmpty(boolean b) {
        mAddOneBarEvenIfCurrentBarIsEmpty = b;
    }
}
