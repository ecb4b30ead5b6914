/*
 * Wraps a vertical or horizontal notifying scroll view inside a frame, choosing between them from
 * the XML orientation attribute. It forwards scroll events, children and scroll calls to that
 * inner scroller, so callers can treat the frame as one scroller whichever kind is inside.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalnovio.base.controls.NotifyingHorizontalScrollView;
import com.jalnovio.base.controls.NotifyingScrollView;

public class DoubleScrollView extends FrameLayout {
  NotifyingScrollView.ScrollListener mListener;
  ViewGroup mScrollView;

  public DoubleScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    boolean vert = true;

    // Read with no namespace, so attrs must be non-null. Only "horizontal" picks the horizontal
    // scroller; any other or missing value stays vertical.
    String orientation = attrs.getAttributeValue(null, "orientation");
    if (orientation != null && orientation.equals("horizontal")) {
      vert = false;
    }

    if (vert) {
      NotifyingScrollView myScrollView = new NotifyingScrollView(context, attrs);
      myScrollView.setOnScrollChangedListener(new NotifyingScrollView.ScrollListener() {

        @Override
        public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
          // The listener may be set after construction, so it is looked up on each event and
          // skipped while null.
          if (mListener != null) {
            mListener.onScrollChanged(view, l, t, oldl, oldt);
          }
        }
      });
      mScrollView = myScrollView;
    } else {
      NotifyingHorizontalScrollView myScrollView = new NotifyingHorizontalScrollView(context, attrs);
      myScrollView.setOnScrollChangedListener(new NotifyingScrollView.ScrollListener() {

        @Override
        public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
          if (mListener != null) {
            mListener.onScrollChanged(view, l, t, oldl, oldt);
          }
        }
      });
      mScrollView = myScrollView;
    }

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // super.addView places the scroller in the frame itself, bypassing the redirecting overload
    // below.
    super.addView(mScrollView, lp);
  }

  public void setOnScrollChangedListener(NotifyingScrollView.ScrollListener listener) {
    mListener = listener;
  }

  /**
   * This is an overload, not an override. Only calls whose argument has static type
   * FrameLayout.LayoutParams reach the inner scroller; other addView forms add to the frame.
   */
  public void addView(View view, FrameLayout.LayoutParams lp) {
    mScrollView.addView(view, lp);
  }

  /**
   * The frame itself never moves; the scroll position changes in the inner scroller.
   */
  @Override
  public void scrollTo(int x, int y) {
    mScrollView.scrollTo(x, y);
  }

  public void smoothScrollTo(int x, int y) {
    // Dispatches on the scroller chosen in the constructor; anything not vertical is the
    // horizontal one.
    if (mScrollView instanceof NotifyingScrollView) {
      NotifyingScrollView vsc = (NotifyingScrollView) mScrollView;
      vsc.smoothScrollTo(x, y);
    } else {
      NotifyingHorizontalScrollView vhc = (NotifyingHorizontalScrollView) mScrollView;
      vhc.smoothScrollTo(x, y);
    }
  }

  public void smoothScrollBy(int dx, int dy) {
    if (mScrollView instanceof NotifyingScrollView) {
      NotifyingScrollView vsc = (NotifyingScrollView) mScrollView;
      vsc.smoothScrollBy(dx, dy);
    } else {
      NotifyingHorizontalScrollView vhc = (NotifyingHorizontalScrollView) mScrollView;
      vhc.smoothScrollBy(dx, dy);
    }
  }

  public Rect getHitRect() {
    // Returns the inner scroller's hit rect in this frame's coordinates, as a new Rect on each
    // call.
    Rect r = new Rect();
    mScrollView.getHitRect(r);
    return r;
  }

}
