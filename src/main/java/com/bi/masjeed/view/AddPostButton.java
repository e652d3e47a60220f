/*
 * A floating action button from the materialdesign library whose default-properties hook is
 * overridden without calling super, so its only default is the add-post drawable as background.
 */
package com.bi.masjeed.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bi.masjeed.R;
import com.gc.materialdesign.views.ButtonFloat;

public class AddPostButton extends ButtonFloat {

    public AddPostButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setDefaultProperties() {
        setBackgroundResource(R.drawable.add_post_floating_button_background);
    }

}
