package com.bi.masjeed.mosques;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.models.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the mosque job tests share: a signed-in user near the seed's first mosque, rows and dialogs. */
abstract class MosqueJobsSupport extends AppTestSupport {

    /** The seed's first mosque, Masjid Al-Ikhlas, stands here. */
    static final double LAT = -6.2000, LNG = 106.8200;

    protected User user;

    protected void signInNearCity() {
        user = signIn("ana@example.com", "Ana");
        setLocation(LAT, LNG);
    }

    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    protected Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The row at position as laid out on screen, scrolled into view. */
    protected View row(ListView list, int position) {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Rows of the list's own adapter, footer left out. */
    protected int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle();
    }

    /** Scrolls the list to its end and lets it come to rest, as a fling does. */
    protected void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) {
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    protected boolean following(String mosqueId) {
        return api("POST", "/api2/json/masjid/following", user.token).contains("\"id\":\"" + mosqueId + "\"");
    }

    protected void follow(String... mosqueIds) {
        for (String id : mosqueIds) api("POST", "/api2/json/masjid/follow/" + id, user.token);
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
