/*
 * Shows a whole song as a grid: a fixed column of instrument icons, one per channel plus an
 * optional add icon, beside a horizontally scrolling row of bar columns. Each bar column holds one
 * LineNoteView per channel. This view scrolls vertically, while the inner HorizontalScrollView
 * scrolls only the bars. setSong computes one color per section and then update rebuilds
 * everything from mSong, so update needs a song to be set first. Clicks on icons and bar cells are
 * reported through SongGridViewListener as channel and bar indexes, and mBars keeps the bar
 * columns in song order so highlightBar can find them by index.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.data.SongSection;
import com.jalnovio.musicpa.sheetview.LineNoteView;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.List;

public class SongGridView extends ScrollView {	
	LinearLayout mInstrumentColumn;
	LinearLayout mBarsColumn;	
	HorizontalScrollView mScrollView;

	/**
	 * Instrument width, bar width and row height are each 40dp converted to pixels in the
	 * constructor; icons and cells are fixed to these sizes.
	 */
	int mInstrumentWidth = 0;
	int mBarWidth = 0;
	int mRowHeight = 0;
	
	Song mSong;
	boolean mHighlightTime;
	ArrayList<Integer> mColorMapping = null;
	private boolean mNewInstrumentVisible;
	/**
	 * One vertical column per bar across all sections in song order; its index is the global bar
	 * index used by highlightBar.
	 */
	ArrayList<LinearLayout> mBars = new ArrayList<LinearLayout>();
	
	SongGridViewListener mListener;
	/**
	 * -1 means no bar is highlighted.
	 */
	int mHighlightedBar = -1;

    public SongGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	
        LinearLayout child = new LinearLayout(context);
    	child.setOrientation(LinearLayout.HORIZONTAL);        
    	
    	
    	this.addView(child, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
		mScrollView = new HorizontalScrollView(context);
		
		mInstrumentWidth = (int)BaseUtils.DpToPx(getResources(), 40);
		mBarWidth = (int)BaseUtils.DpToPx(getResources(), 40);
		mRowHeight = (int)BaseUtils.DpToPx(getResources(), 40);
		
		mInstrumentColumn = new LinearLayout(context);
		mInstrumentColumn.setOrientation(LinearLayout.VERTICAL);
		child.addView(mInstrumentColumn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		mBarsColumn = new LinearLayout(context);
		mBarsColumn.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mBarsColumn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		// Added after the instrument column, so the icons stay put while only the bars scroll
		// sideways.
		child.addView(mScrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		

    }
    
    /**
     * Active channels are highlighted again after update because the rebuilt icons start with no
     * background.
     */
    public void setAddNewInstrumentVisible(boolean visible){
		mNewInstrumentVisible = visible;
		if (mSong != null){
			update();
			highlightChannels(mSong.getActiveChannelIndexList());
		}
	}

	public void setBarsVisible(boolean bBarsVisible) {
		mBarsColumn.setVisibility(bBarsVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds only when the value actually changes.
	 */
	public void setHighlightTime(boolean highlight){
    	if(mHighlightTime != highlight){
	    	mHighlightTime = highlight;
	    	update();
    	}
    }
    
	/**
	 * Assumes every bar is mBarWidth wide, so bar 3 with 40dp bars scrolls to 120dp.
	 */
	public void scrollTo(int bar){
		int x = bar * mBarWidth;
		mScrollView.smoothScrollTo(x, 0);
	}
	
	public void setSong(Song song){
		this.mSong = song;
		mColorMapping = getColorMapping(song);
		update();
		
		highlightChannels(mSong.getActiveChannelIndexList());
    }	
	
	/**
	 * One color per section, taken from the section's name and the version that
	 * SongStructureView.getVersion gives for that index.
	 */
	private ArrayList<Integer> getColorMapping(Song song) {
		ArrayList<Integer> retval = new ArrayList<Integer>();
		for (int i=0; i<song.size(); i++){
			int version = SongStructureView.getVersion(i, song);
			retval.add(SongStructureView.getColor(song.get(i).getName(), version));
		}
		return retval;
	}

	public void update(){
		mInstrumentColumn.removeAllViews();
        mBarsColumn.removeAllViews();
        mBars.clear();
        
        // Icons follow channel order, so icon i matches channel i; the add icon comes last with a
        // null tag.
        for (SongChannel channel : mSong.getChannels()){
        	ImageView instrument = createInstrumentView(getResourceFor(channel.getInstrument().getType()), channel);
        	mInstrumentColumn.addView(instrument, mInstrumentWidth, mRowHeight);
        }
        if (mNewInstrumentVisible){
        	mInstrumentColumn.addView(createInstrumentView(android.R.drawable.ic_input_add, null), mInstrumentWidth, mRowHeight);
        }
        // Bar cells are built only while the bars column is visible; setBarsVisible does not
        // rebuild, so update must run after showing it to fill it.
        if (mBarsColumn.getVisibility() == View.VISIBLE){
			for (int i=0; i<mSong.size(); i++){
				SongSection section = mSong.get(i);
				ArrayList<NoteTrack> tracks = new ArrayList<NoteTrack>();
				// section.get(t) is read for every channel index, giving one NoteTrack per channel
				// for this section.
				for (int t=0; t<mSong.getChannels().size(); t++){
					tracks.add(section.get(t).toNoteTrack());
				}
				// The note range is computed per section, so all cells in one section share a
				// vertical scale.
				int lowestNote = SongChannelView.getLowestNote(tracks);
		    	int highestNote = SongChannelView.getHighestNote(tracks);
				for (int b=0; b<section.getNumBars(); b++){
					LinearLayout barColumn = new LinearLayout(getContext());      
					barColumn.setOrientation(LinearLayout.VERTICAL);					
					for (int t=0; t<tracks.size(); t++){
						NoteTrack track = tracks.get(t);						
						final LineNoteView lnv = new LineNoteView(getContext());
						 ChordSchemaElement barElement = new ChordSchemaElement();                
			        	 barElement.Duration = track.getBeatsPerBar();
			        	 // Start is relative to the section: bar b with 4 beats per bar starts at
			        	 // beat 4b.
			        	 barElement.Start = b * track.getBeatsPerBar();									             
						double start = Math.round(barElement.Start);
						double stop = Math.round(barElement.Start) + barElement.Duration;
						NoteTrack subset = track.subset(start, stop, true).toNoteTrack();
						subset.clamp(0, barElement.Duration);								
						lnv.setTag(barElement);
						lnv.setNotes(subset);
						lnv.setNoteRange(lowestNote, highestNote);
						lnv.setViewColor(getColorForSection(i));
						lnv.setHeight(mRowHeight);
						// x is the global bar index (section start bar plus b) and y is the
						// channel index; the click handler passes them as channelIndex p.y and
						// barIndex p.x.
						lnv.Location = new Point(mSong.getBarStartForSection(i) + b, t);
                        lnv.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								if (mListener != null){
									Point p = ((LineNoteView)v).Location;
									mListener.onBarClicked(SongGridView.this, lnv, p.y, p.x);																	
								}								
							}});
                        barColumn.addView(lnv, mBarWidth, mRowHeight);
					}
					mBars.add(barColumn);
                    mBarsColumn.addView(barColumn, mBarWidth, LayoutParams.WRAP_CONTENT);	                    
                }
        	}           
        }
        
    }

	private ImageView createInstrumentView(int resource, SongChannel channel) {
		final ImageView instrument = new ImageView(getContext());	
		// 5dp of right padding separates the icon from the bars.
		instrument.setPadding(0, 0, (int)BaseUtils.DpToPx(getResources(), 5), 0);
		instrument.setImageResource(resource);
		instrument.setAdjustViewBounds(true);
		instrument.setMinimumHeight(mRowHeight);
		instrument.setMaxHeight(mRowHeight);
		instrument.setMaxWidth(mInstrumentWidth);
		instrument.setMinimumWidth(mInstrumentWidth);
		
		instrument.setTag(channel);
    	instrument.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null){
					SongChannel channel = (SongChannel) v.getTag();
					// A null tag marks the add icon, which is reported as index -1.
					if (channel == null){
						mListener.onInstrumentClicked(SongGridView.this, instrument, -1);
					} else {
						mListener.onInstrumentClicked(SongGridView.this, instrument, mSong.getChannels().indexOf(channel));
					}
				}
				
			}
		});
    	
    	instrument.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (mListener != null){
					SongChannel channel = (SongChannel) v.getTag();
					if (channel == null){
						mListener.onInstrumentLongClicked(SongGridView.this, instrument, -1);
					} else {
						mListener.onInstrumentLongClicked(SongGridView.this, instrument, mSong.getChannels().indexOf(channel));
					}
				}
				// Long clicks are always consumed, even when no listener is set.
				return true;
			}
		});
		return instrument;
	}	
	
	private int getColorForSection(int sectionIdx) {
        if (mColorMapping == null || mColorMapping.size() == 0 || mColorMapping.size() <= sectionIdx){
            return Color.argb(220, 0x33, 0xB5, 0xE5);
        }
        return mColorMapping.get(sectionIdx);
    }
	
	/**
	 * Types not listed in the switch give 0 as the resource id.
	 */
	private int getResourceFor(Settings.Instrument instrument) {
		
		int resourceId = 0;
		switch(instrument){
		case Keyboard:
			resourceId = R.drawable.piano;
			break;
		case Guitar:
			resourceId = R.drawable.guitar;
			break;
		case BassGuitar:
			resourceId = R.drawable.bassguitar;
			break;
		case Drums:
			resourceId = R.drawable.drums;
			break;
		case Custom1:
			resourceId = android.R.drawable.star_off;
			break;
		}
		return resourceId;
	}
	
	/**
	 * The old highlight is cleared before the new one is set; -1 or an index past mBars is stored
	 * but highlights nothing.
	 */
	public void highlightBar(int bar){
		if (mHighlightedBar != -1 && mHighlightedBar < mBars.size()){
			highlightBar(mBars.get(mHighlightedBar), false);			
		}
		mHighlightedBar = bar;
		if (mHighlightedBar != -1 && mHighlightedBar < mBars.size()){
			highlightBar(mBars.get(mHighlightedBar), true);
		}		
	}
	
	private void highlightBar(LinearLayout linearLayout, boolean highlight) {
		for(int i=0; i<linearLayout.getChildCount(); i++){
			LineNoteView lnv = (LineNoteView)linearLayout.getChildAt(i);
			// Assumes every child of a bar column is a LineNoteView, as update builds them.
			lnv.highlightTime(0, highlight ? lnv.getElement().Duration : 0);
		}		
	}
	
	public interface SongGridViewListener {
		public void onBarClicked(SongGridView v, View tag, int channelIndex, int barIndex);
		public void onInstrumentClicked(SongGridView v, View tag, int index);
		public void onInstrumentLongClicked(SongGridView v, View tag, int index);
	}

	public void setListener(SongGridViewListener listener) {
		mListener = listener;
	}

	public int getHighlightedBar() {
		return mHighlightedBar;
	}

	/**
	 * Varargs form of highlightChannels.
	 */
	public void highlightChannel(int... channelIndex) {
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for(int idx : channelIndex){
			channels.add(idx);
		}
		highlightChannels(channels);
	}

	/**
	 * Icons at the listed indexes get HomeButton.ColorBlue with alpha 150 and all others turn
	 * transparent; the add icon's index is the channel count.
	 */
	public void highlightChannels(List<Integer> channels){
		for (int i=0; i<this.mInstrumentColumn.getChildCount(); i++){
			ImageView iv = (ImageView) mInstrumentColumn.getChildAt(i);
			iv.setBackgroundColor(channels.contains(i) ? Color.argb(150, Color.red(HomeButton.ColorBlue), Color.green(HomeButton.ColorBlue), Color.blue(HomeButton.ColorBlue)) : Color.TRANSPARENT);
		}		
	}

	/**
	 * currentBar is a global bar index into mBarsColumn; the result comes from getLocalVisibleRect
	 * on that bar column.
	 */
	public boolean isBarVisible(int currentBar) {
		Rect scrollBounds = new Rect();
		mScrollView.getHitRect(scrollBounds);
		View bar = this.mBarsColumn.getChildAt(currentBar);
		boolean visible = bar.getLocalVisibleRect(scrollBounds);
		return visible;
	}	

}
