package com.desmond.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager adapter of a parallax activity: a fixed number of pages, each kept by position so the
 * activity can line it up with the header.
 */
public abstract class ParallaxFragmentPagerAdapter extends FragmentPagerAdapter {

    private int mNumFragments;
    private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    public ParallaxFragmentPagerAdapter(FragmentManager fm, int numFragments) {
        super(fm);
        mNumFragments = numFragments;
    }

    @Override
    public int getCount() {
        return mNumFragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also gives back a page the fragment manager restored, which getItem never made.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
        return mFragments.get(position);
    }
}
