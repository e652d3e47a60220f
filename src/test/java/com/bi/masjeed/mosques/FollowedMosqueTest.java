/*
 * Drives FollowedMosqueActivity with follows set up on the server beforehand. A second user's
 * follows raise follower counts, and that user's posts produce pushes to this device. The first
 * test covers unfollowing only after confirmation, muting one mosque's notifications, and
 * reloading after returning from search. The second checks that a row rebound to another mosque
 * ignores a picture that finishes loading for the first.
 */
package com.bi.masjeed.mosques;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;

import com.bi.masjeed.R;
import com.bi.masjeed.followedMosque.FollowedMosqueActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowedMosqueTest extends MosqueTestSupport {

    @Test
    public void followedMosquesUnfollowOnlyWhenConfirmedMuteAndReloadAfterSearch() {
        user = signIn("ana@example.com", "Ana");
        follow(user.token, "1", "2");
        String budi = otherUser("budi@example.com", "Budi").token;
        // Budi follows both mosques too, so Masjid Al-Ikhlas shows '2 followers'.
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
        // Cancel keeps the follow: the item's flag and the row's icon both stay as following.
        press(ask, R.id.cancelButton);
        assertEquals(1, ((Mosque) list.getItemAtPosition(0)).isFollowing);
        assertEquals(R.drawable.ic_check_following, icon(first));
        first.findViewById(R.id.followButton).performClick();
        // The second tap builds a new dialog instead of reusing the cancelled one.
        assertNotSame(ask, dialog());
        // The server keeps the follow until OK is pressed.
        assertTrue(following(user.token, "1"));
        press(dialog(), R.id.okButton);
        waitFor(() -> !following(user.token, "1"));
        // A row that showed a followed mosque, bound again to the unfollowed one.
        assertEquals(R.drawable.ic_add_following, icon(list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list)));

        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The bell on row 1, Masjid Nurul Huda, toggles muting. The first press mutes, so Budi's
        // post raises no notification; the second unmutes.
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
        // The follow is added while search is open; returning with RESULT_CANCELED still reloads
        // the list and picks it up.
        follow(user.token, "3");
        shadowOf(followed).receiveResult(search, Activity.RESULT_CANCELED, null);
        waitFor(() -> rows(list) == 2 && "Masjid At-Taqwa".equals(((Mosque) list.getItemAtPosition(1)).name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowBoundToAnotherMosqueIgnoresTheLatePictureOfTheFirst() throws IOException {
        user = signIn("ana@example.com", "Ana");
        follow(user.token, "1", "2");
        FollowedMosqueActivity followed = start(FollowedMosqueActivity.class, null);
        ListView list = (ListView) followed.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) == 2);
        // The picture is uploaded through requestEditMosque with empty callbacks; the test waits
        // on the server for the image instead.
        MosqueService.requestEditMosque((Mosque) list.getItemAtPosition(0), new File(pictureFile().getPath()), followed, new OnRequestCompleted() {
            @Override public void onRequestSuccess(String response) { }
            @Override public void onRequestFail(VolleyError error) { }
        });
        waitFor(() -> !mosque(user.token, "1").image.isEmpty());
        Mosque pictured = (Mosque) list.getItemAtPosition(0);
        // Giving the list's item the server image lets the adapter fetch it when the row is bound.
        pictured.image = mosque(user.token, "1").image;

        // The row is bound to mosque 1, starting its picture load, then rebound to mosque 2 before
        // that load ends.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        waitFor(() -> { settle(); return pictured.imageBitmap != null; });
        // The bitmap lands on mosque 1's object, but the recycled row must not show it.
        assertNotSame(pictured.imageBitmap, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.profileImage)).getDrawable()).getBitmap());
    }

    /**
     * The resource id the follow button's drawable was created from, which tells the following and
     * not-following icons apart.
     */
    private static int icon(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.followButton)).getDrawable()).getCreatedFromResId();
    }
}
