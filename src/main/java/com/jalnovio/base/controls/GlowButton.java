package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button which glows when pressed, or in pulses while startAnimateGlow runs: the Button twin of
 * GlowToggleButton, whose image helpers it uses. Like that class it builds its images again
 * whenever its background resource changes, and unlike it also whenever its size changes.
 */
public class GlowButton extends Button {
    /**
     * If set, this paint is drawn over the whole glow image as a tint.
     */
    protected Paint GlowFillPaint = null;

    Bitmap normalImage = null;
    Drawable normalDrawable = null;
    Drawable defaultDrawable = null;
    Drawable glowDrawable = null;
    Drawable disabledDrawable = null;

    /**
     * Half cycles of the glow animation still to run, and whether the current one glows.
     */
    int mGlowSteps = 0;
    int mHalfCycle;
    boolean mGlowOn = false;

    public GlowButton(Context context, AttributeSet attributes) {
        super(context, attributes);
        updateNormalImage();
    }

    public GlowButton(Context context) {
        super(context);
        updateNormalImage();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateBackground();
    }

    @Override
    public void setPressed(boolean value) {
        super.setPressed(value);
        updateBackground();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        updateNormalImage();
    }

    private void updateNormalImage() {
        // Only a BitmapDrawable background gives a source bitmap. With any other kind, or none
        // (resource 0), the button keeps its plain background.
        normalDrawable = getBackground();
        normalImage = (normalDrawable instanceof BitmapDrawable) ? ((BitmapDrawable) normalDrawable).getBitmap() : null;
        rebuildImages();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The default image may depend on the size (HomeButton).
        rebuildImages();
    }

    private void rebuildImages() {
        defaultDrawable = null;
        glowDrawable = null;
        disabledDrawable = null;
        updateBackground();
    }

    private void updateBackground() {
        if (normalImage == null) {
            return;
        }

        if (defaultDrawable == null) {
            Bitmap defaultImage = createDefaultImage(normalImage);
            if (defaultImage == null) {
                // No image yet (e.g. no size) -- the next size change tries again
                return;
            }
            Bitmap glowImage = GlowToggleButton.createGlowImage(defaultImage, GlowToggleButton.ColorBlue, GlowFillPaint);
            Bitmap disabledImage = GlowToggleButton.createDisabledImage(defaultImage, .5f);
            if (glowImage == null || disabledImage == null) {
                // Out of memory -- abort
                return;
            }
            defaultDrawable = new BitmapDrawable(getResources(), defaultImage);
            glowDrawable = new BitmapDrawable(getResources(), glowImage);
            disabledDrawable = new BitmapDrawable(getResources(), disabledImage);
        }

        // Disabled wins over pressed and the glow animation.
        Drawable drawable = defaultDrawable;
        if (!isEnabled()) {
            drawable = disabledDrawable;
        } else if (isPressed() || mGlowOn) {
            drawable = glowDrawable;
        }
        // Only the shown background changes; normalImage stays the source.
        super.setBackground(drawable);
    }

    /**
     * Returns the image shown in the normal state, from which the glow and disabled images are
     * made, or null if it cannot be made yet. By default it is the background image itself.
     */
    protected Bitmap createDefaultImage(Bitmap src) {
        return src;
    }

    Runnable mGlowStep = new Runnable() {
        @Override
        public void run() {
            // Each step flips the glow for one half cycle; the step after the last turns it off.
            mGlowOn = mGlowSteps > 0 && !mGlowOn;
            updateBackground();
            if (mGlowSteps-- > 0) {
                postDelayed(this, mHalfCycle);
            }
        }
    };

    /**
     * Pulses the glow, on and off every halfCycleMs, for durationMs.
     */
    public void startAnimateGlow(int durationMs, int halfCycleMs) {
        removeCallbacks(mGlowStep);
        mHalfCycle = halfCycleMs;
        mGlowSteps = durationMs / halfCycleMs;
        mGlowOn = false;
        post(mGlowStep);
    }

    public void stopAnimateGlow() {
        removeCallbacks(mGlowStep);
        mGlowSteps = 0;
        mGlowOn = false;
        updateBackground();
    }
}
