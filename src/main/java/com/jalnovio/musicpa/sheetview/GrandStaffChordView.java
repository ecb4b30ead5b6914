/*
 * Staff chord view set up for a double staff with a four-step header and no menu; notes are
 * positioned from the G-clef C line.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;

public class GrandStaffChordView extends StaffChordView
{

	public GrandStaffChordView(Context context)
	{
		super(context);
		HeaderHeightSteps=4;
		mDouble = true;
		mMenuResource = 0;
	}

	@Override
	public int getPosition(int note)
	{
		return GClef.C1Line - mKeySignature.getPosition(note) - note / 12 * 7;
	}
		
}
