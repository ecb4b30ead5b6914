package com.jalnovio.base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row where the next child would pass
 * the right padding. A child's FlowLayout.LayoutParams give the space after it and below its row;
 * other children get DefaultSpacing.
 */
public class FlowLayout extends ViewGroup {
    static final int DefaultSpacing = 4;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int horizontalSpacing;
        public int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = placeChildren(width, false);
        setMeasuredDimension(resolveSize(mUsedWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren(r - l, true);
    }

    // the widest row found by the last placeChildren, with padding
    int mUsedWidth;

    /**
     * Walks the children in rows within width (padding included), laying them out if layout is
     * set, and returns the height used, with padding.
     */
    private int placeChildren(int width, boolean layout) {
        int right = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        mUsedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            ViewGroup.LayoutParams p = child.getLayoutParams();
            int hSpacing = (p instanceof LayoutParams) ? ((LayoutParams) p).horizontalSpacing : DefaultSpacing;
            int vSpacing = (p instanceof LayoutParams) ? ((LayoutParams) p).verticalSpacing : DefaultSpacing;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            // wrap, unless the child is the first of its row
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout)
                child.layout(x, y, x + w, y + h);
            mUsedWidth = Math.max(mUsedWidth, x + w + getPaddingRight());
            x += w + hSpacing;
            rowHeight = Math.max(rowHeight, h + vSpacing);
        }
        return y + rowHeight + getPaddingBottom();
    }
}
