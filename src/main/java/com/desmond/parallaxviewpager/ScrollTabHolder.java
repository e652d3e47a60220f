package com.desmond.parallaxviewpager;

import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * Receives the scroll of each page of a parallax pager, so the shared header can follow the page
 * on screen. pagePosition is the page that scrolled.
 */
public interface ScrollTabHolder {

    public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);

    public void onScrollViewScroll(ScrollView view, int x, int y, int oldX, int oldY, int pagePosition);
}
