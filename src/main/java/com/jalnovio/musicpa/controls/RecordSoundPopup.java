/*
 * Shows a non-cancelable dialog holding a waveform view and a volume indicator inflated from a
 * layout, which the caller updates while recording. The Stop button is reported through a
 * View.OnClickListener. Waveform updates can come from any thread through updateWaveFormAsync,
 * which posts them to the thread that built the popup. show must come before close has any effect.
 */
package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.britevio.musicpa.R;

public class RecordSoundPopup {

	AlertDialog.Builder alert = null;
	AlertDialog dialog = null;

	WaveFormView mWaveFormView = null;
	VolumeIndicator mVolumeIndicator = null;
	View.OnClickListener mListener;
	
	public RecordSoundPopup(Context context, String title) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		
		FrameLayout frameLayout = new FrameLayout(context);
		
		// Inflate the popup layout into the frame layout
		LayoutInflater.from(context).inflate(R.layout.popup_record_sound, frameLayout);

		mWaveFormView = (WaveFormView)frameLayout.findViewById(R.id.popup_record_sound_wavform);
		mWaveFormView.setBackgroundColor(Color.TRANSPARENT);
		mVolumeIndicator = (VolumeIndicator)frameLayout.findViewById(R.id.popup_record_sound_volume);

		alert.setView(frameLayout);
		// No view is behind a dialog button, so the listener gets null; AlertDialog dismisses the
		// dialog itself after this runs.
		alert.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mListener != null) {
					mListener.onClick(null);
				}
			}
		});

		// The back key and outside taps do nothing, so the dialog ends only through Stop or close.
		alert.setCancelable(false);
	}
	
	public void updateVolume(short amplitude, short maxAmplitude) {
		mVolumeIndicator.setLevel(amplitude, maxAmplitude);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the popup, so
	 * construct it on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	public void updateWaveFormAsync(final short[] data, final int renderUntil, final int scalePerSecond) {
        mHandler.post(new Runnable() { 
            public void run() 
            {
            	updateWaveForm(data, renderUntil, scalePerSecond);
            }
        } );
	}

	public void updateWaveForm(short[] data, int renderUntil, int scalePerSecond) {
		mWaveFormView.setData(data, renderUntil, scalePerSecond);
	}
	
	public void setOnFinishedListener(View.OnClickListener listener) {
		mListener = listener;
	}
	
	public void show() {
		dialog = alert.show();
	}

	/**
	 * Before show, dialog is null and this does nothing.
	 */
	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}
}
