/*
 * Shows a dialog, built from a layout, for editing a song's title, composer, remember-composer
 * flag and tempo, prefilled from the Song. setOnOkListener and setOnCancelListener add buttons to
 * the builder, so they must be called before show, which creates mDialog. The OK button is enabled
 * only while the title field is non-empty. The getters read the widgets' current values for the
 * caller's OK handler.
 */
package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.Song;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

public class EditSongDetailsPopup {
	AlertDialog.Builder alert = null;
    EditText mTitle = null;
    EditText mComposer = null;
    CheckBox mRememberComposer = null;
    NumberPicker mBpmPicker = null;
    /**
     * Stays null until show, so the title watcher checks it before reaching the button.
     */
    AlertDialog mDialog = null;
    Song mSong = null;
    
	public EditSongDetailsPopup(Context context, Song song) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.edit_song_details));
		mSong = song;

		View view = LayoutInflater.from(context).inflate(R.layout.popup_edit_songdetails, null);
		alert.setView(view);
		
		mTitle = (EditText)view.findViewById(R.id.song_props_title_edit);
		// Text is set before the watcher is attached, so the prefill does not run the watcher.
		mTitle.setText(song.getTitle());
		mTitle.addTextChangedListener (new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mDialog != null){
					Button okButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					// A missing title disables OK; getButton returns null when no positive button
					// was added.
					if (okButton != null) okButton.setEnabled(s != null && s.length() > 0);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mComposer = (EditText)view.findViewById(R.id.song_props_composer_edit);
		mComposer.setText(song.getComposer());
		mComposer.addTextChangedListener (new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Ticks the remember box only while the composer text equals the stored default
				// composer. mRememberComposer is assigned further down, but the watcher only fires
				// on later edits.
				mRememberComposer.setChecked(BaseUtils.StringEquals(s.toString(), Settings.getDefaultComposer()));
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mRememberComposer = (CheckBox)view.findViewById(R.id.song_props_remember_check);
		mBpmPicker = (NumberPicker)view.findViewById(R.id.song_props_bpm_picker);
		// Range is set before the value. The cast truncates a fractional tempo, so 120.7 shows as
		// 120.
		mBpmPicker.setMinValue(20);
		mBpmPicker.setMaxValue(240);
		mBpmPicker.setValue((int)song.getBpm());
	}
	
	public void show()
	{
		
        // Dialog buttons exist only after show. The starting state comes from the song title,
        // which is also the title field's starting text.
        mDialog = alert.show();
			
        // reset the enabled state
        Button okButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton != null) okButton.setEnabled(mSong.getTitle() != null && mSong.getTitle().length() > 0);
	}
	
	public String getTitle(){
		return mTitle.getText().toString();
	}

	public String getComposer(){
		return mComposer.getText().toString();
	}
	
	public int getBpm(){
		return mBpmPicker.getValue();
	}
	
	public boolean rememberComposer() {
		return mRememberComposer.isChecked();
	}
	
	public void setOnOkListener(final DialogInterface.OnClickListener listener)
	{
		// The caller's listener is wrapped and receives the same dialog and button arguments.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
			public void onClick(DialogInterface dialog, int whichButton) {
    			listener.onClick(dialog, whichButton);
			}
		});
	}
	
	public void setOnCancelListener(final DialogInterface.OnClickListener listener)
	{	
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
			public void onClick(DialogInterface dialog, int whichButton) {
    			listener.onClick(dialog, whichButton);
			}
		});
	}
}
