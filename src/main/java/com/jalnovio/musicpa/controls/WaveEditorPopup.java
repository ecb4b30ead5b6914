/*
 * Wraps an AlertDialog builder around a TruncateWaveFormView that shows the given samples. Callers
 * set a trim listener and show the dialog, then read the start and stop indexes from the view in
 * that listener.
 */
package com.jalnovio.musicpa.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.britevio.musicpa.R;

public class WaveEditorPopup 
{
    AlertDialog.Builder alert;

    TruncateWaveFormView view;
    
    public WaveEditorPopup(Context context, short[] waveData) 
    {
    	alert = new AlertDialog.Builder(context);
    	alert.setTitle(R.string.wave_form);
     	
    	view = new TruncateWaveFormView(context);
    	view.setData(waveData);

    	alert.setView(view);

    	// Handle Cancel clicks.
    	alert.setNegativeButton(android.R.string.cancel, 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					// Canceled.
    				}
    			});

	}
    
    public void setMinMax(short min, short max) 
    {
    	view.setMinMax(min, max);
    }
    
    /**
     * Only this call adds the trim button, so it must come before show.
     */
    public void setTruncateListener(DialogInterface.OnClickListener listener)
    {
    	alert.setPositiveButton(R.string.trim, listener);
    }
    
    public int getStartIndex()
    {
    	return view.getStartIndex();
    }
    
    public int getStopIndex()
    {
    	return view.getStopIndex();
    }
    
    public void show() 
    {
    	alert.show();
    }
}
