/*
 * Stand-in for com.gc.materialdesign.views.ProgressBarCircularIndeterminate of the
 * MaterialDesignLibrary widget library, which no package registry serves: a spinner declared in
 * layouts, here the platform's indeterminate circular ProgressBar.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
