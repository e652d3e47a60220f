/*
 * Contract for views that take scroll callbacks, accept a view group for touch interception, and
 * can be scrolled to or report a vertical offset.
 */
package com.desmond.parallaxviewpager;

import android.view.ViewGroup;

public interface Scrollable {
	public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

	public void setTouchInterceptionViewGroup(ViewGroup viewGroup);

	public void scrollVerticallyTo(int y);

	public int getCurrentScrollY();
}
