/*
 * Base for views that draw tablature: it holds the shared paints, the element set by setTag and
 * the vertical geometry, where strings sit mLineStep pixels apart below a header of
 * HeaderHeightSteps steps. onDraw trims the view rect and hands it to the subclass's drawToCanvas,
 * which builds on helpers for the header, string lines, bar line and boxed fret numbers. setStep
 * and setElementScale rescale the geometry, and invalidate repaints the parent as well.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.ChordSchemaElement;

public abstract class TabView extends SchemaElementView {
    protected Paint backgroundPaint;

    /**
     * Set by setTag; drawHeader and subclasses read it while drawing, so the tag must be set
     * first.
     */
    ChordSchemaElement mElement;

    protected Paint textPaint;
    protected Paint notePaint;
    protected Paint linePaint;

    protected boolean mDrawBarLine;

    protected Rect mTextRect = new Rect();

    protected Rect mDrawingRect = new Rect();
    protected RectF mDrawingRectF = new RectF();
    /**
     * Line step in dp for sizing, kept alongside its pixel value mLineStep; setStep updates both.
     */
    float mLineStepDp = 19f;
    int mLineStep = 25;
    private boolean mDrawBackground = true;
    int mNumStrings;
    /**
     * Header and footer sizes are counted in line steps.
     */
    int HeaderHeightSteps = 3;
    int FooterHeightSteps = 1;

    public TabView(Context context, int numStrings) {
        super(context);
        mNumStrings = numStrings;
        setMinimumWidth(5);
        setBackgroundColor(Color.TRANSPARENT);
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10 * mLineStep / 16f);
        textPaint.setShadowLayer(2f, 1f, 1f, Color.WHITE);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.LEFT);

        notePaint = new Paint();
        notePaint.setColor(Color.BLACK);
        notePaint.setTextSize(14 * mLineStep / 16f);
        notePaint.setTextAlign(Paint.Align.LEFT);
        notePaint.setTypeface(Typeface.SANS_SERIF);
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        // The tag must be a ChordSchemaElement, or this cast throws.
        mElement = (ChordSchemaElement) object;
    }

    public void setDrawBarLine(boolean drawBarLine) {
        if (mDrawBarLine != drawBarLine) {
            mDrawBarLine = drawBarLine;
            invalidate();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (getParent() != null)
            ((View) getParent()).invalidate();
    }

    protected void drawHeader(Canvas canvas, RectF drawingRectF, Paint.Align align) {
        String headerText = String.valueOf(getText());
        // Text rows are four fifths of a line step apart, e.g. step 25 gives 20: the header
        // baseline lands at top plus 40, or at 30 and 50 for header and MetaShort when MetaShort
        // is present.
        int step = mLineStep * 4 / 5;
        textPaint.getTextBounds(headerText, 0, headerText.length(), mTextRect);
        float fx = align == Paint.Align.CENTER ? drawingRectF.centerX() - mTextRect.width() / 2 : drawingRectF.left + 5;
        float fy = drawingRectF.top + step * 2;
        if (mElement.MetaShort != null)
            fy -= step / 2;
        canvas.drawText(headerText, fx, fy, textPaint);
        if (mElement.MetaShort != null) {
            textPaint.getTextBounds(mElement.MetaShort, 0, mElement.MetaShort.length(), mTextRect);
            fx = align == Paint.Align.CENTER ? drawingRectF.centerX() - mTextRect.width() / 2 : drawingRectF.left + 5;
            fy += step;
            canvas.drawText(mElement.MetaShort, fx, fy, textPaint);
        }
    }

    protected int getHeaderHeight() {
        return mLineStep * HeaderHeightSteps;
    }

    protected int getFooterHeight() {
        return mLineStep * FooterHeightSteps;
    }

    protected void drawBarLine(Canvas canvas, RectF drawingRectF) {
        canvas.drawLine(
                -1 + drawingRectF.right
                , 1 + drawingRectF.top + getHeaderHeight()
                , -1 + drawingRectF.right
                , 1 + drawingRectF.top + getHeaderHeight() + (mNumStrings - 1) * mLineStep
                , linePaint);

    }

    protected void drawSheetLines(Canvas canvas, RectF drawingRectF) {
        // String lines use a 1 px stroke; restoring 2 afterwards keeps the bar and edge lines that
        // share this Paint at 2 px.
        linePaint.setStrokeWidth(1);
        for (int i = 0; i < mNumStrings; i++) {
            canvas.drawLine(
                    drawingRectF.left
                    , drawingRectF.top + mLineStep * i + 1 + getHeaderHeight()
                    , drawingRectF.right
                    , drawingRectF.top + mLineStep * i + 1 + getHeaderHeight()
                    , linePaint);
        }
        linePaint.setStrokeWidth(2);
    }


    protected void drawFret(Canvas canvas, RectF drawingRectF, String text, float x, float y) {
        Rect tr = new Rect();
        // The box is sized from as many zeros as the fret text has characters, so 3 and 12 get
        // boxes one and two digits wide whatever the digits are.
        notePaint.getTextBounds("00", 0, text.length(), tr);
        // Centres the text on the given point, offset by the drawing rect's origin.
        float fx = drawingRectF.left + x - tr.width() / 2;
        float fy = drawingRectF.top + y + tr.height() / 2;
        // Bounds come relative to the text origin; shifting them by the draw point makes the
        // background box cover the digits and hide the string line under them.
        tr.left += fx;
        tr.right += fx;
        tr.top += fy;
        tr.bottom += fy;
        canvas.drawRect(tr, backgroundPaint);
        canvas.drawText(text, fx, fy, notePaint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mDraw) {
            getDrawingRect(mDrawingRect);

            mDrawingRectF.left = mDrawingRect.left;
            // The right edge is pulled in 2 px before drawing.
            mDrawingRectF.right = mDrawingRect.right - 2;
            mDrawingRectF.top = mDrawingRect.top;
            mDrawingRectF.bottom = mDrawingRect.bottom;

            drawToCanvas(canvas, mDrawingRectF);
        }
    }

    @Override
    public abstract void drawToCanvas(Canvas canvas, RectF drawingRectF);

    @Override
    public float getDesignHeightDp() {
        // Covers header, footer and the gaps between strings, e.g. 19 dp steps, 3 header steps, 1
        // footer step and 6 strings give 57 + 19 + 95 = 171 dp.
        return mLineStepDp * HeaderHeightSteps + mLineStepDp * FooterHeightSteps + (mNumStrings - 1) * mLineStepDp;
    }


    @Override
    public void setOutOfBounds(boolean outOfBounds) {
        // The same Paint fills the fret boxes, so they turn gray along with the background.
        super.setOutOfBounds(outOfBounds);
        // Gray while out of bounds, white otherwise.
        backgroundPaint.setColor(outOfBounds ? Color.GRAY : Color.WHITE);
    }

    @Override
    public void setElementScale(int ses) {
        super.setElementScale(ses);
        setStep(getDesignWidthDp() / 10f);
    }


    public void setStep(float step) {
        mLineStepDp = step;
        // The pixel step is truncated from the dp conversion and the note text follows it, e.g. 25
        // px gives 21.875; textPaint keeps its size until a subclass sets it.
        mLineStep = (int) BaseUtils.DpToPx(getResources(), step);
        notePaint.setTextSize(14 * mLineStep / 16f);
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground) {
        // Read by subclasses at draw time; no redraw is requested here.
        mDrawBackground = drawBackground;
    }

    public boolean getDrawBackground() {
        return mDrawBackground;
    }
}
