/*
 * An abstract Button that selects one of getCount() items. A vertical swipe steps the index by
 * one, a tap opens a dialog the subclass builds, and drawn up/down triangles show which steps are
 * possible. The index is kept in mSelectedIdx, and each change goes through setSelection, which
 * notifies the OnItemSelectedListener. The dialog's click listener is wrapped so that picking an
 * item sets the selection before the caller's listener runs.
 */
package com.jalnovio.base.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalnovio.base.BaseUtils;

public abstract class SpinnerBase extends Button {
	protected String mTitle;
	int mSelectedIdx = 0;
	int nColumns = 3;
	public SpinnerBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			String num = attrs.getAttributeValue(null, "numcolumns");
			if (num != null) {
				// parseInt throws NumberFormatException if the "numcolumns" attribute is not an
				// integer.
				nColumns = Integer.parseInt(num);
			}

			String title = attrs.getAttributeValue(null, "title");
			if (title != null) {
				mTitle = title;
			}
		}

		setBackgroundResource(0);

		// mListener is still null here, so this initial selection notifies no one.
		setSelection(0);

		trianglePaint.setColor(Color.LTGRAY);
		trianglePaint.setStyle(Paint.Style.FILL);
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	float downX, downY, upX, upY;
	/**
	 * The swipe threshold is 3 dp converted to pixels.
	 */
	float dragDistance = BaseUtils.DpToPx(getResources(), 3);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// inMove allows at most one step per gesture; moved later suppresses the tap.
			inMove = true;
			moved = false;
			return true;
		}
		case MotionEvent.ACTION_UP: {
			// A gesture that crossed the threshold returns false on ACTION_UP, so no popup opens.
			if (moved)
				return false;

			// The popup opens only when there is more than one item to choose from.
			if (getCount() > 1) {
				showPopup(null);
			}
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			upX = event.getX();
			upY = event.getY();

			// A positive value means the finger moved up, which selects the previous item. For
			// example, down at 100 and now at 80 with a threshold of 6 gives deltaY 20, so the
			// index decreases by 1.
			float deltaY = downY - upY;

			if (inMove && Math.abs(deltaY) > dragDistance) {
				// The bounds checks keep the index within 0..getCount()-1.
				if (deltaY > dragDistance && getSelectedItemPosition() > 0) {
					setSelection(getSelectedItemPosition() - 1);
				} else if (deltaY < -dragDistance
						&& getSelectedItemPosition() < getCount() - 1) {
					setSelection(getSelectedItemPosition() + 1);
				}

				// Set even at a boundary where the index did not change, so that gesture still
				// does not open the popup.
				inMove = false;
				moved = true;
			}
			return true;

		}
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	protected abstract int getCount();

	/**
	 * Wraps the caller's listener so the chosen row becomes the selection first; a null listener
	 * only sets the selection.
	 */
	class PopupSelectorClick implements DialogInterface.OnClickListener {
		DialogInterface.OnClickListener listener;

		public PopupSelectorClick(DialogInterface.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			setSelection(which);
			if (this.listener != null) {
				listener.onClick(dialog, which);
			}
		}
	}

	public void showPopup(DialogInterface.OnClickListener listener) {
		PopupSelectorClick listener_ = new PopupSelectorClick(listener);

		Dialog dlg = createDialog(mTitle, nColumns, listener_);

		dlg.show();
	}

	protected abstract Dialog createDialog(String title, int numColumns,
			DialogInterface.OnClickListener listener_);

	Rect drawingRect = new Rect();
	Path triangleUp = new Path();
	Path triangleDown = new Path();
	Paint trianglePaint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getDrawingRect(drawingRect);

		// Four y levels at 1/5 to 4/5 of the height; for top 0 and height 100 they are 20, 40, 60
		// and 80. The up triangle spans the first two levels and the down triangle the last two,
		// both 32 to 18 px from the right edge.
		int[] in = {
				drawingRect.top + drawingRect.height() * 1 / 5,
				drawingRect.top + drawingRect.height() * 2 / 5,
				drawingRect.top + drawingRect.height() * 3 / 5,
				drawingRect.top + drawingRect.height() * 4 / 5 };

		triangleUp.reset();
		triangleUp.moveTo((drawingRect.right - 32), in[1]);
		triangleUp.lineTo((drawingRect.right - 25), in[0]);
		triangleUp.lineTo((drawingRect.right - 18), in[1]);
		triangleUp.close();

		triangleDown.reset();
		triangleDown.moveTo((drawingRect.right - 32), in[2]);
		triangleDown.lineTo((drawingRect.right - 25), in[3]);
		triangleDown.lineTo((drawingRect.right - 18), in[2]);
		triangleDown.close();

		// Each triangle is drawn only when a step in that direction is possible.
		if (getSelectedItemPosition() > 0) {
			canvas.drawPath(triangleUp, trianglePaint);
		}

		if (getSelectedItemPosition() < getCount() - 1) {
			canvas.drawPath(triangleDown, trianglePaint);
		}
	}

	boolean inMove = false;
	boolean moved = false;

	AdapterView.OnItemSelectedListener mListener;

	public void setOnItemSelectedListener(
			AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}

	public int getSelectedItemPosition() {
		return mSelectedIdx;
	};

	public void setSelection(int i) {
		mSelectedIdx = i;

		if (mListener != null) {
			// Passes null as the parent and the index as both position and id.
			mListener.onItemSelected(null, this, mSelectedIdx, mSelectedIdx);
		}
	}
}
