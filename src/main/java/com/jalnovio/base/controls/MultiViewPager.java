/*
 * Lays out a list of pages across up to three view pagers (left, right, bottom), choosing how many
 * to use from the screen size. setPages drives everything. It sets aside pages marked Gone and
 * inflates them into a hidden container, subtracts the reserved space from the screen size and
 * compares the rest against the hide and combine thresholds. distributePages then gives each pager
 * an adapter over its share of the pages. setUsedSpace, setHideRect, setCombineRect and
 * setStartPages must come before setPages, because setPages reads their fields once.
 */
package com.jalnovio.base.controls;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.view.PagerTabStripV22;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.jalnovio.base.BaseUtils;
import com.britevio.musicpa.R;

import java.util.ArrayList;
import java.util.Collections;

public class MultiViewPager extends TableLayout {
	ViewPager mPagerLeft;
	ViewPager mPagerRight;
	ViewPager mPagerBottom;
	/**
	 * The same three pagers in a fixed order, so per-pager loops such as
	 * ensureVisibilityOfStartPages visit each one.
	 */
	ViewPager[] mPagers;
	
	/**
	 * Pixels subtracted from the screen size before any layout decision; stays 0,0 unless
	 * setUsedSpace is called before setPages.
	 */
	Point mUsedSpace = new Point();
	PointF mHideRect = new PointF(50, 50);		// at what dp size the tools disappear
	/**
	 * Size in dp below which, in both width and height, all pages go into the left pager; a width
	 * below it alone forces a top/bottom split.
	 */
	PointF mCombineRect = new PointF(400, 400);
	/**
	 * Visible pages in the order given; setPages appends to this list.
	 */
	ArrayList<LayoutPage> mPages = new ArrayList<LayoutPage>();
	/**
	 * Titles of pages to show first; while null, no pager changes its current page.
	 */
	ArrayList<String> mStartPages = null;
	private boolean mHideToolRow;
	ViewGroup mDummy;	//small hack to enable views to be instantiated that are marked gone now
	
	public MultiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with this view as root attaches the three pagers as children, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.multiviewpager, this);
		
		mPagerLeft = (ViewPager)findViewById(R.id.multiviewpager_left);
		mPagerRight = (ViewPager)findViewById(R.id.multiviewpager_right);
		mPagerBottom = (ViewPager)findViewById(R.id.multiviewpager_bottom);
		mPagers = new ViewPager[] { mPagerLeft, mPagerRight, mPagerBottom };
	}

	public PagerTabStripV22 getTabStrip(ViewPager vp) {
		return (PagerTabStripV22)vp.findViewById(R.id.multiviewpager_tabstrip);
	}
	
	public void setUsedSpace(float toolRowDp) {
		float bar = 40;
		float top = bar, bottom = bar;						// Space used by the action bar and the bottom to keep everything in view
		// Reserves 32 dp of width, and of height toolRowDp plus 40 dp top, 40 dp bottom and 32 dp;
		// for example toolRowDp 48 reserves 160 dp, converted to pixels.
		mUsedSpace.x = (int)BaseUtils.DpToPx(getResources(), 32);
		mUsedSpace.y = (int)BaseUtils.DpToPx(getResources(), toolRowDp + top + bottom + 32); 
	}
	
	public void setHideRect(PointF pt) {
		mHideRect = pt;
	}

	public void setCombineRect(PointF pt) {
		mCombineRect = pt;
	}
	
	public void setPages(ArrayList<LayoutPage> pages) {
		// handle GONE pages (used only to ensure the toolbar tabs get created on these pages)
		ArrayList<LayoutPage> gonePages = new ArrayList<LayoutPage>();
		// Gone pages are kept out of mPages so they get no tab, but they are still inflated below
		// so their layouts and callbacks exist.
		for (LayoutPage page : pages) {
			if (page.Gone)
				gonePages.add(page);
			else
				mPages.add(page);
		}
		if (!gonePages.isEmpty()) {
			// This container is never added to the view tree; each inflate appends to it, so a
			// later callback receives a container that also holds the earlier gone pages.
			mDummy = new LinearLayout(getContext());
			for (LayoutPage page : gonePages) {
				LayoutInflater.from(getContext()).inflate(page.Resource, mDummy);
				if (page.Callback != null)
					page.Callback.OnLayoutInstantiated(mDummy);
			}
			mDummy.setVisibility(View.GONE);
		}

		// The thresholds are in dp and are converted to pixels so they compare with the screen
		// size.
		Point hideSize = new Point((int)BaseUtils.DpToPx(getResources(), mHideRect.x), (int)BaseUtils.DpToPx(getResources(), mHideRect.y));
		Point combineSize = new Point((int)BaseUtils.DpToPx(getResources(), mCombineRect.x), (int)BaseUtils.DpToPx(getResources(), mCombineRect.y));
		Point size = BaseUtils.getScreenSize(getContext());

		// Remove space used by the action bar and the bottom to keep everything in view
		size.x -= mUsedSpace.x;
		// Can go negative when the reserved space exceeds the screen; that case sets gone, and
		// every pager is then hidden.
		size.y -= mUsedSpace.y;
		
		boolean smallWidth = size.x < combineSize.x;
		boolean smallHeight = size.y < combineSize.y;
		boolean verySmallWidth = size.x < hideSize.x;
		boolean verySmallHeight = size.y < hideSize.y;
		
		mHideToolRow = verySmallWidth || verySmallHeight;
		boolean combine =  smallWidth && smallHeight;
		boolean gone = size.x < 0 || size.y < 0;
		// With fewer than 3 pages, a tall area stacks top/bottom and a wide one splits left/right.
		// splitTB is tested first, so a small width always stacks. Equal sides with few pages fall
		// through to the three-way split, where unused pagers get a null part and are hidden.
		boolean splitTB = smallWidth || (size.x < size.y && mPages.size() < 3);
		boolean splitLR = smallWidth || (size.y < size.x && mPages.size() < 3);
		
		distributePages(gone, combine, splitTB, splitLR);

		// Hide the tab strips when there is at most a single page
		if (mPages.size() <= 1) {
			getTabStrip(mPagerLeft).setVisibility(View.GONE);
			getTabStrip(mPagerBottom).setVisibility(View.GONE);
			getTabStrip(mPagerRight).setVisibility(View.GONE);
		}

		ensureVisibilityOfStartPages();
	}

	private void ensureVisibilityOfStartPages() {
		// Pagers that got no adapter are skipped; in each other pager with several pages, the
		// first page whose title is in mStartPages becomes current.
		for (ViewPager pager : mPagers) {		
			LayoutPagerAdapter adapter = (LayoutPagerAdapter)pager.getAdapter();
			if (adapter != null) {
				adapter.setHideToolRow(mHideToolRow);
			
				if (adapter.getCount() > 1) {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (mStartPages != null && mStartPages.contains(adapter.getPageTitle(i))) {
							pager.setCurrentItem(i);
							break;
						}						
					}
				}
			}
		}
	}

	private void distributePages(boolean gone, boolean combine, boolean splitTB, boolean splitLR) {
		if (mPages == null || mPages.isEmpty()) {
			mPagerLeft.setVisibility(View.GONE);
			mPagerRight.setVisibility(View.GONE);
			mPagerBottom.setVisibility(View.GONE);
		} else if (gone || combine) {
			mPagerLeft.setAdapter(new LayoutPagerAdapter(getContext(), mPages));
			mPagerLeft.setVisibility(gone ? View.GONE : View.VISIBLE);
			mPagerRight.setVisibility(View.GONE);
			mPagerBottom.setVisibility(View.GONE);
		} else if (splitTB) {
			// A null part means there were fewer pages than pagers, and that pager is hidden
			// instead. For example, 5 pages give parts of 3 and 2.
			ArrayList<ArrayList<LayoutPage>> split = Split(mPages, 2);
			mPagerRight.setVisibility(View.GONE);
			if (split.get(0) != null)
				mPagerLeft.setAdapter(new LayoutPagerAdapter(getContext(), split.get(0)));
			else
				mPagerLeft.setVisibility(View.GONE);
			if (split.get(1) != null)
				mPagerBottom.setAdapter(new LayoutPagerAdapter(getContext(), split.get(1)));
			else
				mPagerBottom.setVisibility(View.GONE);
		} else if (splitLR) {
			ArrayList<ArrayList<LayoutPage>> split = Split(mPages, 2);
			mPagerBottom.setVisibility(View.GONE);
			if (split.get(0) != null)
				mPagerLeft.setAdapter(new LayoutPagerAdapter(getContext(), split.get(0)));
			else
				mPagerLeft.setVisibility(View.GONE);
			if (split.get(1) != null)
				mPagerRight.setAdapter(new LayoutPagerAdapter(getContext(), split.get(1)));
			else
				mPagerRight.setVisibility(View.GONE);
		} else {
			// For example, 7 pages make chunks of 7/3+1 = 3, giving 3, 3 and 1 pages.
			ArrayList<ArrayList<LayoutPage>> split = Split(mPages, 3); 
			if (split.get(0) != null)
				mPagerLeft.setAdapter(new LayoutPagerAdapter(getContext(), split.get(0)));
			else
				mPagerLeft.setVisibility(View.GONE);
			if (split.get(1) != null)
				mPagerRight.setAdapter(new LayoutPagerAdapter(getContext(), split.get(1)));
			else
				mPagerRight.setVisibility(View.GONE);
			if (split.get(2) != null)
				mPagerBottom.setAdapter(new LayoutPagerAdapter(getContext(), split.get(2)));
			else
				mPagerBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Cuts the pages into consecutive chunks of size/nParts + 1 and pads with null up to nParts
	 * entries, never more. With at most nParts pages, each page gets its own chunk. For example, 9
	 * pages in 3 parts give 4, 4, 1, and 6 pages give 3, 3, null.
	 */
	private ArrayList<ArrayList<LayoutPage>> Split(ArrayList<LayoutPage> pages, int nParts) {
		ArrayList<ArrayList<LayoutPage>> retval = new ArrayList<ArrayList<LayoutPage>>();
		if (pages.size() <= nParts) {
			for (LayoutPage page : pages) {
				ArrayList<LayoutPage> vals = new ArrayList<LayoutPage>();
				vals.add(page); 
				retval.add(vals);
			}
		}
		else {
			int ctCount =  pages.size()/nParts + 1;
			int nCount = 0;
			ArrayList<LayoutPage> vals = new ArrayList<LayoutPage>();
			for (LayoutPage page : pages) {
				vals.add(page);
				++nCount;
				if (nCount == ctCount) {
					retval.add(vals);
					nCount = 0;
					vals = new ArrayList<LayoutPage>();
				}
			}		
			if (!vals.isEmpty())
				retval.add(vals);
		}
		while (retval.size() < nParts)
			retval.add(null);
		return retval;
	}

	public void setStartPages(String ... pages) {
		// Replaces any earlier list; a null array leaves an empty list, so no pager finds a match.
		mStartPages = new ArrayList<String>();
		if (pages != null)
			Collections.addAll(mStartPages, pages);
	}
}
