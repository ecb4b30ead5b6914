/*
 * Renders one bar of timed notes on a double staff. Notes are split by staff position into four
 * slot groups, an upper and a lower group for each clef. Before drawing,
 * lastChanceSheetNoteCorrection merges each clef's upper slots into its lower slots wherever both
 * hold notes at the same index, then reconciles accidentals across the bar. Accidental signs are
 * drawn as bitmaps just left of the note head, scaled from mLineStep.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteSlot;
import com.jalnovio.musicpa.data.NoteSlots;
import com.jalnovio.musicpa.data.SheetNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * View to display a bar of notes.
 */
public class NotesBarView extends TimedNotesSheetView
{
	final int Staff1UpsideDownPoint = 3;
	final int Staff2UpsideDownPoint = 15;

	
	public NotesBarView(Context context)
	{
		super(context);
		HeaderHeightSteps = 4;
		mDouble = true;
	}

	public NotesBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		HeaderHeightSteps = 4;
		mDouble = true;
	}

	/**
	 * Positions up to 10 count as the first staff. For example, 3 is upside down and 4 is not; on
	 * the second staff, 15 is upside down and 16 is not.
	 */
	protected boolean isUpsideDown(int position)
	{
		if (position <= 10)
			return position <= Staff1UpsideDownPoint;
		else
			return position <= Staff2UpsideDownPoint;
	}

	@Override
	protected void lastChanceSheetNoteCorrection()
	{
		String[] ids = getSlotIds();
		// Indexes 0 and 1 are one clef's upper and lower groups, and 2 and 3 are the other clef's.
		// Both pairs are merged even without a double clef, so all four groups are expected in
		// mSlotsGroups.
		fixSlotGroups(mSlotsGroups.get(ids[0]), mSlotsGroups.get(ids[1]));
		fixSlotGroups(mSlotsGroups.get(ids[2]), mSlotsGroups.get(ids[3]));
		fixAccidentals();
	}

	@Override
	protected void addRests()
	{
		String[] ids = getSlotIds();
		// Each call passes the last upside-down position of its staff; the second staff gets rests
		// only with a double clef.
		addRests(Staff1UpsideDownPoint, mSlotsGroups.get(ids[0]), mSlotsGroups.get(ids[1]));
		if (isDoubleClef())
			addRests(Staff2UpsideDownPoint, mSlotsGroups.get(ids[2]), mSlotsGroups.get(ids[3]));
	}

	/**
	 * Add missing accidentals to the half tones in chord
	 */
	private void fixAccidentals()
	{
		// Collects every note from the triplet and quaver slots of all groups.
		ArrayList<SheetNote> organizedNotes = new ArrayList<SheetNote>();
		for (SlotsGroup group : mSlotsGroups.values())
		{
			for (NoteSlot slot : group.SlotsTriplets)
				organizedNotes.addAll(slot);
			for (NoteSlot slot : group.SlotsQuaver)
				organizedNotes.addAll(slot);
		}

		// Groups notes by staff position so that notes on the same line or space are compared with
		// one another.
		HashMap<Integer, ArrayList<SheetNote>> organizedMap = new HashMap<Integer, ArrayList<SheetNote>>();
		for (SheetNote n : organizedNotes)
		{
			if (!organizedMap.containsKey(n.Position))
			{
				ArrayList<SheetNote> lst = new ArrayList<SheetNote>();
				lst.add(n);
				organizedMap.put(n.Position, lst);
			} else
			{
				organizedMap.get(n.Position).add(n);
			}
		}

		for (Integer key : organizedMap.keySet())
		{
			ArrayList<SheetNote> nt = organizedMap.get(key);
			Collections.sort(nt, new Comparator<SheetNote>()
			{

				@Override
				public int compare(SheetNote lhs, SheetNote rhs)
				{
					// Starts are scaled by 10000 and truncated to int, so starts closer than
					// 0.0001 compare as equal.
					return (int) (lhs.Original.start * 10000 - rhs.Original.start * 10000);
				}
			});

			// Walks backward so that each note is compared with its predecessor's Special value
			// before that predecessor is changed.
			for (int i = nt.size() - 1; i >= 1; i--)
			{
				// A note repeating the previous note's Special value loses its own sign, so only
				// the first of two equal signs at a position remains.
				if (nt.get(i).Special == nt.get(i - 1).Special)
					nt.get(i).Special = 0;
				else if (nt.get(i).Special == 0 && nt.get(i - 1).Special != 0)
				{
					if (shouldBeSpecial(nt.get(i).Original.Note))
						nt.get(i).Special = mKeySignature.isSharpSignature() ? 1 : 2;
					else
						nt.get(i).Special = 3;
				}
			}
		}

	}

	/*
	 * Returns true if the note is sharp or flat in C major but neither sharp nor flat
	 * in the current key signature.
	 */
	private boolean shouldBeSpecial(int note)
	{
		// The C major table is picked to match whether the current key signature uses sharps.
		KeySignature cMajorSignature = KeySignatures
				.get(mKeySignature.isSharpSignature() ? KeySignatures.Signature.CmajorS : KeySignatures.Signature.CmajorF);
		return (cMajorSignature.isSharp(note) || cMajorSignature.isFlat(note)) && !mKeySignature.isSharp(note)
				&& !mKeySignature.isFlat(note);
	}

	/**
	 * Runs once for quavers and once for triplets. slots2 is read with slots1's indexes, so it
	 * needs at least as many slots as slots1.
	 */
	private void fixSlotGroups(SlotsGroup slotGroup1, SlotsGroup slotGroup2)
	{
		for (int t = 0; t < 2; t++)
		{
			NoteSlots slots1 = t == 1 ? slotGroup1.SlotsTriplets : slotGroup1.SlotsQuaver;
			NoteSlots slots2 = t == 1 ? slotGroup2.SlotsTriplets : slotGroup2.SlotsQuaver;

			for (int i = 0; i < slots1.size(); i++)
			{
				// If first slot is not empty and second contains anything
				if (slots1.get(i).size() > 0 && slots2.get(i).size() > 0)
				{
					// move all notes from first slot to second
					slots2.get(i).addAll(slots1.get(i));
					// clear first slot
					slots1.get(i).clear();
				}
			}
		}
	}

	@Override
	protected void drawSpecial(Canvas canvas, int special, NoteDuration value, boolean highlight)
	{
		drawNote(canvas, value, highlight);
		// Draw sign
		Bitmap signBmp = getSignBitmap(special);
		// Sizes the sign relative to the line step, with 140 as the reference. For example,
		// mLineStep 14 scales a 100x200 bitmap to 10x20.
		float scaleFactor = mLineStep / 140F;// sign drawable size
		int w = (int) Math.ceil(signBmp.getWidth() * scaleFactor);
		int h = (int) Math.ceil(signBmp.getHeight() * scaleFactor);
		// centerX minus half the width is the note rectangle's left edge, so the sign ends there;
		// it is centered vertically on the note.
		int l = (int) (mNoteRectF.centerX() - mNoteRectF.width() * 0.5F - w);
		int t = (int) (mNoteRectF.centerY() - h / 2);
		Rect drawRectF = new Rect(l, t, l + w, t + h);
		canvas.drawBitmap(signBmp, null, drawRectF, null);
	}

	@Override
	public int getPosition(int note)
	{

		// Each octave is seven staff steps, so higher pitches give smaller positions. For example,
		// note 25 subtracts 14 for its two octaves plus mKeySignature.getPosition(note).
		return isGClef() ? GClef.C1Line - mKeySignature.getPosition(note) - note / 12 * 7 : FClef.C1Line
				- mKeySignature.getPosition(note) - note / 12 * 7;
	}

	@Override
	protected String[] getSlotIds()
	{
		return new String[] { "GClefUpper", "GClefLower", "FClefUpper", "FClefLower" };
	}

	@Override
	protected String getIdFor(int position)
	{
		String[] ids = getSlotIds();
		// Uses the same split as isUpsideDown(int). For example, position 2 maps to GClefUpper, 7
		// to GClefLower, 12 to FClefUpper and 18 to FClefLower.
		return position > 10 ? position > 15 ? ids[3] : ids[2] : position <= 3 ? ids[0] : ids[1];
	}

	@Override
	protected boolean isUpsideDown(String id)
	{
		// Upper groups are drawn upside down; lower groups and unknown ids are not.
		String[] ids = getSlotIds();
		if (id.equals(ids[0]))
			return true;
		if (id.equals(ids[1]))
			return false;
		if (id.equals(ids[2]))
			return true;
		if (id.equals(ids[3]))
			return false;

		return false;
	}

}
