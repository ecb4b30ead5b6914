/*
 * Feeds LayoutPage entries to a PagerAdapter: each page is inflated from its layout resource on
 * demand, added to the container filling it, then handed to the page's callback, and destroyItem
 * removes it again. The inflated view itself is the key object, so isViewFromObject compares by
 * identity. setHideToolRow only affects pages inflated after the call.
 */
package com.jalnovio.base.controls;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Implementation of PagerAdapter that
 * represents each page as a layout.
 */
public class LayoutPagerAdapter extends PagerAdapter {
    LayoutPage[] mPages;
    Context mContext;
    private boolean mHideToolRow = false;

    public LayoutPagerAdapter(Context context, List<LayoutPage> pages) {
        mContext = context;
        // Copies the list into an array, so later changes to the list do not change the pages.
        LayoutPage[] a = new LayoutPage[pages.size()];
        pages.toArray(a);
        mPages = a;
    }

    public LayoutPagerAdapter(Context context, LayoutPage[] pages) {
        mContext = context;
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // TitleCallback wins over Title, and a Title of 0 gives no title instead of a resource
        // lookup.
        return (mPages[position].TitleCallback != null) ? mPages[position].TitleCallback.getTitle() :
                ((mPages[position].Title == 0) ? null : mContext.getString(mPages[position].Title));
    }

    @Override
    public boolean isViewFromObject(View ssView, Object ssObject) {
        return ssView == ssObject;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        View layout = LayoutInflater.from(viewGroup.getContext())
                .inflate(mPages[position].Resource, null);
        if (layout != null)
        {
            viewGroup.addView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A view tagged mvptoolrow anywhere in the page is shown or hidden according to
            // setHideToolRow.
            View toolbar = layout.findViewWithTag("mvptoolrow");
            if (toolbar != null)
                toolbar.setVisibility(mHideToolRow ? View.GONE : View.VISIBLE);
        }
        // The callback runs even when inflation gave null, and then receives that null.
        if (mPages[position].Callback != null)
            mPages[position].Callback.OnLayoutInstantiated(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        viewGroup.removeView((View) object);
    }

    public void setHideToolRow(boolean hideToolRow)
    {
        mHideToolRow = hideToolRow;
    }
}
