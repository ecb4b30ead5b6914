/*
 * Overlay layout that centres one child view over a dimmed background and reports when the user
 * presses outside it. setView swaps in the child, stores the dismiss callback and fades the layer
 * in. The touch listener sends each press to onHandleClick, which compares the point against the
 * child's bounds. On dismissal the layer only clears the dim and calls the callback; the child
 * stays attached.
 */
package com.jalnovio.base.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

@SuppressLint("ClickableViewAccessibility")
public class PopupLayer extends RelativeLayout {
	
	View mView;
	PopupEventHandler mCallback;
	
	public interface PopupEventHandler {
		public void onDismissed(PopupLayer v);
	}
	
	public PopupLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean retval = false;
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {	        	
		        	onHandleClick(event.getX(), event.getY());
		            // Consuming the down event keeps the press from reaching views underneath the
		            // layer.
		            retval = true;
		        }
				return retval;
			}
		});
	}
	
	protected void onHandleClick(float x, float y) {		
		// Presses inside the child's bounds do nothing here.
		if (mView != null && (x < mView.getLeft() || y < mView.getTop() || x > mView.getRight() || y > mView.getBottom())) {
			setBackgroundColor(Color.TRANSPARENT);
			mCallback.onDismissed(this);
		}
	}

	public void setView(View v, PopupEventHandler onDismissed) {
		setView(v, onDismissed, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}	
	
	public void setView(View v, PopupEventHandler onDismissed, int height) {
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(250);
		setBackgroundColor(Color.argb(150, 50, 50, 50));
		if (mView != null)
			removeView(mView);
		mView = v;
		mCallback = onDismissed;
		LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
		// -1 is RelativeLayout's value for true in a verb rule such as centring.
		params.addRule(CENTER_IN_PARENT, -1);
		addView(mView, params);
		startAnimation(anim);
	}	
}
