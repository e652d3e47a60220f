/*
 * Tests the post detail screen and its comments, reached the way a user does: from the first row
 * of a hashtag timeline, whose comment button yields the detail intent. The fields hold what setup
 * builds, namely the signed-in user, a second user, the post id, the timeline screen and that
 * intent. Tests feed the detail's result back to the timeline to check its row follows changes
 * made in the detail. They point BASE_URL at an unreachable path to force failed loads, and
 * comments reads the comment count straight from the server.
 */
package com.bi.masjeed.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bi.masjeed.R;
import com.bi.masjeed.hashtagTimeline.HashtagTimelineActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
import com.bi.masjeed.services.ServiceConstants;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's detail with its comments, opened from a timeline and returning to it. */
public class PostDetailTest extends PostTestSupport {

    /**
     * Filled by openTimeline, or by a test before openDetailFromTimeline; budi stays null in tests
     * that skip openTimeline.
     */
    private User me, budi;
    private String id;
    private HashtagTimelineActivity timeline;
    private Intent detailIntent;

    /** Budi's post with two comments, in the hashtag timeline, whose comment button gives the detail's intent. */
    private void openTimeline(String myComment) {
        me = signIn("ali@example.com", "Ali");
        budi = otherUser("budi@example.com", "Budi");
        // The post carries #malam so it shows in the timeline opened below. Its two comments, one
        // from each user, are posted in that order.
        id = post(budi.token, "1", "Tarawih #malam ini");
        api("POST", "/api2/json/comment/" + id, budi.token, "text", "first");
        api("POST", "/api2/json/comment/" + id, me.token, "text", myComment);
        openDetailFromTimeline();
    }

    /** The "#malam" timeline, whose first row's comment button gives the detail's intent. */
    private void openDetailFromTimeline() {
        timeline = Robolectric.buildActivity(HashtagTimelineActivity.class,
                new Intent(context(), HashtagTimelineActivity.class).putExtra("hashtagTextBundleKey", "malam")).setup().get();
        ListView list = (ListView) timeline.findViewById(R.id.listView);
        // Two rows means the single post has loaded, alongside one more row the list keeps.
        waitFor(() -> list.getCount() == 2);
        adapterRow(list, 0).findViewById(R.id.commentButton).performClick();
        // The click only starts the detail. The intent is captured here so tests can build the
        // detail screen from it.
        detailIntent = shadowOf(timeline).getNextStartedActivity();
    }

    private int comments() {
        // Counts comments on the server, independent of what the screen shows.
        return JsonParser.parseString(api("GET", "/api2/json/getcomment/" + id, me.token)).getAsJsonArray().size();
    }

    @Test
    public void commentsShowOldestFirstAndANewOneIsAddedAndReturned() {
        openTimeline("second");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        // Four rows: one before the comments, the two comments at 1 and 2 oldest first, and one
        // after them.
        waitFor(() -> list.getCount() == 4);
        View first = adapterRow(list, 1);
        assertEquals("Budi", text(first, R.id.profileNameTextView));
        assertEquals("first", text(first, R.id.contentTextView));
        // The time is matched loosely, since a minute may pass between posting and reading.
        assertTrue(text(first, R.id.postInfoTextView).trim().matches("now|1 min ago"));
        assertEquals("Ali", text(adapterRow(list, 2), R.id.profileNameTextView));
        // The avatar starts the commenter's profile with that user under UserBundleKey.
        first.findViewById(R.id.profileImage).performClick();
        assertEquals(budi.idUser, ((User) shadowOf(detail).getNextStartedActivity().getParcelableExtra("UserBundleKey")).idUser);

        EditText field = (EditText) detail.findViewById(R.id.commentEditText);
        // Submitting with the field empty must raise no dialog.
        detail.findViewById(R.id.submitButton).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        field.setText("Insya Allah");
        // The new comment lands at row 3, before the last row. The header count becomes 3 and the
        // server holds three comments.
        detail.findViewById(R.id.submitButton).performClick();
        waitFor(() -> list.getCount() == 5);
        assertEquals("Insya Allah", text(adapterRow(list, 3), R.id.contentTextView));
        assertEquals("3", text(detail.findViewById(android.R.id.content), R.id.commentNumber));
        assertEquals(3, comments());

        // Back finishes with the updated post as the result. Handed to the timeline as
        // RESULT_CANCELED, it still sets that row's comment count to 3.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        shadowOf(timeline).receiveResult(detailIntent, Activity.RESULT_CANCELED, shadowOf(detail).getResultIntent());
        assertEquals("3", text(adapterRow((ListView) timeline.findViewById(R.id.listView), 0), R.id.commentCountTextView));
    }

    @Test
    public void failedLoadReloadsFromTheFooter() {
        openTimeline("second");
        // An unreachable base URL makes the comment load fail and shows the reload button.
        // Restoring it before the click lets the retry fill the list.
        ServiceConstants.BASE_URL = server.baseUrl() + "/unreachable";
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();
        View reload = detail.findViewById(R.id.reloadButton);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);

        ServiceConstants.BASE_URL = server.baseUrl();
        reload.performClick();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 4);
    }

    @Test
    public void commentAfterAFailedLoadBringsTheWholeList() {
        openTimeline("second");
        // Same failed load, but recovery comes from sending a comment. Afterwards the list holds
        // both old comments plus the new one, five rows in all.
        ServiceConstants.BASE_URL = server.baseUrl() + "/unreachable";
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();
        waitFor(() -> detail.findViewById(R.id.reloadButton).getVisibility() == View.VISIBLE);

        ServiceConstants.BASE_URL = server.baseUrl();
        ((EditText) detail.findViewById(R.id.commentEditText)).setText("third");
        detail.findViewById(R.id.submitButton).performClick();
        ListView list = (ListView) detail.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 5);
        assertEquals("3", text(detail.findViewById(android.R.id.content), R.id.commentNumber));
    }

    @Test
    public void backWhileACommentIsSentStaysThenLeaves() {
        openTimeline("second");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();
        ((EditText) detail.findViewById(R.id.commentEditText)).setText("wait");
        detail.findViewById(R.id.submitButton).performClick();
        // While the comment is still being sent, the first back is held and a second one finishes
        // the screen.
        detail.onBackPressed();
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void headerActionsWorkAsInTheTimeline() {
        openTimeline("mine");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();
        View header = detail.findViewById(android.R.id.content);

        // The post info line starts the profile of the post's mosque, mosque 1.
        header.findViewById(R.id.postInfoTextView).performClick();
        Intent mosque = shadowOf(detail).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), mosque.getComponent().getClassName());
        assertEquals("1", ((Mosque) mosque.getParcelableExtra("mosqueBundleKey")).mosqueID);

        // The like count changes on the click itself; the server's rating is waited for.
        header.findViewById(R.id.loveButton).performClick();
        assertEquals("1", text(header, R.id.likeCountTextView));
        waitFor(() -> serverPost(me.token, "malam", id).get("rating").getAsInt() == 1);

        header.findViewById(R.id.shareButton).performClick();
        // The share text quotes the post and its mosque, then the app and a short link.
        assertEquals("\"Tarawih #malam ini at Masjid Al-Ikhlas\" via Masjeed App - bit.ly/example",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        header.findViewById(R.id.optionButton).performClick();
        // Item 0 of the options menu opens the report dialog. On another user's post the menu has
        // only that one item.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(report.isShowing());
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void pictureNotYetLoadedOpensNothingAndEditStillOpens() {
        me = signIn("ali@example.com", "Ali");
        id = post(me.token, "1", "mine #malam");
        openDetailFromTimeline();
        Post withPicture = detailIntent.getParcelableExtra("postBundleKey");
        // The post from the intent is changed to have a picture the detail has not loaded, so
        // tapping the image starts nothing, while item 1 still starts NewPostActivity.
        withPicture.type = "1";
        withPicture.attachment = id + ".jpg";
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                detailIntent.putExtra("postBundleKey", withPicture)).setup().get();

        detail.findViewById(R.id.contentImageView).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.optionButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        assertEquals(NewPostActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownPostDeletedFromTheDetailLeavesTheTimeline() {
        me = signIn("ali@example.com", "Ali");
        id = post(me.token, "1", "mine #malam");
        openDetailFromTimeline();
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, detailIntent).setup().get();

        detail.findViewById(R.id.optionButton).performClick();
        // Item 2 and OK delete the post. The detail finishes at once with the post marked deleted,
        // the timeline's count drops from two to one, and the server loses the post afterwards.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(((Post) shadowOf(detail).getResultIntent().getParcelableExtra("postBundleKey")).isDeleted);
        shadowOf(timeline).receiveResult(detailIntent, Activity.RESULT_CANCELED, shadowOf(detail).getResultIntent());
        assertEquals(1, ((ListView) timeline.findViewById(R.id.listView)).getCount());
        waitFor(() -> serverPost(me.token, "malam", id) == null);
    }
}
