/*
 * A bass guitar fretboard view with five strings named G, D, A, E and B0. It lays a scaled texture
 * behind the fretboard when its bounds change, then draws the fret position dots over what the
 * parent draws. For a note it also picks the first string, in array order, that can play it within
 * a given fret range.
 */
package com.jalnovio.musicpa.instruments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.jalnovio.base.BaseUtils;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class BassGuitar extends StringInstrument implements IInstrument
{
    /**
     * Paired by index with StringNames, so both arrays must stay the same length and order;
     * subtracting an entry from a note gives that note's position on the string.
     */
    public static int[] Offsets = new int[] { 43, 38, 33, 28, 23 };
    public static String[] StringNames = new String[] { "G", "D", "A", "E", "B0" };

    public BassGuitar(Context context, AttributeSet attrs)
    {
        super(context, attrs, Settings.Instrument.BassGuitar, Offsets, StringNames);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The texture is only rescaled when the bounds actually change, so repeated layout passes
        // do not allocate a new bitmap each time.
        if (changed == true) {
            //get the background bitmap and set it
            try
            {
                BitmapDrawable texture = (BitmapDrawable) this.getResources()
                        .getDrawable(R.drawable.guitar_texture);
                Bitmap bmp = Bitmap.createScaledBitmap(texture.getBitmap(), r - l, b - t, false);
                if (bmp != null) {
                    this.setBackground(new BitmapDrawable(getResources(), bmp));
                }
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int[] singleDot = new int[] { 3, 5, 7, 9, 15, 17 };
        int[] doubleDot = new int[] { 12 };
        // Each marker is centred in its fret column with radius a quarter of the fret width; with
        // a fret width of 40 px, fret 3 gets its centre at x = 140 and radius 10.
        int fretWidth = (int) BaseUtils.DpToPx(getResources(), FretWidthDp);

        for (int fret : singleDot) {
            canvas.drawCircle(fretWidth * fret + fretWidth / 2, canvas.getHeight() / 2,
                    fretWidth / 4, mFretMarkerPaint);
        }

        for (int fret : doubleDot) {
            canvas.drawCircle(fretWidth * fret + fretWidth / 2, canvas.getHeight() * 1 / 4,
                    fretWidth / 4, mFretMarkerPaint);
            canvas.drawCircle(fretWidth * fret + fretWidth / 2, canvas.getHeight() * 3 / 4,
                    fretWidth / 4, mFretMarkerPaint);
        }
    }

    @Override
    public int getTotalHeight()
    {
        // The dp-to-px result is truncated to int before being multiplied by the five strings.
        return (int) BaseUtils.DpToPx(getResources(), FretHeightDp) * 5;
    }

    @Override
    public ArrayList<String> getOrigins()
    {
        ArrayList<String> retval = new ArrayList<String>();
        Collections.addAll(retval, StringNames);

        return retval;
    }

    @Override
    public String getOriginFor(int note, int min, int max)
    {
        // Strings are tried from G down to B0, so the highest string that fits wins; note 45 with
        // range 0 to 20 gives 45 - 43 = 2 on G, and returns null if no string fits.
        for (int i = 0; i < Offsets.length; ++i)
        {
            int localOffset = note - Offsets[i];
            if (localOffset >= min && localOffset <= max)
                return StringNames[i];
        }

        return null;
    }
}
