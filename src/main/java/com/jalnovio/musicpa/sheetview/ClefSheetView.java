/*
 * Draws the opening block of a staff: background, staff lines, start bar line, a clef bitmap
 * tinted to the text colour, key-signature signs and the time signature, then the header. With
 * mDouble set, it adds a second staff six line steps lower, drawn with the F clef and its own
 * start line, key signs and time signature. Tinted clef bitmaps are decoded once per resource and
 * colour into a cache shared by all instances.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.TimeSignature;

import java.util.HashMap;

public class ClefSheetView extends SheetView {
    /**
     * Keyed by drawable resource id, then by colour; entries are only ever added, so each new
     * colour keeps one more bitmap for as long as the class stays loaded.
     */
    protected static HashMap<Integer, HashMap<Integer, Bitmap>> imageResources = new HashMap<Integer, HashMap<Integer, Bitmap>>();
    /**
     * Horizontal pixels per key-signature sign, also used in calculateWidth.
     */
    final int KeySigWidth = 6;
    TimeSignature mTimeSignature = TimeSignature.Default;
    protected boolean mDrawTimeSignature = true;
    private boolean mDrawStartBarLine = true;
    TextPaint timeSigPaint = new TextPaint();

    public ClefSheetView(Context context) {
        super(context);

        timeSigPaint.setFakeBoldText(true);
        timeSigPaint.setTypeface(Typeface.SERIF);
        mDouble = true;
    }

    public ClefSheetView(Context context, SheetView style) {
        this(context);

        // Copies layout from the style; textPaint becomes the same object, so text sizes set here
        // also change the style's paint.
        this.mDouble = style.mDouble;
        this.mIsGclef = style.mIsGclef;
        this.HeaderHeightSteps = style.HeaderHeightSteps;
        this.FooterHeightSteps = style.FooterHeightSteps;
        this.mLineStepDp = style.mLineStepDp;
        this.mLineStep = style.mLineStep;
        this.mSelectedWidthIdx = style.mSelectedWidthIdx;
        this.textPaint = style.textPaint;
        timeSigPaint.setColor(textPaint.getColor());
        timeSigPaint.setFakeBoldText(true);
        timeSigPaint.setTypeface(Typeface.SERIF);

        setTag(style.getTag());
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
    }

    /**
     * Decodes and tints through AlphaToColor only on the first request for a resource and colour
     * pair; later calls are served from the cache.
     */
    protected Bitmap getImageResource(int resource, int color) {
        HashMap<Integer, Bitmap> colors;
        Bitmap bmp;

        colors = imageResources.get(resource);
        if (colors == null) {
            imageResources.put(resource, colors = new HashMap<Integer, Bitmap>());
        }

        bmp = colors.get(color);
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), resource);
            bmp = AlphaToColor(bmp, color);
            colors.put(color, bmp);

            // Also takes effect on the cached entry, since the map holds this same Bitmap object.
            bmp.setDensity(480);
        }

        return bmp;
    }

    public void setDrawTimeSignature(boolean b) {
        mDrawTimeSignature = b;
        invalidate();
    }

    public void setTimeSignature(TimeSignature ts) {
        mTimeSignature = ts;
        invalidate();
    }


    public void setDrawStartBarLine(boolean b) {
        // Redraws only on an actual change, unlike the other setters.
        if (mDrawStartBarLine != b) {
            mDrawStartBarLine = b;
            invalidate();
        }
    }

    @Override
    public int calculateWidth(float heightPx) {
        // With mLineStep 20 and two G-clef signs: 60 + (2 + 2) * 6 = 84 pixels, plus the width of
        // "0" at text size 44.
        int width = mLineStep * 3 + (mKeySignature.getGClefSigns().length + 2) * KeySigWidth;
        if (mDrawTimeSignature) {
            String text = "0";
            timeSigPaint.setTextSize(mLineStep * 2.2f);

            float txtWidth = timeSigPaint.measureText(text);
            width += (int) txtWidth;
        }
        return width;
    }

    /**
     * Paints the background first, then the lines and bar lines; the clef step also draws the time
     * signature, and the key signs and header are added after it.
     */
    @Override
    public void drawToCanvas(Canvas canvas, RectF drawingRectF) {
        canvas.drawRect(drawingRectF, backgroundPaint);

        drawSheetLines(canvas, drawingRectF);

        if (mDrawStartBarLine) {
            canvas.drawLine(drawingRectF.left + 1, drawingRectF.top + getHeaderHeight() + 1,
                    drawingRectF.left + 1, drawingRectF.top + getHeaderHeight() + 4 * mLineStep + 1, linePaint
            );

            if (mDouble) {
                // The lower staff spans six to ten line steps below the header.
                canvas.drawLine(drawingRectF.left + 1, drawingRectF.top + getHeaderHeight() + 6 * mLineStep + 1,
                        drawingRectF.left + 1, drawingRectF.top + getHeaderHeight() + 10 * mLineStep + 1, linePaint
                );
            }
        }

        drawClef(canvas, drawingRectF);
        drawKeySignature(canvas, drawingRectF);

        textPaint.setTextSize(mLineStep * 10 / 16.f);
        drawHeader(canvas, drawingRectF, Paint.Align.LEFT);
    }


    /**
     * A double staff always gets the G clef on top and the F clef six steps lower; otherwise
     * mIsGclef chooses one.
     */
    protected void drawClef(Canvas canvas, RectF drawingRectF) {
        if (mDouble) {
            DrawClef(canvas, drawingRectF, GClef, 0);
            DrawClef(canvas, drawingRectF, FClef, 6);
        } else if (mIsGclef) {
            DrawClef(canvas, drawingRectF, GClef, 0);
        } else {
            DrawClef(canvas, drawingRectF, FClef, 0);
        }
    }

    protected void drawKeySignature(Canvas canvas, RectF drawingRectF) {
        drawKeySignatures(canvas, drawingRectF, mKeySignature.getGClefSigns());
        if (mDouble) {
            drawKeySignatures(canvas, drawingRectF, mKeySignature.getFClefSigns());
        }
    }

    private void drawKeySignatures(Canvas canvas, RectF drawingRectF, int[] keySign) {
        // Positions come from the default key signature, while the sharp-or-flat choice and the
        // list of signs come from this view's key signature.
        KeySignature ks = KeySignatures.Default();
        float sheetHeight = 4f * mLineStep;
        float right = drawingRectF.left + 0.8f * sheetHeight;

        boolean isSharpKS = (mKeySignature.isSharpSignature());
        float multFactor = (mLineStep / 140f);

        Bitmap bmp;
        if (isSharpKS) {
            bmp = getSignSharp();
        } else {
            bmp = getSignFlat();
        }

        int sigWidth = (int) Math.ceil(bmp.getWidth() * multFactor);
        int sigHeight = (int) Math.ceil(bmp.getHeight() * multFactor);

        int index;
        int note;
        for (index = 0; index < keySign.length; index++) {
            note = ks.getPosition(keySign[index]);

            // Position relative to the C1 line, one octave being 7 steps
            note = GClef.C1Line - note - (keySign[index] / 12) * 7;

            // Signs start 0.8 staff heights (3.2 line steps) right of the left edge and are
            // KeySigWidth apart, each centred on its staff position.
            int x = (int) (right + index * (KeySigWidth));
            int y = (int) (getNoteY(drawingRectF, note) - sigHeight / 2);
            canvas.drawBitmap(bmp, null, new Rect(x, y, x + sigWidth, y + sigHeight), null);
        }
    }

    /**
     * Numerator and denominator baselines sit 2 and 4 line steps below OffsetTop, lifted by 0.2
     * steps, to the right of the clef and the G-clef key signs; at mLineStep 20 they fall 36 and
     * 76 pixels below OffsetTop.
     */
    protected void drawTimeSignature(Canvas canvas, RectF drawingRectF, float OffsetTop) {
        float sheetHeight = 4f * mLineStep;
        float offsetHor = 0.8f * sheetHeight + (mKeySignature.getGClefSigns().length + 1) * KeySigWidth;

        float right = drawingRectF.left + offsetHor;
        timeSigPaint.setTextSize(mLineStep * 2.2f);
        float TopDown = -0.2f * mLineStep;
        float top = drawingRectF.top + OffsetTop + 2 * mLineStep + TopDown;
        float Bottom = drawingRectF.top + OffsetTop + 4 * mLineStep + TopDown;

        timeSigPaint.setColor(textPaint.getColor());
        canvas.drawText(String.valueOf(mTimeSignature.Numerator), right, top, timeSigPaint);
        canvas.drawText(String.valueOf(mTimeSignature.Denominator), right, Bottom, timeSigPaint);
    }

    /**
     * Scales the bitmap to mLineStep / LineScale pixels high, keeping its aspect ratio, and shifts
     * it up by CenterPoint times that height so its reference point sits on the clef line.
     */
    private void DrawClef(Canvas canvas, RectF drawingRectF, SheetView.Clef clef, int staveOffset) {
        Bitmap image = getImageResource(clef.Image.BitmapResource, textPaint.getColor());

        float offsetVur = getHeaderHeight() + mLineStep * (clef.ClefLine + staveOffset);
        float height = ((float) (mLineStep)) / ((float) (clef.Image.LineScale));
        float width = ((float) image.getWidth()) / ((float) image.getHeight()) * height;
        float LineOffsetVur = ((float) (clef.Image.CenterPoint)) * height;

        //Draw Clef
        float right = drawingRectF.left + 5F;
        float top = drawingRectF.top + offsetVur - LineOffsetVur;
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new RectF(right, top, right + width, top + height), notePaint);

        // Runs once per clef, so a double staff shows a time signature on each staff.
        if (mDrawTimeSignature) {
            drawTimeSignature(canvas, drawingRectF, getHeaderHeight() + mLineStep * staveOffset);
        }
    }
}
