/*
 * Builds the about screen by giving the pager in the layout an adapter that makes the two page
 * fragments. The pager asks getCount how many pages there are and calls getItem for each position
 * it needs.
 */
package com.bi.masjeed.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.bi.masjeed.R;
import com.bi.masjeed.about.fragment.FirstPageAboutFragment;
import com.bi.masjeed.about.fragment.SecondPageAboutFragment;

/**
 * About screen: two pages to swipe between, the app's version first, then the related apps.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ViewPager pager = (ViewPager) findViewById(R.id.aboutViewPager);
        // FragmentPagerAdapter keeps each fragment it has made in this support fragment manager,
        // so getItem runs only for a position that has no fragment yet.
        pager.setAdapter(new AboutPagerAdapter(getSupportFragmentManager()));
    }

    private class AboutPagerAdapter extends FragmentPagerAdapter {

        public AboutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FirstPageAboutFragment();
                case 1:
                    return new SecondPageAboutFragment();
                default:
                    // The pager never asks for a position at or past getCount, so reaching this
                    // case means the count and the cases disagree.
                    throw new IllegalArgumentException("Wrong page given " + position);
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem; raising it without adding a case makes
            // the pager reach the exception.
            return 2;
        }
    }
}
