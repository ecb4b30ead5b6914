/*
 * A horizontally scrolling strip that shows a song's sections in order, one SongSectionView per
 * section inside a single LinearLayout. setSong rebuilds the whole strip. Clicking a block makes
 * that section the song's active one, then updateActiveSection checks the matching block and
 * scrolls to it. Colours come from a static table keyed by section name and are passed through a
 * mix with white whose factor grows each time the same name repeats.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.ColorUtil;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.data.SongSection.SectionNames;

import java.util.ArrayList;
import java.util.HashMap;

public class SongStructureView extends HorizontalScrollView {
	Song mSong = null;
	ArrayList<SongSectionView> mViews = new ArrayList<SongSectionView>();
	
	/**
	 * getColor unboxes the lookup into an int, so every name passed to it must have an entry here.
	 */
	static HashMap<SectionNames, Integer> ColorTable = new HashMap<SectionNames, Integer>();
	static {
		ColorTable.put(SongSection.SectionNames.Unknown, Color.WHITE);
		ColorTable.put(SongSection.SectionNames.Verse, Color.GREEN);
		ColorTable.put(SongSection.SectionNames.Chorus, Color.RED);
		ColorTable.put(SongSection.SectionNames.Bridge, Color.BLUE);
		ColorTable.put(SongSection.SectionNames.Solo, Color.MAGENTA);
		ColorTable.put(SongSection.SectionNames.Intro, Color.YELLOW);		
		ColorTable.put(SongSection.SectionNames.Coda, Color.CYAN);		
	}

	public SongStructureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int vpad = (int)BaseUtils.DpToPx(getResources(), 16);
		setPadding(0, vpad,0, vpad);
	}
	
	public void setSong(Song song) {
		mSong = song;
		update();
	}

	
	private void update() {
		// The old blocks and mViews are cleared together, so position i in mViews always matches
		// section i of the song.
		removeAllViews();
		mViews.clear();
		if (mSong != null)
		{
			final LinearLayout ll = new LinearLayout(getContext());
			for ( int i=0; i<mSong.size(); i++) {
				final SongSectionView sv = new SongSectionView(getContext());
				sv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked view's position in mViews is the section index, because
						// update adds the views in song order.
						mSong.setActiveSection(mViews.indexOf(v));
						updateActiveSection();
					}
				});
				int version = getVersion(i, mSong);
				sv.setSection(i, mSong.get(i), version, getColor(mSong.get(i).getName(), version));
				sv.setPadding(4, 4, 4, 4);
				ll.addView(sv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mViews.add(sv);
			}
			
			addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			updateActiveSection();
		}
	}
	
	public static int getColor(SectionNames name, int version) {
		int color = ColorTable.get(name);
		// The factor is 1 − 1/(2·version + 1): about 0.667 for version 1, 0.8 for version 2 and
		// 0.857 for version 3. ColorUtil.alpha then applies 127 to the mixed colour.
		return ColorUtil.alpha(ColorUtil.mixColors(color, Color.WHITE, 1f-(1f/(version*2+1))),127);
	}
	
	/**
	 * Counts the sections from 0 through `section` that have the same name. For example, with
	 * Verse, Chorus, Verse, index 2 gives 2. The result is at least 1, because the section counts
	 * itself.
	 */
	public static int getVersion(int section, Song song) {
		int v = 0;
		for ( int i=0;i<=section;i++) {
			if (song.get(i).getName() == song.get(section).getName())
				v++;
		}
		return v;
	}
	
	/**
	 * Requires a song to be set. Blocks are compared by SongSection identity, so if the same
	 * section object appears more than once, all those blocks are checked.
	 */
	public void updateActiveSection() {
		for ( int i=0; i<mViews.size(); i++) {
			mViews.get(i).setChecked(mSong.get(mSong.getActiveSectionIdx()) == mSong.get(i));
		}
		// Index 0 scrolls at once. Other indices scroll in a posted Runnable, so the scroll runs
		// after layout, when getLeft() of blocks that were just built holds its real position.
		if ( mSong.getActiveSectionIdx() == 0) {
			smoothScrollTo(0, 0);
		}
		else {
	        post( new Runnable () {
	            public void run() {
		    		// The song or the views may change before the Runnable runs, hence the null
		    		// check and the range check.
		    		if ( mSong == null)
		    			return;
		    		int idx = mSong.getActiveSectionIdx();
		    		if ( idx >= 0 && idx < mViews.size())
		    			SongStructureView.this.smoothScrollTo(mViews.get(idx).getLeft(), 0);
	            }
	        }
	        );
		}
	}
}
