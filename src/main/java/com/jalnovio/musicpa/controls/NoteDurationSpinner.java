/*
 * Offers ten single notes, from sixteenth triplet to whole, as spinner entries drawn as small note
 * glyphs. It also converts between beat durations, table indices and MusicXML type names. The
 * static block fills one shared table whose positions are the ordinals, and the constructor sizes
 * the spinner from it. Each entry's draw callback builds a canvas-scaled rectangle for drawNote,
 * which layers bullet, stem, triplet 3, flags and dot. DurationToOrdinal picks the nearest entry,
 * and DurationToDurationStyle builds on it.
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

import java.util.ArrayList;

public class NoteDurationSpinner extends ExternalDrawSpinner {

    /**
     * Shared by all instances, indices 0 to 9 in the order added. Every ordinal read or returned
     * below is a position in this list.
     */
    static ArrayList<NoteDuration> mEntries;
    Paint notePaint = new Paint();
    Paint bkPaint;

    static
    {
        mEntries = new ArrayList<NoteDuration>();
        // 1f/6 and 1f/3 are floats widened to double, so these stored durations differ slightly
        // from exact sixths and thirds.
        addEntry(1f/6, 1f/6, BulletStyle.OneBeat, true, false, 2, true);      // sixteenth triplet note
        addEntry(0.25, 0.25, BulletStyle.OneBeat, true, false, 2, false);             // sixteenth note
        addEntry(1f/3, 1f/3, BulletStyle.OneBeat, true, false, 1, true);      // eighth triplet note
        addEntry(0.5, 0.5, BulletStyle.OneBeat, true, false, 1, false);               // eighth note
        // Dotted entries keep the undotted value as durationForPosition: 0.75 with 0.5, 1.5 with
        // 1.0, 3.0 with 2.0.
        addEntry(0.75, 0.5, BulletStyle.OneBeat, true, true, 1, false);             // dotted eighth note
        addEntry(1.0, 1.0, BulletStyle.OneBeat, true, false, 0, false);                   // quarter note
        addEntry(1.5, 1.0, BulletStyle.OneBeat, true, true, 0, false);             // dotted quarter note
        addEntry(2.0, 2.0, BulletStyle.TwoBeats, true, false, 0, false);                   // half note
        addEntry(3.0, 2.0, BulletStyle.TwoBeats, true, true, 0, false);             // dotted half note
        addEntry(4.0, 4.0, BulletStyle.FourBeats, false, false, 0, false);        // whole note
    }

    /**
     * New array on each call. Each duration in the table is a multiple of one over 1, 2, 3, 4 or
     * 6.
     */
    public static int [] getDenominators()        { return new int [] {1, 2, 3, 4, 6}; }
    public static ArrayList<NoteDuration> getDurations()    { return mEntries; }

    private static void addEntry(double duration, double durationForPosition,
                                 NoteDuration.BulletStyle style, boolean hasStem,
                                 boolean hasDot, int numFlags, boolean three) {
        // The first argument, the size before adding, equals this entry's own index.
        mEntries.add(new NoteDuration(mEntries.size(), duration, durationForPosition,
                     style, hasStem, hasDot, numFlags, three));
    }

    public NoteDurationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No text size is set, so the triplet 3 uses the Paint default.
        notePaint.setColor(Color.WHITE);
        bkPaint = new Paint();
        bkPaint.setColor(Color.BLACK);
        setNumEntries(mEntries.size());
    }

    @Override
    protected ExternalDrawButton.ExternalDraw getDrawCallbackForEntry(final int i) {
        return new ExternalDrawButton.ExternalDraw() {
            @Override
            public void draw(Canvas canvas) {
                // For a 90 by 150 canvas: noteHeight 15, noteWidth 22.5, startX 75 - 11.25 =
                // 63.75, startY 60. The bullet rect spans 52.5,52.5 to 75,67.5. Width/2 and
                // height*2/3 are integer divisions.
                float noteHeight = canvas.getHeight() / 6f;
                float noteWidth = noteHeight * 1.5f;
                float startX = canvas.getWidth() / 2 - 0.5f * noteWidth;
                float startY = canvas.getHeight() * 2 / 3;
                SaveRectF noteRect = new SaveRectF(startX - noteWidth / 2, startY - noteHeight / 2,
                                                   startX + noteWidth / 2, startY + noteHeight / 2);
                drawNote(canvas, noteRect, mEntries.get(i), notePaint, bkPaint);
            }
        };
    }

    public static void drawNote(Canvas canvas, SaveRectF noteRect, NoteDuration noteDuration,
                                Paint notePaint, Paint bkPaint) {
        // Bullet first. drawBullet restores noteRect, so the stem, flags and dot use the original
        // edges.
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
    }

    // Put the dot to the right of the bullet.
    public static void drawDot(Canvas canvas, RectF noteRect, Paint notePaint) {
        float dotWidth = 2;
        float xOffset = 4;
        // Fixed 2 px radius, 4 px right of the rect, not scaled with the canvas.
        canvas.drawCircle(noteRect.right + xOffset, noteRect.centerY() - dotWidth, dotWidth, notePaint);
    }

    public static void drawFlags(Canvas canvas, RectF noteRect, Paint notePaint, int flags) {
        for (int i = 0; i < flags; i++) {
            drawFlag(canvas, noteRect, notePaint, i);
        }
    }

    // This stroke starts touches the stem and starts down at the right.
    private static void drawFlag(Canvas canvas, RectF noteRect, Paint notePaint, int flagIndex) {
        // The stem length is half the canvas height, and tiny is 1/35 of it. For height 90: length
        // 45, tiny about 1.29, and flag 1 starts about 12.9 px below flag 0 at the stem top.
        int length = canvas.getHeight() / 2;
        float tiny = length / 35f;    // 35 is a reference height. So 1 is a "tiny" length.
        float offsetX = noteRect.right - 1;
        float offsetY = noteRect.centerY() + -length + flagIndex * tiny * 10;
        float mult = 1;
        // Closed outline from the stem out to a tip 8 tiny right and 23 tiny down, then back.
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

    public static void drawStem(Canvas canvas, RectF noteRect, Paint notePaint) {
        int length = canvas.getHeight() / 2;
	    canvas.drawLine(noteRect.right - 1, noteRect.centerY() - 1,
                        noteRect.right - 1, noteRect.centerY() - length, notePaint);
    }

    // This is the filled bullet part of the note.
    public static void drawBullet(Canvas canvas, SaveRectF noteRect, NoteDuration.BulletStyle noteStyle,
                                  Paint notePaint, Paint bkPaint) {
        // Save and restore keep the tilt and shift from reaching later parts of the glyph.
        canvas.save();
        if (noteStyle == BulletStyle.OneBeat) {
            canvas.rotate(-25, noteRect.centerX(), noteRect.centerY());
            canvas.drawOval(noteRect, notePaint);
        } else if (noteStyle == BulletStyle.TwoBeats) {
            canvas.rotate(-20, noteRect.centerX(), noteRect.centerY());
            canvas.drawOval(noteRect, notePaint);
            // The half note hole shrinks the rect in place, each step using the already-changed
            // size. For 30 by 20 the hole is 22.0 by 7.2, and its centre drifts 0.31 right and 1.6
            // down. The translate moves it back half that drift before the black oval is drawn.
            noteRect.save();
            noteRect.left += noteRect.width() / 7;
            noteRect.right -= noteRect.width() / 7;
            noteRect.top += noteRect.height() / 2.5f;
            noteRect.bottom -= noteRect.height() / 2.5f;
            canvas.translate((noteRect.savedRect.centerX() - noteRect.centerX()) / 2,
                             (noteRect.savedRect.centerY() - noteRect.centerY()) / 2);
            canvas.drawOval(noteRect, bkPaint);
            noteRect.restore();
        } else if (noteStyle == BulletStyle.FourBeats) {
            // The untilted outer oval is the rect grown from 30 by 20 to 36.3 by 27.2. The same
            // rect then shrinks to a 16.1 by 18.9 hole, and only the hole is tilted.
            noteRect.save();
            noteRect.left -= noteRect.width() / 10;
            noteRect.right += noteRect.width() / 10;
            noteRect.top -= noteRect.height() / 6;
            noteRect.bottom += noteRect.height() / 6;
            canvas.drawOval(noteRect, notePaint);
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

    public static double DurationFromOrdinal(int idx) {
        // Throws IndexOutOfBoundsException outside 0 to 9.
        return  mEntries.get(idx).Duration;
    }

    public static int DurationToOrdinal(double duration) {
        int retval = 5;    // quarter note is the default.
        double dist = Double.MAX_VALUE;
        // Keeps the nearest entry. The strict < keeps the earlier entry on a tie, so 0.625,
        // exactly between 0.5 and 0.75, gives 3, and 0.6 also gives 3. A NaN or infinite duration
        // never beats Double.MAX_VALUE, so it gives 5.
        for (int idx = 0; idx < mEntries.size(); idx++) {
            NoteDuration note = mEntries.get(idx);
            if (Math.abs(note.Duration - duration) < dist) {
                retval = idx;
                dist = Math.abs(note.Duration - duration);
            }
        }
        return retval;
    }

    public static NoteDuration DurationToDurationStyle(double duration) {
        // Any double maps to some entry, since DurationToOrdinal returns an index inside the
        // ten-entry table.
        return mEntries.get(DurationToOrdinal(duration));
    }

    public static NoteDuration DurationStyleFromOrdinal(int idx) {
        return  mEntries.get(idx);
    }

    public static String MusicXmlTypeFromDurationStyle(NoteDuration dur) {
        // Thresholds on Duration: 1f/6 and 0.25 give 16th. The 1f/3 entry equals the first
        // threshold exactly, so it gives eighth. 0.75 gives quarter, 1.5 gives half, and 3.0 and
        // 4.0 give whole.
        return dur.Duration < 1f/3  ? "16th"       :
               dur.Duration < 0.75   ? "eighth"        :
               dur.Duration < 1.2f    ? "quarter"       :
               dur.Duration < 2.4f    ? "half"           : "whole";
    }
}
