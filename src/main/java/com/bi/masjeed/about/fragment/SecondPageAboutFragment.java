/*
 * Builds the second about page with three tappable logos. Two of them open a related app by
 * package name and fall back to its Play Store page when it is not installed; the third opens a
 * website in the browser. onCreateView wires each logo's click listener on the inflated view, and
 * the listeners call the launch helpers below.
 */
package com.bi.masjeed.about.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bi.masjeed.R;

public class SecondPageAboutFragment extends Fragment
{
    /**
     * Package names, used both to find an installed app and as the id parameter of the store page
     * URL.
     */
    private static final String DUA_IN_QURAN_BUNDLE_NAME = "com.bi.doainquran";
    private static final String LEARN_QURAN_BUNDLE_NAME = "com.bi.learnquran";
    /**
     * Appending a package name gives its store page, e.g. this prefix plus com.bi.learnquran ends
     * in details?id=com.bi.learnquran.
     */
    private static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    private static final String QURAN_PRIZE_URL = "http://contest.example/";

    private View quranPrizeLogo;
    private View duaInQuranLogo;
    private View learnQuranLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_second_page_about, container, false);

        setupDuaInQuranLogoWithRootView(rootView);
        setupLearnQuranLogoWithRootView(rootView);
        setupQuranPrizeLogoWithRootView(rootView);

        return rootView;
    }

    private void setupDuaInQuranLogoWithRootView(View rootView)
    {
        duaInQuranLogo = rootView.findViewById(R.id.duaInQuranLogo);
        duaInQuranLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchAppOrPlaystoreWithBundleName(DUA_IN_QURAN_BUNDLE_NAME);
            }
        });
    }

    private void setupLearnQuranLogoWithRootView(View rootView)
    {
        learnQuranLogo = rootView.findViewById(R.id.learnQuranLogo);
        learnQuranLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchAppOrPlaystoreWithBundleName(LEARN_QURAN_BUNDLE_NAME);
            }
        });
    }

    /**
     * Opens the installed app directly when possible; otherwise it sends the user to the same
     * package's store listing.
     */
    private void launchAppOrPlaystoreWithBundleName(String bundleName)
    {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity, which selects the store fallback.
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(bundleName);
        if (launchIntent == null)
        {
            launchPlaystoreWithBundleName(bundleName);
        }
        else
        {
            // The app's own launch intent starts it at its main screen.
            startActivity(launchIntent);
        }
    }

    private void launchPlaystoreWithBundleName(String bundleName)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The store link is a plain https URL, so a browser or the store app can open it.
        browserIntent.setData(Uri.parse(PLAYSTORE_URL_PREFIX + bundleName));
        startActivity(browserIntent);
    }

    private void setupQuranPrizeLogoWithRootView(View rootView)
    {
        quranPrizeLogo = rootView.findViewById(R.id.quranPrizeLogo);
        quranPrizeLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchQuranPrizeWebsite();
            }
        });
    }

    private void launchQuranPrizeWebsite()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(QURAN_PRIZE_URL));
        startActivity(browserIntent);
    }
}
