/*
 * Wraps an AlertDialog builder holding a NumberPicker for choosing an integer from min to max. The
 * picker itself runs from 0 to max-min and shows labels shifted by min, so getValue adds min back.
 * Button listeners must be set before show, because they are added to the builder.
 */
package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

public class NumberPickerPopup {
	
	AlertDialog.Builder alert = null;
	NumberPicker mInput = null;
	int mMinValue;

	public NumberPickerPopup(Context context, String title, String msg, int val, int min, int max) {
	    alert = new AlertDialog.Builder(context);
	    alert.setTitle(title);
	    alert.setMessage(msg);
	    
	    mMinValue = min;	    
	    
	    // The picker works from 0 and displays the values offset by the minimum
	    mInput = new NumberPicker(context);
	    mInput.setMinValue(0);
	    mInput.setMaxValue(max-min);
	    mInput.setValue(val-min);
	    // One label per position: min 5 and max 10 give six labels, "5" to "10", for positions 0
	    // to 5.
	    String[] values = new String[max-min+1];
	    for (int i = 0; i < values.length; ++i)
	    	values[i] = Integer.toString(mMinValue + i);
	    mInput.setDisplayedValues(values);
	    alert.setView(mInput);
	}

	public void show() {
		alert.show();
	}
	
	public void setOnOkListener(String txt, final DialogInterface.OnClickListener listener) {
		alert.setPositiveButton(txt, new DialogInterface.OnClickListener() {
		  public void onClick(final DialogInterface dialog, int whichButton) {
			  listener.onClick(dialog, whichButton);
		  }
		});
	}

	public void setOnCancelListener(String txt, final DialogInterface.OnClickListener listener) {
		alert.setNegativeButton(txt, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  listener.onClick(dialog, whichButton);
		  }
		});
	}

	public int getValue() {
		// For example, position 3 with min 5 returns 8.
		return mMinValue + mInput.getValue();
	}
}
