/*
 * An ImageView subclass that adds no behavior of its own. Its three constructors only pass their
 * arguments to the matching ImageView constructors, so it draws exactly as an ImageView does.
 */
package com.bi.masjeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StaticRoundedImageView extends ImageView {

    public StaticRoundedImageView(Context context) {
        super(context);
    }

    public StaticRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
