// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad banner that shows and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An ad banner declared in a layout. The stand-in stays empty.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in loads no ad. */
    public void loadAd(AdRequest request) {
    }
}
