package com.jalnovio.musicpa.data;

import com.jalnovio.base.BaseUtils;
import com.britevio.musicpa.Utils;

import java.util.ArrayList;

/**
 * Collects live key presses into a NoteTrack. Times are taken in milliseconds since startRecord
 * and converted to beats at the track's bpm.
 */
public class NoteTrackRecorder {
    /**
     * Note lengths in beats that stopRecord may snap recorded notes to, chosen by tempo band. Each
     * Steps array has the same length as the Durations array of its band.
     */
    public static final double[] AllowedDurationsRecordableLoBpm = { 0.125, 0.250, 0.500, 1.0, 2.0, 4.0 };
    public static final double[] AllowedStepsRecordableLoBpm = { 0.125, 0.250, 0.250, 0.500, 0.500, 1.0 };
    public static final double[] AllowedDurationsRecordableHiBpm = { 0.5, 1.0, 2.0, 3.0, 4.0 };
    public static final double[] AllowedStepsRecordableHiBpm = { 0.5, 0.5, 0.5, 1.0, 2.0 };
    public static final double[] AllowedDurationsRecordableVeryHiBpm = { 0.5, 1.0, 2.0, 3.0, 4.0 };
    public static final double[] AllowedStepsRecordableVeryHiBpm = { 0.5, 0.5, 0.5, 1.0, 2.0 };

    NoteTrack mNoteTrack;
    ArrayList<TimedInstrumentKey> pendingKeys;
    long mStartTime;
    boolean mQuantize = true;

    public NoteTrackRecorder(NoteTrack noteTrack) {
        super();
        this.mNoteTrack = noteTrack;
        this.pendingKeys = new ArrayList<TimedInstrumentKey>();
    }

    public NoteTrack getNoteTrack() {
        return this.mNoteTrack;
    }

    public void setQuantization(boolean value) {
        this.mQuantize = value;
    }

    public void reset() {
        this.pendingKeys.clear();
        this.mNoteTrack.reset();
    }

    public void startRecord() {
        // set milliseconds when recording started
        this.mStartTime = System.currentTimeMillis();
    }

    /**
     * Pending keys are closed at the current time. With quantization on, the tempo bands are:
     * above 160 bpm very high, above 80 high, otherwise low.
     */
    public void stopRecord() {
        // check for pending keys and add them to the notetrack
        for (TimedInstrumentKey key : this.pendingKeys) {
            // A key still held when recording stops ends now, measured from mStartTime.
            key.stop = Utils.msToBeat(System.currentTimeMillis() - this.mStartTime, this.mNoteTrack.getBpm());
            this.mNoteTrack.add(key);
        }
        this.pendingKeys.clear();

        double barLength = this.mNoteTrack.getBeatsPerBar();

        // optimize notetrack to get rid of low-length notes
        if (this.mQuantize == true) {
            // do some optimizations to get rid of low-length notes
            if (this.mNoteTrack.getBpm() > 160.0F)
                this.mNoteTrack.FixDurations(true, AllowedDurationsRecordableVeryHiBpm);
            else if (this.mNoteTrack.getBpm() > 80.0F)
                this.mNoteTrack.FixDurations(true, AllowedDurationsRecordableHiBpm);
            else
                this.mNoteTrack.FixDurations(true, AllowedDurationsRecordableLoBpm);
        }

        // Only runs for a non-empty track. The loop moves every note one whole bar earlier until
        // the first bar holds a note.
        if (this.mNoteTrack.getEndPosition() > 0.0) {
            // push back selection to position 0 by steps of one measure
            while (this.mNoteTrack.subset(0.0, barLength, false).toNoteTrack().size() == 0) {
                for (TimedInstrumentKey key : this.mNoteTrack) {
                    key.start -= barLength;
                    key.stop -= barLength;
                }
            }

            // Round length of track up to the next full measure
            double highestStop = this.mNoteTrack.getEndPosition();
            // With 4 beats per bar, an end of 9.5 gives 9.5 - 1.5 + 4 = 12. An end of exactly 8
            // also gives 12, so a track ending on a bar line still gains one bar.
            this.mNoteTrack.setPosition(highestStop - (highestStop % this.mNoteTrack.getBeatsPerBar())
                    + this.mNoteTrack.getBeatsPerBar());
        }
    }

    /**
     * startRecord must run first, since the start beat is measured from mStartTime. The stop stays
     * 0 until addKeyEnd or stopRecord sets it.
     */
    public void addKeyStart(InstrumentKey newKey, long exactTime) {
        // add to pending keys
        this.pendingKeys.add(new TimedInstrumentKey(
                newKey,
                Utils.msToBeat(exactTime - this.mStartTime, this.mNoteTrack.getBpm()),
                0.0));
    }

    public void addKeyEnd(InstrumentKey newKey, long exactTime) {
        // check whether the note exists in pendingkeys and finish it
        for (TimedInstrumentKey key : this.pendingKeys) {
            // Only the first pending key with the same note and origin is closed. A release with
            // no matching press is ignored.
            if ((key.Note == newKey.Note) && (BaseUtils.StringEquals(key.Origin, newKey.Origin))) {
                key.stop = Utils.msToBeat(exactTime - this.mStartTime, this.mNoteTrack.getBpm());
                // remove from pending and add to notetrack
                this.pendingKeys.remove(key);
                this.mNoteTrack.add(key);
                // The break is required: the list was just modified, so continuing the for-each
                // would throw ConcurrentModificationException.
                break;
            }
        }
    }
}
