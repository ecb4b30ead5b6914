/*
 * Hosts one music sheet, either a drum sheet or a piano sheet, laid out horizontally after a clef
 * view. setNotes stores the track and then rebuilds the child views when the instrument or the
 * displayed clef no longer matches the track. The setters for time steps, listener, selected note
 * and painting each cache their value and forward it to whichever sheet exists. Because of the
 * cache, a rebuild can copy the stored state onto the new sheet. Until setNotes has run there is
 * no child, so getPosition returns -1 and the setters only update the cache.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.data.NoteTrack.ClefType;
import com.jalnovio.musicpa.data.TimedInstrumentKey;
import com.jalnovio.musicpa.sheetview.BeginDrumSheetView;
import com.jalnovio.musicpa.sheetview.ClefSheetView;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

public class DrawableSheet extends LinearLayout {
	/**
	 * Callback set for sheet events; this class only passes the listener through to the child
	 * sheet.
	 */
	public interface DrawableSheetListener{
		public void onStateChanged(boolean isEditing);
		public void onNoteSelected(TimedInstrumentKey key, int channel);
		public void onSwipeGesture(int dx, int dy);
		public void onScaleGesture(boolean outward);
		public void onPathDrawn(ArrayList<Point> path);
	}
	/**
	 * Cached copies of the child sheet's state, replayed onto a new child after a rebuild.
	 */
	int mNumTimeSteps;
	DrawableDrumSheet mDrawableDrumSheet;
	DrawablePianoSheet mDrawablePianoSheet;
	NoteTrack mNoteTrack;
	Settings.Instrument mInstrument = null;
	DrawableSheetListener mPathDrawnListener;
	int mSelectedNoteIdx;
	boolean mPainting;
	
	public DrawableSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
	
	/**
	 * Reads mNoteTrack's clef type, so mNoteTrack must be assigned before this runs, as setNotes
	 * does.
	 */
	private void setInstrument(Settings.Instrument instrument) {
		// Only recreate the control if we have switched between
		// Drum and Other instruments, or if the clef changed.
		if (instrument != mInstrument || 
			(mDrawablePianoSheet != null && 
			 !mDrawablePianoSheet.isGClef() != (mNoteTrack.getClefType() == ClefType.Bass))) {
			mInstrument = instrument;

			// The old sheet is discarded, so every cached setting must be copied onto the new one
			// below.
			removeAllViews();
			mDrawableDrumSheet = null;
			mDrawablePianoSheet = null;
			if (instrument.equals(Settings.Instrument.Drums)) {
				mDrawableDrumSheet = new DrawableDrumSheet(getContext(), null);
				mDrawableDrumSheet.setPathDrawnListener(mPathDrawnListener);
				mDrawableDrumSheet.setNumTimeSteps(mNumTimeSteps);
				mDrawableDrumSheet.setPainting(mPainting);
				mDrawableDrumSheet.setHighlightedKey(mSelectedNoteIdx);
				
				// Add the clef to the sheet
				// The -10dp is to overlap the striped area of the drawable sheet
				BeginDrumSheetView bdsv = new BeginDrumSheetView(getContext(), mDrawableDrumSheet);
				bdsv.setDrawTimeSignature(false);
				bdsv.setDrawStartBarLine(false);
				addView(bdsv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				LinearLayout.LayoutParams sheetParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// A negative left margin pulls the sheet 10dp left so it overlaps the clef view
				// added before it.
				sheetParams.leftMargin = (int)BaseUtils.DpToPx(getResources(), -10);
				addView(mDrawableDrumSheet, sheetParams);
			} else {
				mDrawablePianoSheet = new DrawablePianoSheet(getContext(), null);
				mDrawablePianoSheet.setPathDrawnListener(mPathDrawnListener);
				mDrawablePianoSheet.setNumTimeSteps(mNumTimeSteps);
				mDrawablePianoSheet.setPainting(mPainting);
				mDrawablePianoSheet.setHighlightedKey(mSelectedNoteIdx);
				mDrawablePianoSheet.setIsDoubleClef(mNoteTrack.getClefType() == ClefType.All);
				// All and Treble give a G clef and Bass gives an F clef.
				mDrawablePianoSheet.setIsGclef(mNoteTrack.getClefType() == ClefType.All ? true : 
											   mNoteTrack.getClefType() == ClefType.Treble ? true :
											   false);
				// Staff step is 18 for a double clef and 26 for a single one.
				mDrawablePianoSheet.setStep(mDrawablePianoSheet.isDoubleClef() ? 18 : 26);
				
				// Add the clef to the sheet
				// The -10dp is to overlap the striped area of the drawable sheet
				final ClefSheetView csv = new ClefSheetView(getContext(), mDrawablePianoSheet);
				csv.setDrawStartBarLine(false);
				csv.setDrawTimeSignature(false);
				// Only a double-clef track lets the user switch clefs by tapping the clef view.
				if (mNoteTrack.getClefType() == ClefType.All) {
					csv.setOnTouchListener (new OnTouchListener () {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean clef = csv.isDoubleClef();
							
							// On release the state cycles: from a single clef to the double clef,
							// or from the double clef to the single G clef when the tap was in the
							// upper half and to the single F clef when it was in the lower half.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								boolean gclef;
								if (!clef) {
									gclef = true;
									clef = true;
								} else if (event.getY() < v.getHeight()/2) {
									gclef = true;
									clef = false;
								} else {
									gclef = false;
									clef = false;
								}
								
								csv.setIsDoubleClef(clef);
								csv.setStep(clef ? 18 : 26);
								csv.setIsGclef(gclef);
								
								mDrawablePianoSheet.setIsDoubleClef(clef);
								mDrawablePianoSheet.setStep(clef ? 18 : 26);
								mDrawablePianoSheet.setIsGclef(gclef);
								
								// Clef view and sheet are re-added in the same order so the layout
								// picks up their new size.
								removeAllViews();
								addView(csv);
								addView(mDrawablePianoSheet);
							}
							// Returning false leaves the event unconsumed.
							return false;
						}
					});
				}
				addView(csv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				LinearLayout.LayoutParams sheetParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				sheetParams.leftMargin = (int)BaseUtils.DpToPx(getResources(), -10);
				// The step is taken again from the clef view's state so the sheet and the clef
				// agree on spacing.
				mDrawablePianoSheet.setStep(csv.isDoubleClef() ? 18 : 26);
				addView(mDrawablePianoSheet, sheetParams);
			}
		}
	}
	
	public void setNumTimeSteps(int nSteps) {
		mNumTimeSteps = nSteps;
		if (mDrawableDrumSheet != null) mDrawableDrumSheet.setNumTimeSteps(nSteps);
		if (mDrawablePianoSheet != null) mDrawablePianoSheet.setNumTimeSteps(nSteps);
	}
	
	public void setNotes(NoteTrack keys) {
		// Assigned before setInstrument because the rebuild check reads the track's clef type.
		mNoteTrack = keys;
		setInstrument(keys.getInstrument().getType());
		
		if (mDrawableDrumSheet != null){
			// Tag describes the sheet as starting at 0 with the track's beats per bar.
			mDrawableDrumSheet.setTag(new ChordSchemaElement(0, keys.getBeatsPerBar()));
			mDrawableDrumSheet.setNotes(keys);
			// Drum sheets always use a single staff.
			mDrawableDrumSheet.setIsDoubleClef(false);
		}
		if (mDrawablePianoSheet != null){
			mDrawablePianoSheet.setTag(new ChordSchemaElement(0, keys.getBeatsPerBar()));
			mDrawablePianoSheet.setNotes(keys);
		}
	}
	
	public void setPathDrawnListener(DrawableSheetListener listener) {
		mPathDrawnListener = listener;
		if (mDrawableDrumSheet != null) {
			mDrawableDrumSheet.setPathDrawnListener(listener);
		}
		if (mDrawablePianoSheet != null) {
			mDrawablePianoSheet.setPathDrawnListener(listener);
		}
	}
	
	/**
	 * Returns -1 when no sheet has been built yet.
	 */
	public int getPosition(int note) {
		if (mDrawableDrumSheet != null) return mDrawableDrumSheet.getPosition(note);
		if (mDrawablePianoSheet != null) return mDrawablePianoSheet.getPosition(note);
		return -1;
	}

	public void setSelectedNoteIdx(int idx){
		mSelectedNoteIdx = idx;
		if (mDrawableDrumSheet != null) mDrawableDrumSheet.setHighlightedKey(idx);
		if (mDrawablePianoSheet != null) mDrawablePianoSheet.setHighlightedKey(idx);
	}
	
	public void setPainting(boolean painting) {
		mPainting = painting;
		if (mDrawableDrumSheet != null) mDrawableDrumSheet.setPainting(painting);
		if (mDrawablePianoSheet != null) mDrawablePianoSheet.setPainting(painting);
	}
	
	public boolean isPainting() {
		return mPainting;
	}
}
