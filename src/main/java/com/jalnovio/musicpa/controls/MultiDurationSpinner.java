/*
 * Presents a fixed table of note-duration patterns as spinner entries, each drawn as a small note
 * glyph. The static block builds the shared table once: ten single-note patterns, then three
 * titled multi-note rhythms, so insertion order fixes every index. The constructor sizes the
 * spinner from that table. Each entry's draw callback builds a rectangle scaled to the canvas and
 * passes it to drawNote, which draws the pattern's first note (bullet, stem, triplet 3, flags and
 * dot) plus its title. DurationToOrdinal maps a pattern or a duration back to a table index,
 * falling back to DefaultPattern.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalnovio.base.SaveRectF;
import com.jalnovio.base.controls.ExternalDrawButton;
import com.jalnovio.base.controls.ExternalDrawSpinner;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteDuration.BulletStyle;
import com.jalnovio.musicpa.data.NoteDurationPattern;

import java.util.ArrayList;

public class MultiDurationSpinner extends ExternalDrawSpinner {
    /**
     * Index 3 of mEntries, the 0.5-beat entry, and the result of DurationToOrdinal when nothing
     * matches.
     */
    public final static int DefaultPattern = 3;               // eighth note
    /**
     * Index 9 of mEntries, the 4.0-beat entry with a FourBeats bullet and no stem.
     */
    public final static int DefaultPatternChords = 9;

    /**
     * Shared by every instance and filled once in the static block. Positions in this list are the
     * ordinals used by getEntry, the draw callbacks and DurationToOrdinal, so inserting an entry
     * shifts every later index.
     */
    static ArrayList<NoteDurationPattern> mEntries;
    Paint notePaint = new Paint();
    Paint bkPaint;

    /**
     * Each single-note entry passes duration, durationForPosition, bullet style, stem, dot, flag
     * count and triplet mark. The finished table holds 13 entries, indices 0 to 12.
     */
    static
    {
        // The following are single-note duration patterns.
        mEntries = new ArrayList<NoteDurationPattern>();
        // 1f/6 is a float widened to double, so the stored value is slightly off an exact sixth.
        // DurationToOrdinal(double) uses a 0.001 tolerance, so 1.0/6 still finds this entry.
        addEntry(1f/6, 1f/6, BulletStyle.OneBeat, true, false, 2, true);      // sixteenth triplet note
        addEntry(0.25,    0.25,    BulletStyle.OneBeat, true, false, 2, false);      // sixteenth note
        addEntry(1f/3, 1f/3, BulletStyle.OneBeat, true, false, 1, true);       // eighth triplet note
        addEntry(0.5,     0.5,     BulletStyle.OneBeat, true, false, 1, false);       // eighth note
        // Dotted entries keep the undotted value as durationForPosition (0.75 with 0.5, 1.5 with
        // 1.0, 3.0 with 2.0), and the glyph adds the dot.
        addEntry(0.75,    0.5, BulletStyle.OneBeat, true, true, 1, false);       // dotted eighth note
        addEntry(1.0,     1.0,     BulletStyle.OneBeat, true, false, 0, false);       // quarter note
        addEntry(1.5,     1.0, BulletStyle.OneBeat, true, true, 0, false);       // dotted quarter note
        addEntry(2.0,     2.0, BulletStyle.TwoBeats, true, false, 0, false);       // half note
        addEntry(3.0,     2.0, BulletStyle.TwoBeats, true, true, 0, false);       // dotted half note
        addEntry(4.0,     4.0,     BulletStyle.FourBeats, false, false, 0, false);     // whole note

        // The following are titled multi-note rhythm patterns.
        addEntry("3:1", new NoteDuration(mEntries.size(), 0.75, 0.5, BulletStyle.OneBeat, true, true, 1, false),
                        new NoteDuration(mEntries.size(), 0.25, 0.25, BulletStyle.OneBeat, true,false, 2, false));
        // Every note of a multi-note pattern is built with mEntries.size() before the add. So all
        // of its notes carry the index the pattern is about to take: 10 for "3:1", 11 here, 12 for
        // "3:2".
        addEntry("2:1", new NoteDuration(mEntries.size(), 1f/3, 2f/3, BulletStyle.OneBeat, true, false, 1, true),
                        new NoteDuration(mEntries.size(), 0.0, 1f/3, BulletStyle.OneBeat, true, false, 1, true),
                        new NoteDuration(mEntries.size(), 1f/3, 1f/3, BulletStyle.OneBeat, true, false, 1, true));
        // Durations 0.6 and 0.4 sum to one beat, as 0.75 and 0.25 do in "3:1". getDurationFor
        // reports 1 for any multi-note pattern whatever these values are.
        addEntry("3:2", new NoteDuration(mEntries.size(), 0.6f, 0.5, BulletStyle.OneBeat, true, false, 1, false),
                        new NoteDuration(mEntries.size(), 0.4f, 0.5, BulletStyle.OneBeat,true, false, 1, false));
    }

    /**
     * Returns a new array on each call. Every single-note duration in the table is a multiple of
     * one over one of these values, e.g. 0.75 as 3/4 and 1.5 as 3/2.
     */
    public static int [] getDenominators()      { return new int [] {1, 2, 3, 4, 6}; }
    /**
     * Returns the shared static list itself, so a caller that adds or removes items changes the
     * indices every spinner uses.
     */
    public static ArrayList<NoteDurationPattern> getDurations()    { return mEntries; }

    /**
     * Wraps one NoteDuration in an untitled pattern. Its first argument, the table size before the
     * add, equals this entry's own index.
     */
    private static void addEntry(double duration, double durationForPosition,
                                 NoteDuration.BulletStyle style, boolean hasStem,
                                 boolean hasDot, int numFlags, boolean three) {
        addEntry(null, new NoteDuration(mEntries.size(), duration, durationForPosition,
                 style, hasStem, hasDot, numFlags, three));
    }
    private static void addEntry(String title, NoteDuration ... dur) {
        mEntries.add(new NoteDurationPattern(title, dur));
    }
    /**
     * Valid indices are 0 to 12; ArrayList.get throws IndexOutOfBoundsException for anything else.
     */
    public static NoteDurationPattern getEntry(int idx) {
        return mEntries.get(idx);
    }

    /**
     * White notePaint draws the glyph and its text; black bkPaint fills the hollow centres of the
     * half and whole note bullets. Text size 18 applies to the triplet 3 and the pattern title.
     */
    public MultiDurationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        notePaint.setColor(Color.WHITE);
        notePaint.setTextSize(18);
        bkPaint = new Paint();
        bkPaint.setColor(Color.BLACK);
        setNumEntries(mEntries.size());
    }

    @Override
    protected ExternalDrawButton.ExternalDraw getDrawCallbackForEntry(final int i) {
        return new ExternalDrawButton.ExternalDraw() {
            @Override
            public void draw(Canvas canvas) {
                // Sizes scale with the canvas. For a 120 by 200 canvas: noteHeight 20, noteWidth
                // 30, startX 200/2 - 15 = 85, startY 120*2/3 = 80, giving a bullet rect from 70,70
                // to 100,90. Width/2 and height*2/3 are integer divisions.
                float noteHeight = canvas.getHeight() / 6f;
                float noteWidth = noteHeight * 1.5f;
                float startX = canvas.getWidth() / 2 - 0.5f * noteWidth;
                float startY = canvas.getHeight() * 2 / 3;
                SaveRectF noteRect = new SaveRectF(startX - noteWidth / 2, startY - noteHeight / 2,
                                                   startX + noteWidth / 2, startY + noteHeight / 2);
                // The pattern is read from the shared table when drawing, not when the callback is
                // built.
                drawNote(canvas, noteRect, mEntries.get(i), notePaint, bkPaint);
            }
        };
    }

    public static void drawNote(Canvas canvas, SaveRectF noteRect, NoteDurationPattern pat,
                         Paint notePaint, Paint bkPaint) {
        // Only the first note is drawn, so a pattern needs at least one note. For "3:1" the glyph
        // is a dotted eighth with one flag, plus the title.
        NoteDuration noteDuration = pat.get(0);
        // The bullet goes first. drawBullet restores noteRect, so the stem, flags and dot are
        // placed from the original edges.
        drawBullet(canvas, noteRect, noteDuration.BulletStyle, notePaint, bkPaint);
        if (noteDuration.Stem) {
            drawStem(canvas, noteRect, notePaint);
        }
        if (noteDuration.Three) {
            drawThree(canvas, noteRect, notePaint);
        }
        drawFlags(canvas, noteRect, notePaint, noteDuration.NumFlags);
        if (noteDuration.Dot) {
            drawDot(canvas, noteRect, notePaint);
        }
        drawTitle(canvas, noteRect, pat.getTitle(), notePaint);    // Only if title is not null.
    }

    // Put the dot to the right of the bullet.
    public static void drawDot(Canvas canvas, RectF noteRect, Paint notePaint) {
        // Fixed pixel sizes, not scaled with the canvas: a dot of radius 2, centred 4 px right of
        // the rect and 2 px above its middle.
        float dotWidth = 2;
        float xOffset = 4;
        canvas.drawCircle(noteRect.right + xOffset, noteRect.centerY() - dotWidth, dotWidth, notePaint);
    }

    public static void drawFlags(Canvas canvas, RectF noteRect, Paint notePaint, int flags) {
        // A count of zero or less draws nothing.
        for (int i = 0; i < flags; i++) {
            drawFlag(canvas, noteRect, notePaint, i);
        }
    }

    // This stroke starts touches the stem and starts down at the right.
    private static void drawFlag(Canvas canvas, RectF noteRect, Paint notePaint, int flagIndex) {
        // length is the stem length, half the canvas height by integer division. For height 120:
        // length is 60 and tiny about 1.71. Flag 0 starts at the stem top (centerY - 60), and flag
        // 1 starts 10 tiny, about 17 px, lower.
        int length = canvas.getHeight() / 2;
        float tiny = length / 35f;    // 35 is a reference height. So 1 is a "tiny" length.
        // Same x as the stem line, one pixel inside the bullet's right edge.
        float offsetX = noteRect.right - 1;
        float offsetY = noteRect.centerY() + -length + flagIndex * tiny * 10;
        float mult = 1;
        // A closed outline that runs out from the stem to a tip 8 tiny right and 23 tiny down,
        // then back up to the flag's top point. It is drawn with notePaint.
        Path path = new Path();
        path.moveTo(offsetX, offsetY + mult * 10 * tiny);
        path.lineTo(offsetX + 4*tiny,  offsetY + mult * 11 * tiny);
        path.lineTo(offsetX + 8*tiny,  offsetY + mult * 15 * tiny);
        path.lineTo(offsetX + 10*tiny, offsetY + mult * 19 * tiny);
        path.lineTo(offsetX + 8*tiny,  offsetY + mult * 23 * tiny);
        path.lineTo(offsetX + 12*tiny, offsetY + mult * 19 * tiny);
        path.lineTo(offsetX + 12*tiny, offsetY + mult * 15 * tiny);
        path.lineTo(offsetX + 6*tiny,  offsetY + mult * 11 * tiny);
        path.lineTo(offsetX, offsetY);
        path.close();
        canvas.drawPath(path, notePaint);
    }

    public static void drawThree(Canvas canvas, RectF noteRect, Paint paint) {
        int length = canvas.getHeight() / 2;
        // Baseline 10 px below the stem top, 2 px left of the bullet centre.
        canvas.drawText("3", noteRect.centerX() - 2, noteRect.centerY() -  length + 10, paint);
    }

    public static void drawTitle(Canvas canvas, RectF noteRect, String title, Paint paint) {
        if (title != null) {
            int length = canvas.getHeight() / 2;
            // Same baseline as the triplet 3, starting 6 px right of the bullet rect.
            canvas.drawText(title, noteRect.right + 6, noteRect.centerY() - length + 10, paint);
        }
    }

    public static void drawStem(Canvas canvas, RectF noteRect, Paint notePaint) {
        int length = canvas.getHeight() / 2;
	    // Vertical line at right - 1, from one pixel above the bullet centre up by half the canvas
	    // height. drawFlag attaches at its top end.
	    canvas.drawLine(noteRect.right - 1, noteRect.centerY() - 1,
                        noteRect.right - 1, noteRect.centerY() - length, notePaint);
    }

    // This is the filled bullet part of the note.
    public static void drawBullet(Canvas canvas, SaveRectF noteRect, NoteDuration.BulletStyle noteStyle,
                                  Paint notePaint, Paint bkPaint) {
        // Save and restore keep the tilt and shift on the bullet only, so the stem, flags and dot
        // are drawn upright.
        canvas.save();
        if (noteStyle == BulletStyle.OneBeat) {
            canvas.rotate(-25, noteRect.centerX(), noteRect.centerY());
            canvas.drawOval(noteRect, notePaint);
        } else if (noteStyle == BulletStyle.TwoBeats) {
            canvas.rotate(-20, noteRect.centerX(), noteRect.centerY());
            canvas.drawOval(noteRect, notePaint);
            // The rect is shrunk in place into the black hole, then restored. Each step uses the
            // already-changed size, so edges move unequally. For a 30 by 20 rect: left 4.29, right
            // 3.67, top 8, bottom 4.8, leaving a 22.0 by 7.2 hole whose centre drifts 0.31 right
            // and 1.6 down.
            noteRect.save();
            noteRect.left += noteRect.width() / 7;
            noteRect.right -= noteRect.width() / 7;
            noteRect.top += noteRect.height() / 2.5f;
            noteRect.bottom -= noteRect.height() / 2.5f;
            // Shifts by half the centre drift, -0.15 and -0.8 px in the 30 by 20 example, so the
            // hole sits between its drifted and original centres.
            canvas.translate((noteRect.savedRect.centerX() - noteRect.centerX()) / 2,
                             (noteRect.savedRect.centerY() - noteRect.centerY()) / 2);
            canvas.drawOval(noteRect, bkPaint);
            noteRect.restore();
        } else if (noteStyle == BulletStyle.FourBeats) {
            noteRect.save();
            // The outer oval is grown untilted. For 30 by 20: left 3, right 3.3, top 3.33, bottom
            // 3.89, giving 36.3 by 27.2.
            noteRect.left -= noteRect.width() / 10;
            noteRect.right += noteRect.width() / 10;
            noteRect.top -= noteRect.height() / 6;
            noteRect.bottom += noteRect.height() / 6;
            canvas.drawOval(noteRect, notePaint);
            // Shrinking that same rect gives a 16.1 by 18.9 hole. Only the hole is tilted, 25
            // degrees about its own centre.
            noteRect.left += noteRect.width() / 3;
            noteRect.right -= noteRect.width() / 3;
            noteRect.top += noteRect.height() / 6;
            noteRect.bottom -= noteRect.height() / 6;
            canvas.rotate(-25, noteRect.centerX(), noteRect.centerY());
            canvas.translate((noteRect.savedRect.centerX() - noteRect.centerX()) / 2,
                             (noteRect.savedRect.centerY() - noteRect.centerY()) / 2);
            canvas.drawOval(noteRect, bkPaint);
            noteRect.restore();
        }
        canvas.restore();
    }

    // A single-note pattern yields its own duration, a multi-note pattern one beat.
    public double getDurationFor(double position) {
        NoteDurationPattern noteDurations = mEntries.get(getSelectedItemPosition());
        return noteDurations.size() == 1 ? noteDurations.get(0).Duration : 1;
    }

    /**
     * Compares references, so only pattern objects taken from this table match. An equal copy, or
     * null, gives DefaultPattern.
     */
    public static int DurationToOrdinal(NoteDurationPattern p) {
        int retval = DefaultPattern;
        for (int idx = 0; idx < mEntries.size(); idx++) {
	    	 if (mEntries.get(idx) == p) {
                 retval = idx;
                 break;
	    	 }
        }
        return retval;
    }

    /**
     * Only single-note patterns can match, so 0.6 gives DefaultPattern (3). The 0.001 tolerance
     * absorbs float rounding: 1.0/3 finds index 2, and 0.75 finds index 4.
     */
    public static int DurationToOrdinal(double duration) {
    	int retval = DefaultPattern;
        for (int idx = 0; idx < mEntries.size(); idx++) {
        	NoteDurationPattern p = mEntries.get(idx);
            if (p.size() == 1 && Math.abs(p.get(0).Duration - duration) < 0.001) {
               retval = idx;
               break;
            }
        }
        return retval;
    }
}
