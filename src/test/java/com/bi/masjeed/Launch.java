package com.bi.masjeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.bi.masjeed.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): `mvn -q test -Dtest=Launch [-Daccount=..] [-Dlat=..] [-Dlng=..]`.
 * Plays the host's part: the API server replacement, a Google account and a location on the
 * device, LoginActivity started as the launcher starts it, then each screen the app opens by
 * itself, printed with its visible text, up to the one that waits for the user.
 */
public class Launch extends AppTestSupport {

    @Test
    public void launch() {
        addGoogleAccount(System.getProperty("account", "jamaah@example.com"));
        setLocation(Double.parseDouble(System.getProperty("lat", "-6.2012")), Double.parseDouble(System.getProperty("lng", "106.8193")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), LoginActivity.class);
        Activity screen = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        while (true) {
            Intent next = settle(screen);
            print(screen);
            if (next == null) break;
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, with the server's answers, until the screen starts another or rests. */
    private Intent settle(Activity screen) {
        String text = visibleText(screen, false);
        long restingSince = System.currentTimeMillis();
        for (long end = restingSince + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            String now = visibleText(screen, false);
            if (!now.equals(text)) {
                text = now;
                restingSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - restingSince > 3000) {
                return null;
            }
            sleep();
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(visibleText(screen, true));
    }

    /** The texts of the visible TextViews; with allRows, every row of a list, not only those on screen. */
    private static String visibleText(Activity screen, boolean allRows) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text, allRows);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text, boolean allRows) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (allRows && view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            Adapter rows = ((AbsListView) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) collect(rows.getView(i, null, (ViewGroup) view), text, true);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, allRows);
        }
    }
}
