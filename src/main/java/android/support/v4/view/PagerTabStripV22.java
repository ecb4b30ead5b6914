package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's PagerTabStrip under the name the app's layouts and MultiViewPager use.
 */
public class PagerTabStripV22 extends PagerTabStrip {

    public PagerTabStripV22(Context context) {
        super(context);
    }

    public PagerTabStripV22(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
