/*
 * Shows one block of text in a fragment and keeps it when the fragment is re-created. newInstance
 * puts the text in the arguments, onCreateView picks it from memory, the arguments or the saved
 * state, setTextInfo replaces it later, and onSaveInstanceState writes the current text back under
 * the same key. The content field is the one value that all these paths read and update.
 */
package com.bi.masjeed.mosqueProfile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.masjeed.R;

public class MosqueProfileInfoFragment extends Fragment
{
    private static final String CONTENT_KEY = "contentkey";

    private String content;

    private TextView contentTextView;

    public MosqueProfileInfoFragment() {
    }

    /**
     * Puts the text in the arguments rather than a field, because the system rebuilds a re-created
     * fragment with the same arguments through the empty constructor.
     */
    public static MosqueProfileInfoFragment newInstance(String text) {
        MosqueProfileInfoFragment f = new MosqueProfileInfoFragment();
        Bundle b = new Bundle();
        b.putString(CONTENT_KEY, text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mosque_info, container, false);
        contentTextView = (TextView) rootView.findViewById(R.id.contentTextView);

        // Checks the text set in memory first, then the arguments, then the saved state. Saved
        // state wins over the arguments, since it holds any text set after them.
        if (content != null) {
            contentTextView.setText(content);
        } else if (getArguments() != null && savedInstanceState == null) {
            // The text is kept in the field as well, so onSaveInstanceState and later view
            // creations can reuse it.
            this.content = getArguments().getString(CONTENT_KEY);
            contentTextView.setText(getArguments().getString(CONTENT_KEY));
        } else if (savedInstanceState != null){
            this.content = savedInstanceState.getString(CONTENT_KEY);
            contentTextView.setText(savedInstanceState.getString(CONTENT_KEY));
        }

        return rootView;
    }

    /**
     * Call only after onCreateView; before that contentTextView is still null and setText would
     * fail.
     */
    public void setTextInfo(String info) {
        this.content = info;
        contentTextView.setText(info);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the arguments, and stores content even when it is null.
        outState.putString(CONTENT_KEY, content);
        super.onSaveInstanceState(outState);
    }
}
