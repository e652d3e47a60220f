package com.bi.masjeed.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView that layouts can declare.
 */
public class VolleyImageView extends NetworkImageView {

    public VolleyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
