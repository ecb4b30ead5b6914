package com.jalnovio.base.controls;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

// A custom dialog that shows the options in a horizontal
// layout with several rows if necessary.  This is used for icon-based
// selection options.
public class MultiColumnItemsDialog extends Dialog {
    int mSelectedIdx = 0;
    Context mContext;
    String mTitle;
    int mColumns;
    FlowLayout mFlowLayout;
    DialogInterface.OnClickListener mListener;

    /**
     * Builds a scroll view holding a flow layout. The public constructors add one button per
     * entry, each tagged with its index.
     */
    private MultiColumnItemsDialog(Context context, String title, int nColumns,
                                   DialogInterface.OnClickListener listener) {
        super(context);

        // Initialize dialog settings
        setTitle(title);
        mColumns = nColumns;
        mListener = listener;

        // set up the regions of the dialog
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ScrollView scrollView = new ScrollView(context);
        mFlowLayout = new FlowLayout(context);
        scrollView.addView(mFlowLayout, layoutParams);
        this.addContentView(scrollView, layoutParams);

        // set up the layout callback to resize the internal buttons
        mFlowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Resize();
                mFlowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @SuppressLint("NewApi")
    public MultiColumnItemsDialog(Context context, String title, String[] entries, int nColumns,
                                  DialogInterface.OnClickListener listener) {
        this(context, title, nColumns, listener);

        // set up the strings
        if (entries != null)
            for (int i = 0; i < entries.length; i++) {
                Button btn = new Button(context);
                // Removes the default button background so only the text shows.
                btn.setBackgroundResource(0);
                btn.setPadding(4, 4, 4, 4);
                // The tag holds the entry index, which the click handler passes back as the
                // selection.
                btn.setTag(i);
                btn.setText(entries[i]);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SetSelection((Integer) (view.getTag()));
                    }
                });
                mFlowLayout.addView(btn);
            }
    }

    public MultiColumnItemsDialog(Context context, String title,
                                  ExternalDrawButton.ExternalDraw[] entries, int nColumns,
                                  DialogInterface.OnClickListener listener) {
        this(context, title, nColumns, listener);

        // set up the external draw buttons
        if (entries != null)
            for (int i = 0; i < entries.length; i++) {
                ExternalDrawButton btn = new ExternalDrawButton(context);
                btn.setBackgroundResource(0);
                btn.setPadding(4, 4, 4, 4);
                btn.setTag(i);
                btn.setExternalDrawCallback(entries[i]);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SetSelection((Integer) (view.getTag()));
                    }
                });
                mFlowLayout.addView(btn);
            }
    }

    public MultiColumnItemsDialog(Context context, String title, BitmapDrawable[] entries,
                                  int nColumns, DialogInterface.OnClickListener listener) {
        this(context, title, nColumns, listener);

        // set up the bitmaps
        if (entries != null)
            for (int i = 0; i < entries.length; i++) {
                Button btn = new Button(context);
                btn.setBackgroundResource(android.R.drawable.dialog_holo_dark_frame);
                btn.setTag(i);
                btn.setBackground(entries[i]);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SetSelection((Integer) (view.getTag()));
                    }
                });
                mFlowLayout.addView(btn);
            }
    }

    // internal function called to resize the buttons once the layout manager has computed the size
    // of the parent flow layout
    private void Resize() {
        int width = (mFlowLayout.getWidth() - mFlowLayout.getPaddingLeft() - mFlowLayout.getPaddingRight());
        for (int i = 0; i < mFlowLayout.getChildCount(); i++) {
            // Every child must be a Button, or this cast throws.
            Button btn = (Button) mFlowLayout.getChildAt(i);
            btn.setMinWidth(10); // Make sure this number is at least a few pixels in case we squeeze a bit too big
            // Each button gets an equal share of the inner width, minus its own padding. For
            // example, 600 px across 3 columns with 4 px padding on each side gives 200 - 8 = 192.
            // nColumns must be non-zero.
            btn.setWidth((width / mColumns) - btn.getPaddingLeft() - btn.getPaddingRight());
        }
    }

    // Callback when an item is selected
    protected void SetSelection(int idx) {
        mSelectedIdx = idx;
        if (mListener != null) {
            mListener.onClick(null, mSelectedIdx);
        }
        this.dismiss();
    }
}
