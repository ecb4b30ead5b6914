package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

/**
 * A question dialog with an OK and a Cancel button. A message id of 0 shows no message, for
 * popups that set their own view. Listeners may be null, in which case the button only closes
 * the dialog. Set the listeners, view and modality before show(), which builds the dialog.
 */
public class YesNoPopup {

	AlertDialog.Builder alert = null;
	private AlertDialog mPopup;

	public YesNoPopup(Context context, int title, int msg) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		if (msg != 0)
			alert.setMessage(msg);
	}

	public void setView(View view) {
		alert.setView(view);
	}

	/**
	 * A modal popup cannot be dismissed by Back or a touch outside, so one of its buttons closes it.
	 */
	public void setModal(boolean modal) {
		alert.setCancelable(!modal);
	}

	public void show() {
		mPopup = alert.show();
	}

	/**
	 * Shows the popup over the whole screen, without its title if noTitle is set and over the
	 * status bar if noStatusBar is set.
	 */
	public void showFullScreen(boolean noTitle, boolean noStatusBar) {
		if (noTitle)
			alert.setTitle(null);
		mPopup = alert.create();
		if (noStatusBar)
			mPopup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mPopup.show();
		// After show: installing the dialog's content sets the window back to wrap its content.
		mPopup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setOnOkListener(DialogInterface.OnClickListener listener) {
		alert.setPositiveButton(android.R.string.ok, listener);
	}

	public void setOnCancelListener(DialogInterface.OnClickListener listener) {
		setOnCancelListener(listener, android.R.string.cancel);
	}

	public void setOnCancelListener(DialogInterface.OnClickListener listener, int label) {
		alert.setNegativeButton(label, listener);
	}
}
