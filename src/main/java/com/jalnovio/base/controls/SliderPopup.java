/*
 * Builds a dialog with one labelled seek bar per SliderValue, stacked vertically, and reports each
 * change through that value's listener. Each bar runs from 0 to Max-Min, and its position is
 * shifted back by Min before it is reported. show(int) creates the dialog itself so it can place
 * it by gravity without a title. Both show methods keep the dialog so close can cancel it. Button
 * listeners must be set before either show.
 */
package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnovio.base.BaseUtils;

public class SliderPopup {
	
	AlertDialog.Builder alert = null;
	private AlertDialog mPopup;
	
	public SliderPopup(Context context, String title, String msg, final SliderValue ... elems) {
	    alert = new AlertDialog.Builder(context);
	    alert.setTitle(title);
	    alert.setMessage(msg);
	    
	    LinearLayout ll = new LinearLayout(context);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    for (final SliderValue sv : elems) {
		    LinearLayout hl = new LinearLayout(context);
		    hl.setOrientation(LinearLayout.HORIZONTAL);
		    
		    final TextView tv = new TextView(context);
		    if (sv.Title != null)
		    	tv.setText(sv.Title);
		    else
		    	tv.setVisibility(View.GONE);
		    // Labels take a fixed 50 dp column beside the bar; a null Title makes the label GONE,
		    // so the bar takes the full row.
		    hl.addView(tv, (int) BaseUtils.DpToPx(context.getResources(), 50), LayoutParams.MATCH_PARENT);
		    tv.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		    
		    final SeekBar input = new SeekBar(context);
		    int p = (int) BaseUtils.DpToPx(context.getResources(), 16);
		    input.setPadding(p, p, p, 0);
		    // For example, Min 10, Val 25 and Max 60 give a bar of 0 to 50 at position 15; moving
		    // it to 30 reports 40.
		    input.setMax(sv.Max - sv.Min);
		    // Inc sets the step for key presses only, not for touch drags.
		    input.setKeyProgressIncrement(sv.Inc);
		    input.setProgress(sv.Val - sv.Min);

		    // The listener is attached after the initial setProgress, so the starting value is not
		    // reported.
		    input.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					// Also fires for changes not made by the user, since fromUser is not checked.
					if (sv.Listener != null)
						sv.Listener.OnValueChanged(sv.Min + value);
				}
			});		    
		    hl.addView(input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    ll.addView(hl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    }
	    alert.setView(ll);
	}

	public void show() {
		mPopup = alert.show();
	}

	public AlertDialog show(int gravity) {
		mPopup = alert.create();
		mPopup.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wmlp = mPopup.getWindow().getAttributes();
		wmlp.gravity = gravity;
		mPopup.show();
		return mPopup;
	}

	public void close() {
		if (mPopup != null)
			mPopup.cancel();
	}
	
	public void setOnOkListener(final DialogInterface.OnClickListener listener) {
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  public void onClick(final DialogInterface dialog, int whichButton) {
			  listener.onClick(dialog, whichButton);
		  }
		});
	}
	
	public void setOnCancelListener(final DialogInterface.OnClickListener listener) {
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  listener.onClick(dialog, whichButton);
		  }
		});
	}

	public double getValue() {
		return 0;
	}
}
