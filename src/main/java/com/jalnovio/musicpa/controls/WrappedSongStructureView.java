package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.ColorUtil;
import com.jalnovio.base.controls.FlowLayout;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.SongSection.SectionNames;

import java.util.HashMap;

// This version of SongStructureView is organized as a FlowLayout
//  where each view represents one bar of the song.
public class WrappedSongStructureView extends ScrollView  {

	Song mSong = null;
	FlowLayout mFlowLayout = null;
	
	/**
	 * getColor unboxes the value from this map, so every SectionNames value in use needs an entry
	 * here or getColor throws NullPointerException.
	 */
	static HashMap<SectionNames, Integer> ColorTable;
	static
	{
		ColorTable = new HashMap<SectionNames, Integer>();
		ColorTable.put(SectionNames.Unknown, Color.WHITE);
	    ColorTable.put(SectionNames.Verse, Color.GREEN);
	    ColorTable.put(SectionNames.Chorus, Color.RED);
	    ColorTable.put(SectionNames.Bridge, Color.BLUE);
	    ColorTable.put(SectionNames.Solo, Color.MAGENTA);
	    ColorTable.put(SectionNames.Intro, Color.YELLOW);
	    ColorTable.put(SectionNames.Coda, Color.CYAN);
	}

	
	public WrappedSongStructureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) BaseUtils.DpToPx(getResources(), 16);
		setPadding(0, padding, 0, padding);
	}

    public void setSong(Song song) {
    	mSong = song;
    	update();
    }
    
	private void update() {
		
		removeAllViews();
		if (mSong != null) {
			mFlowLayout = new FlowLayout(getContext());
			
			for (int i = 0; i < mSong.size(); ++i) {
				SongSection section = mSong.get(i);
				int v = getVersion(i, mSong);
				int color = getColor(section.getName(), v);

				for (int bars = 0; bars < section.getNumBars(); ++bars) {
					
					SongSectionView sv = new SongSectionView(getContext());
					
					sv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
			    			// Selects by section, not by bar. Unlike the vertical view, no
			    			// listener is notified.
			    			mSong.setActiveSection(((SongSectionView)v).mSectionIdx);
			    			updateActiveSection();
						}
					});
					
					// Pass only the first bar of each section the name of the section; all other bars have null names.
					SongSection barSection =  new SongSection(bars == 0 ? section.getName() : null, 
																1, 
																section.getTimeSignature(), 
																section.getBpm(),
																section.getKeySignature());
					// Each bar view gets a one-bar copy of the section, and only the first copy
					// carries the name.
					sv.setSection(i, barSection, v, color);
					sv.setPadding(4, 4, 4, 4);

					// The first bar of a section is wider than the others.
					int w = (int) BaseUtils.DpToPx(getResources(), (bars == 0) ? 100 : 10);
					sv.setMinWidth(w);
					sv.setWidth(w);
					mFlowLayout.addView(sv, w, -2);
				}
			}
			
			addView(mFlowLayout, -2, -2);
			
			updateActiveSection();
		}
	}
	
	public static int getColor(SectionNames name, int version) {
		// Get the color for the section name and version
		int color = ColorTable.get(name);
		// The mix weight is 1 - 1/(2v + 1): 2/3 for v = 1 and 4/5 for v = 2. The result then gets
		// alpha 127.
		return ColorUtil.alpha(ColorUtil.mixColors(color, Color.WHITE, 1.0f - 1.0f/(2 * version + 1)), 127);
	}
	/**
	 * Counts the sections from 0 through section that share its name, so the result is at least 1.
	 * For Verse, Chorus, Verse, index 2 gives 2; enum names compare safely with ==.
	 */
	public static int getVersion(int section, Song song) {
		// Count how many times we encounter this sectionName, up to section.
		int v = 0;
		for (int i = 0; i <= section; ++i)
			if (song.get(i).getName() == song.get(section).getName()) 
				++v;
		
		return v;
	}

	/**
	 * update() must have run with a song first, since mFlowLayout and mSong are used here without
	 * null checks.
	 */
	public void updateActiveSection() {
				
		for (int i = 0; i < mFlowLayout.getChildCount(); ++i) {
			SongSectionView sv = ((SongSectionView) mFlowLayout.getChildAt(i));
			sv.setChecked(mSong.getActiveSectionIdx() == sv.mSectionIdx);
		}
		
		// Make sure that the activated section is at the top.
		if (mSong.getActiveSectionIdx() == 0) {
			smoothScrollTo(0, 0);
		} else {
			// Defer the scroll until the views have been laid out.
			post(new Runnable() { @Override public void run() {
            	if (mSong == null) return;
            	int idx = mSong.getActiveSectionIdx();
            	for (int i = 0; i < mFlowLayout.getChildCount(); ++i) {
            		SongSectionView sv = ((SongSectionView)mFlowLayout.getChildAt(i));
            		if (idx == sv.mSectionIdx) {
		            	smoothScrollTo(0, sv.getTop());
		            	break;
            		}
            	}
            }});
		}
	}
}
