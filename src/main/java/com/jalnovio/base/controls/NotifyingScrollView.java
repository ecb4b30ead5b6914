/*
 * Forwards every vertical scroll change to at most one listener; a later
 * setOnScrollChangedListener call replaces the earlier listener, and null turns forwarding off.
 */
package com.jalnovio.base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its ScrollListener of each scroll change, by the user or by code.
 */
public class NotifyingScrollView extends ScrollView {

    /**
     * Receives the view that scrolled along with its new and previous scroll offsets in pixels.
     */
    public interface ScrollListener {
        void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    }

    ScrollListener mListener = null;

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
