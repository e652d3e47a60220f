/*
 * Drives CurrentUserProfileActivity, the home screen, against the test server. Each test signs in,
 * seeds follows and posts through the api helpers, and opens the screen through an
 * ActivityController. It then clicks views and menu items and checks the intents started, through
 * the shadow activity. Child screens such as new post and post detail are built from the intents
 * home started, and their results are handed back with receiveResult. Loads run asynchronously, so
 * checks wait with waitFor or idle the main looper; the fields carry state between a test and its
 * helpers.
 */
package com.bi.masjeed.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.about.AboutActivity;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.editUserProfile.EditUserProfileActivity;
import com.bi.masjeed.followedMosque.FollowedMosqueActivity;
import com.bi.masjeed.hashtagTimeline.HashtagTimelineActivity;
import com.bi.masjeed.inviteFriend.InviteEmailActivity;
import com.bi.masjeed.inviteFriend.inviteSMS.InviteSMSActivity;
import com.bi.masjeed.message.inbox.InboxActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.notificationList.NotificationListActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
import com.bi.masjeed.services.ServiceConstants;
import com.bi.masjeed.services.ServiceManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's header, menu and buttons, and its two tabs. */
public class HomeTest extends AppTestSupport {

    /**
     * Signed-in user of the current test, set by the tests that need its id or token.
     */
    private User me;
    /**
     * Kept so tests can pause, resume, recreate or destroy the screen; open must run before any
     * helper that reads home.
     */
    private ActivityController<CurrentUserProfileActivity> controller;
    private CurrentUserProfileActivity home;

    private void open() {
        controller = Robolectric.buildActivity(CurrentUserProfileActivity.class).setup();
        home = controller.get();
    }

    /**
     * Returns the resource id the notification item's icon was created from, which tells the plain
     * icon from the alert icon.
     */
    private int notificationIcon() {
        Toolbar bar = (Toolbar) home.findViewById(R.id.Mytoolbar);
        return shadowOf(bar.getMenu().findItem(R.id.action_notification_alert).getIcon()).getCreatedFromResId();
    }

    private ListView timeline() {
        return (ListView) home.findViewById(R.id.listView);
    }

    private TimeLineAdapter posts() {
        // The list's adapter is a HeaderViewListAdapter; unwrapping it reaches the posts, so
        // counts here leave out the footer row.
        return (TimeLineAdapter) ((HeaderViewListAdapter) timeline().getAdapter()).getWrappedAdapter();
    }

    private String firstText() {
        // An empty string when there are no posts, so waitFor conditions can call it before the
        // first page arrives.
        return posts().getCount() == 0 ? "" : ((Post) posts().getItem(0)).text;
    }

    @Test
    public void headerMenuAndButtonsOpenTheirScreens() {
        me = signIn("ali@example.com", "Ali");
        open();
        TextView name = (TextView) home.findViewById(R.id.userNameTextView);
        assertEquals("Ali", name.getText().toString());
        name.performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The user travels as a parcelable under UserBundleKey; only its id is compared.
        assertEquals(me.idUser, ((User) profile.getParcelableExtra("UserBundleKey")).idUser);
        home.findViewById(R.id.dynamicUserImageView).performClick();
        assertEquals(UserProfileActivity.class.getName(), started(home));

        int[] items = {R.id.action_edit_profile, R.id.action_edit_following, R.id.action_message,
                R.id.action_nearby_mosque, R.id.action_about};
        Class<?>[] screens = {EditUserProfileActivity.class, FollowedMosqueActivity.class, InboxActivity.class,
                NearbyMosqueActivity.class, AboutActivity.class};
        // Each menu item is paired by index with the screen it must start, so both arrays must
        // keep the same length and order.
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), started(home));
        }

        // A push makes the notification icon show the alert; opening the list clears it.
        assertEquals(R.drawable.ic_notification, notificationIcon());
        User other = otherUser("cici@example.com", "Cici");
        // Another user sends a message to the signed-in one and deliverPushes hands the push over;
        // the screen is paused and resumed before the icon is read again.
        api("POST", "/api2/json/message/send/" + me.idUser, other.token, "text", "salam");
        deliverPushes();
        controller.pause().resume();
        assertEquals(R.drawable.ic_notification_alert, notificationIcon());
        shadowOf(home).clickMenuItem(R.id.action_notification_alert);
        assertEquals(NotificationListActivity.class.getName(), started(home));
        assertEquals(R.drawable.ic_notification, notificationIcon());

        shadowOf(home).clickMenuItem(R.id.action_invite);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals("Invite friend by : ", ((TextView) invite.findViewById(R.id.invite_title)).getText().toString());
        invite.findViewById(R.id.emailButton).performClick();
        assertEquals(InviteEmailActivity.class.getName(), started(home));
        shadowOf(home).clickMenuItem(R.id.action_invite);
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_button).performClick();
        assertEquals(InviteSMSActivity.class.getName(), started(home));

        // The main button fans out the other two; add mosque opens the nearby screen.
        View addMosque = home.findViewById(R.id.adddMosqueButton);
        // Positions are read with getY before and one simulated second after the click; the
        // add-mosque button must end 300 pixels higher, within 1.
        float closedY = addMosque.getY();
        home.findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(closedY - 300, addMosque.getY(), 1);
        addMosque.performClick();
        // Add mosque starts its screen for a result, so the intent is read from the for-result
        // queue; a second later the button is back at closedY.
        assertEquals(NearbyMosqueActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(closedY, addMosque.getY(), 1);

        // Add post opens the new-post screen, and the post it sends comes back on top of the timeline.
        follow(me.token, "1");
        home.findViewById(R.id.addButton).performClick();
        home.findViewById(R.id.addPostButton).performClick();
        ShadowActivity.IntentForResult newPost = shadowOf(home).getNextStartedActivityForResult();
        NewPostActivity writer = Robolectric.buildActivity(NewPostActivity.class, newPost.intent).setup().get();
        waitFor(() -> User.getSharedUser(writer).getFollowedMosque().size() == 1);
        writer.findViewById(R.id.chooseMoqueButton).performClick();
        // Item 0 of the chooser dialog is that single followed mosque.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((TextView) writer.findViewById(R.id.autoCompleteTextView)).setText("first post");
        shadowOf(writer).clickMenuItem(R.id.action_submit);
        waitFor(writer::isFinishing);
        // The writer's result code and intent are handed to home, and the posted text must then be
        // in the first row.
        shadowOf(home).receiveResult(newPost.intent, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        assertTrue(firstText().contains("first post"));
    }

    @Test
    public void withoutNicknameTheHeaderShowsTheEmailName() {
        signIn("dewi@example.com", "");
        open();
        assertEquals("dewi", ((TextView) home.findViewById(R.id.userNameTextView)).getText().toString());
    }

    @Test
    public void timelineLoadsPagesRefreshesAndTakesBackChangedPosts() {
        me = signIn("ali@example.com", "Ali");
        User other = otherUser("cici@example.com", "Cici");
        follow(me.token, "1");
        follow(other.token, "1", "2");
        post(other.token, "2", "not followed");
        // Ten posts go to mosque 1 and one to mosque 2, which the signed-in user doesn't follow;
        // the first page must hold 8 of the ten, newest first.
        for (int i = 1; i <= 10; i++) post(other.token, "1", "post " + i + " #salam");
        open();
        waitFor(() -> posts().getCount() == 8);
        assertEquals("post 10 #salam", firstText());

        // A row is built directly through the adapter; the hashtag in its text must carry a
        // URLSpan with the com.bi.hashtag scheme.
        View row = posts().getView(0, null, timeline());
        assertEquals("Cici", ((TextView) row.findViewById(R.id.profileNameTextView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.postInfoTextView)).getText().toString().startsWith("at Masjid Al-Ikhlas - "));
        Spanned content = (Spanned) ((TextView) row.findViewById(R.id.contentTextView)).getText();
        assertEquals("com.bi.hashtag://salam", content.getSpans(0, content.length(), URLSpan.class)[0].getURL());
        assertEquals("0", ((TextView) row.findViewById(R.id.likeCountTextView)).getText().toString());
        // The footer stays visible while more pages may follow.
        assertEquals(View.VISIBLE, footer().getVisibility());

        // Scrolling to the end loads the rest, without repeats, and the footer goes.
        ListView list = timeline();
        // After scrolling to the end the count must reach exactly 10, and the 10 postIDs must all
        // differ, so no post from page one came back twice.
        scrollToEnd(list);
        waitFor(() -> posts().getCount() == 10);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 10; i++) ids.add(((Post) posts().getItem(i)).postID);
        assertEquals(10, ids.size());
        assertEquals(View.GONE, footer().getVisibility());

        // The header went up with the list, and stays in step on the Popular tab.
        View header = home.findViewById(R.id.header);
        // The scroll moved the header up, so its translation is negative; on tab 1 it must keep
        // that value, and that tab's scrollview must be scrolled by the same amount, e.g.
        // translationY -120 gives scrollY 120.
        float headerY = header.getTranslationY();
        assertTrue(headerY < 0);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(headerY, header.getTranslationY(), 1);
        assertEquals(-headerY, home.findViewById(R.id.scrollview).getScrollY(), 1);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Pull to refresh shows a new post on top.
        post(me.token, "1", "post 11");
        // The new post is on the server but must show only after the pull, on top.
        pullToRefresh(home.findViewById(R.id.swipeLayout));
        waitFor(() -> "post 11".equals(firstText()));

        // A post commented on in its detail screen comes back updated, and one deleted there goes.
        api("POST", "/api2/json/comment/" + ((Post) posts().getItem(0)).postID, other.token, "text", "amin");
        PostDetailActivity detail = openDetail();
        detail.onBackPressed();
        takeResult(detail);
        assertEquals(1, ((Post) posts().getItem(0)).commentCount);

        detail = openDetail();
        detail.findViewById(R.id.optionButton).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Option item 2, confirmed with okButton, deletes the post; after the result the top row
        // must again be post 10.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().getItem(2));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okButton).performClick();
        takeResult(detail);
        assertEquals("post 10 #salam", firstText());
    }

    @Test
    public void afterRecreationANewPostStillComesOnTopOfTheTimeline() {
        me = signIn("ali@example.com", "Ali");
        follow(me.token, "1");
        post(me.token, "1", "first");
        open();
        waitFor(() -> "first".equals(firstText()));
        // recreate makes a new activity instance, so home is read again from the controller, and
        // settle runs before the add button is used.
        controller.recreate();
        home = controller.get();
        settle();
        home.findViewById(R.id.addPostButton).performClick();
        Intent newPost = shadowOf(home).getNextStartedActivityForResult().intent;
        post(me.token, "1", "second");
        // The newest mosque 1 post is fetched from the server and handed back as the RESULT_OK
        // extra postBundleKey without building the new-post screen; the recreated home must still
        // put it on top.
        Post second = new Gson().fromJson(api("POST", "/api2/json/timeline/masjid/1", me.token), Post[].class)[0];
        shadowOf(home).receiveResult(newPost, Activity.RESULT_OK, new Intent().putExtra("postBundleKey", second));
        assertEquals("second", firstText());
    }

    @Test
    public void leavingBeforeTheAnswersComeIsQuiet() {
        me = signIn("ali@example.com", "Ali");
        // The answers wait in the app's queue until the screen is gone.
        RequestQueue queue = new ServiceManager(context()).getRequestQueue();
        // Stopping the shared queue holds the screen's requests until after destroy; the test
        // passes once mCurrentRequests is empty and no callback on the destroyed screen throws.
        queue.stop();
        open();
        controller.pause().stop().destroy();
        queue.start();
        waitFor(() -> ((Set<?>) ReflectionHelpers.getField(queue, "mCurrentRequests")).isEmpty());
    }

    private View footer() {
        ListView list = timeline();
        // HeaderViewListAdapter counts footers after the posts, so the last item is the footer
        // row.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    @Test
    public void popularTabListsMosquesHashtagsAndNearbyOnes() {
        me = signIn("ali@example.com", "Ali");
        User other = otherUser("cici@example.com", "Cici");
        follow(me.token, "3");
        follow(other.token, "3");
        post(other.token, "3", "#salam one");
        post(other.token, "3", "#salam two #jumat");
        setLocation(-6.2005, 106.8200);
        open();
        ViewGroup mosques = (ViewGroup) home.findViewById(R.id.popularMosqueContainer);
        ViewGroup tags = (ViewGroup) home.findViewById(R.id.popularHashtagContainer);
        ViewGroup nearby = (ViewGroup) home.findViewById(R.id.nearbyMosqueContainer);
        // Each list's first child is its loading view.
        waitFor(() -> mosques.getChildCount() == 11 && tags.getChildCount() == 3 && nearby.getChildCount() == 6);

        View top = mosques.getChildAt(1);
        assertEquals("Masjid At-Taqwa", ((TextView) top.findViewById(R.id.mosqueNameTextView)).getText().toString());
        // Both users follow mosque 3, so it leads the popular list with 2 jamaah.
        assertEquals("2 jamaah", ((TextView) top.findViewById(R.id.followerNumberTextView)).getText().toString());
        assertEquals("Jakarta Selatan, DKI Jakarta, Indonesia", ((TextView) top.findViewById(R.id.addressTextView)).getText().toString());
        // Hashtags are listed by post count, salam in two posts and jumat in one, and the text is
        // singular for one post.
        assertEquals(" - 2 posts", ((TextView) tags.getChildAt(1).findViewById(R.id.numberOfPostTextView)).getText().toString());
        assertEquals(" - 1 post", ((TextView) tags.getChildAt(2).findViewById(R.id.numberOfPostTextView)).getText().toString());
        // Nearby names carry the distance in whole meters from the location set above.
        assertTrue(((TextView) nearby.getChildAt(1).findViewById(R.id.mosqueNameTextView)).getText().toString()
                .matches("Masjid Al-Ikhlas \\(\\d+ meters\\)"));
        assertEquals(View.GONE, home.findViewById(R.id.popularMosqueLoadingView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.hashtagLoadingContainer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nearbyMosqueLoadingView).getVisibility());

        top.performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The mosque travels as a parcelable under mosqueBundleKey and must be mosque 3.
        assertEquals("3", ((Mosque) profile.getParcelableExtra("mosqueBundleKey")).mosqueID);
        nearby.getChildAt(1).performClick();
        assertEquals(MosqueProfileActivity.class.getName(), started(home));
        tags.getChildAt(1).performClick();
        Intent hashtag = shadowOf(home).getNextStartedActivity();
        assertEquals(HashtagTimelineActivity.class.getName(), hashtag.getComponent().getClassName());
        assertTrue(hashtag.getStringExtra("hashtagTextBundleKey").contains("salam"));
    }

    @Test
    public void withLocationOffPopularTabOffersToActivateIt() {
        signIn("ali@example.com", "Ali");
        locationOff();
        open();
        View activate = home.findViewById(R.id.activateLocationButton);
        assertEquals(View.VISIBLE, activate.getVisibility());
        activate.performClick();
        // The activate button must open the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(home));
    }

    @Test
    public void failedLoadsOfferReloadOnBothTabs() {
        me = signIn("ali@example.com", "Ali");
        follow(me.token, "1");
        post(me.token, "1", "salam");
        setLocation(-6.2005, 106.8200);
        // Pointing BASE_URL at a path the server doesn't serve makes every load fail; then each of
        // the four reload buttons must become visible.
        ServiceConstants.BASE_URL = server.baseUrl() + "/unreachable";
        open();
        View[] reloads = {footer().findViewById(R.id.reloadButton), home.findViewById(R.id.popularMosqueReloadButton),
                home.findViewById(R.id.popularHashtagReloadButton),
                home.findViewById(R.id.nearbyMosqueLoadingView).findViewById(R.id.reloadButton)};
        waitFor(() -> {
            for (View reload : reloads) if (reload.getVisibility() != View.VISIBLE) return false;
            return true;
        });

        // BASE_URL is restored before the taps so each reload reaches the server again.
        ServiceConstants.BASE_URL = server.baseUrl();
        for (View reload : reloads) reload.performClick();
        // The nearby reload is offered from onResume while the first request may still run, and a
        // tap then is ignored: tap again whenever it shows, as a user would.
        waitFor(() -> {
            if (reloads[3].getVisibility() == View.VISIBLE) reloads[3].performClick();
            return "salam".equals(firstText())
                    && ((ViewGroup) home.findViewById(R.id.popularMosqueContainer)).getChildCount() == 11
                    && home.findViewById(R.id.hashtagLoadingContainer).getVisibility() == View.GONE
                    && ((ViewGroup) home.findViewById(R.id.nearbyMosqueContainer)).getChildCount() == 6;
        });
    }

    /**
     * Set by openDetail and read by takeResult, so takeResult must follow an openDetail in the
     * same test.
     */
    private ShadowActivity.IntentForResult detailStart;

    private PostDetailActivity openDetail() {
        // The comment button of a freshly built first row starts PostDetailActivity for a result;
        // the screen is built from that intent, and waitFor holds until it shows one comment.
        posts().getView(0, null, timeline()).findViewById(R.id.commentButton).performClick();
        detailStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PostDetailActivity.class.getName(), detailStart.intent.getComponent().getClassName());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailStart.intent).setup().get();
        waitFor(() -> "1".equals(((TextView) detail.findViewById(R.id.commentNumber)).getText().toString()));
        return detail;
    }

    private void takeResult(Activity detail) {
        // The detail must have finished itself before its result code and intent go back to home
        // with the original request intent.
        assertTrue(detail.isFinishing());
        shadowOf(home).receiveResult(detailStart.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }
}
