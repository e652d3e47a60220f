package com.desmond.parallaxviewpager;

import android.widget.ScrollView;

/**
 * A page whose content is a NotifyingScrollView that starts with room for the header.
 */
public class ScrollViewFragment extends ScrollTabHolderFragment {

    protected NotifyingScrollView mScrollView;

    protected void setScrollViewOnScrollListener() {
        mScrollView.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onScrollViewScroll(who, l, t, oldl, oldt, mPosition);
            }
        });
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (mScrollView == null)
            return;
        // The header has moved up by headerHeight - scrollHeight, so the content scrolls as far.
        mScrollView.scrollTo(0, headerHeight - scrollHeight);
    }
}
