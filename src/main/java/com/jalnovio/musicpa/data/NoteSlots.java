/*
 * Holds a fixed number of note slots, one per index, and builds same-length copies filtered by
 * note Position so parts can be separated and merged back. The copies get new slot lists but share
 * the SheetNote objects.
 */
package com.jalnovio.musicpa.data;

import java.util.ArrayList;

public class NoteSlots extends ArrayList<NoteSlot> {

    private static final long serialVersionUID = 7338197485079998009L;
    /**
     * Slot count set at construction; the loops below iterate up to it rather than to size().
     */
    int mLength = 0;

    public NoteSlots(int length) {
        mLength = length;

        for (int i = 0; i < mLength; i++) {
            this.add(new NoteSlot());
        }
    }

    public NoteSlots(NoteSlots left) {
        mLength = left.mLength;

        for (int i = 0; i < mLength; i++) {
            this.add(new NoteSlot(left.get(i)));
        }
    }

    public int getLength() {
        return mLength;
    }

    /**
     * Keeps only the notes at exactly Position newval.
     */
    public NoteSlots FilterPosition(int newval) {
        NoteSlots retval = new NoteSlots(mLength);

        for (int i = 0; i < mLength; i++) {
            NoteSlot slot = this.get(i);

            for (SheetNote val : slot) {
                if (val.Position == newval) {
                    retval.get(i).add(val);
                }
            }
        }
        return retval;
    }

    /**
     * Keeps notes with Position below newval; SplitUnder keeps those above, so notes equal to
     * newval land in neither result.
     */
    public NoteSlots SplitAbove(int newval) {
        NoteSlots retval = new NoteSlots(mLength);

        for (int i = 0; i < mLength; i++) {
            NoteSlot slot = this.get(i);

            for (SheetNote val : slot) {
                if (val.Position < newval) {
                    retval.get(i).add(val);
                }
            }
        }
        return retval;
    }

    public NoteSlots SplitUnder(int newval) {
        NoteSlots retval = new NoteSlots(mLength);

        for (int i = 0; i < mLength; i++) {
            NoteSlot slot = this.get(i);

            for (SheetNote val : slot) {
                if (val.Position > newval) {
                    retval.get(i).add(val);
                }
            }
        }
        return retval;
    }

    /**
     * Adds each slot's notes into the slot at the same index, where NoteSlot.add sorts them;
     * newvals needs at least as many slots as this.
     */
    public void merge(NoteSlots newvals) {
        for (int i = 0; i < this.size(); i++) {
            NoteSlot dest = this.get(i);
            NoteSlot source = newvals.get(i);
            dest.addAll(source);
        }
    }
}
