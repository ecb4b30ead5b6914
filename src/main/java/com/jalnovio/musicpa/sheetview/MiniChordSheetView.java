/*
 * Compact staff chord view with a one-step footer that folds every pitch into one octave,
 * positions 0..6.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;

public class MiniChordSheetView extends StaffChordView
{

	public MiniChordSheetView(Context context)
	{
		super(context);
		FooterHeightSteps = 1;
	}

	@Override
	protected int getPosition(int note)
	{
		int position = GClef.C1Line - mKeySignature.getPosition(note);

		position = position - note / 12 * 7;
		// Wraps the position into 0..6 so the octave is ignored; for example, -3 becomes 4 and 9
		// becomes 2.
		while (position < 0)
			position += 7;
		while (position >= 7)
			position -= 7;

		// 0..6
		return position;
	}

	@Override
	public void setElementScale(int value)
	{
		super.setElementScale(value);
		// Keeps seven steps across the selected design width whenever the scale changes.
		setStep(getDesignWidthDp() / 7);
	}

}
