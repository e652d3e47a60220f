package com.bi.masjeed.mosques;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.models.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the mosque tests share: a signed-in user near the seed's first mosque, screens and dialogs. */
abstract class MosqueTestSupport extends AppTestSupport {

    /** The seed's first mosque, Masjid Al-Ikhlas, stands here. */
    static final double LAT = -6.2000, LNG = 106.8200;

    protected User user;

    protected void signInNearCity() {
        user = signIn("ana@example.com", "Ana");
        setLocation(LAT, LNG);
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle();
    }

    /** The info window the map shows over its view. */
    protected static TextView infoWindowOf(View map) {
        ViewGroup group = (ViewGroup) map;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) return (TextView) group.getChildAt(i);
        }
        throw new AssertionError("no info window");
    }
}
