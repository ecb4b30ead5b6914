/*
 * Shows a song's sections as a vertical, scrollable list and lets the user edit the active one.
 * setSong stores the song and calls update, which rebuilds the list: a grid of property editors,
 * then one SongSectionView per section, then an add button. Clicking a section makes it active,
 * and updateActiveSection then refreshes the grid from that section, checks its view and scrolls
 * to it. The grid's time signature spinner and key signature button write straight into the active
 * SongSection. Each change is reported through the optional SongStructureDelegate.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.controls.GlowButton;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.base.controls.YesNoPopup;
import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongSection;
import com.britevio.musicpa.R;

import java.util.ArrayList;

// This version of SongStructureView is organized as an array of SongSectionViews
//  where each view represents a SongSection.
public class VerticalSongStructureView extends LinearLayout  {

	Song mSong = null;
	/**
	 * Holds one view per song section in song order, so a view's position in this list is its
	 * section index; update clears and refills it on each rebuild.
	 */
	ArrayList<SongSectionView> mViews = new ArrayList<SongSectionView>();
	
	/**
	 * Vertical column inside mScrollView that holds the grid, the section views and the add
	 * button.
	 */
	private final LinearLayout mLinearLayout;
	private final ScrollView 	mScrollView;
	
	
	// Store information about the active section, so it's easier 
    //  to change properties of the active section using these views.
    SimpleSpinner       mNumBarsView;
    TimeSignatureSpinner         mTimeSignatureView;
    Button				mKeySignatureView;
    
    /**
     * Built once in the constructor and added back to the column on every rebuild; removeAllViews
     * detaches it first, since a view that already has a parent cannot be added again.
     */
    private final GridLayout		mGridLayout;
    
	/**
	 * May be null; every callback checks it first.
	 */
	SongStructureDelegate mListener;
    
    /**
     * onSectionsChanged follows adding a section, onSelectedSectionChanged follows a click on a
     * different section, and onSectionPropertiesChanged follows a time or key signature change on
     * the active section.
     */
    public interface SongStructureDelegate {
    	public void onSectionsChanged();
    	public void onSelectedSectionChanged();
    	public void onSectionPropertiesChanged();
    }

	
	public VerticalSongStructureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGridLayout = new GridLayout(context);
		
		TextView tv = new TextView(context);
		tv.setText(R.string.number_of_bars);
		tv.setTextSize(16.0f);

		// GridLayout.LayoutParams takes the row spec first, so the three labels sit in rows 0 to 2
		// of column 0, and each editor sits in column 1 of its label's row.
		GridLayout.LayoutParams gl2 = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
		gl2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mGridLayout.addView(tv, gl2);
		
		tv = new TextView(context);
		tv.setText(R.string.time_signature);
		tv.setTextSize(16.0f);
		gl2 = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0));
		gl2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mGridLayout.addView(tv, gl2);

		tv = new TextView(context);
		tv.setText(R.string.key_signature);
		tv.setTextSize(16.0f);
		gl2 = new GridLayout.LayoutParams(GridLayout.spec(2), GridLayout.spec(0));
		gl2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mGridLayout.addView(tv, gl2);

		
		mNumBarsView = new SimpleSpinner(context, null);
		mNumBarsView.setPadding(0, 0, 0, 0);
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1));
		lp.setGravity(Gravity.CENTER_HORIZONTAL);
		// Negative top and bottom margins of 5dp pull the editor rows closer together.
		lp.setMargins(
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5), 
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5)
		);

		mGridLayout.addView(mNumBarsView, lp);
    
		mTimeSignatureView = new TimeSignatureSpinner(context);
		mTimeSignatureView.setPadding(0, 0, 0, 0);
		mTimeSignatureView.setTitle(null);
		lp = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1));
		lp.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.setMargins(
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5), 
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5)
		);

		mGridLayout.addView(mTimeSignatureView, lp);
		

		mKeySignatureView = new Button(context, null);
		mKeySignatureView.setBackgroundResource(0);
		mKeySignatureView.setPadding(0, 0, 0, 0);
		lp = new GridLayout.LayoutParams(GridLayout.spec(2), GridLayout.spec(1));
		lp.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.setMargins(
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5), 
				0, 
				(int)BaseUtils.DpToPx(getResources(), -5)
		);

		mGridLayout.addView(mKeySignatureView, lp);

		
		// Match heights once the time signature spinner has been laid out.
		mTimeSignatureView.post(new Runnable() { @Override public void run() {
			// Heights are read in a posted runnable because getHeight returns 0 before layout.
			mNumBarsView.setHeight(mTimeSignatureView.getHeight());
			mKeySignatureView.setMinHeight(mTimeSignatureView.getHeight());
		}});
		
		// Init the scroll view.
        mScrollView = new ScrollView(getContext());
        // -1 is MATCH_PARENT, so the scroll view fills this layout.
        this.addView(mScrollView, -1, -1);
        
        mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mScrollView.addView(mLinearLayout, -1, -1);
        
        
        // In edit mode set a temporary song.
        if (isInEditMode())
        	mSong = new Song("Temp", "none", true);
	}

	public void setListener(SongStructureDelegate listener) {
		mListener = listener;
	}
	
    public void setSong(Song song) {
    	mSong = song;
    	update();
    }
    
	private void update() {
		
		// Clearing both the column and mViews keeps list positions equal to section indices for
		// the click handlers.
		mLinearLayout.removeAllViews();
		mViews.clear();
		if (mSong != null) {
			mLinearLayout.addView(mGridLayout, -1, -2);
			
			for (int i = 0; i < mSong.size(); ++i) {
				SongSectionView sv = new SongSectionView(getContext());

				//	Listen for clicks on the individual section, to make sure a section is selected.
				sv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The clicked view's position in mViews is its section index; clicking the
						// already active section only re-checks its view and sends no callback.
						int idx = mViews.indexOf(v);
						
						if (idx != mSong.getActiveSectionIdx()) {
							mSong.setActiveSection(idx);
							updateActiveSection();
	
							if (mListener != null)
								mListener.onSelectedSectionChanged();
						}
						else {
							// The section is already active; keep it checked.
							sv.setChecked(true);
							
						}
					}
				});
								
				// Each view gets its section index, the section, a version number and a colour
				// from SongStructureView's static helpers.
				int v = SongStructureView.getVersion(i, mSong);
				sv.setSection(i, mSong.get(i), v, SongStructureView.getColor(mSong.get(i).getName(), v));
				// The height is 40dp, while the padding of 4 is in raw pixels.
				sv.setHeight((int) BaseUtils.DpToPx(getResources(), 40));
				sv.setPadding(4, 4, 4, 4);
				
				mLinearLayout.addView(sv, -1, -2);

				mViews.add(sv);
			}
			
			
			GlowButton addButton = new GlowButton(getContext());
			addButton.setBackgroundResource(android.R.drawable.ic_input_add);
			mLinearLayout.addView(addButton, (int) BaseUtils.DpToPx(getResources(), 40), (int) BaseUtils.DpToPx(getResources(), 40));
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final SongSectionPopup songSectionPopup = new SongSectionPopup(getContext(), "Add Section", 32);
		    		songSectionPopup.setOnOkListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The popup supplies only the name and bar count; the section is
							// appended with 4/4 time and the default key, the listener is told,
							// and update rebuilds the list so the new view appears.
							SongSection.SectionNames name = songSectionPopup.getName();
							int numBars = songSectionPopup.getNumBars();
				     		
				     		// Add the new section to the song
				     		mSong.addSection(
				     									name, 
				     									numBars, 
				     									4, 
				     									4, 
				     									KeySignatures.Default(), 
				     									false);
				     		
				     		if (mListener != null)
				     			mListener.onSectionsChanged();
				     		
				     		update();
						
						}
					});
		    		songSectionPopup.show();
				}
			});
			
			// Runs after mViews is filled so the checks and the scroll find every section view.
			updateActiveSection();
		}
	}
	

	private void updateSectionInfo() {
		
		if (mSong != null) {
	        // Show the properties of the active section.
	        final SongSection currentSection = mSong.get(mSong.getActiveSectionIdx());

			// The spinner gets a one-entry list holding the bar count, e.g. ["8"], so it shows the
			// count rather than offering choices.
			String[] numBars = { Integer.valueOf(currentSection.getNumBars()).toString() };
			mNumBarsView.setEntries(numBars);
			mNumBarsView.setSelection(0);

			// The old listener would hear this setSelection and rebuild this view again, endlessly.
			mTimeSignatureView.setOnItemSelectedListener(null);
			mTimeSignatureView.setTimeSignature(currentSection.getTimeSignature());
			// currentSection is captured when this listener is set, so the listener is replaced on
			// each refresh to point at the section that is active now.
			mTimeSignatureView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					currentSection.setTimeSignature(mTimeSignatureView.getTimeSignature());
					if (mListener != null)
						mListener.onSectionPropertiesChanged();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			// A new listener is set on each refresh for the same reason, so the popup edits the
			// section active at that time.
			mKeySignatureView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Let the user pick a new key signature for the section.
					
					YesNoPopup popup = new YesNoPopup(getContext(), R.string.key_signature, 0);

		            final CircleOfFifths circle = new CircleOfFifths(getContext(), null);
		            // The circle opens on the section's current key.
		            circle.setSelectedSignature(currentSection.getKeySignature().getSignature());
		            popup.setView(circle);
		            
		            popup.setOnOkListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeySignature newSignature = KeySignatures.get(circle.getSelectedSignature());
							// The section is changed and the listener told only when the picked
							// key differs from the current one.
							if (!currentSection.getKeySignature().equals(newSignature))
							{
								currentSection.setKeySignature(KeySignatures.get(circle.getSelectedSignature()));
								if (mListener != null)
									mListener.onSectionPropertiesChanged();
							}
						}
					});
		            
		            popup.show();

				}
			});
	        // The button's label is the key's toString text.
	        mKeySignatureView.setText(currentSection.getKeySignature().toString());
	        
		}
	}
	
	public void updateActiveSection() {
		
		updateSectionInfo();
		
		// Call setChecked(false) on the other LinearLayouts, and setChecked(true) on the active one.
		for (int i = 0; i < mViews.size(); ++i)
		{
			// Sections are compared by identity with the active section object, so that section's
			// view is checked and the others are cleared.
			mViews.get(i).setChecked(mSong.get(mSong.getActiveSectionIdx()) == mSong.get(i));
			mViews.get(i).invalidate();
		}

		// Make sure that the activated section is at the top.
		if (mSong.getActiveSectionIdx() == 0) {
			// Section 0 needs no layout to be known, so the list scrolls to the top at once.
			mScrollView.smoothScrollTo(0, 0);
		} else {
			// Defer the scroll until the views have been laid out.
			post(new Runnable() { @Override public void run() {
            	if (mSong == null) return;
            	// Runs after layout, when getTop gives the view's real offset in the column; the
            	// null check covers a song cleared before the runnable runs.
            	mScrollView.smoothScrollTo(0, mViews.get(mSong.getActiveSectionIdx()).getTop());
            }});
			
		}
	}

}
