/*
 * Wraps the materialdesign progress dialog to add an adjustable title size and a root view that
 * does not consume touches. Callers store a size with setTextSize before the dialog is created,
 * and onCreate applies it. Callers use showDialog rather than show, because it also replaces the
 * root view's touch listener after showing.
 */
package com.bi.masjeed.view;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.gc.materialdesign.widgets.ProgressDialog;

public class RequestProgressDialog extends ProgressDialog {

    /**
     * Title size in sp, waiting to be applied in onCreate; it stays zero unless setTextSize is
     * called.
     */
    private float textSize;

    public RequestProgressDialog(Context context, String text) {
        super(context, text);
    }

    public RequestProgressDialog(Context context, String text, int color) {
        super(context, text, color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero or negative size counts as unset and keeps the library's own title size.
        if (textSize > 0) {
            setTitleSize(textSize);
        }
    }

    public void showDialog() {
        // The root view is looked up after show, so the dialog's content is in place when
        // findViewById runs.
        super.show();
        RelativeLayout progressRootView = (RelativeLayout) findViewById(R.id.dialog_rootView);
        // Replace the root view's touch handling so touches are not consumed
        progressRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false reports the touch as unhandled.
                return false;
            }
        });
    }

    /**
     * Looks up the title by id on each call, so it works only once the dialog's layout exists;
     * setTextSize stores the value for onCreate instead.
     */
    public void setTitleSize(float size) {
        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
