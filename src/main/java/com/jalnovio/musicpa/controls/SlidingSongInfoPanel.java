/*
 * Builds a sliding panel that shows the song's title and composer, a vertical section structure
 * view, and a clef preview with the active section's time and key signatures. The layout is
 * inflated into the base panel's content container. Tapping the song text opens an editor popup
 * that writes title, composer and tempo back into the song. Section events from the structure
 * view, and confirmed edits, go to the listener as refresh reasons, and section events also close
 * the panel. setSong has to come before update.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovio.base.controls.SlidingPanel;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.sheetview.ClefSheetView;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

public class SlidingSongInfoPanel extends SlidingPanel implements VerticalSongStructureView.SongStructureDelegate {
	
	public SlidingSongInfoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// mContent is the content container inherited from SlidingPanel; the lookups below find
		// views inside that inflated layout.
		LayoutInflater.from(context).inflate(R.layout.songinfopanel, mContent);
		
		mSongStructureView = (VerticalSongStructureView)findViewById(R.id.songinfopanel_songstructure);
		// The panel acts as the structure view's delegate, which is how the section callbacks at
		// the end of this class get called.
		mSongStructureView.setListener(this);
		
		mSongInfo = (TextView)findViewById(R.id.songinfopanel_songtext);
		
    }
	
    SongInfoPanelListener mListener;
    
    /**
     * The reason strings sent are "Title", "Sections", "Selection" and "Section".
     */
    public interface SongInfoPanelListener {
    	public void onRefreshNeeded(String reason);
    }
    
    public void setListener(SongInfoPanelListener listener) {
    	this.mListener = listener;
    }
	
    private Song mSong;
    VerticalSongStructureView mSongStructureView;
    TextView mSongInfo;
    
    // Must be set before call to "update".
    public void setSong(Song song) {
    	this.mSong = song;
    }
    
    @Override
    public void update() {
    	mSongStructureView.setSong(mSong);
    	
    	StringBuilder songInfo = new StringBuilder();
    	if (mSong != null && mSong.getTitle() != null) {
    		songInfo.append(mSong.getTitle() + "\n");
    	} else {
    		songInfo.append(getResources().getString(R.string.untitled));
    		songInfo.append("\n");
    	}
    	if (mSong != null && mSong.getComposer() != null) {
    		songInfo.append(getResources().getString(R.string.by));
    		songInfo.append(" ");
    		songInfo.append(mSong.getComposer());
    		songInfo.append("\n");
    	}
    	mSongInfo.setText(songInfo.toString());
    	
    	// A new listener is set on every update and replaces the old one; it reads mSong only when
    	// tapped, so it uses the song set at that moment.
    	mSongInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSong == null) {
					return;
				}
				final EditSongDetailsPopup popup = 
						new EditSongDetailsPopup(SlidingSongInfoPanel.this.getContext(), mSong);
				popup.setOnOkListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mSong.setTitle(popup.getTitle());
						mSong.setComposer(popup.getComposer());
						// When checked, the entered composer also becomes the default for later
						// songs.
						if (popup.rememberComposer()) {
							Settings.setDefaultComposer(popup.getComposer());
						}
						mSong.setBpm(popup.getBpm());
			        	if (mListener != null) {
			        		mListener.onRefreshNeeded("Title");
			        	}
					}
				});
				popup.show();
				// The panel closes as soon as the popup opens; the song changes only if OK is
				// pressed.
				onClose();
			}
    	});
    	
    	
		LinearLayout toolView = getToolView();
		// Clearing first keeps repeated update calls from stacking clef views.
		toolView.removeAllViews();
		
    	if (mSong != null) {
    		ClefSheetView csv = new ClefSheetView(toolView.getContext());
    		
    	    csv.setBackgroundPaint(Color.TRANSPARENT);
    	    csv.setColor(Color.LTGRAY);
    	    csv.setDrawStartBarLine(false);
    	    csv.setIsDoubleClef(false);
    	    csv.setElementScale(4);
    	    // Both signatures come from the section at getActiveSectionIdx, so the preview follows
    	    // the selected section.
    	    csv.setTimeSignature(mSong.get(mSong.getActiveSectionIdx()).getTimeSignature());
    	    csv.setKeySignature(mSong.get(mSong.getActiveSectionIdx()).getKeySignature());
    	    // Half the expected panel width is used both as the view's desired width and as its
    	    // layout width.
    	    csv.setDesiredWidth(SlidingPanel.getExpectedWidth(csv.getContext()) / 2);
    	    
    		
    	    toolView.setGravity(Gravity.CENTER_HORIZONTAL);
    		toolView.addView(csv, SlidingPanel.getExpectedWidth(csv.getContext()) / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    	}
    }
    
    /**
     * Each argument goes on its own line; with no arguments the helper text is cleared.
     */
    public void setToolInfo(String... string) {
		TextView helperText = (TextView)findViewById(R.id.songinfopanel_helpertext);
		StringBuilder sb = new StringBuilder();
		for (String s : string) {
			sb.append(s);
			sb.append("\n");
		}
    	helperText.setText(sb.toString());
    }
    
    public LinearLayout getToolView() {
		LinearLayout llHelper = (LinearLayout)(findViewById(R.id.songinfopanel_helperview));
		return llHelper;
    }

	@Override
	public void onSectionsChanged() {
    	if (mListener != null) {
    		mListener.onRefreshNeeded("Sections");
    	}
    	onClose();
	}

	@Override
	public void onSelectedSectionChanged() {
    	if (mListener != null) {
    		mListener.onRefreshNeeded("Selection");
    	}
    	onClose();
	}

	@Override
	public void onSectionPropertiesChanged() {
		if (mListener != null) {
			mListener.onRefreshNeeded("Section");
		}
		onClose();
	}

}
