/*
 * Lays out one bar of drum notation on a single staff. GClefFromMidi first maps MIDI drum notes to
 * G-clef pitches, then getPosition turns those into staff positions, which also serve as slot ids.
 * Notes flagged by isSpecial are drawn as crosses, with a circle added when the value is 2. Each
 * key is cut to end at most 1 after its start and never past the end of the bar.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalnovio.musicpa.controls.NoteDurationSpinner;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.ArrayList;

public class DrumNotesBarView extends TimedNotesSheetView {
    /**
     * Staff step within an octave for each of the 12 pitch classes, indexed by gClefNote % 12; for
     * example, pitch class 4 gives step 2.
     */
    public static int[] StepsFlats = new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6};

    public DrumNotesBarView(Context context) {
        super(context);
        init();
    }

    public DrumNotesBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        HeaderHeightSteps = 4;
        FooterHeightSteps = 2;
        mDouble = false;
    }

    @Override
    protected void addRests() {
        TimedNotesSheetView.SlotsGroup[] groups = new TimedNotesSheetView.SlotsGroup[mSlotsGroups.size()];
        mSlotsGroups.values().toArray(groups);

        addRests(3, groups);
    }

    @Override
    protected ArrayList<TimedInstrumentKey> splitNote(TimedInstrumentKey key) {
        ArrayList<TimedInstrumentKey> result = new ArrayList<TimedInstrumentKey>();

        // Keys with a negative start are dropped, leaving an empty list.
        if (!(key.start < 0)) {
            NoteDuration duration = NoteDurationSpinner.DurationToDurationStyle(Math.min(mElement.Duration, key.getDuration()));
            // The end is the smaller of the bar length and the start plus the styled duration
            // capped at 1; with bar length 4, start 3.5 and a styled duration of 1 or more, the
            // end is min(4, 4.5) = 4.
            result.add(new TimedInstrumentKey(key.Note, key.Origin, key.start, Math.min(mElement.Duration, key.start + Math.min(1, duration.Duration))));
        }
        return result;
    }

    @Override
    protected void drawSpecial(Canvas canvas, int special, NoteDuration duration, boolean selected) {
        // The highlight colour is set back to the text colour at the end.
        if (selected)
            notePaint.setColor(HighlightColor);

        canvas.drawLine(mNoteRectF.left, mNoteRectF.top, mNoteRectF.right, mNoteRectF.bottom,
                notePaint);

        canvas.drawLine(mNoteRectF.left, mNoteRectF.bottom, mNoteRectF.right, mNoteRectF.top,
                notePaint);

        if (special == 2) {
            notePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mNoteRectF.centerX(), mNoteRectF.centerY(),
                    mNoteRectF.width() / 2, notePaint);
            // Resets the style so later notes are drawn filled again.
            notePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        if (selected)
            notePaint.setColor(textPaint.getColor());

    }

    /**
     * For example, note 38 maps to 71: 71 % 12 = 11 gives step 6, and 71 / 12 = 5 octaves give 35,
     * so the position is C1Line - 41. Unmapped notes give 0 and sit on C1Line.
     */
    @Override
    public int getPosition(int note) {
        int gClefNote = GClefFromMidi(note);

        return GClef.C1Line - StepsFlats[gClefNote % 12] - (gClefNote / 12) * 7;
    }

    @Override
    protected int isSpecial(int midiNote) {
        if (midiNote == 37
                || midiNote == 44
                || midiNote == 46
                || midiNote == 51)
            return 1;

        if (midiNote == 49)
            return 2;

        return 0;
    }

    // Maps a MIDI drum note to the G clef note it is drawn on
    public static int GClefFromMidi(int note) {
        int gClefNote;
        switch (note) {
            case 36:
                gClefNote = 65;
                break;
            case 37:
                gClefNote = 70;
                break;
            case 38:
                gClefNote = 71;
                break;
            case 43:
                gClefNote = 69;
                break;
            case 44:
                gClefNote = 79;
                break;
            case 46:
                gClefNote = 62;
                break;
            case 47:
                gClefNote = 72;
                break;
            case 49:
            case 51:
                gClefNote = 81;
                break;
            case 50:
                gClefNote = 76;
                break;
            default:
                gClefNote = 0;
                break;
        }
        return gClefNote;
    }

    protected boolean isUpsideDown(int position) {
        if (position > 4)
            return true;
        else
            return false;
    }

    @Override
    protected String getIdFor(int position) {
        return Integer.valueOf(position).toString();
    }

    @Override
    protected String[] getSlotIds() {
        // Slots follow this list's order; 49 and 51 map to the same position, so their ids repeat.
        int[] notes = new int[]{44, 46, 49, 51, 38, 37, 36, 50, 47, 43};
        String[] result = new String[notes.length];
        for (int i = 0; i < notes.length; i++) {
            result[i] = getIdFor(getPosition(notes[i]));
        }
        return result;
    }

    @Override
    protected boolean isUpsideDown(String id) {
        // Ids are the decimal positions built by getIdFor, so parsing one gives back its position.
        return isUpsideDown(Integer.parseInt(id));
    }
}
