/*
 * Builds a dialog where the user picks a section type and a bar count. The constructor makes one
 * SongSectionView per section name after the first, places them in a GridLayout next to a
 * NumberPicker, and gives the grid to an AlertDialog.Builder. Clicking a section view calls
 * setName, which stores the choice and checks only the matching view, so the views act as radio
 * buttons. Callers register the OK listener before show(), because the builder only applies its
 * buttons when it creates the dialog. They then read the result through getName and getNumBars.
 */
package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.SongSection.SectionNames;
import com.jalnovio.musicpa.data.TimeSignature;

import java.util.ArrayList;

public class SongSectionPopup {
	AlertDialog.Builder alert = null;
	/**
	 * This is the default choice, and the constructor checks the matching view to match it.
	 */
	SectionNames mName = SectionNames.Chorus;
	NumberPicker mNumBarsPicker;
	ArrayList<SongSectionView> songSectionViews = new ArrayList<SongSectionView>();
	
	public SongSectionPopup(Context context, String title, int maxBars) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(title);

		// ------------ Setup the view
		SectionNames[] sectionNames = SectionNames.values();
		// Starts at 1, so the first enum constant is never offered as a choice.
		for ( int i=1; i<sectionNames.length; i++) // don't include Unknown
		{
			SongSectionView songSectionView = new SongSectionView(context);
			// Each sample section has 4 bars, so every choice is drawn 4 × 20dp = 80dp wide.
			// Version 1 adds no numeral to the label.
			songSectionView.setSection(i, new SongSection(sectionNames[i], 4, TimeSignature.Default, 120, KeySignatures.Default()),1, SongStructureView.getColor(sectionNames[i], 1));
			songSectionView.setChecked(sectionNames[i].equals(mName));
			songSectionView.setHeight((int)BaseUtils.DpToPx(context.getResources(), 40));
			songSectionView.setOnClickListener(new View.OnClickListener() {
 
				@Override
				public void onClick(View v) {
					setName(((SongSectionView)v).getSection().getName());
				}
			});
			songSectionViews.add(songSectionView);
		}

		GridLayout tl = new GridLayout(context);
		

		// Create Section Type 
		TextView tvSection = new TextView(context);
		tvSection.setText("Section Type");
		tvSection.setTextSize(16);
		// GridLayout.spec takes the row first: this header sits in row 0 across columns 0 and 1,
		// and the bars label takes row 0, column 2.
		GridLayout.LayoutParams lpSection = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0,2));
		lpSection.setMargins(4, 4, 4, 4);
		lpSection.setGravity(Gravity.CENTER_HORIZONTAL);
		tl.addView(tvSection, lpSection);
		
		// Create number of bars label
		TextView tvBars = new TextView(context);
		tvBars.setText("Number of bars");
		tvBars.setTextSize(16);
		GridLayout.LayoutParams lpBars = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(2));
		lpBars.setMargins(4, 4, 4, 4);
		lpBars.setGravity(Gravity.CENTER_HORIZONTAL);
		tl.addView(tvBars, lpBars);
		
		// Add each index
		int sectionIdx = 0;
		for ( int i=0; i<songSectionViews.size(); i++)
		{
			// Views fill rows 1–3 down one column before moving to the next. For example, i = 4
			// lands in row 2 (4 % 3 + 1) and column 1 (4 / 3). sectionIdx always equals i here.
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(i%3 + 1), GridLayout.spec(i/3));
			lp.setMargins(4, 4, 4, 4);
			tl.addView(songSectionViews.get(sectionIdx++), lp);
		}
		
		// Create section width view
		mNumBarsPicker = new NumberPicker(context);
		mNumBarsPicker.setMinValue(1);
		mNumBarsPicker.setMaxValue(maxBars);
		// The default is half of maxBars rounded up and capped at 8. For maxBars = 9 this gives 4
		// + 1 = 5; for 20 it gives 8; for 1 it gives 1.
		mNumBarsPicker.setValue(Math.min(8, maxBars/2 + maxBars%2));
		// The picker spans rows 1–3 of column 2, beside the grid of section choices.
		GridLayout.LayoutParams lpPicker = new GridLayout.LayoutParams(GridLayout.spec(1,3), GridLayout.spec(2));
		lpPicker.setGravity(Gravity.CENTER_HORIZONTAL);
		tl.addView(mNumBarsPicker, lpPicker);
		
	    alert.setView(tl);
	}

	public void setOnOkListener( final DialogInterface.OnClickListener listener) {
		// The wrapper passes the dialog and the button index to the caller's listener unchanged.
		// Calling this again replaces the earlier positive button.
		alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					listener.onClick(dialog, whichButton);
			}
		});
	}
	
	public void show() {
		alert.show();
	}
	
	public SectionNames getName() {
		return mName;
	}

	public int getNumBars() {
		return mNumBarsPicker.getValue();
	}
	
	/**
	 * Every view is rechecked so that exactly the views with this name are checked, whether the
	 * call comes from a click or from the caller.
	 */
	public void setName(SectionNames name) {
		mName = name;
		for ( int i=0; i<songSectionViews.size(); i++) {
			songSectionViews.get(i).setChecked(songSectionViews.get(i).getSection().getName().equals(name));
		}
	}
	
	public void setNumBars(int numBars) {
		mNumBarsPicker.setValue(numBars);
	}
}
