package com.desmond.parallaxviewpager;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A page of a parallax pager. It reports its scroll to the activity holding it, and lines itself
 * up with the header when it becomes the page on screen.
 */
public class ScrollTabHolderFragment extends Fragment {

    protected ScrollTabHolder mScrollTabHolder;
    protected int mPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScrollTabHolder) {
            mScrollTabHolder = (ScrollTabHolder) context;
        }
    }

    /**
     * scrollHeight is the part of the header still showing, headerHeight its full height.
     */
    public void adjustScroll(int scrollHeight, int headerHeight) {
    }
}
