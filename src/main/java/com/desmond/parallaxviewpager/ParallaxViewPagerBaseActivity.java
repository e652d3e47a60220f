package com.desmond.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * An activity with a header above a pager. The header follows the scroll of the page on screen
 * through scrollHeader, and a newly selected page is scrolled to match the header's place.
 * Subclasses call initValues, setupAdapter and scrollHeader themselves after setContentView.
 */
public abstract class ParallaxViewPagerBaseActivity extends ActionBarActivity implements ScrollTabHolder {

    protected View mHeader;
    protected ViewPager mViewPager;
    protected ParallaxFragmentPagerAdapter mAdapter;

    protected int mNumFragments;
    protected int mMinHeaderHeight;
    protected int mHeaderHeight;
    protected int mMinHeaderTranslation;

    protected abstract void initValues();

    protected abstract void setupAdapter();

    protected abstract void scrollHeader(int scrollY);

    protected ViewPager.OnPageChangeListener getViewPagerChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = mAdapter.getFragment(position);
                if (fragment instanceof ScrollTabHolderFragment) {
                    // The header's translation is negative, so this is the part still showing.
                    int scrollHeight = mHeaderHeight + (int) mHeader.getTranslationY();
                    ((ScrollTabHolderFragment) fragment).adjustScroll(scrollHeight, mHeaderHeight);
                }
            }
        };
    }

    @Override
    public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            scrollHeader(getListScrollY(view, firstVisibleItem));
        }
    }

    @Override
    public void onScrollViewScroll(ScrollView view, int x, int y, int oldX, int oldY, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            scrollHeader(y);
        }
    }

    /**
     * Row 0 of a page's list is the header's placeholder: while it shows, the scroll is how far it
     * has gone up; past it the header is scrolled away as far as it goes.
     */
    private int getListScrollY(AbsListView view, int firstVisibleItem) {
        View firstChild = view.getChildAt(0);
        if (firstChild == null) {
            return 0;
        }
        if (firstVisibleItem > 0) {
            return mHeaderHeight;
        }
        return -firstChild.getTop();
    }
}
