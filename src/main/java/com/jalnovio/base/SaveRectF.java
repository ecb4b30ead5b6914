package com.jalnovio.base;

import android.graphics.RectF;

/**
 * A RectF that can be changed in place and put back. save() keeps one copy in savedRect, so saves
 * do not nest.
 */
public class SaveRectF extends RectF {
	public RectF savedRect = new RectF();

	public SaveRectF() {
		super();
	}

	public SaveRectF(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	public void save() {
		savedRect.set(this);
	}

	public void restore() {
		set(savedRect);
	}
}
