/*
 * Forwards every horizontal scroll change to at most one listener, reusing the ScrollListener type
 * of NotifyingScrollView so that one listener can serve vertical and horizontal views alike.
 */
package com.jalnovio.base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its NotifyingScrollView.ScrollListener of each scroll change,
 * by the user or by code.
 */
public class NotifyingHorizontalScrollView extends HorizontalScrollView {

    NotifyingScrollView.ScrollListener mListener = null;

    public NotifyingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(NotifyingScrollView.ScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // Passing this lets a listener shared by several views tell which one scrolled.
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
