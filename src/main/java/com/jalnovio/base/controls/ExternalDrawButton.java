package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;

/**
 * A Button whose face is drawn by an ExternalDraw callback, over the button's own drawing.
 */
public class ExternalDrawButton extends Button {

    public interface ExternalDraw {
        void draw(Canvas canvas);
    }

    ExternalDraw mExternalDraw = null;

    public ExternalDrawButton(Context context) {
        super(context);
    }

    public void setExternalDrawCallback(ExternalDraw callback) {
        mExternalDraw = callback;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mExternalDraw != null) {
            mExternalDraw.draw(canvas);
        }
    }
}
