/*
 * Holds a track's timed keys, ordered by start and then by note whenever sort() runs, together
 * with a write cursor (mPosition), tempo, bar length, clef, key signature and instrument. The
 * editing methods shift keys in beat units, usually re-sort, and then most call notifyChanged,
 * which reports to both the change listener and the view listener. mPosition is where addKeys
 * writes next; append and cut snap it to bar multiples. serializeToString writes the settings and
 * every key as tagged text, and subset and sliceTracks return copies of a time window rebased to
 * zero.
 */
package com.jalnovio.musicpa.data;

import com.jalnovio.musicpa.instruments.IInstrument;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NoteTrack extends ArrayList<TimedInstrumentKey> implements ITrack {
    private static final long serialVersionUID = -2463508743878252818L;
    /**
     * Note lengths in beats that cut and duplicate pass to FixDurations.
     */
    public static final double[] AllowedDurationsWriteNotes =
            {1 / 8.0, 1 / 4.0, 0.33, 2 / 4.0, 4 / 4.0, 3 / 2.0,
            2 / 1.0, 3 / 1.0, 4 / 1.0,};
    /**
     * Has the same number of entries (nine) as AllowedDurationsWriteNotes.
     */
    public static final double[] AllowedStepsWriteNotes =
            {1 / 8.0, 1 / 4.0, 0.33, 1 / 4.0, 1 / 2.0, 1 / 2.0,
            1 / 1.0, 1 / 1.0, 1 / 1.0};
    float mBpm = 120;
    InstrumentSound mInstrument;
    /**
     * Write cursor in beats: addKeys places new keys here, and getUsedBars counts it even when it
     * lies past the last key.
     */
    double mPosition = 0;
    String mId;
    /**
     * Double.MAX_VALUE means no bar limit has been set, and getNumBars tests for exactly this
     * value.
     */
    double mMaxPosition = Double.MAX_VALUE;
    float mBeatsPerBar = 4;
    ITrack.TrackChangedListener mListener;
    ITrack.TrackChangedListener mViewListener;
    ClefType mClefType = ClefType.All;
    KeySignature mKeySignature;

    /**
     * Creates a new empty track.
     *
     * @param id            The ID for the new track.
     * @param instrument    The instrument the new track will use.
     * @param beatsPerBar   The number of beats per bar.
     * @param keySignature  The key signature of the track.
     */
    public NoteTrack(String id, InstrumentSound instrument,
                     float beatsPerBar, KeySignature keySignature) {
        mId = id;
        mInstrument = instrument;
        mBeatsPerBar = beatsPerBar;
        mKeySignature = keySignature;
    }

    /**
     * Listeners are not copied, and they are still null here, so the notifyChanged inside copyFrom
     * reaches no one.
     */
    public NoteTrack(NoteTrack track) {
        this(track.mId, track.mInstrument, track.mBeatsPerBar, track.mKeySignature);
        mMaxPosition = track.mMaxPosition;
        mClefType = track.getClefType();

        mBpm = track.mBpm;
        copyFrom(track);
    }

    public NoteTrack(ITrack track) {
        // For a NoteTrack source, toNoteTrack returns that same object, so its keys are
        // deep-copied by the delegated constructor.
        this(track.toNoteTrack());
    }

    @Override
    public ITrack clone() {
        return new NoteTrack(this);
    }

    public void setClefType(ClefType clefType) {
        mClefType = clefType;
        notifyChanged();
    }

    public ClefType getClefType() {
        return mClefType;
    }

    @Override
    public ITrack cloneEmpty() {
        // The new track has no listeners yet, so the setClefType call below notifies no one.
        NoteTrack newTrack = new NoteTrack(mId, mInstrument, mBeatsPerBar, mKeySignature);
        newTrack.mMaxPosition = mMaxPosition;
        newTrack.setBpm(mBpm);
        newTrack.setClefType(mClefType);
        return newTrack;
    }

    public void copyFrom(NoteTrack src) {
        mBpm = src.mBpm;
        // super.clear skips the overridden clear, which would reset mPosition and notify midway
        // through the copy.
        super.clear();
        mPosition = src.mPosition;

        for (TimedInstrumentKey tik : src) {
            super.add(new TimedInstrumentKey(tik));
        }

        notifyChanged();
    }

    /**
     * Appends shifted copies without clearing existing keys and leaves mPosition unchanged.
     */
    public void copyFrom(NoteTrack notes, double offset) {
        for (TimedInstrumentKey tik : notes) {
            TimedInstrumentKey copyTik = new TimedInstrumentKey(tik);
            copyTik.start += offset;
            copyTik.stop += offset;
            super.add(copyTik);
        }

        this.sort();
        notifyChanged();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String serializeToString() {
        StringBuilder out = new StringBuilder();

        out.append("<tracktype>");
        out.append("NoteTrack");
        out.append("</tracktype>");
        out.append("<trackid>");
        out.append(this.getId());
        out.append("</trackid>");
        out.append("<instrument>");
        out.append(this.getInstrument().getType().toString());
        out.append("</instrument>");
        out.append("<clef>");
        out.append(this.getClefType().toString());
        out.append("</clef>");
        out.append("<soundid>");
        // The free version always writes "default" instead of the instrument's sound ID.
        out.append(Settings.isFreeVersion() ? "default" : this.getInstrument().getSoundID());
        out.append("</soundid>");
        out.append("<midiprogram>");
        out.append(this.getInstrument().getProgram().ordinal());
        out.append("</midiprogram>");
        out.append("<midichannel>");
        out.append(this.getInstrument().getMidiChannel());
        out.append("</midichannel>");
        out.append("<keys>");

        // Keys are written in current list order, so call sort() first if ordered output matters.
        for (TimedInstrumentKey key : this) {
            out.append("<key>");
            out.append(key.serializeToString());
            out.append("</key>");
        }

        out.append("</keys>");

        return out.toString();
    }

    @Override
    public int getUsedBars() {
        // Rounds the larger of the cursor and the last key end up to whole bars; for example, an
        // end of 9 beats at 4 beats per bar gives ceil(2.25) = 3.
        int numBars = (int)(Math.ceil(Math.max(mPosition, this.getEndPosition()) / this.getBeatsPerBar()));
        return numBars;
   }

    @Override
    public void setBeatsPerBar(float beatsPerBar) {
        // Notifies only when the value actually changes.
        if (mBeatsPerBar != beatsPerBar) {
            mBeatsPerBar = beatsPerBar;
            notifyChanged();
        }
    }

    @Override
    public float getBeatsPerBar() {
        return mBeatsPerBar;
    }

    @Override
    public void setBpm(float newVal) {
        // Unlike the other setters, this does not notify listeners.
        mBpm = newVal;
    }

    @Override
    public float getBpm() {
        return mBpm;
    }

    @Override
    public void setChangedListener(ITrack.TrackChangedListener listener) {
        mListener = listener;
    }

    public void setViewListener(ITrack.TrackChangedListener listener) {
        mViewListener = listener;
    }

    @Override
    public InstrumentSound getInstrument() {
        return mInstrument;
    }

    @Override
    public void setInstrument(InstrumentSound instrument) {
        mInstrument = instrument;
        notifyChanged();
    }

    @Override
    public void merge(ITrack otherTrack) {
        if (otherTrack instanceof NoteTrack) {
            NoteTrack noteTrack = (NoteTrack) otherTrack;

            for (TimedInstrumentKey tik : noteTrack) {
                addUnique(tik);
            }
        }
        this.sort();
        notifyChanged();
    }


    /**
     * Adds the key unless an equal key is already present.
     *
     * @param newTik the key to add
     * @return true if the key was added
     */
    public boolean addUnique(TimedInstrumentKey newTik) {
        // Linear scan per call, so merging n keys into m keys costs about n times m comparisons;
        // neither sorts nor notifies.
        for (TimedInstrumentKey tik : this) {
            if (tik.compare(newTik)) {
                return false;
            }
        }

        return super.add(newTik);
    }

    public void reset() {
        // This is the overridden clear, so listeners are notified and the cursor is zeroed.
        this.clear();
        mPosition = 0;
    }

    public void notifyChanged() {
        if (mListener != null) {
            mListener.Changed(this);
        }

        if (mViewListener != null) {
            mViewListener.Changed(this);
        }
    }

    public int getHighestNote() {
        // Returns Integer.MIN_VALUE on an empty track; getLowestNote returns Integer.MAX_VALUE in
        // that case.
        int max = Integer.MIN_VALUE;
        for (TimedInstrumentKey key : this) {
            if (key.Note > max) {
                max = key.Note;
            }
        }

        return max;
    }

    public int getLowestNote() {
        int min = Integer.MAX_VALUE;
        for (TimedInstrumentKey key : this) {
            if (key.Note < min) {
                min = key.Note;
            }
        }

        return min;
    }

    public double getEndPosition() {
        // Returns 0 for an empty track and does not depend on list order.
        double max = 0;

        for (TimedInstrumentKey tik : this) {
            if (tik.stop > max) {
                max = tik.stop;
            }
        }

        return max;
    }

    public void append(NoteTrack notes, double positionToAppend,
                       boolean prependWithEmptyBars, boolean doSorting) {
        double actualPosition = positionToAppend;
        if (prependWithEmptyBars) {
            // Rounds the offset up to the next bar boundary: an offset of 5 at 4 beats per bar
            // becomes ceil(1.25) times 4 = 8.
            actualPosition = Math.ceil(positionToAppend / getBeatsPerBar()) * getBeatsPerBar();
        }

        for (TimedInstrumentKey tik : notes) {
            this.add(new TimedInstrumentKey(tik, tik.start + actualPosition, tik.stop + actualPosition));
        }

        // Moves the cursor to the end of the last key rounded up to a whole bar.
        mPosition = Math.ceil(getEndPosition() / getBeatsPerBar()) * getBeatsPerBar();

        if (doSorting) {
            this.sort();
        }

        notifyChanged();
    }

    public void remove(double p1, double p2, boolean doNotify) {
        ArrayList<TimedInstrumentKey> toDelete = new ArrayList<TimedInstrumentKey>();

        // Matches keys whose start lies in the half-open range [p1, p2) and collects them first,
        // because removing during the for-each would throw ConcurrentModificationException.
        for (TimedInstrumentKey tik : this) {
            if (tik.start >= p1 && tik.start < p2) {
                toDelete.add(tik);
            }
        }

        for (TimedInstrumentKey tik : toDelete) {
            // Removes the first element equal to each collected key.
            this.remove(tik);
        }

        if (doNotify) {
            notifyChanged();
        }
    }

    public void cut(double p1, double p2, boolean advance) {
        // Make sure we process and cut the notes. Make a note of the
        // length that we take away from the track
        double deltaP = p2 - p1;
        ArrayList<TimedInstrumentKey> toRemove = new ArrayList<TimedInstrumentKey>();

        // Keys that start before p1 but end inside the range keep their stop. Keys at or after p2
        // slide left by deltaP, so with p1 = 4 and p2 = 8 a key at 10 moves to 6; changing their
        // fields during iteration is not a structural change.
        for (TimedInstrumentKey tik : this) {
            if (tik.start >= p1 && tik.start < p2) {
                toRemove.add(tik);
            }

            if (tik.start >= p2) {
                tik.start -= deltaP;
                tik.stop -= deltaP;
            }
        }

        for (TimedInstrumentKey tik : toRemove) {
            this.remove(tik);
        }

        if (advance) {
            FixDurations(false, AllowedDurationsWriteNotes);
            mPosition -= (p2 - p1);

            // position must be on a valid beat count.
            mPosition = ((int) (mPosition / getBeatsPerBar()))
                    * getBeatsPerBar();
        }

        notifyChanged();
    }

    public void transpose(double p1, double p2, IInstrument instrument,
                          int shiftDegrees) {
        ArrayList<TimedInstrumentKey> toRemove = new ArrayList<TimedInstrumentKey>();

        // Shifts note numbers only for keys starting in [p1, p2), then drops those that fall below
        // the instrument's lowest note.
        for (TimedInstrumentKey tik : this) {
            if (tik.start >= p1 && tik.start < p2) {
                tik.Note += shiftDegrees;

                if (tik.Note < instrument.getNoteMin()) {
                    toRemove.add(tik);
                }
            }
        }

        // Notes that end up below the instrument's range are removed!
        for (TimedInstrumentKey tik : toRemove) {
            this.remove(tik);
        }

        notifyChanged();
    }

    public double getPosition() {
        return mPosition;
    }

    public void addEmptyBar(double beatsPerBar) {
        // Advances by the given beat count, which need not equal mBeatsPerBar.
        mPosition += beatsPerBar;
        notifyChanged();
    }

    @Override
    public void clear() {
        super.clear();
        mPosition = 0;
        notifyChanged();
    }

    /**
     * With null keys and advance set, the cursor still moves by length, which leaves a rest of
     * that length.
     */
    public void addKeys(InstrumentKeys keys, double length, boolean advance) {
        if (keys != null) {
            for (InstrumentKey key : keys) {
                TimedInstrumentKey newTik = new TimedInstrumentKey(key, mPosition, mPosition + length);
                newTik.Comment = keys.getName();

                this.add(newTik);
            }
        }

        if (advance) {
            mPosition += length;
        }

        this.sort();
        notifyChanged();
    }

    /**
     * Adds the source keys by reference and returns a listener-less track holding those same keys,
     * which removeTimedKeys can later take back out.
     */
    public NoteTrack addTimedKeys(ArrayList<TimedInstrumentKey> source, boolean advanceToBarBoundary) {
        NoteTrack added = (NoteTrack) this.cloneEmpty();

        for (TimedInstrumentKey tik : source) {
            if (this.add(tik)) {
                added.add(tik);
            }
        }

        double position = getEndPosition();

        if (advanceToBarBoundary) {
            // Moves to the bar boundary after the end: an end of 6 at 4 beats per bar gives 6 - 2
            // + 4 = 8, and an end already on 8 gives 12.
            position -= position % getBeatsPerBar();
            position += getBeatsPerBar();
        }

        mPosition = position;
        this.sort();

        notifyChanged();

        return added;
    }

    public void removeTimedKeys(NoteTrack added) {
        ArrayList<Integer> toRemove = new ArrayList<Integer>();

        // Marks at most one matching index per added key; matching uses compare rather than object
        // identity.
        for (TimedInstrumentKey tik : added) {
            for (int i = 0; i < this.size(); i++) {
                TimedInstrumentKey curTik = this.get(i);

                if (tik.compare(curTik)) {
                    toRemove.add(i);
                    break;
                }
            }
        }

        ArrayList<TimedInstrumentKey> newKeys = new ArrayList<TimedInstrumentKey>();

        for (int i = 0; i < this.size(); i++) {
            if (!toRemove.contains(i)) {
                newKeys.add(this.get(i));
            }
        }

        // super.clear keeps the cursor and avoids an extra notification; addAll is ArrayList's own
        // method.
        super.clear();
        this.addAll(newKeys);
        this.sort();

        notifyChanged();
    }

    public void movePosition(double delta) {
        // Clamps the cursor at zero.
        setPosition(Math.max(0, mPosition + delta));
    }

    public void setPosition(double position) {
        if (position != mPosition) {
            mPosition = position;
            notifyChanged();
        }
    }

    public void duplicate(ChordSchemaElement slot, double destination) {
        // Force the specified position to be on a bar boundary
        // (only if not already on a bar boundary, allow 0.01 tolerance).
        double barDelta = destination % getBeatsPerBar();
        // A remainder of 0.01 or less is treated as already on the boundary; otherwise the
        // destination moves to the next bar, so 9 at 4 beats per bar becomes 12.
        if (barDelta > 0.01) {
            destination -= barDelta;
            destination += getBeatsPerBar();
        }

        duplicate(slot.Start, slot.Duration, destination);
    }

    /**
     * Duplicates the section of the current track starting at start
     * for length to the newPosition and shifts the keys at or after newPosition.
     *
     * @param start       The offset in the current track to use to duplicate the track.
     * @param length      The length to duplicate from start.
     * @param newPosition The destination offset to place the copied track.
     */
    private void duplicate(double start, double length, double newPosition) {
        ArrayList<TimedInstrumentKey> addedElems = new ArrayList<TimedInstrumentKey>();

        for (int i = 0; i < this.size(); i++) {
            // The copy is taken before the shift below, so copies keep their original times.
            if (this.get(i).start >= start && this.get(i).start < start + length) {
                TimedInstrumentKey newTik = new TimedInstrumentKey(this.get(i));
                addedElems.add(newTik);
            }
            // Keys at or after newPosition move right by length to make room; with start 0, length
            // 4 and newPosition 8, a key at 9 moves to 13.
            if (this.get(i).start >= newPosition) {
                this.get(i).start += length;
                this.get(i).stop += length;
            }
        }

        if (addedElems.size() > 0) {
            // Copies move so the slot start lands at newPosition, keeping each key's offset in
            // the slot.
            for (TimedInstrumentKey addedElem : addedElems) {
                // In the example above, a copy of a key at 1 lands at 9.
                addedElem.start += (newPosition - start);
                addedElem.stop += (newPosition - start);
                this.add(addedElem);
            }

            // The cursor goes to the stop of the last collected copy, which is the latest one when
            // the list was sorted beforehand.
            mPosition = addedElems.get(addedElems.size() - 1).stop;
        }

        this.sort();

        FixDurations(false, AllowedDurationsWriteNotes);
        notifyChanged();
    }

    public void sort() {
        Collections.sort(this, new Comparator<TimedInstrumentKey>() {

            @Override
            public int compare(TimedInstrumentKey lhs, TimedInstrumentKey rhs) {
                // signum keeps fractional differences: casting 0.25 straight to int would give 0
                // and wrongly rank the keys as equal.
                int retval = (int) Math.signum(lhs.start - rhs.start);

                if (retval == 0) {
                    // Keys with the same start are ordered by ascending note number.
                    retval = lhs.Note - rhs.Note;
                }

                return retval;
            }
        });
    }

    protected void FixDurations(boolean usePositions, double[] durations) {
        Utils.FixDuration(this, durations, usePositions);
    }

    @Override
    public NoteTrack toNoteTrack() {
        // Returns this object itself, not a copy.
        return this;
    }

    @Override
    public ITrack subset(double xMin, double xMax, boolean all) {
        NoteTrack notes = (NoteTrack) this.cloneEmpty();

        // The early break below depends on the list being sorted by start.
        for (TimedInstrumentKey note : this) {
            // No notes start later than xMax. End searching...
            if (note.start > xMax) {
                break;
            }

            // Notes that start within the range are always added; notes that
            // only overlap the range are added when all is true.
            if ((note.start >= xMin && note.start < xMax)
                    || all && note.stop > xMin && note.stop < xMax
                    || all && note.start < xMin && note.stop > xMin) {
                // Adapt the timing to the start clip position.
                TimedInstrumentKey copyKey = new TimedInstrumentKey(note);
                // Starts and stops are shifted but not clipped, so with xMin 4 an overlapping key
                // from 3 to 6 becomes -1 to 2.
                copyKey.start -= xMin;
                copyKey.stop -= xMin;
                notes.add(copyKey);
            }
        }

        return notes;
    }

    public static ArrayList<NoteTrack> sliceTracks(ArrayList<NoteTrack> tracks,
                                         float start, float stop) {
        ArrayList<NoteTrack> retval = new ArrayList<NoteTrack>();

        for (NoteTrack track : tracks) {
            // Passes all = true, so keys overlapping the window edges are included.
            retval.add(track.subset(start, stop, true).toNoteTrack());
        }

        return retval;
    }

    /**
     * Changes keys in place; keys lying wholly outside the range are kept, with their times pulled
     * to the bounds.
     */
    public void clamp(double startPos, double endPos) {
        for (TimedInstrumentKey elem : this) {
            if (elem.start < startPos) {
                elem.start = startPos;
            }

            if (elem.stop > endPos) {
                elem.stop = endPos;
            }
        }

        notifyChanged();
    }

    @Override
    public void setMaxBars(int numBars) {
        // Does not notify listeners.
        mMaxPosition = (getBeatsPerBar() * numBars);
    }

    public int getNumBars() {
        // Without a limit, falls back to getUsedBars; with a limit, the cast truncates any partial
        // bar.
        int numBars = (mMaxPosition == Double.MAX_VALUE) ? getUsedBars()
                : (int) (getMaxPosition() / getBeatsPerBar());

        return numBars;
    }

    public double getMaxPosition() {
        return mMaxPosition;
    }

    /**
     * Compares keys pairwise by index, so both tracks must be in the same order to match.
     */
    public boolean equalNotes(NoteTrack otherTrack) {
        if (otherTrack.size() != this.size()) {
            return false;
        } else {
            for (int i = 0; i < otherTrack.size(); i++) {
                TimedInstrumentKey tik = otherTrack.get(i);

                if (!tik.equalNote(this.get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public KeySignature getKeySignature() {
        return mKeySignature;
    }

    @Override
    public void setKeySignature(KeySignature sig) {
        mKeySignature = sig;
    }

    public void fixOrigins(double startInclusive, double stopExclusive, IInstrument forInstrument, boolean overwrite) {
        ArrayList<String> origins = forInstrument.getOrigins();

        for (TimedInstrumentKey tik : this) {
            if (tik.start >= startInclusive && tik.start < stopExclusive) {
                // A key gets a new origin when overwrite is set or its current origin is not in
                // the instrument's list.
                if (overwrite || !origins.contains(tik.Origin)) {
                    tik.Origin = forInstrument.getOriginFor(tik.Note, 0, Integer.MAX_VALUE);
                }
            }
        }

        notifyChanged();
    }

    public enum ClefType {
        All, Treble, Bass, Alto, Tenor
    }

    public static interface TrackProcessingListener {
        public void onNewTask(String name, int progressMax);

        public void onProgress(int progress);
    }
}
