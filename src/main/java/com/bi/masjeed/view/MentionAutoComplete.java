package com.bi.masjeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Suggests the adapter's mosques for a mention: only a token that starts with "@" is filtered,
 * on the text after the "@".
 */
public class MentionAutoComplete extends MultiAutoCompleteTextView {

    public MentionAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        if (start < end && text.charAt(start) == '@') {
            super.performFiltering(text, start + 1, end, keyCode);
        } else {
            dismissDropDown();
        }
    }
}
