/*
 * Checks the notification list screen and the system notifications raised when pushes for likes,
 * comments, mosque posts and messages reach the app. Each test has the signed-in user and a second
 * user follow mosques, acts as the second user over the API, then delivers the queued pushes or
 * opens the list. Rows and notifications are checked by text, by icon resource and by the intent
 * their click or content intent starts. The flag read through NotificationListener is set by
 * delivered pushes and cleared by opening the list, and the profile toolbar's alert icon follows
 * it.
 */
package com.bi.masjeed.users;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.gcm.NotificationListener;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.notificationList.NotificationListActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
import com.bi.masjeed.userProfile.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification list, and pushes shown as system notifications. */
public class NotificationsTest extends AppTestSupport {

    private User me;
    private User ali;

    /** Signs in, follows the mosques and has Ali follow them too. */
    private void meAndAliFollow(String... mosqueIds) {
        me = signIn("me@example.com", "Me");
        ali = otherUser("ali@example.com", "Ali");
        for (String id : mosqueIds) {
            // Both users follow each mosque, so a post by the second user in it gives the first a
            // new-post notice.
            follow(me.token, id);
            follow(ali.token, id);
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads the intent saved in the notification's pending intent, which is the screen it opens
     * when tapped.
     */
    private Intent openedBy(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Compares constant states, which drawables loaded from the same resource share, so it tells
     * which resource an image shows without comparing pixels.
     */
    private boolean shows(ImageView image, int drawable) {
        return image.getDrawable().getConstantState() == image.getResources().getDrawable(drawable).getConstantState();
    }

    /**
     * A like, a comment, a mosque post and a message are made in that order, and the list shows
     * them reversed, each with its own text and icon; the mosque-post row shows the mosque's
     * default picture.
     */
    @Test
    public void listShowsEachKindNewestFirstAndOpensItsScreen() {
        meAndAliFollow("1");
        String mine = post(me.token, "1", "salam");
        api("GET", "/api2/json/like/" + mine, ali.token);
        api("POST", "/api2/json/comment/" + mine, ali.token, "text", "nice");
        post(ali.token, "1", "salam");
        api("POST", "/api2/json/message/send/" + me.idUser, ali.token, "text", "salam");
        deliverPushes();
        // Delivered pushes set the flag, and building the list screen clears it.
        assertTrue(NotificationListener.isHasNotfication(context()));

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        assertFalse(NotificationListener.isHasNotfication(context()));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Both the adapter count and the laid-out children must reach four, since the rows are
        // read through getChildAt.
        waitFor(() -> rows(list) == 4 && list.getChildCount() >= 4);
        String[] texts = {"Ali send you a message", "Masjid Al-Ikhlas has new post", "Ali has commented on your post", "Ali has liked your post"};
        int[] icons = {R.drawable.ic_send_message, R.drawable.ic_create_masjeed, R.drawable.ic_comment, R.drawable.ic_love};
        for (int row = 0; row < 4; row++) {
            View view = list.getChildAt(row);
            assertEquals(texts[row], ((TextView) view.findViewById(R.id.messageTextView)).getText().toString());
            assertTrue(shows((ImageView) view.findViewById(R.id.notificationIconImage), icons[row]));
        }
        assertTrue(shows((ImageView) list.getChildAt(1).findViewById(R.id.profileImage), R.drawable.deafult_foto_profile_masjid));

        // The like row opens its post with the signed-in user as author, and its text is unchanged
        // after the click.
        list.getChildAt(3).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        Post liked = detail.getParcelableExtra("postBundleKey");
        assertEquals(mine, liked.postID);
        assertEquals(me.idUser, liked.user.idUser);
        assertEquals(texts[3], text(adapterRow(list, 3), R.id.messageTextView));
        list.getChildAt(1).performClick();
        assertEquals(PostDetailActivity.class.getName(), started(activity));
        list.getChildAt(0).performClick();
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(ali.idUser, ((User) conversation.getParcelableExtra("UserBundleKey")).idUser);

        // The picture opens whoever acted: on a user's row the user's profile, on the mosque-post
        // row the mosque's profile.
        list.getChildAt(2).findViewById(R.id.profileImage).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ali.idUser, ((User) profile.getParcelableExtra("UserBundleKey")).idUser);
        list.getChildAt(1).findViewById(R.id.profileImage).performClick();
        Intent mosque = shadowOf(activity).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), mosque.getComponent().getClassName());
        assertEquals("1", ((Mosque) mosque.getParcelableExtra("mosqueBundleKey")).mosqueID);
    }

    @Test
    public void rowPicturesShowThoughMemoryIsCollectedWhileTheyLoad() throws IOException {
        meAndAliFollow("1");
        // Uploads give the second user an avatar and mosque 1 a picture, so neither row should
        // keep its default image.
        upload("/api2/json/profile/edit", ali.token, "avatar");
        upload("/api2/json/masjid/edit/1", ali.token, "image");
        api("GET", "/api2/json/like/" + post(me.token, "1", "salam"), ali.token);
        post(ali.token, "1", "salam");

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> rows(list) == 2 && list.getChildCount() >= 2);
        ImageView mosque = (ImageView) list.getChildAt(0).findViewById(R.id.profileImage);
        ImageView avatar = (ImageView) list.getChildAt(1).findViewById(R.id.profileImage);
        // Memory is collected while the pictures load; the test passes once both rows show
        // something other than their defaults.
        System.gc();
        waitFor(() -> {
            settle();
            return !shows(mosque, R.drawable.deafult_foto_profile_masjid) && !shows(avatar, R.drawable.deafult_foto_profile_user);
        });
    }

    /**
     * Pushes raise a single system notification: after the like and then the message there is
     * still one, and each content intent opens its screen.
     */
    @Test
    public void pushesShowOneSystemNotificationThatOpensTheirScreen() {
        meAndAliFollow("1");
        String mine = post(me.token, "1", "salam");
        Intent ownProfile = new Intent(context(), UserProfileActivity.class).putExtra("UserBundleKey", me);
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, ownProfile).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert item is found in the toolbar menu by id; its icon's resource id shows whether
        // the unread state is drawn.
        MenuItem alert = ((Toolbar) controller.get().findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_notification_alert);
        assertEquals(R.drawable.ic_notification, shadowOf(alert.getIcon()).getCreatedFromResId());

        api("GET", "/api2/json/like/" + mine, ali.token);
        // The push is delivered while the activity is paused, and resume redraws the icon in its
        // alert form.
        controller.pause();
        deliverPushes();
        controller.resume();
        assertEquals(R.drawable.ic_notification_alert, shadowOf(alert.getIcon()).getCreatedFromResId());
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Masjeed", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ali liked your post", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationListActivity.class.getName(), openedBy(shown.get(0)).getComponent().getClassName());
        // Opening the list from the menu resets the icon to the plain one.
        shadowOf(controller.get()).clickMenuItem(R.id.action_notification_alert);
        assertEquals(NotificationListActivity.class.getName(), started(controller.get()));
        assertEquals(R.drawable.ic_notification, shadowOf(alert.getIcon()).getCreatedFromResId());

        api("POST", "/api2/json/message/send/" + me.idUser, ali.token, "text", "salam");
        deliverPushes();
        shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ali: salam", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's saved intent alone is enough to build the conversation with the
        // sender, whose one message then loads.
        MessageListActivity conversation = Robolectric.buildActivity(MessageListActivity.class, openedBy(shown.get(0))).setup().get();
        assertEquals("Ali", conversation.getSupportActionBar().getTitle().toString());
        ListView messages = (ListView) conversation.findViewById(R.id.messageListView);
        waitFor(() -> rows(messages) == 1);
    }
}
