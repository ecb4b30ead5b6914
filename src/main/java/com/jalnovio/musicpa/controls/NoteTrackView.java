package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.jalnovio.base.controls.FlowLayout;
import com.jalnovio.base.controls.NotifyingScrollView;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.interfaces.ITrack;
import com.jalnovio.musicpa.sheetview.DrumNotesBarView;
import com.jalnovio.musicpa.sheetview.INotesView;
import com.jalnovio.musicpa.sheetview.LineNoteView;
import com.jalnovio.musicpa.sheetview.NotesBarView;
import com.jalnovio.musicpa.sheetview.SchemaElementView;
import com.jalnovio.musicpa.sheetview.SoloTabView;
import com.jalnovio.musicpa.sheetview.TextBarView;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

/**
 * Full-width ScrollView over a FlowLayout. Each bar becomes one TrackBarView holding one view per
 * track, so a bar's tracks wrap to a new row together.
 */
public class NoteTrackView extends FrameLayout implements ITrack.TrackChangedListener, View.OnClickListener,
		View.OnLongClickListener {

	public NoteTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The inner ScrollView gets the same attributes as this view.
		NotifyingScrollView scrollView = new NotifyingScrollView(context, attrs);
		// Scrolls are reported with this view as the source, as SongChannelView does.
		scrollView.setOnScrollChangedListener(new NotifyingScrollView.ScrollListener() {
			@Override
			public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
				if (mScrollListener != null)
					mScrollListener.onScrollChanged(NoteTrackView.this, l, t, oldl, oldt);
			}
		});
		mScrollView = scrollView;
		this.addView(mScrollView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		
		FlowLayout fl = new FlowLayout(context);
		mScrollView.addView(fl, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		mFlowLayout = fl;
	}
	
	/**
	 * Ordered bar-major: the view for bar d and track t sits at d * trackCount + t. update()
	 * relies on this order.
	 */
	ArrayList<SchemaElementView> elements = new ArrayList<SchemaElementView>();
	private ChordViewStyle mStyle = ChordViewStyle.Sheet;
	ArrayList<NoteTrack> mAllTracks = new ArrayList<NoteTrack>();
	int mTrack;
	ViewGroup mFlowLayout = null;
	ScrollView mScrollView;
	ChordSchemaView.SchemaElementClickListener mListener;
	boolean mHighlightTime = true;
	double mHighlightDuration = 1.0;
	int mFixedNumBars = 0;
	int mSheetScale = 4;
	
	public void setOnScrollChangedListener(NotifyingScrollView.ScrollListener listener) {
		mScrollListener = listener;
	}

	public void setOnElementClickListener(ChordSchemaView.SchemaElementClickListener onElementClickListener) {
		this.mListener = onElementClickListener;
	}
	
	public void setHighlightTime(boolean highlight) {
		mHighlightTime = highlight;
	}
	
	View scrollToView = null;
	
	/**
	 * Scrolls the inner ScrollView rather than this frame.
	 */
	@Override
	public void scrollTo(int x, int y) {
		mScrollView.scrollTo(x, y);
	}
	
	/**
	 * Holds the passed list itself. An empty list skips update, so any previously built views
	 * stay.
	 */
	public void setTracks(ArrayList<NoteTrack> noteTracks, int activeTrack) {
		mTrack = activeTrack;
		mAllTracks = noteTracks;
		for (NoteTrack nt : mAllTracks) {
			nt.setViewListener(this);
		}
		if (mAllTracks.size() > 0) {
			update(true);
		}
	}
	
	private void update(boolean forceRecreate) {
		// Only a bar highlighted in this pass should trigger the scroll in onLayout.
		scrollToView = null;
		// Number of bars is the largest of all tracks
		int numBars = getNumBars();
		// Lowest/highest note per track
		ArrayList<Integer> lowestNotes = new ArrayList<Integer>();
		ArrayList<Integer> highestNotes = new ArrayList<Integer>();
		for (NoteTrack noteTrack : mAllTracks) {
			lowestNotes.add(noteTrack.getLowestNote());
			highestNotes.add(noteTrack.getHighestNote());
		}
		if (mAllTracks.size() > 0) {
			// Rebuild when the bar count or track count no longer matches the views held.
			// Otherwise existing views are only refilled.
			if (forceRecreate || mAllTracks.size() * numBars != elements.size() ) {
				mFlowLayout.removeAllViews();
				elements.clear();

				// Create elements for all bars for all tracks
				// Combine all elements for a bar into a compound view to make
				// them stay together if the window gets too small
				for (long d = 0; d < numBars; d++) {
					TrackBarView compoundView = new TrackBarView(getContext(), null);
					// For each track create a view for this bar
					for (int t = 0; t < mAllTracks.size(); t++) {
						NoteTrack track = mAllTracks.get(t);
						ChordSchemaElement barElement = new ChordSchemaElement();
						barElement.Duration = track.getBeatsPerBar();
						// With 4 beats per bar, bar 2 starts at beat 8.
						barElement.Start = d * track.getBeatsPerBar();
						View toAdd = null;
						SchemaElementView view;
						if (mStyle == ChordViewStyle.Text) {
							double start = Math.round(barElement.Start);
							double stop = Math.round(barElement.Start) + barElement.Duration;
							NoteTrack barNotes = track.subset(start, stop, true).toNoteTrack();
							barNotes.clamp(0, barElement.Duration);
							LineNoteView lnv = new LineNoteView(getContext());
							lnv.setTag(barElement);
							lnv.setViewColor(getColorForBar(d));
							view = lnv;
							toAdd = view;
						} else {
							// Different views for "Keyboard"-type instruments,
							// drums, text and other instruments
							if (track.getInstrument().getType() == Settings.Instrument.Keyboard ||
									track.getInstrument().getType() == Settings.Instrument.Custom1) {
								// The compound view draws the background and content for these
								// children. Text bars leave this unset.
								compoundView.setParentDraw(true);
								NotesBarView bv = new NotesBarView(getContext());
								// Only the first track's view draws the bar index, so each bar
								// shows it once.
								bv.setDrawIndex(t == 0);
								bv.setKeySignature(track.getKeySignature());
								bv.setTag(barElement);
								
								bv.setDrawBackground(false);	// Background drawn by parent (compoundView)
								bv.setDraw(false);	// Drawing done in compoundView
								
								view = bv;
								toAdd = view;
							} else if (track.getInstrument().getType() == Settings.Instrument.Drums) {
								compoundView.setParentDraw(true);
								DrumNotesBarView bv = new DrumNotesBarView(getContext());
								bv.setDrawIndex(t == 0);
								bv.setDrawBackground(false);	// Background drawn by parent (compoundView)
								bv.setDraw(false);	// Drawing done in compoundView
								bv.setTag(barElement);
								view = bv;
								toAdd = view;
							} else if (track.getInstrument().getType() == Settings.Instrument.Text){
								TextBarView tbv = new TextBarView(getContext());
								tbv.setTag(barElement);
								view = tbv;
								toAdd = view;
							} else {
								compoundView.setParentDraw(true);
								SoloTabView tv = new SoloTabView(getContext(), track.getInstrument().getType());
								tv.setTag(barElement);
								tv.setDrawIndex(t == 0);
								tv.setDrawBackground(false);	// Background drawn by parent (compoundView)
								tv.setDraw(false);	// Drawing done in compoundView
								view = tv;
								toAdd = view;
							}
						}
						// Set position to be drawn / highlighted
						// (only for the active track)
						if (t == mTrack && mHighlightTime && track.getPosition() >= barElement.Start &&
								track.getPosition() < barElement.Start + barElement.Duration) {
							// The offset is relative to the bar. Position 9.5 in a bar starting at
							// 8 highlights at 1.5.
							view.highlightTime(track.getPosition() - barElement.Start, mHighlightDuration);
							scrollToView = view;
						}
						view.setTrackIdx(t);
						view.setIndex((int)d);
						view.setElementScale(mSheetScale);
						// Bars starting at or after the track's maximum position are marked out of
						// bounds.
						view.setOutOfBounds((barElement.Start >= track.getMaxPosition()));
						view.setOnClickListener(this);
						view.setOnLongClickListener(this);
						elements.add(view);
						compoundView.addView(toAdd);
					}
					mFlowLayout.addView(compoundView);
				}
			} // END if forceRecreate
			// Set elements without re-creating the views
			for (long d = 0; d < numBars; d++) {
				// For each track locate this bar's view and update
				for (int t = 0; t < mAllTracks.size(); t++) {
					NoteTrack track = mAllTracks.get(t);
					// With 3 tracks, bar 2 of track 1 is element 7.
					int elemIdx = (int)(mAllTracks.size() * d + t);
					SchemaElementView sev = elements.get(elemIdx);
					ChordSchemaElement barElement = (ChordSchemaElement)sev.getTag();
					double barStart = Math.round(barElement.Start);
					double barEnd = barElement.Duration + barStart;
					NoteTrack barNotes = track.subset(barStart, barEnd, true).toNoteTrack();
					
					if (sev instanceof LineNoteView) {
						LineNoteView lnv = (LineNoteView)sev;
						// The range covers the whole track, so every bar of a track uses the same
						// vertical scale.
						lnv.setNoteRange(lowestNotes.get(t), highestNotes.get(t));
					}
					// Every view created above must implement INotesView, or this cast throws
					// ClassCastException.
					INotesView inv = (INotesView)sev ;
					inv.setNotes(barNotes);
					// Check if this element holds the position of the active
					// track and highlight it if so.
					sev.setOutOfBounds((barElement.Start >= track.getMaxPosition()));
					if (t == mTrack && mHighlightTime && track.getPosition() >= barElement.Start &&
							track.getPosition() < barElement.Start + barElement.Duration) {
						sev.highlightTime(track.getPosition() - barElement.Start, mHighlightDuration);
						scrollToView = sev;
					} else {
						// Clears any highlight left from an earlier position.
						sev.highlightTime(0, 0);
					}
				}
			}
		} // END if mAllTracks.size() > 0
	}
	
	public void setActiveTrack(int activeTrack) {
		// Clamped to the track range. With no tracks this gives -1, so no view is highlighted.
		mTrack = Math.min(mAllTracks.size() - 1, Math.max(activeTrack, 0));
		update(false);
	}
	
	/**
	 * Sets the scale of each element, re-calculates its width
	 * and requests a new layout pass.
	 */
	public void setElementScale(int scaleIdx) {
		mSheetScale = scaleIdx;
		for(SchemaElementView ev : elements) {
			ev.setElementScale(scaleIdx);
			// A non-positive width leaves the view's current desired width unchanged.
			int desiredWidth = ev.calculateWidth(this.getWidth());
			if (desiredWidth > 0) {
				ev.setDesiredWidth(desiredWidth);
			}
		}
		requestLayout();
	}
	
	public int getNumBars() {
		return getNumBars(false);
	}
	
	/**
	 * A fixed bar count, if set, overrides the tracks. Otherwise this is the largest count of any
	 * track, or 0 without tracks.
	 */
	public int getNumBars(boolean usedOnly) {
		int numBars = 0;
		if (mFixedNumBars != 0) {
			numBars = mFixedNumBars;
		} else {
			for (NoteTrack track : mAllTracks) {
				int tmp = usedOnly ? track.getUsedBars() : track.getNumBars();
				if (tmp > numBars) {
					numBars = tmp;
				}
			}
		}
		return numBars;
	}
	
	public void setStyle(ChordViewStyle style) {
		mStyle = style;
		update(true);
	}
	
	public ChordViewStyle getStyle() {
		return mStyle;
	}

	@Override
	public void Changed(ITrack track) {
		// Ignores tracks that are not shown by this view.
		if (mAllTracks.contains(track)) {
			update(false);
		}
	}
	
	/**
	 * 0 means the count comes from the tracks. The new value applies on the next update.
	 */
	public void setFixedNumBars(int num) {
		mFixedNumBars  = num;
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
       super.onLayout(changed, left, top, right, bottom);
       // Scroll vertically to the highlighted view if it is not fully visible
       if (scrollToView != null) {
			// Positions are only known after layout, so the scroll to the highlighted bar happens
			// here.
			int yTop = scrollToView.getTop();
			int yBottom = scrollToView.getBottom();
			// Bar views sit inside a TrackBarView, so the parent's top is added to get a position
			// in the flow layout.
			if (scrollToView.getParent() != this) {
				yTop += ((View)(scrollToView.getParent())).getTop();
				yBottom += ((View)(scrollToView.getParent())).getTop();
			}
			int visibleTop = mScrollView.getScrollY();
			int visibleBottom = visibleTop + mScrollView.getHeight();
			if (yTop < visibleTop ||
					yBottom > visibleBottom) {
				// Scrolls only when the bar's top or bottom falls outside the visible area.
				this.smoothScrollTo(0, yTop);
			}
			// Cleared so later layout passes do not scroll again.
			scrollToView = null;
		}
    	
    }

	ArrayList<Pair<Integer, Integer>> mColorMapping = null;
	
	public void setColorMapping(ArrayList<Pair<Integer, Integer>> colorMapping) {
		mColorMapping = colorMapping;
	}
	
	/**
	 * Entries are (first bar index, color) in ascending order. For [(0,A),(4,B)], bars 0–3 get A
	 * and bar 5 gets B. Bars before the second entry get the first color.
	 */
	private int getColorForBar(long barIdx) {
		// Stepping through index:color pairs
		// Return color of previous entry whenever
		// the specified index is less than the next index
		// until the end of the list is reached
		// Then the color of the last entry will be returned.
		int baseColor;
		if (mColorMapping == null || mColorMapping.size() == 0) {
			// Fixed default color when no mapping is set.
			baseColor = Color.argb(220, 51, 181, 229);
		} else {
			for (int i = 0; i < mColorMapping.size() - 1; i++) {
				Pair<Integer, Integer> p = mColorMapping.get(i + 1);
				if (barIdx < p.first) {
					baseColor = mColorMapping.get(i).second;
					return baseColor;
				}
			}
			baseColor = mColorMapping.get(mColorMapping.size() - 1).second;
		}
		return baseColor;
	}

	public void smoothScrollTo(int x, int y) {
		mScrollView.smoothScrollTo(x, y);
	}

	NotifyingScrollView.ScrollListener mScrollListener;

	/**
	 * Consumed only when a listener exists, so the default long-click handling runs otherwise.
	 */
	@Override	
	public boolean onLongClick(View v) {
		boolean consumed = false;
	    if (mListener != null) {
	    	mListener.onElementLongClicked(this, (SchemaElementView)v);
	    	consumed = true;
	    }
	    return consumed;
	}

	/**
	 * Only the bar views registered in update() use this listener, so the cast holds.
	 */
	@Override
	public void onClick(View v) {
	    if (mListener != null) {
	    	mListener.onElementClicked(this, (SchemaElementView)v);
	    }
	}

	/**
	 * Highlights the whole bar at the given index for the active track only. The first track's
	 * beats per bar are used for every track.
	 */
	public void setHighlightBar(int index) {
		setHighlightTime(true);
		if (mAllTracks.size() > 0) {
			float beatsPerBar = mAllTracks.get(0).getBeatsPerBar();
			setHighlightDuration(beatsPerBar);
			// Clear highlight time for all views
			// and only set for the one view of the active track
			// that has the same index
			for (int i = 0; i < elements.size(); i++) {
				SchemaElementView elem = elements.get(i);
				if (elem.getIndex() == index && elem.getTrackIdx() == mTrack) {
					elements.get(i).highlightTime(0, beatsPerBar);
				} else {
					elements.get(i).highlightTime(0, 0);
				}
			}
		}
		
	}

	/**
	 * Sets the value of time to be used for highlighting
	 * the current position of a bar.
	 * @param dur
	 */
	private void setHighlightDuration(double dur) {
		// Redraws so the new duration takes effect.
		mHighlightDuration = dur;
		invalidate();
	}
}
