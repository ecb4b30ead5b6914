/*
 * A CheckBox that draws itself as one coloured block for a song section. setSection supplies the
 * section, sets the width at 20dp per bar and picks the fill, bar-line colour and label. onDraw
 * never calls the CheckBox drawing: it paints the background, a blue outline only while checked, a
 * line between each pair of bars, and the centred label. Parent widgets mark the selected section
 * through setChecked.
 */
package com.jalnovio.musicpa.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.CheckBox;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.ColorUtil;
import com.jalnovio.musicpa.data.SongSection;

public class SongSectionView extends CheckBox {
	static final int ColorBlue = Color.rgb(100,192,255);
	
	Rect drawingRect = new Rect();
	Rect textRect = new Rect();
	Paint outlinePaint = new Paint();
	Paint barLinePaint = new Paint();
	Paint backgroundPaint = new Paint();
	Paint textPaint = new Paint();
	String mText;
	SongSection mSection;
	int mNumBars = 1;
	int outlineSize = 4;
	int mSectionIdx = 0;
	
	public SongSectionView(Context context) {
		super(context);
		
		setClickable(true);
		setFocusable(true);
	    
		textPaint.setTextSize(this.getTextSize());
	    textPaint.setTypeface(this.getTypeface());
	    textPaint.setColor(this.getCurrentTextColor());
	    
	    // The outline is 2dp, converted to pixels; this replaces the field's starting value of 4.
	    outlineSize = (int)BaseUtils.DpToPx(getResources(), 2);
		outlinePaint.setColor(ColorBlue);
	    outlinePaint.setStyle(Paint.Style.STROKE);
	    outlinePaint.setStrokeWidth(outlineSize);
	    // Bar lines are 2 raw pixels wide, not dp, so they get thinner on dense screens.
	    barLinePaint.setStrokeWidth(2);
	}


	public void setSection( int sectionIndex, SongSection section, int version, int color ) {
		mSectionIdx = sectionIndex;
		mSection = section;
		// Width grows with the bar count. For example, 8 bars at a density where 20dp = 40px gives
		// 320px.
		setWidth((int)(section.getNumBars() * BaseUtils.DpToPx(getResources(), 20)) );
		backgroundPaint.setColor(color);
		// Bar lines use the fill colour mixed with dark gray at 0.3, so they stay in the section's
		// hue.
		barLinePaint.setColor(ColorUtil.mixColors(color, Color.DKGRAY, 0.3f));
		// Gives labels like "Chorus II" for version 2. A null name leaves mText as it was.
		if (section.getName() != null)
			mText = section.getName().toString() + (version > 1 ? " " + BaseUtils.toRoman(version) : "");
		mNumBars = section.getNumBars();
		setTag(section);
		setText(mText);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
	    getDrawingRect(drawingRect);
	    canvas.drawRect(drawingRect, backgroundPaint);
	    // Strokes are centred on their path, so the rectangle is first moved in by half the
	    // outline width; this keeps the whole outline inside the view.
	    BaseUtils.inflate(drawingRect, -outlineSize/2);
	    if ( this.isChecked())
	    	canvas.drawRect(drawingRect, outlinePaint);
    	// A second inset of half the outline keeps the bar lines and the text inside the outline.
    	BaseUtils.inflate(drawingRect, -outlineSize/2);
	    if (mNumBars > 1) {
	    	// The division is done in float so the spacing does not drift. For example, a width of
	    	// 300 with 4 bars gives barDx = 75, with lines at 75, 150 and 225 from the left.
	    	float barDx = (float)drawingRect.width()/mNumBars;
	    	for ( int i=1; i<mNumBars; i++)
	    		canvas.drawLine(barDx*i + drawingRect.left, drawingRect.top, barDx*i + drawingRect.left, drawingRect.bottom, barLinePaint);
	    }

	    if (mText != null) {
	    	textPaint.getTextBounds(mText, 0, mText.length(), textRect);
	    	// The x position moves left by half the text width. The baseline sits half the text
	    	// height below the centre, so the glyphs appear vertically centred.
	    	canvas.drawText(mText, drawingRect.centerX() - (textRect.width()/2), drawingRect.centerY() + (textRect.height()/2), textPaint );
	    }
	    
	}


	public SongSection getSection() {
		return mSection;
	}

}
