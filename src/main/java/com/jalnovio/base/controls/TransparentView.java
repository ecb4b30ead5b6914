/*
 * A FrameLayout overlay that dims everything except one rectangle and shows help text in a box in
 * the half of the view away from that rectangle. setTransparentRect with null hides the overlay;
 * with a rectangle it shows it. onDraw rebuilds the text layout only when the text changes, places
 * the text box, then draws four grey bands around the hole, outlines the hole and the box, and
 * draws the text.
 */
package com.jalnovio.base.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TransparentView extends FrameLayout {

	public TransparentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(0);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setColor(Color.argb(50, 51, 181, 229));

		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(28);

		opaquePaint.setColor(Color.argb(200, 127, 127, 127));
		textBkPaint.setColor(Color.argb(200, 50, 50, 50));

		// The overlay starts hidden until a rectangle is given.
		setTransparentRect(null);

	}

	public void setInfo(Rect pos, String help) {
		setTransparentRect(pos);
		setHelpText(help);
	}

	public void setTransparentRect(Rect r) {
		if (r == null) {
			setVisibility(INVISIBLE);
			transparentRect = null;
		} else {
			setVisibility(VISIBLE);
			transparentRect = r;
		}
	}

	public void setHelpText(String s) {
		// The added newlines put a blank line above and below the text inside the box.
		mHelpText = "\n" + s + "\n";
		invalidate();
	}

	Rect drawingRect = new Rect();
	Paint opaquePaint = new Paint();
	Paint textBkPaint = new Paint();
	Paint linePaint = new Paint();
	TextPaint textPaint = new TextPaint();

	Rect transparentRect = new Rect();
	Rect textRect = new Rect();
	StaticLayout mTextLayout;

	Rect opaqueRectLeft = new Rect(), opaqueRectRight = new Rect(),
			opaqueRectTop = new Rect(), opaqueRectBottom = new Rect();

	final int TextBoxPadding = 32;
	final int TextBoxMargin = 32;

	String mHelpText = "Dummy";

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Rebuilt only when the text differs. The wrap width is the view width minus margins and
		// padding, so 1080 gives 1080 - 64 - 64 = 952.
		if (mTextLayout == null || !mHelpText.equals(mTextLayout.getText())) {
			mTextLayout = new StaticLayout(mHelpText, textPaint, getWidth()
					- 2 * TextBoxMargin - 2 * TextBoxPadding,
					Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		}

		getDrawingRect(drawingRect);

		updateTextRect(drawingRect);

		// The bands never cover the hole. Left runs from x 0 to the hole's left and right from the
		// hole's right to the view's edge, both full height. Top and bottom fill the column
		// between, above and below the hole.
		opaqueRectLeft.right = transparentRect.left;
		opaqueRectLeft.bottom = drawingRect.bottom;

		opaqueRectRight.left = transparentRect.right;
		opaqueRectRight.right = drawingRect.right;
		opaqueRectRight.bottom = drawingRect.bottom;

		opaqueRectTop.left = opaqueRectLeft.right;
		opaqueRectTop.right = opaqueRectRight.left;
		opaqueRectTop.bottom = transparentRect.top;

		opaqueRectBottom.top = transparentRect.bottom;
		opaqueRectBottom.left = opaqueRectLeft.right;
		opaqueRectBottom.right = opaqueRectRight.left;
		opaqueRectBottom.bottom = drawingRect.bottom;

		canvas.drawRect(opaqueRectLeft, opaquePaint);
		canvas.drawRect(opaqueRectRight, opaquePaint);
		canvas.drawRect(opaqueRectTop, opaquePaint);
		canvas.drawRect(opaqueRectBottom, opaquePaint);

		canvas.drawRect(transparentRect, linePaint);

		canvas.drawRect(textRect, textBkPaint);
		canvas.drawRect(textRect, linePaint);

		if (mTextLayout != null) {
			// The text paint is centre-aligned, so translating to centerX centres each line in the
			// box.
			canvas.translate(textRect.centerX(), textRect.top);
			mTextLayout.draw(canvas);
		}

	}

	private void updateTextRect(Rect drawingRect) {

		if (mTextLayout != null) {
			// The box width is the layout width plus padding on both sides; its height is the
			// layout height alone.
			textRect = new Rect(0, 0, 2 * TextBoxPadding + mTextLayout.getWidth(), mTextLayout.getHeight());

			int w = textRect.width();
			int h = textRect.height();

			// Centred horizontally: a 1080 px view and a 1016 px box give left 32, equal to
			// TextBoxMargin.
			textRect.left = (drawingRect.width() - w) / 2;
			textRect.right = textRect.left + w;

			// A hole in the lower half puts the box centre at 1/4 height, otherwise at 3/4. For
			// height 1920 and box height 200 the lower-half case gives top 380.
			if (transparentRect.centerY() > drawingRect.centerY()) {
				textRect.top = (drawingRect.height() / 4) - (textRect.height() / 2);
			} else {
				textRect.top = 3 * drawingRect.height() / 4
						- (textRect.height() / 2);
			}

			textRect.bottom = textRect.top + h;
		}
	}
}
