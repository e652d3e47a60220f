package com.bi.masjeed.mosques;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bi.masjeed.R;
import com.bi.masjeed.followedMosque.FollowedMosqueActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowedMosqueTest extends MosqueJobsSupport {

    @Test
    public void followedMosquesUnfollowOnlyWhenConfirmedMuteAndReloadAfterSearch() {
        user = signIn("ana@example.com", "Ana");
        follow(user.token, "1", "2");
        String budi = otherUser("budi@example.com", "Budi").token;
        follow(budi, "1", "2");
        FollowedMosqueActivity followed = start(FollowedMosqueActivity.class, null);
        ListView list = (ListView) followed.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) == 2);
        View first = row(list, 0);
        assertEquals("Masjid Al-Ikhlas", text(first, R.id.mosqueNameTextView));
        assertEquals("2 followers", text(first, R.id.followerNumberTextView));

        first.findViewById(R.id.followButton).performClick();
        Dialog ask = dialog();
        assertEquals("You will unfollow Masjid Al-Ikhlas", text(ask.getWindow().getDecorView(), R.id.contentTextView));
        press(ask, R.id.cancelButton);
        assertEquals(1, ((Mosque) list.getItemAtPosition(0)).isFollowing);
        first.findViewById(R.id.followButton).performClick();
        assertNotSame(ask, dialog());
        assertTrue(following(user.token, "1"));
        press(dialog(), R.id.okButton);
        waitFor(() -> !following(user.token, "1"));

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        View bell = row(list, 1).findViewById(R.id.notificationButton);
        bell.performClick();
        post(budi, "2", "Muted news");
        deliverPushes();
        assertEquals(0, shadowOf(notifications).size());
        bell.performClick();
        post(budi, "2", "Open news");
        deliverPushes();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Masjid Nurul Huda has a new post",
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(followed).clickMenuItem(R.id.action_search);
        Intent search = next(followed);
        assertEquals(NearbyMosqueActivity.class.getName(), search.getComponent().getClassName());
        follow(user.token, "3");
        shadowOf(followed).receiveResult(search, Activity.RESULT_CANCELED, null);
        waitFor(() -> rows(list) == 2 && "Masjid At-Taqwa".equals(((Mosque) list.getItemAtPosition(1)).name));
    }
}
