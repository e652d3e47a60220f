/*
 * A toggle view whose on/off state is kept as a boolean in the default SharedPreferences under a
 * key the caller supplies, and shown by tinting its image and text children. onFinishInflate finds
 * the two children and paints the off tint; setPreferenceKey must come next, before activate,
 * deactivate or isActive, which all read or write under that key. activate and deactivate each
 * store the flag and retint together, so stored state and colors stay in step.
 */
package com.bi.masjeed.newPost.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bi.masjeed.R;

public class ShareButton extends LinearLayout {

    private ImageButton imageButton;
    private TextView textView;
    /**
     * Set only by setPreferenceKey; every read and write of the stored flag uses it.
     */
    private String preferenceKey;

    public ShareButton(Context context) {
        super(context);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageButton = (ImageButton) findViewById(R.id.buttonImage);
        textView = (TextView) findViewById(R.id.buttonText);

        // Default deactivate button
        initDeactivate();
    }

    public void setPreferenceKey(String key) {
        this.preferenceKey = key;

        // Restores the look saved for this key; activate or deactivate also writes that same value
        // back.
        if (this.isActive()) {
            activate();
        } else {
            deactivate();
        }
    }

    public void activate() {
        setActive(true);

        Context context = getContext();
        int imageColor = context.getResources().getColor(R.color.timeline_profile_name_color);
        imageButton.setColorFilter(imageColor);

        textView.setTextColor(imageColor);
    }

    public void deactivate() {
        setActive(false);

        Context context = getContext();
        int imageColor = context.getResources().getColor(R.color.post_menu_tint_color);
        imageButton.setColorFilter(imageColor);
        textView.setTextColor(imageColor);
    }

    private void setActive(boolean isActive) {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(preferenceKey, isActive);
        // commit writes synchronously, so an isActive call right after sees the new value.
        editor.commit();
    }

    public boolean isActive() {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A key never written reads as false, so a new key starts inactive.
        return mSettings.getBoolean(preferenceKey, false);
    }

    /**
     * Tints like deactivate but stores nothing, which lets it run from onFinishInflate before any
     * key is set.
     */
    public void initDeactivate() {
        Context context = getContext();
        int imageColor = context.getResources().getColor(R.color.post_menu_tint_color);
        imageButton.setColorFilter(imageColor);
        textView.setTextColor(imageColor);
    }

}
