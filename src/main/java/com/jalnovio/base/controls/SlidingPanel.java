/*
 * A FrameLayout that holds one child container parked just past its own right edge; the user pulls
 * it in by dragging from the right edge, open() animates it in, and onClose() slides it back out.
 * Whether it is open is read from a single fact, the container's left coordinate lying left of
 * this view's right edge, which isOpen, onTouchEvent and both animations share. The container's
 * width is the smaller of TargetWidthInDp in pixels and MaxRelativeWidth of a given width, and its
 * alpha ramps from MinAlpha to 1 while it is dragged in.
 */
package com.jalnovio.base.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.jalnovio.base.BaseUtils;

public class SlidingPanel extends FrameLayout {
	/**
	 * Static and mutable, so a change affects every panel; getTargetWidth applies it to this
	 * view's width, and getExpectedWidth applies it to the screen width.
	 */
	public static float MaxRelativeWidth = 0.6f;
	public static float TargetWidthInDp = 250;
	public static float MinAlpha = 0.2f;
	/**
	 * When true, onDragEnter ignores drags; open() and onClose() still work.
	 */
	boolean mLocked = false;

	protected ViewGroup mContent;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContent = new FrameLayout(context);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Set by a touch-down near the right edge while closed; ACTION_MOVE drags only while it is
	 * set, and onClose() clears it.
	 */
	boolean mTouchedRight = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rc = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch counts as an edge grab when its x lies within 30 px of getRight(); for
			// getRight()=1080 that is x from 1051 to 1109.
			if (!isOpen() && Math.abs(event.getX() - getRight()) < 30) {
				mTouchedRight = true;
				rc = true;
				update();
			} else if (isOpen() && event.getX() < mContent.getLeft()) {
				onClose();
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// An alpha above 0.99 means the container is fully shown, so moves are consumed
			// without dragging it further.
			if (mContent.getAlpha() > 0.99f) {
				rc = true;
			}

			else if (mTouchedRight) {
				// The drag distance is measured from the right edge: getRight()=1080 and x=900
				// give 180.
				onDragEnter(true, (int) (getRight() - event.getX()));
				rc = true;
			}
		}

		// While open, every event is consumed so touches do not reach the views underneath.
		if (isOpen())
			return true;
		return rc;
	}

	/**
	 * Empty hook for subclasses, called on an edge grab and before open() animates.
	 */
	protected void update() {
	}

	/**
	 * Applies the same minimum rule as getTargetWidth but to the screen width, so it works before
	 * layout. For example, screen 1080 px gives 648, and 250 dp at density 2 gives 500, so the
	 * result is 500.
	 */
	public static int getExpectedWidth(Context context) {
		int w = (int) (BaseUtils.getScreenSize(context).x * MaxRelativeWidth);
		int target = (int) BaseUtils.DpToPx(context.getResources(),
				TargetWidthInDp);
		if (w < target)
			target = w;

		return target;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int w = getTargetWidth(right);
		// Every layout parks the container off-screen to the right (left = right), so isOpen() is
		// false afterwards.
		mContent.layout(right, 0, right + w, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mContent.setClickable(false);
		int targetWidth = getTargetWidth(w);
		mContent.getLayoutParams().width = targetWidth;
		mContent.setAlpha(MinAlpha);
	}

	/**
	 * Returns min(TargetWidthInDp in px, w * MaxRelativeWidth). For example, w=600 at density 3
	 * gives min(750, 360) = 360.
	 */
	private int getTargetWidth(int w) {
		return (int) Math.min(
				BaseUtils.DpToPx(getResources(), TargetWidthInDp),
				(int) (w * MaxRelativeWidth));
	}

	public void onDragEnter(boolean right, int distX) {
		if (mContent != null && !mLocked) {
			mContent.setVisibility(View.VISIBLE);
			int targetWidth = getTargetWidth(getWidth());
			int target = getRight() - targetWidth;
			// The clamp keeps the container from moving further left than its full width. With
			// right 1080, width 500 and distX 700, newLeft = max(580, 380) = 580.
			int newLeft = Math.max(target, getRight() - distX);
			mContent.setLeft(newLeft);
			// Alpha grows linearly with the drag and is capped at 1. With distX 250 and width 500
			// it is 0.2 + 0.8 * 0.5 = 0.6.
			float newAlpha = Math.min(1, MinAlpha + (1 - MinAlpha) * distX
					/ targetWidth);

			mContent.setAlpha(newAlpha);
		}
	}

	public void onClose() {
		if (isOpen()) {
			// Moves horizontally from 0 to getRight() px; the y values are both 0, so there is no
			// vertical motion.
			TranslateAnimation anim = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, getRight(),
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
					0);

			anim.setDuration(500);
			mContent.startAnimation(anim);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Moving the real left edge past getRight() makes isOpen() false; alpha 0
					// hides the container.
					mContent.setLeft(getRight());
					mContent.setAlpha(0);
				}
			});
		}

		// Cleared even when the panel was not open, which ends any pending edge drag.
		mTouchedRight = false;
	}

	public void setLocked(boolean lock) {
		mLocked = lock;
	}

	public boolean isOpen() {
		return mContent != null && mContent.getLeft() < getRight();
	}

	public void open() {
		if (isOpen())
			return;

		update();

		// Built with false, so each child animation keeps its own interpolator.
		AnimationSet set = new AnimationSet(false);

		// Slides left by the container width over 100 ms while alpha goes from MinAlpha to 1.
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -getTargetWidth(getWidth()),
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

		anim.setDuration(100);

		AlphaAnimation alpha = new AlphaAnimation(MinAlpha, 1);
		alpha.setDuration(100);

		set.addAnimation(anim);
		set.addAnimation(alpha);

		mContent.startAnimation(set);

		// The listener sits on the translate animation. A view animation does not move the real
		// bounds, so its end handler commits the final left edge and alpha.
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int targetWidth = getTargetWidth(getWidth());
				mContent.setLeft(getRight() - targetWidth);
				mContent.setAlpha(1);
			}
		});
	}
}
