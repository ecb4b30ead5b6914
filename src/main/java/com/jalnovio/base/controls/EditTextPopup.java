package com.jalnovio.base.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * A dialog with one text field. The input type takes only flags; the text class is added here.
 * Unless allowEmpty is set, OK is enabled only while the text is non-empty. Set the listeners
 * before show(), which builds the dialog.
 */
public class EditTextPopup {

	AlertDialog.Builder alert = null;
	EditText mInput = null;
	AlertDialog mDialog = null;
	boolean mAllowEmpty;

	public EditTextPopup(Context context, int title, int msg, String value, boolean allowEmpty, int inputType) {
		this(context, context.getString(title), context.getString(msg), value, allowEmpty, inputType);
	}

	public EditTextPopup(Context context, String title, String msg, String value, boolean allowEmpty, int inputType) {
		alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(msg);
		mAllowEmpty = allowEmpty;

		mInput = new EditText(context);
		mInput.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
		mInput.setText(value);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateOkButton();
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		alert.setView(mInput);
	}

	public void show() {
		mDialog = alert.show();
		updateOkButton();
	}

	private void updateOkButton() {
		// mDialog stays null until show().
		if (mDialog != null && !mAllowEmpty) {
			Button okButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (okButton != null) okButton.setEnabled(mInput.length() > 0);
		}
	}

	public String getValue() {
		return mInput.getText().toString();
	}

	public void setOnOkListener(DialogInterface.OnClickListener listener) {
		alert.setPositiveButton(android.R.string.ok, listener);
	}

	public void setOnCancelListener(DialogInterface.OnClickListener listener) {
		alert.setNegativeButton(android.R.string.cancel, listener);
	}
}
