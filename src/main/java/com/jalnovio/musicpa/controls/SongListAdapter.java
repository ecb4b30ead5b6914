/*
 * Binds each Song of a Library into one list row, using the title, composer and two date views of
 * the row layout. ArrayAdapter inflates or reuses the row, and getView then overwrites the texts
 * and styles it needs. Every text in the row is drawn italic while the song is unsaved and normal
 * once it is saved. The composer is hidden on small portrait screens, and one of the two date
 * views is shown, chosen by comparing two formats of the same date.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.Library;
import com.jalnovio.musicpa.data.Song;
import com.britevio.musicpa.R;

public class SongListAdapter extends ArrayAdapter<Song> {
	Library mLibary;
	View.OnClickListener mViewSheetClickListener;
	View.OnClickListener mSaveSongClickListener;
	View.OnClickListener mDeleteSongClickListener;
	
	public SongListAdapter(Context context, Library library) {
		super(context, R.layout.fragment_activity_library_row,
				R.id.libraryrow_title, library.getSongs());
		mLibary = library;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// ArrayAdapter inflates or recycles the row and puts the item's toString into the title
		// view; the title is set again below, so only the reuse and inflation are kept from this
		// call.
		View v = super.getView(position, convertView, parent);
		final Song song = getItem(position);
		// The Song is tagged onto the row so code that only holds the view can get back to its
		// song.
		v.setTag(song);
				
		if (song != null)
		{
			TextView tv = (TextView)v.findViewById(R.id.libraryrow_title);
			tv.setTypeface(null, song.isSaved() ? Typeface.NORMAL : Typeface.ITALIC );
			tv.setText(song.getTitle() != null ? song.getTitle() : getContext().getString(R.string.untitled));

			// The diagonal in inches decides the composer rule below: under 6 inches and in
			// portrait, the composer view is GONE, so the title gets its space.
			float size = BaseUtils.getScreenDiagonalInch(v.getContext());
	
			tv = (TextView)v.findViewById(R.id.libraryrow_composer);
			tv.setTypeface(null, song.isSaved() ? Typeface.NORMAL : Typeface.ITALIC );
			tv.setText(song.getComposer() != null ? song.getComposer() : "");
			boolean isPortrait = v.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (size < 6 && isPortrait)
					tv.setVisibility(View.GONE);
		
			// The last-modified time is formatted twice, once with the flag false and once with
			// true.
			String sd = BaseUtils.formatDate(v.getContext(),song.getLastModified(), "yyyy-MM-dd", false);
			String ds = BaseUtils.formatDate(v.getContext(),song.getLastModified(), "yyyy-MM-dd", true);
	
			tv = (TextView)v.findViewById(R.id.libraryrow_date);
			tv.setTypeface(null, song.isSaved() ? Typeface.NORMAL : Typeface.ITALIC );
			tv.setText(sd);
			// When both strings match, the plain date view shows; otherwise the relative view
			// shows. INVISIBLE rather than GONE keeps both views' space, so rows stay aligned.
			tv.setVisibility(sd.equals(ds) ? View.VISIBLE : View.INVISIBLE);
	
			tv = (TextView)v.findViewById(R.id.libraryrow_date_relative);
			tv.setTypeface(null, song.isSaved() ? Typeface.NORMAL : Typeface.ITALIC );
			tv.setText(ds);
			tv.setVisibility(sd.equals(ds) ? View.INVISIBLE : View.VISIBLE);
		}
		

		return v;
	}
}
