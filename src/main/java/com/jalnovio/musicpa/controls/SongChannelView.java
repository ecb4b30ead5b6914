/*
 * Shows one channel of a song as a horizontally scrolling row of bar views inside a scroll view
 * that fills this frame. setChannel and setStyle rebuild the whole row. For every track of the
 * channel, each bar's notes are cut out with subset and handed to a view chosen by the style and
 * the track's instrument type. Each view goes into both elements and the inner layout in the same
 * order, so their indexes match. Bar widths are recomputed from mParentWidth, or from this view's
 * own width when that is zero, in update, setElementScale, setParentWidth, a one-shot global
 * layout listener and every onLayout, while scroll, click and long-click events are passed on to
 * the listeners set on this view.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalnovio.base.controls.NotifyingScrollView;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.sheetview.DrumNotesBarView;
import com.jalnovio.musicpa.sheetview.INotesView;
import com.jalnovio.musicpa.sheetview.LineNoteView;
import com.jalnovio.musicpa.sheetview.NotesBarView;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sheetview.SoloTabView;
import com.jalnovio.musicpa.sheetview.TextBarView;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class SongChannelView extends FrameLayout implements NotifyingScrollView.ScrollListener, View.OnClickListener, View.OnLongClickListener {
	

    /**
     * Bar views in the order they were added to mParentLayout; getIndex, getElement, getNumBars
     * and setHighlightBar all index into this list.
     */
    ArrayList<SchemaElementView> elements = new ArrayList<SchemaElementView>();
    SongChannel mChannel;
    DoubleScrollView mScrollView;
    NotifyingScrollView.ScrollListener mScrollListener;

    /**
     * With Text, every track gets a LineNoteView; any other style makes update pick a view class
     * from the track's instrument type.
     */
    private ChordViewStyle mStyle = ChordViewStyle.Text;
    ViewGroup mParentLayout = null;
    boolean mHighlightTime = true;
    /**
     * Kept so that views rebuilt by update get the last scale passed to setElementScale.
     */
    int mSheetScale = 4;
    ChordSchemaView.SchemaElementClickListener mListener;
	/**
	 * Used for width calculations when positive; zero means fall back to getWidth().
	 */
	private int mParentWidth;
	/**
	 * Cleared by update and read by onLayout, which scrolls to this view's left edge once and then
	 * sets it back to null.
	 */
	View scrollToView = null;

	ArrayList<Integer> mColorMapping = null;
    
    public SongChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mScrollView = new DoubleScrollView(context, attrs);
        mScrollView.setOnScrollChangedListener(this);
        this.addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        LinearLayout linearLayout = new LinearLayout(context);
        // The inner layout wraps its content horizontally so the row can grow wider than the
        // visible area and scroll.
        mScrollView.addView(linearLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));                
        mParentLayout = linearLayout;
        
        // get the calculated width once the layout is complete
        ViewTreeObserver vto = this.getViewTreeObserver();
        // Before the first layout getWidth() can be zero, so widths computed in update may be
        // skipped by the expectedWidth > 0 check; this listener redoes them once real sizes exist.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				for (SchemaElementView element: elements){            
		            int expectedWidth = element.calculateWidth(mParentWidth > 0 ? mParentWidth : getWidth());
		            if (expectedWidth > 0){
		            	element.setDesiredWidth(expectedWidth);            			            
		            }
		        }
				// Requests layout on this view, its parent and its grandparent so the new desired
				// widths are picked up up the tree.
				SongChannelView.this.requestLayout();
				if (SongChannelView.this.getParent() != null){
					SongChannelView.this.getParent().requestLayout();
					if (SongChannelView.this.getParent().getParent() != null){
						SongChannelView.this.getParent().getParent().requestLayout();
					}
				}										
				// Removing itself makes this a one-shot pass; later size changes are handled in
				// onLayout.
				SongChannelView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}});
    }
   
    public void setOnScrollChangedListener(NotifyingScrollView.ScrollListener listener){
    	mScrollListener = listener;    	
    }
    
    public void setOnElementClickListener(ChordSchemaView.SchemaElementClickListener listener) {
		mListener = listener;						
	}
	
    public void setHighlightTime(boolean highlight){
	    mHighlightTime = highlight;
    }
    
	public void scrollTo(int x, int y){
		mScrollView.scrollTo(x, y);
	}
	
	/**
	 * Replaces the channel and rebuilds every bar view at once; a null channel leaves the row
	 * empty.
	 */
	public void setChannel(SongChannel song){
		this.mChannel = song;			
		update();
    }	
	
	public SongChannel getChannel(){
		return this.mChannel;			
	}	
		
	private void update(){			
        // Layout and list are cleared together so their indexes stay aligned during the rebuild.
        mParentLayout.removeAllViews();
        elements.clear();
        scrollToView  =null;
        
        if (mChannel != null){
        	ArrayList<NoteTrack> tracks = mChannel.getTracks();
        	// The note range spans all tracks, so every LineNoteView in the channel shares one
        	// vertical scale.
        	int lowestNote = getLowestNote(tracks);
        	int highestNote = getHighestNote(tracks);
        	for (int i=0; i<tracks.size(); i++){
        		NoteTrack track = tracks.get(i);
        		int numBars = track.getNumBars();
        		// One element per bar; with 4 beats per bar, bar d = 2 covers beats 8 to 12.
        		for(long d=0; d< numBars; d++){                
	                ChordSchemaElement element = new ChordSchemaElement();                
	            	element.Duration = track.getBeatsPerBar();
	            	element.Start = d * track.getBeatsPerBar();
	            	SchemaElementView view = null;
	        		if (mStyle == ChordViewStyle.Text){	            				
	    				// Start is rounded before the duration is added, so Start 8 and Duration 4
	    				// ask subset for 8 to 12.
	    				double start = Math.round(element.Start);
	    				double stop = Math.round(element.Start) + element.Duration;
	    				NoteTrack subset = track.subset(start, stop, true).toNoteTrack();
	    				// Only the Text style clamps the subset to the range 0 to Duration; the
	    				// other branches pass it on unclamped.
	    				subset.clamp(0, element.Duration);
	    				LineNoteView lnv = new LineNoteView(getContext());	            			
	    				lnv.setTag(element);	            				
	    				lnv.setNotes(subset);
	    				lnv.setNoteRange(lowestNote, highestNote);
                        // The color is looked up by the track index i, not by the bar index.
                        lnv.setViewColor(getColorForSection(i));
	    				view = lnv;	            				
	    			} else {	            				
	    				// Keyboard and Custom1 share the NotesBarView branch.
	    				if (track.getInstrument().getType() == Settings.Instrument.Keyboard || track.getInstrument().getType() == Settings.Instrument.Custom1){
	    					double start = Math.round(element.Start);
		    				double stop = Math.round(element.Start) + element.Duration;
		    				NoteTrack subset = track.subset(start, stop, true).toNoteTrack();	    					
		    				NotesBarView bv = new NotesBarView(getContext());	            			
		    				bv.setTag(element);	            				
		    				bv.setNotes(subset);
    	            		view = bv;
	    				} else if (track.getInstrument().getType() == Settings.Instrument.Drums){
	    					double start = Math.round(element.Start);
		    				double stop = Math.round(element.Start) + element.Duration;
		    				NoteTrack subset = track.subset(start, stop, true).toNoteTrack();	    					
		    				DrumNotesBarView dnbv = new DrumNotesBarView(getContext());	            			
		    				dnbv.setTag(element);	            				
		    				dnbv.setNotes(subset);
    	            		view = dnbv;
	    				} else if (track.getInstrument().getType() == Settings.Instrument.Text){
	    					double start = Math.round(element.Start);
		    				double stop = Math.round(element.Start) + element.Duration;
		    				NoteTrack subset = track.subset(start, stop, true).toNoteTrack();	    					
		    				TextBarView tv = new TextBarView(getContext());	            			
		    				tv.setTag(element);	            				
		    				tv.setNotes(subset);
    	            		view = tv;
	    				} else {
	    					// The fallback branch is the only one that calls subset with false,
	    					// and it gives the instrument type to SoloTabView.
	    					double start = Math.round(element.Start);
		    				double stop = Math.round(element.Start) + element.Duration;
		    				NoteTrack subset = track.subset(start, stop, false).toNoteTrack();	    					
		    				SoloTabView tv = new SoloTabView(getContext(), track.getInstrument().getType());	            			
		    				tv.setTag(element);	            				
		    				tv.setNotes(subset);
    	            		view = tv;
	    				}
	    			}
	        		
	            	
	            	if (mHighlightTime){
	            		// Only the bar that contains the track position is highlighted, with the
	            		// offset inside it; position 9 in the bar starting at 8 with Duration 4
	            		// gives highlightTime(1, 4).
	            		if (track.getPosition() >= element.Start && track.getPosition() < element.Start + element.Duration){
	            			view.highlightTime(track.getPosition() - element.Start, element.Duration);
	            		}                		
	            	}
	            	
	            	view.setElementScale(mSheetScale);
	            	// Bars starting at or after the track's max position are flagged as out of
	            	// bounds.
	            	view.setOutOfBounds(element.Start >= track.getMaxPosition());
	            	
	            	// The width can be zero before the first layout; the desired width is then
	            	// left unset until the layout listener or onLayout runs.
	            	int expectedWidth = view.calculateWidth(mParentWidth > 0 ? mParentWidth : getWidth());
		            if (expectedWidth > 0){
		            	view.setDesiredWidth(expectedWidth);
		            }
	            	
	            	this.requestLayout();
	                view.setOnClickListener(this);
	                view.setOnLongClickListener(this);
	                elements.add(view);  	                
	                mParentLayout.addView(view);
                }
                
        	}           
        }
    }

	/**
	 * Minimum of each track's lowest note; an empty list returns Integer.MAX_VALUE. SongGridView
	 * calls this too.
	 */
	public static int getLowestNote(ArrayList<NoteTrack> channel) {
    	int lowestNote = Integer.MAX_VALUE;
    	 for (NoteTrack track : channel){
         	int ln = track.getLowestNote();
        	if (ln < lowestNote){
        		lowestNote = ln;
        	}
         }
		return lowestNote;
	}
	
	/**
	 * Maximum of each track's highest note; an empty list returns Integer.MIN_VALUE.
	 */
	public static int getHighestNote(ArrayList<NoteTrack> channel) {
    	int highestNote = Integer.MIN_VALUE;
    	 for (NoteTrack track : channel){
         	int ln = track.getHighestNote();
        	if (ln > highestNote){
        		highestNote = ln;
        	}
         }
		return highestNote;
	}

	/**
	 * Stores the scale for future rebuilds and applies it, with freshly computed widths, to the
	 * views already present.
	 */
	public void setElementScale(int sizeIdx){
		mSheetScale = sizeIdx;
		for (SchemaElementView ev: elements){
			ev.setElementScale(sizeIdx);
			
			int expectedWidth = ev.calculateWidth(mParentWidth > 0 ? mParentWidth : getWidth());
            if (expectedWidth > 0){
            	ev.setDesiredWidth(expectedWidth);            			            
            }
        }	
		this.requestLayout();
	}
	
	
	public void setStyle(ChordViewStyle style){
		mStyle = style;
		update();
	}
	
	public ChordViewStyle getStyle(){
		return mStyle;			
	}
	

	/**
	 * Matches by reference; returns -1 when the view is not one of the bar views.
	 */
	public int getIndex(Button view) {
		for (int i=0; i<elements.size(); i++){
			if (view == elements.get(i)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An index at or past the end of elements returns null.
	 */
	public INotesView getElement(int i){
		if(i < elements.size()){
			return (INotesView) elements.get(i);
		}
		return null;
	}
	
	public int getNumBars(){
		return elements.size();
	}
	
	@Override
	public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {
		if (mScrollListener != null){
			mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}		
	}
	
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (SchemaElementView e: elements){
			int expectedWidth = e.calculateWidth(mParentWidth > 0 ? mParentWidth : getWidth());
            // Only here must a width also be below 10000 before it is applied.
            if (expectedWidth > 0 && expectedWidth < 10000){
            	e.setDesiredWidth(expectedWidth);            			            
            }
		}
		// The pending scroll target is consumed after one use.
		if (scrollToView != null){
			this.smoothScrollTo(scrollToView.getLeft(), 0);
			scrollToView = null;
		}
	}

    public void setColorMapping(ArrayList<Integer> colorMapping){
        mColorMapping = colorMapping;
    }

    /**
     * Returns a fixed blue with alpha 220 when there is no mapping or the index is past its end.
     */
    private int getColorForSection(int sectionIdx) {
        if (mColorMapping == null || mColorMapping.size() == 0 || mColorMapping.size() <= sectionIdx){
            return Color.argb(220, 0x33, 0xB5, 0xE5);
        }
        return mColorMapping.get(sectionIdx);
    }
	
	public void smoothScrollTo(int x, int y){
		mScrollView.smoothScrollTo(x, y);
	}
	
	public void smoothScrollBy(int x, int y){
		mScrollView.smoothScrollBy(x, y);
	}

	@Override
	public boolean onLongClick(View v) {
		if (mListener != null){			
			mListener.onElementLongClicked(this, (SchemaElementView)v);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null){			
			mListener.onElementClicked(this, (SchemaElementView)v);
		}		
	}
	
	/**
	 * Applies the new width to existing views right away but does not request a layout.
	 */
	public void setParentWidth(int width){
		mParentWidth = width;
		if (elements.size() > 0){
			for (SchemaElementView element: elements){            
	            int expectedWidth = element.calculateWidth(width);
	            if (expectedWidth > 0){
	            	element.setDesiredWidth(expectedWidth);            			            
	            }        
			}
		}	
	}

	/**
	 * Turns time highlighting on, highlights the whole bar at index (0 to its Duration) and clears
	 * all others with 0, 0. An index outside the list clears every bar, and nothing happens when
	 * no channel is set.
	 */
	public void setHighlightBar(int index) {
		setHighlightTime(true);
		if (mChannel != null){			
			for(int i=0; i<elements.size(); i++){
				if (i==index){
					elements.get(i).highlightTime(0, elements.get(i).getElement().Duration);
				} else {
					elements.get(i).highlightTime(0, 0);
				}
			}
		}
	}
}
