/*
 * Lays out three vertical columns side by side — instrument icons, channel names and edit buttons
 * — with one row per channel of the song. When enabled, an extra "add new track" row is added with
 * an icon and a name but no edit button. Row i in each column belongs to the i-th channel, and
 * highlightChannels relies on that. Clicks go to the registered listener with the channel's
 * current index in the song, or -1 for the add row. A song must be set before update or
 * highlightChannels run, because both read mSong.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.Song;
import com.jalnovio.musicpa.data.SongChannel;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.List;

public class SongTracksView extends LinearLayout {
	Song mSong;
	/**
	 * Both sizes are set to 40dp in the constructor; every row in all three columns uses
	 * mRowHeight.
	 */
	int mInstrumentWidth = 0;
	int mRowHeight = 0;
	SongTracksViewListener mListener;
	boolean mNewInstrumentVisible = false;
	LinearLayout mInstrumentColumn;
	LinearLayout mInstrumentNameColumn;
	LinearLayout mEditInstrumentColumn;

	/**
	 * The instrument index is the channel's position in the song's channel list, or -1 for the
	 * "add new track" row.
	 */
	public static interface SongTracksViewListener {
		public void onInstrumentClicked(SongTracksView stv, View view, int instrument);
		public void onInstrumentLongClicked(SongTracksView stv, View view, int instrument);
		public void onEditInstrumentClicked(SongTracksView stv, View view, int instrument);
	}
	
	public SongTracksView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		mInstrumentWidth = (int)BaseUtils.DpToPx(getResources(), 40);
		mRowHeight = (int)BaseUtils.DpToPx(getResources(), 40);
		
		mInstrumentColumn = new LinearLayout(context);
		mInstrumentColumn.setOrientation(LinearLayout.VERTICAL);
		this.addView(mInstrumentColumn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		mInstrumentNameColumn = new LinearLayout(context);
		mInstrumentNameColumn.setOrientation(LinearLayout.VERTICAL);
		// Keep every name label as wide as the column
		mInstrumentNameColumn.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layouts with zero width are skipped. The cast holds because only
				// createInstrumentNameView adds children to this column.
				if (right - left > 0) {
					for (int i=0;i<mInstrumentNameColumn.getChildCount(); i++) {
						TextView tv = (TextView)mInstrumentNameColumn.getChildAt(i); 
						tv.setWidth(right - left);
					}
				}
			}
		});
		this.addView(mInstrumentNameColumn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		mEditInstrumentColumn = new LinearLayout(context);
		mEditInstrumentColumn.setOrientation(LinearLayout.VERTICAL);
		this.addView(mEditInstrumentColumn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * With no song yet, only the flag is stored, and the next setSong uses it.
	 */
	public void setAddNewInstrumentVisible(boolean b) {
		mNewInstrumentVisible = b;
		if ( mSong != null) {
			update();
			highlightChannels(mSong.getActiveChannelIndexList());
		}
	}
	
	/**
	 * update discards the old row views along with their background colours, so the highlight is
	 * applied again right after.
	 */
	public void setSong( Song song) {	
		mSong = song;
		update();
		highlightChannels(mSong.getActiveChannelIndexList());
	}

	public void update() {
		mInstrumentColumn.removeAllViews();
		mInstrumentNameColumn.removeAllViews();
		mEditInstrumentColumn.removeAllViews();
		for (final SongChannel channel : mSong.getChannels() ) {
			View instrument = createInstrumentView(getResourceFor(channel.getInstrument().getType()), channel);
			mInstrumentColumn.addView(instrument, mInstrumentWidth, mRowHeight);

			// The name column shows the channel's id as its text.
			View instrumentName = createInstrumentNameView(channel.getId(), channel);
			mInstrumentNameColumn.addView(instrumentName, LayoutParams.WRAP_CONTENT, mRowHeight);

			View editButton = createEditButton(channel);
			mEditInstrumentColumn.addView(editButton, LayoutParams.WRAP_CONTENT, mRowHeight);
		}
		
		// The add row goes only into the first two columns, so the edit column then has one fewer
		// child than the others.
		if (mNewInstrumentVisible) {
			mInstrumentColumn.addView(createInstrumentView(android.R.drawable.ic_input_add, null), mInstrumentWidth, mRowHeight);
			mInstrumentNameColumn.addView(createInstrumentNameView(getResources().getString(R.string.add_new_track), null), LayoutParams.WRAP_CONTENT, mRowHeight);
		}
	}

	private ImageView createEditButton(final SongChannel channel) {
		final ImageView editButton = new ImageView(getContext());
		editButton.setImageResource(android.R.drawable.ic_menu_edit);
		editButton.setAdjustViewBounds(true);
		// The edit icon is 70% of the row height. For example, a 40dp row at density 2.0 is 80px,
		// which gives 56px.
		int size = (int)(mRowHeight*0.7f);
		editButton.setMinimumHeight(size);
		editButton.setMaxHeight(size);
		editButton.setMaxWidth(size);
		editButton.setMinimumWidth(size);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener == null) return;
				// The index is looked up at click time, so it follows the channel's current
				// position in the list.
				mListener.onEditInstrumentClicked(SongTracksView.this, editButton, mSong.getChannels().indexOf(channel));
			}
		});
		return editButton;
	}

	private TextView createInstrumentNameView(String title, final SongChannel channel) {
		final TextView instrumentName = new TextView(getContext());
		instrumentName.setText(title);
		// The add row has a null tag, and the click handlers read the tag to choose -1.
		instrumentName.setTag(channel);
		instrumentName.setHeight(mRowHeight);
		instrumentName.setPadding(4, 0, 4, 0);
		instrumentName.setGravity(Gravity.CENTER_VERTICAL);
		instrumentName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null) return;
				SongChannel channel = (SongChannel)v.getTag();
				if ( channel == null) 
					mListener.onInstrumentClicked(SongTracksView.this, instrumentName, -1);
				else
					mListener.onInstrumentClicked(SongTracksView.this, instrumentName, mSong.getChannels().indexOf(channel));
			}
		});
		
		instrumentName.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns true even without a listener, so the long press is consumed and no click
				// follows it.
				if (mListener == null) return true;
				SongChannel channel = (SongChannel)v.getTag();
				if ( channel == null) 
					mListener.onInstrumentLongClicked(SongTracksView.this, instrumentName, -1);
				else
					mListener.onInstrumentLongClicked(SongTracksView.this, instrumentName, mSong.getChannels().indexOf(channel));
				return true;
			}
		});
		
		return instrumentName;
	}

	private ImageView createInstrumentView(int resource, final SongChannel channel) {
		final ImageView instrument = new ImageView(getContext());
		// The 5dp right padding leaves a gap between the icon and the name column.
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
				if (mListener == null) return;
				SongChannel channel = (SongChannel)v.getTag();
				if ( channel == null) 
					mListener.onInstrumentClicked(SongTracksView.this, instrument, -1);
				else
					mListener.onInstrumentClicked(SongTracksView.this, instrument, mSong.getChannels().indexOf(channel));
			}
		});

		instrument.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mListener == null) return true;
				SongChannel channel = (SongChannel)v.getTag();
				if ( channel == null) 
					mListener.onInstrumentLongClicked(SongTracksView.this, instrument, -1);
				else
					mListener.onInstrumentLongClicked(SongTracksView.this, instrument, mSong.getChannels().indexOf(channel));
				return true;
			}
		});
		return instrument;
	}
	
	private int getResourceFor(Settings.Instrument instrument ) {
		// Any instrument type without a case here leaves the resource at 0.
		int resource = 0;
		switch(instrument)
		{
		case Keyboard: resource = R.drawable.piano; break;
		case Guitar: resource = R.drawable.guitar; break;
		case BassGuitar: resource = R.drawable.bassguitar; break;
		case Drums: resource = R.drawable.drums; break;
		case Custom1: resource = android.R.drawable.star_off; break;
		}
		return resource;
	}
	
	public void setListener( SongTracksViewListener listener) {
		mListener = listener;
	}
	
	/**
	 * The varargs are boxed into a list, so highlightChannel(0, 2) highlights rows 0 and 2.
	 */
	public void highlightChannel(int...channelIndex) {
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for ( int idx : channelIndex)
			channels.add(idx);
		highlightChannels(channels);
	}

	public void highlightChannels(List<Integer> channels) {
		// Loops over the icon column, which includes the add row; that row's index equals the
		// channel count and is highlighted only if listed.
		for ( int i=0;i<mInstrumentColumn.getChildCount();i++) {
			ImageView iv = (ImageView)mInstrumentColumn.getChildAt(i);
			TextView tv = (TextView)mInstrumentNameColumn.getChildAt(i);
			// Listed rows get HomeButton.ColorBlue with alpha 150; all other rows get 0, a fully
			// transparent background.
			int color = channels.contains(i) ? Color.argb(150,Color.red(HomeButton.ColorBlue), Color.green(HomeButton.ColorBlue),Color.blue(HomeButton.ColorBlue)) : 0;
			iv.setBackgroundColor(color );
			tv.setBackgroundColor(color );
			
			// The "add new track" row has no edit button
			ImageView edit = (ImageView)mEditInstrumentColumn.getChildAt(i);
			// A channel's edit button is hidden only when that channel is the single active one.
			// INVISIBLE keeps the row's space, so the columns stay aligned.
			if (edit != null)
				edit.setVisibility(mSong.getActiveChannelIndices().length == 1 && mSong.getActiveChannelIndices()[0] == i ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
