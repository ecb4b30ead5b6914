/*
 * Keeps the notes of one slot sorted by ascending Position and works out which of them must be
 * drawn shifted sideways because they sit on or next to a neighbour. Because add inserts in order,
 * the copy constructor and addAll also yield sorted lists.
 */
package com.jalnovio.musicpa.data;

import java.util.ArrayList;
import java.util.Collection;

public class NoteSlot extends ArrayList<SheetNote> {
    private static final long serialVersionUID = -6627268652172255916L;

    public NoteSlot() {
    }

    public NoteSlot(NoteSlot left) {
        this.addAll(left);
    }

    @Override
    public boolean addAll(Collection<? extends SheetNote> newvals) {
        for (SheetNote newval : newvals) {
            this.add(newval);
        }
        return true;
    }

    @Override
    public boolean add(SheetNote newval) {
        if (this.isEmpty()) {
            return super.add(newval);
        }

        for (int i = 0; i < size(); i++) {
            if (this.get(i).Position > newval.Position) {
                this.add(i, newval);
                return true;
            }
        }

        return super.add(newval);
    }

    public SheetNote getLastNote() {
        // Throws on an empty slot.
        return this.get(this.size() - 1);
    }

    /**
     * Returns null when every note is shifted. It calls getShift once per index, so its cost grows
     * with the square of the size.
     */
    public SheetNote getFirstNonShiftedNote() {
        for (int i = 0; i < this.size(); i++) {
            if (this.getShift(i) == 0) {
                return this.get(i);
            }
        }

        return null;
    }

    /**
     * Returns null when empty; among equal durations the earliest note wins.
     */
    public SheetNote getShortestNote() {
        double min = Double.MAX_VALUE;
        SheetNote retval = null;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).Duration.Duration < min) {
                retval = this.get(i);
                min = retval.Duration.Duration;
            }
        }

        return retval;
    }

    /**
     * Same rules as getShortestNote, with the comparison reversed.
     */
    public SheetNote getLongestNote() {
        double max = -Double.MAX_VALUE;
        SheetNote retval = null;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).Duration.Duration > max) {
                retval = this.get(i);
                max = retval.Duration.Duration;
            }
        }

        return retval;
    }

    /**
     * Walks from the second-highest index down, comparing each note with the one after it. An
     * equal Position shifts the note; a Position one below shifts it only if that next note was
     * not shifted. For Positions 3, 4, 5 this gives 0, 1, 0, and the last index is never shifted.
     */
    public int getShift(int idx) {
        boolean curShifted = false;

        int startIdx = this.size() - 2;

        for (int i = startIdx; i >= 0; i--) {
            if (this.get(i).Position == this.get(i + 1).Position) {
                curShifted = true;
            } else if (this.get(i).Position + 1 == this.get(i + 1).Position && !curShifted) {
                // a neighbouring note is only shifted if the note above it was not
                curShifted = true;
            } else {
                curShifted = false;
            }

            if (i == idx) {
                return curShifted ? 1 : 0;
            }
        }

        return 0;
    }

}
