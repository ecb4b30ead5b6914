/*
 * Abstract Android view that draws one or two five-line music staves and the pieces of a note on
 * them: heads, stems, flags, ledger lines, header text and tinted accidental signs. All geometry
 * comes from one line step, mLineStep pixels between staff lines, converted from mLineStepDp;
 * header, footer, note size and stem length are multiples of it. The note helpers share
 * mNoteRectF: getNoteRect positions it, then drawNote, drawStem, drawFlag and drawMissingNoteLine
 * read it, so it must be set for each note before they are called. onDraw runs only while mDraw is
 * set and hands a drawing rectangle, 2 px narrower on the right, to drawToCanvas. Accidental
 * bitmaps are tinted to the text colour and cached in static maps shared by every instance.
 */
package com.jalnovio.musicpa.sheetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.SaveRectF;
import com.jalnovio.musicpa.data.ChordSchemaElement;
import com.jalnovio.musicpa.data.KeySignature;
import com.jalnovio.musicpa.data.KeySignatures;
import com.jalnovio.musicpa.data.NoteDuration;
import com.jalnovio.musicpa.data.NoteDuration.BulletStyle;
import com.britevio.musicpa.R;

import java.util.HashMap;

public abstract class SheetView extends SchemaElementView {
    public static final Clef GClef = new Clef(45, 3, new ClefImage(R.drawable.ic_gclef, 0.62, 0.15));
    public static final Clef FClef = new Clef(33, 1, new ClefImage(R.drawable.ic_fclef, 0.28, 0.34));

    /**
     * Cosine of the 25 degree tilt that drawNote gives filled heads; getStemX uses it to move the
     * stem to the horizontal edge of the tilted oval.
     */
    static final double Cos25 = Math.cos(25.0/180.0*Math.PI);

    /**
     * Keyed by the ARGB colour int of textPaint, so each distinct text colour adds one tinted
     * bitmap; being static, every SheetView reuses them.
     */
    protected static HashMap<Integer, Bitmap> signFlat = new HashMap<Integer, Bitmap>();
    protected static HashMap<Integer, Bitmap> signSharp = new HashMap<Integer, Bitmap>();
    protected static HashMap<Integer, Bitmap> signNatural = new HashMap<Integer, Bitmap>();

    protected ChordSchemaElement mElement;
    boolean mIsGclef = true;
    protected Rect mTextRect = new Rect();
    protected Rect mDrawingRect = new Rect();
    protected RectF mDrawingRectF = new RectF();
    /**
     * Current note head rectangle, set by getNoteRect; drawNote brackets its temporary insets with
     * save/restore so later stem, flag and ledger drawing see the untouched head.
     */
    protected SaveRectF mNoteRectF = new SaveRectF();
    protected int HighlightColor = Color.RED;
    protected Paint backgroundPaint = new Paint();
    private int mBackgroundColor = Color.WHITE;
    protected Paint textPaint = new Paint();
    protected Paint notePaint = new Paint();
    protected Paint linePaint = new Paint();
    /**
     * Heights in line steps, turned into pixels by getHeaderHeight/getFooterHeight; for example 3
     * steps at a 22 px step give 66 px.
     */
    protected int HeaderHeightSteps = 3;
    protected int FooterHeightSteps = 3;

    protected boolean mDouble = false;
    protected boolean mDrawEndBarLine = false;

    /**
     * Staff positions count half steps downward from the top line, so even values sit on lines and
     * odd ones in spaces. The first staff's lines are positions 0 to 8 and the second's 12 to 20,
     * because drawSheetLines starts it at step 6. Positions outside both ranges get a ledger line.
     */
    protected final int Staff1Min = -1;
    protected final int Staff1Max = 9;
    protected final int StaffMiddle = 10;
    protected final int Staff2Min = 11;
    protected final int Staff2Max = 21;

    /**
     * mLineStep is recomputed from mLineStepDp in init and setStep, so the 22 here is replaced
     * before drawing.
     */
    protected float mLineStepDp = 15;
    protected int mLineStep = 22;

    protected KeySignature mKeySignature = KeySignatures.Default();

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param mContext The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     */
    public SheetView(Context mContext) {
        super(mContext);
        init();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public SheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The view background is made transparent, while backgroundPaint stays white because it
        // fills the hole in hollow note heads.
        this.setMinimumWidth(5);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundPaint(Color.WHITE);

        mLineStep = (int)BaseUtils.DpToPx(getResources(), mLineStepDp);

        textPaint.setTypeface(Typeface.SANS_SERIF);
        linePaint.setStrokeWidth(2);
        notePaint.setStyle(Paint.Style.FILL);

        // Called last so the text, line and note paints start with one shared colour; drawNote
        // depends on notePaint and textPaint matching.
        setColor(Color.BLACK);
    }

    /**
     * The colour is kept in mBackgroundColor so setOutOfBounds(false) can put it back after the
     * gray out-of-bounds state.
     */
    public void setBackgroundPaint(int color) {
        mBackgroundColor = color;
        backgroundPaint.setColor(color);
    }

    /**
     * After a highlighted head, drawNote resets notePaint to textPaint's colour; this only gives
     * the right colour because all three paints are set together here.
     */
    public void setColor(int color) {
        textPaint.setColor(color);
        linePaint.setColor(color);
        notePaint.setColor(color);
    }

    public void setDrawEndBarLine(boolean b) {
        // Redraws only when the value changes.
        if (mDrawEndBarLine != b) {
            mDrawEndBarLine = b;
            invalidate();
        }
    }

    /**
     * A head is one step wide and step/1.2 high; a 22 px step gives a 22 x 18.33 px oval.
     */
    protected float getNoteWidthPx() {
        return mLineStep * 1.0f;
    }

    protected float getNoteHeightPx() {
        return mLineStep / 1.2f;
    }

    public void setKeySignature(KeySignature keySignature) {
        this.mKeySignature = keySignature;
        // updateLayout is empty here; it is the hook subclasses use to react to key, clef or other
        // layout changes.
        updateLayout();
    }

    protected void updateLayout() {
    }

    protected void drawNote(Canvas canvasLeft, NoteDuration noteDuration, boolean highlight) {
        // The canvas save here and the restore at the end undo every rotate and translate below,
        // so the caller's canvas is left unchanged.
        canvasLeft.save();
        if (noteDuration.BulletStyle == BulletStyle.OneBeat) {
            //закрашенная нота
            canvasLeft.rotate(-25, mNoteRectF.centerX(), mNoteRectF.centerY());
            // The filled head is thinned by a tenth of its height at top and bottom; an 18.33 px
            // head loses 1.83 px each side and becomes 14.67 px high.
            float offset = mNoteRectF.height() / 10f;
            mNoteRectF.save();
            mNoteRectF.top += offset;
            mNoteRectF.bottom -= offset;
            if (highlight)
                notePaint.setColor(HighlightColor);

            canvasLeft.drawOval(mNoteRectF, notePaint);
            if (highlight)
                notePaint.setColor(textPaint.getColor());
            mNoteRectF.restore();
        }
        else if (noteDuration.BulletStyle == BulletStyle.TwoBeats) {
            //эта нота половинная
            canvasLeft.rotate(-20, mNoteRectF.centerX(), mNoteRectF.centerY());

            if (highlight)
                notePaint.setColor(HighlightColor);
            canvasLeft.drawOval(mNoteRectF, notePaint);
            if (highlight)
                notePaint.setColor(textPaint.getColor());

            // The hole is cut with backgroundPaint. Each inset reads the already-changed size, so
            // the insets are uneven: width 22 from left 0 gives left 3.14 and right 19.31, and
            // height 18.33 from top 0 gives top 7.33 and bottom 13.93. The translate below moves
            // the hole back by half of that centre shift, here -0.11 and -0.73 px.
            mNoteRectF.save();
            mNoteRectF.left += mNoteRectF.width() / 7f;
            mNoteRectF.right -= mNoteRectF.width() / 7f;
            mNoteRectF.top += mNoteRectF.height() / 2.5f;
            mNoteRectF.bottom -= mNoteRectF.height() / 2.5f;
            canvasLeft.translate(
                    (mNoteRectF.savedRect.centerX() - mNoteRectF.centerX())/2,
                    (mNoteRectF.savedRect.centerY() - mNoteRectF.centerY())/2);
            canvasLeft.drawOval(mNoteRectF, backgroundPaint);
            mNoteRectF.restore();
        }
        else if (noteDuration.BulletStyle == BulletStyle.FourBeats) {
            //это нота целая
            mNoteRectF.save();
            // A whole note's outer oval is not rotated and is enlarged by a tenth of the width and
            // a sixth of the height on each side; width 22 becomes 26.6 px, since the right side
            // uses the already widened width.
            mNoteRectF.left -= mNoteRectF.width() / 10f;
            mNoteRectF.right += mNoteRectF.width() / 10f;
            mNoteRectF.top -= mNoteRectF.height() / 6f;
            mNoteRectF.bottom += mNoteRectF.height() / 6f;

            if (highlight)
                notePaint.setColor(HighlightColor);
            canvasLeft.drawOval(mNoteRectF, notePaint);
            if (highlight)
                notePaint.setColor(textPaint.getColor());

            // The hole is inset from the enlarged rectangle by thirds and sixths. Only the hole is
            // rotated, because the outer oval has already been drawn, and it is shifted by half
            // its centre offset as in the half note.
            mNoteRectF.left += mNoteRectF.width() / 3f;
            mNoteRectF.right -= mNoteRectF.width() / 3f;
            mNoteRectF.top += mNoteRectF.height() / 6f;
            mNoteRectF.bottom -= mNoteRectF.height() / 6f;
            canvasLeft.rotate(-20, mNoteRectF.centerX(), mNoteRectF.centerY());
            canvasLeft.translate(
                    (mNoteRectF.savedRect.centerX() - mNoteRectF.centerX())/2,
                    (mNoteRectF.savedRect.centerY() - mNoteRectF.centerY())/2);
            canvasLeft.drawOval(mNoteRectF, backgroundPaint);
            mNoteRectF.restore();
        }

        canvasLeft.restore();
    }

    /**
     * Lines sit one step apart, 1 px below the header. The second staff starts at step 6, leaving
     * one empty step, position 10, between the staves. The stroke is set to 1 px for the lines and
     * then back to 2 px, which the other line drawing expects.
     */
    protected void drawSheetLines(Canvas canvasLeft, RectF drawingRectF) {
        linePaint.setStrokeWidth(1);
        for (int i = 0; i < 5; i++) {
            canvasLeft.drawLine(drawingRectF.left, drawingRectF.top + mLineStep * i + 1 + getHeaderHeight(), drawingRectF.right, drawingRectF.top + mLineStep * i + 1 + getHeaderHeight(), linePaint);

            if (mDouble) {
                canvasLeft.drawLine(drawingRectF.left, drawingRectF.top + mLineStep * (i + 6) + 1 + getHeaderHeight(), drawingRectF.right, drawingRectF.top + mLineStep * (i + 6) + 1 + getHeaderHeight(), linePaint);
            }
        }
        linePaint.setStrokeWidth(2);
    }

    protected int getStemHeight() {
        // Truncated to whole pixels; a 22 px step gives 55 px.
        return (int) (2.5 * mLineStep);
    }

    public void setHeaderHeightSteps(int value) {
        HeaderHeightSteps = value;
        invalidate();
    }

    public void setFooterHeightSteps(int value) {
        FooterHeightSteps = value;
        invalidate();
    }

    protected float getHeaderHeight() {
        return HeaderHeightSteps * mLineStep;
    }

    protected float getFooterHeight() {
        return FooterHeightSteps * mLineStep;
    }

    /**
     * The bar runs at right - 1 across the four steps of the first staff, and across steps 6 to 10
     * on the second staff when there is one.
     */
    protected void drawEndBarLines(Canvas canvas, RectF drawingRect) {
        canvas.drawLine(drawingRect.right - 1, drawingRect.top + getHeaderHeight(), drawingRect.right - 1, drawingRect.top + getHeaderHeight() + mLineStep * 4, linePaint);
        if (mDouble) {
            canvas.drawLine(drawingRect.right - 1, drawingRect.top + getHeaderHeight() + mLineStep * 6, drawingRect.right - 1, drawingRect.top + getHeaderHeight() + mLineStep * 10, linePaint);
        }
    }

    protected void drawMissingNoteLine(Canvas canvas, int line) {
        // Only positions outside both staves draw, and only one ledger segment per call, spanning
        // twice the head width centred on the note.
        if ((line < Staff1Min || line > Staff1Max)
                && (line < Staff2Min || line > Staff2Max)) {
            // An even position sits on a line, so the segment goes through the head's centre; an
            // odd position draws it 2 px above the head's top edge.
            if (line % 2 == 0)
                canvas.drawLine(mNoteRectF.centerX() - mNoteRectF.width(), mNoteRectF.centerY(), mNoteRectF.centerX() + mNoteRectF.width(), mNoteRectF.centerY(), linePaint);
            else
                canvas.drawLine(mNoteRectF.centerX() - mNoteRectF.width(), mNoteRectF.top - 2, mNoteRectF.centerX() + mNoteRectF.width(), mNoteRectF.top - 2, linePaint);
        }
    }

    protected void drawStem(Canvas canvas, int stemHeight, boolean ascending) {
        // The stem stops height/4.5 from the centre (4.07 px for an 18.33 px head). With ascending
        // true it runs from stemHeight below the centre, on the left edge given by getStemX;
        // otherwise from stemHeight above it, on the right.
        float bottom = mNoteRectF.height()/4.5f;
        if (ascending)
            canvas.drawLine(getStemX(ascending), mNoteRectF.centerY() + stemHeight, getStemX(ascending), mNoteRectF.centerY() + bottom, linePaint);
        else
            canvas.drawLine(getStemX(ascending), mNoteRectF.centerY() - stemHeight, getStemX(ascending), mNoteRectF.centerY() - bottom, linePaint);
    }

    protected void drawFlag(Canvas canvas, int stemHeight, boolean ascending) {
        // The flag starts at the free end of the stem. k flips the outline vertically, and c
        // scales coordinates drawn for a 16 dp step: at 15 dp c is 0.9375, so the shape reaches
        // about 11.3 px sideways and 21.6 px along the stem.
        float edgeX = ascending ? mNoteRectF.left : mNoteRectF.right;
        float edgeY = mNoteRectF.centerY() + (ascending ? stemHeight : -stemHeight);
        float k = ascending ? -1 : 1;
        float c = mLineStepDp/16.0f;

        // Flag outline from the stem end, mirrored vertically for upside-down stems.
        Path p = new Path();
        p.moveTo(edgeX, edgeY + 10 * k * c);
        p.lineTo(edgeX + 4 * c, edgeY + 11 * k * c);
        p.lineTo(edgeX + 8 * c, edgeY + 15 * k * c);
        p.lineTo(edgeX + 10 * c, edgeY + 19 * k * c);
        p.lineTo(edgeX + 8 * c, edgeY + 23 * k * c);
        p.lineTo(edgeX + 12 * c, edgeY + 19 * k * c);
        p.lineTo(edgeX + 12 * c, edgeY + 15 * k * c);
        p.lineTo(edgeX + 6 * c, edgeY + 11 * k * c);
        p.lineTo(edgeX,edgeY);
        p.close();

        canvas.drawPath(p, notePaint);
    }

    protected void drawFlag(Canvas canvas, int stemHeight, boolean ascending, NoteDuration noteDuration) {
        // One or two flags are drawn; the second starts half a step nearer the head. Any other
        // NumFlags value draws no flag.
        if (noteDuration.NumFlags == 1) {
            drawFlag(canvas, stemHeight, ascending);
        }
        else if (noteDuration.NumFlags == 2) {
            drawFlag(canvas, stemHeight, ascending);
            drawFlag(canvas, stemHeight - mLineStep/2, ascending);
        }
    }


    protected void drawHeader(Canvas canvas, RectF drawingRect, Paint.Align alignText) {
        // Nothing is drawn until setTag has supplied a ChordSchemaElement.
        if (mElement != null) {
            String text = String.valueOf(getText());
            int textPadding = mLineStep;

            textPaint.getTextBounds(text, 0, text.length(), mTextRect);
            // Centring uses the measured text bounds; any other alignment starts 5 px from the
            // left edge.
            float x1 = (alignText == Paint.Align.CENTER) ? (drawingRect.centerX() - mTextRect.width() / 2) : drawingRect.left + 5;
            float y1 = drawingRect.top + textPadding * 2;

            // With a MetaShort line, the main text moves up half a step and MetaShort goes one
            // step below it; at a 22 px step that is baselines 33 and 55 px below the top instead
            // of 44.
            if (mElement.MetaShort != null)
                y1 -= textPadding/2;

            canvas.drawText(text, x1, y1, textPaint);

            if (mElement.MetaShort != null) {
                textPaint.getTextBounds(mElement.MetaShort, 0, mElement.MetaShort.length(), mTextRect);
                x1 = (alignText == Paint.Align.CENTER) ? (drawingRect.centerX() - mTextRect.width() / 2) : drawingRect.left + 5;
                y1 += textPadding;
                canvas.drawText(mElement.MetaShort, x1, y1, textPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas drawCanvas) {
        if (mDraw) {
            getDrawingRect(mDrawingRect);
            mDrawingRectF.left = mDrawingRect.left;
            // The right edge is pulled in 2 px before the rectangle goes to drawToCanvas.
            mDrawingRectF.right = mDrawingRect.right - 2;
            mDrawingRectF.top = mDrawingRect.top;
            mDrawingRectF.bottom = mDrawingRect.bottom;

            drawToCanvas(drawCanvas, mDrawingRectF);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The parent is also invalidated; the cast expects the parent to be a View.
        if (getParent() != null)
            ((View) getParent()).invalidate();
    }

    protected float getNoteX(RectF drawingRect, float offset, float position, float positionPx) {
        // Returns the head centre: position slots of positionPx after offset, plus half a head
        // width; offset 10, position 2, positionPx 30 and width 22 give left + 81.
        return drawingRect.left + offset + position * positionPx + getNoteWidthPx() / 2;
    }

    protected float getNoteY(RectF drawingRect, int staffPosition) {
        // Each position is half a step; the +2 lines the head up with staff lines drawn 1 px below
        // the header. Step 22, header 66, position 4 gives top + 112.
        return drawingRect.top + mLineStep * (float) staffPosition/2f + getHeaderHeight() + 2 ;
    }

    protected void getNoteRect(RectF canvas, RectF canvasRect, float offset, float position, float positionPx, int staffPosition) {
        // Sets mNoteRectF for one note; call it before the drawing helpers that read that
        // rectangle.
        getCenteredRect(mNoteRectF, getNoteX(canvasRect, offset, position, positionPx), getNoteY(canvasRect, staffPosition), getNoteWidthPx(), getNoteHeightPx());
    }

    protected float getStemX(boolean ascending) {
        // Half the head width times cos 25 degrees: a 22 px head puts the stem 9.97 px left of
        // centre when ascending and right of it otherwise.
        float stemPadding = (float) (mNoteRectF.width()/2.0f * Cos25);
        return mNoteRectF.centerX() + (ascending ? -stemPadding  : stemPadding);
    }

    protected void getCenteredRect(RectF rect, float x, float y, float width, float height) {
        rect.left = x - width / 2;
        rect.top = y - height / 2;
        rect.right = x + width / 2;
        rect.bottom = y + height / 2;
    }

    // 1 = sharp, 2 = flat, 3 = natural, 0 = none
    protected int isSpecial(int intValue) {
        // Sharp is tested first, then flat, then natural, so if the key signature reports more
        // than one, the earlier one wins.
        return mKeySignature.isSharp(intValue) ? 1 :  (mKeySignature.isFlat(intValue) ? 2 : (mKeySignature.isNeutral(intValue) ? 3 : 0));
    }

    protected Bitmap getSignBitmap(int specialNote) {
        // Returns null for 0 or any other code.
        return specialNote == 1 ? getSignSharp() : (specialNote == 2 ? getSignFlat() : (specialNote == 3 ? getSignNatural() : null));
    }

    protected Bitmap getSignNatural() {
        // The drawable is tinted only the first time a colour is needed; later calls with that
        // text colour return the cached bitmap.
        if (!signNatural.containsKey(textPaint.getColor())) {

            signNatural.put(textPaint.getColor(),
                    AlphaToColor(
                            ((BitmapDrawable) getResources().getDrawable(R.drawable.sign_natural)).getBitmap(),
                            textPaint.getColor()));
        }
        return signNatural.get(textPaint.getColor());
    }

    protected Bitmap getSignFlat() {
        if (!signFlat.containsKey(textPaint.getColor())) {

            signFlat.put(textPaint.getColor(),
                    AlphaToColor(
                            ((BitmapDrawable) getResources().getDrawable(R.drawable.sign_flat)).getBitmap(),
                            textPaint.getColor()));
        }
        return signFlat.get(textPaint.getColor());
    }

    protected Bitmap getSignSharp() {
        if (!signSharp.containsKey(textPaint.getColor())) {

            signSharp.put(textPaint.getColor(),
                    AlphaToColor(
                            ((BitmapDrawable) getResources().getDrawable(R.drawable.sign_sharp)).getBitmap(),
                            textPaint.getColor()));
        }
        return signSharp.get(textPaint.getColor());
    }

    protected Bitmap AlphaToColor(Bitmap bmpSrc, int toColor) {
        // extractAlpha keeps only the shape. Drawing an alpha-only bitmap with a Paint fills that
        // shape with the paint's colour, so the result is the sign in toColor on a transparent
        // ARGB_8888 bitmap the size of the source.
        Bitmap bitmap = bmpSrc.extractAlpha();

        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = bmpSrc.getWidth();
        rect.bottom = bmpSrc.getHeight();
        Bitmap bmOut = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        Paint paint = new Paint();
        paint.setColor(toColor);

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return bmOut;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // The tag is cast to ChordSchemaElement, so a tag of any other type throws
        // ClassCastException; a null tag clears mElement and stops the header.
        this.mElement = (ChordSchemaElement) tag;
    }

    static class ClefImage {
        public int BitmapResource;
        public double CenterPoint;
        public double LineScale;

        public ClefImage(int BitmapResource, double CenterPoint, double LineScale) {
            this.BitmapResource = BitmapResource;
            this.CenterPoint = CenterPoint;
            this.LineScale = LineScale;
        }
    }

    static class Clef {

        public int C1Line;
        public int ClefLine;
        public ClefImage Image;

        public Clef(int C1Line, int ClefLine, ClefImage Image) {
            this.C1Line = C1Line;
            this.ClefLine = ClefLine;
            this.Image = Image;
        }
    }

    public void setIsGclef(boolean isGClef) {
        // The clef change goes through updateLayout before redrawing, so subclasses can recompute
        // positions first.
        mIsGclef = isGClef;
        updateLayout();
        invalidate();
    }

    public boolean isGClef() {
        return mIsGclef;
    }

    public void setIsDoubleClef(boolean isDouble) {
        // Switches the second staff on or off in the sheet lines, the end bars and
        // getDesignHeightDp.
        mDouble = isDouble;
        invalidate();
    }

    public boolean isDoubleClef() {
        return mDouble;
    }


    @Override
    public float getDesignHeightDp() {
        // Header plus 4 steps for one staff or 10 for two, plus footer; at 15 dp with 3 header and
        // 3 footer steps that is 150 dp or 240 dp.
        return mLineStepDp * HeaderHeightSteps + (mDouble ? 10* mLineStepDp : 4* mLineStepDp) + mLineStepDp * FooterHeightSteps;
    }

    @Override
    public void setOutOfBounds(boolean outOfBounds) {
        // While out of bounds, the gray colour also fills the holes of hollow note heads.
        super.setOutOfBounds(outOfBounds);
        // Passing false restores the background colour last set by setBackgroundPaint.
        backgroundPaint.setColor(outOfBounds ? Color.GRAY : mBackgroundColor);
    }

    @Override
    public void setElementScale(int barScale) {
        super.setElementScale(barScale);
        // The line step is a sixteenth of the design width; a 240 dp element gets a 15 dp step.
        setStep(getDesignWidthDp()/16f);
    }

    public void setStep(float value) {
        // Both the dp and pixel steps are updated together, with the pixel value truncated,
        // because drawing uses mLineStep and the flag scale and design height use mLineStepDp.
        mLineStepDp = value;
        mLineStep = (int) BaseUtils.DpToPx(getResources(), value);
        invalidate();
    }

    public float getLineStepDp() {
        return mLineStepDp;
    }
}
