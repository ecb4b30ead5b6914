/*
 * Builds a progress dialog from an AlertDialog builder. With a positive step count it shows a
 * determinate bar, either a seek bar or a horizontal progress bar; otherwise it shows an
 * indeterminate spinner. show keeps the created dialog so setTitle and close can reach it, and
 * before show those two do nothing.
 */
package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class PleaseWaitPopup {
	
	AlertDialog.Builder alert = null;
	ProgressBar mProgressBar = null;
	SeekBar mSeekBar = null;
	AlertDialog dialog = null;
	int mSteps = 1;
	
	public PleaseWaitPopup(Context context, String title, String msg, int nSteps, boolean useSeekBar) {
	    alert = new AlertDialog.Builder(context);
	    alert.setTitle(title);
	    alert.setMessage(msg);
	    
	    mSteps = nSteps;
	    
	    if (nSteps > 0) {
		    mSeekBar = new SeekBar(context);
		    mSeekBar.setMax(nSteps);
		    // Disabled so the user cannot drag it; it only displays progress.
		    mSeekBar.setEnabled(false);
		    mSeekBar.setPadding(10, 40, 10, 40);
		    mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		    mProgressBar.setMax(nSteps);
		    mProgressBar.setPadding(10, 40, 10, 40);
		    // Both bars are built, and setProgress and setNumSteps update both, but only the one
		    // chosen by useSeekBar is placed in the dialog.
		    alert.setView(useSeekBar ? mSeekBar : mProgressBar);
	    }
	    else {
		    // The default style is an indeterminate spinner, so no maximum is set.
		    mProgressBar = new ProgressBar(context);
		    alert.setView(mProgressBar);
		    mProgressBar.setPadding(10, 40, 10, 40);
	    }	    
	 }
	
	public void setTitle(CharSequence title) {
		if (dialog != null)
			dialog.setTitle(title);
	}
	
	public void show() {
		dialog = alert.show();
	}
	
	public void setOnCancelListener(final DialogInterface.OnClickListener listener) {
		// Must be called before show, because the button is added to the builder.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  listener.onClick(dialog, whichButton);
		  }
		});
	}
	
	public void setProgress(int val) {
		mProgressBar.setProgress(val);
		mSeekBar.setProgress(val);
	}
	
	public void close() {
		if (dialog != null)
			dialog.cancel();
	}
	
	public int getNumSteps() {
		return mSteps;
	}
	
	public void setNumSteps(int nNumSteps) {
		mSteps = nNumSteps;
		mSeekBar.setMax(mSteps);
		mProgressBar.setMax(mSteps);
	}
}
