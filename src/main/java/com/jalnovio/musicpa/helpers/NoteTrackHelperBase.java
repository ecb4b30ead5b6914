/*
 * Base for note-track editors that keeps the view's instrument matched to the active note track
 * and holds the chosen scale and base note. SetSelectedScale and SetBaseNote call
 * updateKeyEnabledState only on a real change, and setInstrument calls handleInstrumentChange only
 * when the base reports one; both hooks are empty here.
 */
package com.jalnovio.musicpa.helpers;

import android.view.View;

import com.jalnovio.musicpa.data.BaseScales;
import com.britevio.musicpa.Settings;

public class NoteTrackHelperBase extends EditorBase  {
    int mBaseNoteIdx;
    int mSelectedScaleIdx;

    BaseScales mBaseScales;

    boolean mEnableScale;

    public NoteTrackHelperBase() {
        mBaseNoteIdx = 0;
        mSelectedScaleIdx = 0;
    }



    @Override
    public void setView(View view) {
        super.setView(view);
        // Scales are loaded from the context once and kept across later setView calls.
        if (mBaseScales == null)
            mBaseScales = BaseScales.fromContext(view.getContext());
        // Instruments are compared by type, and setInstrument runs only when the types differ.
        if (mAllTracks.get(mActiveNoteTrack).getInstrument().getType() != getInstrument().getType()) {
            // Match the view's instrument to the active note track
            setInstrument(mAllTracks.get(mActiveNoteTrack).getInstrument().getType());
        }
    }

    @Override
    public boolean setInstrument(Settings.Instrument instr, boolean force) {
        boolean changed = super.setInstrument(instr, force);
        if (changed)
            handleInstrumentChange();
        return changed;
    }

    protected void handleInstrumentChange() {

    }

    @Override
    protected float getUsedHeight() {
        // Height follows the instrument's vertical scale setting, converted to a white-key height
        // in dp.
        return Settings.InstrumentScaleToWhiteKeyHeightInDp(Settings.getInstrumentScaleY());
    }

    protected void SetSelectedScale(int scaleIdx) {
        if (mSelectedScaleIdx != scaleIdx) {
            mSelectedScaleIdx = scaleIdx;
            updateKeyEnabledState();
        }
    }

    protected void SetBaseNote(int noteIdx) {
        if (mBaseNoteIdx != noteIdx) {
            mBaseNoteIdx = noteIdx;
            updateKeyEnabledState();
        }
    }

    protected void updateKeyEnabledState() {

    }

}
