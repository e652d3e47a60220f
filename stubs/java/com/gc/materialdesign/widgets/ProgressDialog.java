/*
 * Stand-in for com.gc.materialdesign.widgets.ProgressDialog of the MaterialDesignLibrary widget
 * library, which no package registry serves: a dialog with a spinner and a text. Its content is
 * the app's layout materialdesign_progress_dialog, whose root (dialog_rootView) and text (title)
 * the app looks up.
 */
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bi.masjeed.R;

public class ProgressDialog extends Dialog {

    private String title;
    private Integer progressColor;

    public ProgressDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    public ProgressDialog(Context context, String title, int progressColor) {
        this(context, title);
        this.progressColor = progressColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.materialdesign_progress_dialog);

        ((TextView) findViewById(R.id.title)).setText(title);
        if (progressColor != null) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.materialdesign_progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
