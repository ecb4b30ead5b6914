/*
 * Describes one pager page: a layout resource to inflate, a title given as a string resource id or
 * a callback, and an optional hook that is run with the inflated view.
 */
package com.jalnovio.base.controls;

import android.view.View;

public class LayoutPage {
    public interface LayoutInstantiated
    {
        void OnLayoutInstantiated(View view);
    }

    public interface LayoutTitleCallback
    {
        String getTitle();
    }

    public LayoutPage(int title, int resource, LayoutInstantiated callback)
    {
        Title = title;
        Resource = resource;
        Callback = callback;
    }

    /**
     * Title stays 0 here, and LayoutPagerAdapter asks TitleCallback first.
     */
    public LayoutPage(LayoutTitleCallback title, int resource, LayoutInstantiated callback)
    {
        TitleCallback = title;
        Resource = resource;
        Callback = callback;
    }

    public int Title;
    public int Resource;
    public LayoutInstantiated Callback;
    public LayoutTitleCallback TitleCallback;
    public boolean Gone;
}
