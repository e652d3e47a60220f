/*
 * Builds the first about page. It inflates the layout, fills the version label from the installed
 * package's version name, and makes the logo open a website in the browser. onCreateView runs both
 * setup steps on the freshly inflated view before returning it, and the logo's click listener
 * leads to the browser launch.
 */
package com.bi.masjeed.about.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.masjeed.R;

public class FirstPageAboutFragment extends Fragment
{
    private static final String BADR_WEBSITE_URL = "http://studio.example";

    private View badrLogoImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_first_page_about, container, false);

        setupVersionTextViewWithRootView(rootView);
        setupBadrLogoWithRootView(rootView);

        return rootView;
    }

    private void setupVersionTextViewWithRootView(View rootView)
    {
        final TextView versionNumberTextView = (TextView) rootView.findViewById(R.id.versionNumberTextView);
        // Fallback label kept only if the package lookup below throws.
        String versionName = "Version 0.1.0";
        final Activity parentActivity = getActivity();

        try
        {
            // On success the label reads "Ver. " plus the installed versionName, e.g. "Ver. 1.2"
            // for versionName 1.2.
            versionName = "Ver. " + parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0).versionName;
        }
        catch (Exception exception)
        {

        }

        // Runs whether or not the lookup succeeded, so the label always shows one of the two
        // texts.
        versionNumberTextView.setText(versionName);
    }

    private void setupBadrLogoWithRootView(View rootView)
    {
        badrLogoImage = rootView.findViewById(R.id.logoBadrImage);
        badrLogoImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchBadrWebsite();
            }
        });
    }

    private void launchBadrWebsite()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // A view intent with an http URL is handled by whatever browser the user has.
        browserIntent.setData(Uri.parse(BADR_WEBSITE_URL));
        startActivity(browserIntent);
    }
}
