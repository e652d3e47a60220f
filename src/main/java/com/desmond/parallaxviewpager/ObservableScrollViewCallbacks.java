/*
 * Callbacks a scrollable view reports to when its scroll position changes, a touch goes down, and
 * a touch ends.
 */
package com.desmond.parallaxviewpager;

public interface ObservableScrollViewCallbacks {

	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	public void onDownMotionEvent();

	public void onUpOrCancelMotionEvent(ScrollState scrollState);

}
