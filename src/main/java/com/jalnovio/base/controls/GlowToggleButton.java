package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A ToggleButton which glows when pressed/checked.
 */
public class GlowToggleButton extends ToggleButton {
    /**
     * Glow colour for the pressed and checked states.
     */
    static final int ColorBlue = Color.rgb(100, 192, 255);

    /**
     * If set before the glow image is first built, this paint is drawn over the whole glow image
     * as a tint. The glow image is cached, so later changes apply only once updateNormalImage
     * builds it again.
     */
    protected Paint GlowFillPaint = null;

    /**
     * Each derived bitmap is built once, on the first updateBackground call that has a
     * normalImage, and then kept until updateNormalImage runs again.
     */
    Bitmap disabledImage = null;
    Bitmap glowImage = null;
    Bitmap normalImage = null;
    Bitmap defaultImage = null;

    StateListDrawable mDrawable = new StateListDrawable();
    Drawable glowDrawable = null;
    Drawable disabledDrawable = null;
    Drawable normalDrawable = null;
    Drawable defaultDrawable = null;

    Rect mImagePadding = new Rect(); // how the image is padded within the bounds

    public GlowToggleButton(Context context, AttributeSet attributes) {
        super(context, attributes);
        updateNormalImage();
    }

    public GlowToggleButton(Context context) {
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
    public void setChecked(boolean value) {
        super.setChecked(value);
        updateBackground();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        updateNormalImage();
    }

    public void setBackgroundImage(BitmapDrawable drawable) {
        setBackground(drawable);
        updateNormalImage();
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mImagePadding.set(left, top, right, bottom);
        updateNormalImage();
    }

    private void updateNormalImage() {
        // Only a BitmapDrawable background gives a source bitmap. Any other kind leaves
        // normalImage as it was, and with none the button keeps its plain background.
        // A background that is one of the derived drawables keeps the current source.
        Drawable background = getBackground();
        if (background != defaultDrawable && background != glowDrawable && background != disabledDrawable) {
            normalDrawable = background;
            if (normalDrawable instanceof BitmapDrawable) {
                normalImage = ((BitmapDrawable) normalDrawable).getBitmap();
            }
        }
        defaultImage = null;
        glowImage = null;
        disabledImage = null;
        defaultDrawable = null;
        glowDrawable = null;
        disabledDrawable = null;
        updateBackground();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBackground();
        }
    }

    private void updateBackground() {
        if (normalImage == null) {
            return;
        }

        // The default image is built first because the glow and disabled images are derived from
        // the padded default image, not the raw normal image.
        if (defaultImage == null) {
            defaultImage = createDefaultImage(normalImage);
            if (defaultImage == null) {
                // Could not create the image -- abort
                return;
            }
            defaultDrawable = new BitmapDrawable(getResources(), defaultImage);
        }

        if (glowImage == null) {
            glowImage = createGlowImage(defaultImage, ColorBlue);
            if (glowImage == null) {
                // Out of memory -- abort
                return;
            }
            glowDrawable = new BitmapDrawable(getResources(), glowImage);
        }

        if (disabledImage == null) {
            disabledImage = createDisabledImage(defaultImage, .5f);
            if (disabledImage == null) {
                // Out of memory -- abort
                return;
            }
            disabledDrawable = new BitmapDrawable(getResources(), disabledImage);
        }

        // By default, use the original drawable
        Drawable drawable = normalDrawable;
        // Disabled wins over pressed and checked.
        if (!this.isEnabled()) {
            // Disabled -- use disabled image
            if (disabledDrawable != null) {
                drawable = disabledDrawable;
            }
        } else if (isPressed() || isChecked()) {
            // Active -- use glow image
            if (glowDrawable != null) {
                drawable = glowDrawable;
            }
        } else {
            // Normal -- use padded image
            if (defaultDrawable != null) {
                drawable = defaultDrawable;
            }
        }
        // This changes only the background. updateNormalImage is not called, so normalImage and
        // the cached bitmaps stay as they are.
        super.setBackground(drawable);
    }

    /**
     * Returns a bitmap the size of src with src scaled into the padded inset, or null if it runs
     * out of memory. The smaller pair of paddings is raised to match the larger pair so the inset
     * is not squashed. For example, a 100x100 src with left and right padding of 10 gives dst
     * (10,0,90,100); extra is 10, so dst becomes the 80x80 square (10,10,90,90).
     */
    protected Bitmap createDefaultImage(Bitmap src) {
        Bitmap bmp;
        try {
            if (mImagePadding == null) {
                bmp = null;
            } else {
                bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

                // draw the bitmap to the canvas
                Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
                Rect dstRect = new Rect(mImagePadding.left, mImagePadding.top,
                        src.getWidth() - mImagePadding.right, src.getHeight() - mImagePadding.bottom);
                if (mImagePadding.left + mImagePadding.right > mImagePadding.top + mImagePadding.bottom) {
                    int extraPadding = (mImagePadding.left + mImagePadding.right - (mImagePadding.top + mImagePadding.bottom)) / 2;
                    dstRect.top += extraPadding;
                    dstRect.bottom -= extraPadding;
                } else {
                    int extraPadding = (mImagePadding.top + mImagePadding.bottom - (mImagePadding.left + mImagePadding.right)) / 2;
                    dstRect.left += extraPadding;
                    dstRect.right -= extraPadding;
                }
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(src, srcRect, dstRect, null);
            }
        } catch (OutOfMemoryError ex) {
            bmp = null;
        }
        return bmp;
    }

    /**
     * The output is the same size as src because shadowSize is 0. An alpha of .5f gives a paint
     * alpha of 127.
     */
    protected static Bitmap createDisabledImage(Bitmap src, float alpha) {
        Bitmap bitmap;
        try {
            int shadowSize = 0;

            // allocate a bitmap for the new image
            bitmap = Bitmap.createBitmap(src.getWidth() + shadowSize, src.getHeight() + shadowSize, Bitmap.Config.ARGB_8888);

            // draw the bitmap to the canvas
            Paint paint = new Paint();
            paint.setAlpha((int) (alpha * 255));
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, paint);
        } catch (OutOfMemoryError ex) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Draws a blurred outer halo of src's alpha in the given colour, then src on top. The output
     * keeps src's size, so the halo only shows in transparent margins inside src, such as those
     * left by the default image padding. Returns null for a null src or on out of memory.
     */
    protected Bitmap createGlowImage(Bitmap src, int color) {
        return createGlowImage(src, color, GlowFillPaint);
    }

    /**
     * As above, with glowFillPaint (if not null) drawn over the result as a tint. GlowButton
     * uses it too.
     */
    static Bitmap createGlowImage(Bitmap src, int color, Paint glowFillPaint) {
        Bitmap bitmap;
        if (src == null)
            bitmap = null;
        else {
            try {
                // Create a new bitmap canvas
                bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // Set up an alpha paint, and draw the bitmap in the new color
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Paint ptBlur = new Paint();
                ptBlur.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER));
                int offsetXY[] = new int[2];
                // offsetXY receives where the blurred alpha mask must be placed relative to src,
                // since the blur grows it past src's edges.
                Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
                Paint ptAlphaColor = new Paint();
                ptAlphaColor.setColor(color);
                canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
                // The mask is drawn a second time to make the halo more opaque.
                canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
                bmAlpha.recycle();

                // Draw the button image on the new canvas!
                canvas.drawBitmap(src, 0, 0, null);

                // Tint the image a bit, if requested
                if (glowFillPaint != null) {
                    Rect imageRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    canvas.drawRect(imageRect, glowFillPaint);
                }
            } catch (OutOfMemoryError ex) {
                bitmap = null;
            }
        }
        return bitmap;
    }
}
