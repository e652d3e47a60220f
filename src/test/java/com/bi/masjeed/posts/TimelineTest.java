/*
 * Drives the hashtag timeline screen through Robolectric against the test server, checking each
 * row control by the intent it starts or by the state it leaves on the server. Posts are made over
 * the API first, then the activity is built with the tag extra, and the test waits until the list
 * holds the expected rows plus one footer row. Popup menus and dialogs are read through
 * Robolectric's latest-popup and latest-dialog shadows, so each must be read right after the click
 * that opens it. The last two tests call the adapter's static date and markup helpers directly,
 * with no activity.
 */
package com.bi.masjeed.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.hashtagTimeline.HashtagTimelineActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.photoViewer.PhotoViewerActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
import com.bi.masjeed.services.PostService;
import com.bi.masjeed.userProfile.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A timeline row's actions, the hashtag timeline, the photo viewer, and their rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest extends PostTestSupport {

    /**
     * Builds and sets up the activity from any intent, then waits until the list count is rows +
     * 1, the extra item being the loading footer; for one post the count waited for is 2. A wrong
     * row count leaves the wait on a count that never comes.
     */
    private HashtagTimelineActivity open(Intent intent, int rows) {
        HashtagTimelineActivity activity = Robolectric.buildActivity(HashtagTimelineActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == rows + 1);
        return activity;
    }

    /**
     * Puts the tag in the "hashtagTextBundleKey" extra; the tests pass it both with and without
     * the leading '#', and both forms find the tagged posts.
     */
    private HashtagTimelineActivity openTag(String tag, int rows) {
        return open(new Intent(context(), HashtagTimelineActivity.class).putExtra("hashtagTextBundleKey", tag), rows);
    }

    /**
     * Clicks the row's spinner view to open its popup, then fires the item by id on whichever
     * popup Robolectric recorded last; in these tests item 0 reports, 1 edits and 2 deletes.
     */
    private void chooseMenu(View row, int itemId) {
        row.findViewById(R.id.postSpinner).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Checks that the like button toggles both the shown count and the server's rating, and that
     * the comment, share, name, picture and place controls start their screens with the post, the
     * author or the mosque as a parcelable extra.
     */
    @Test
    public void rowActionsLikeAndOpenWhatTheyShow() {
        User me = signIn("ali@example.com", "Ali");
        User budi = otherUser("budi@example.com", "Budi");
        // The post text holds a hashtag, bold markup and a mosque link, so the share text and the
        // link spans below have one of each to check.
        String id = post(budi.token, "1", "<p>Kajian <b>rutin</b> #fiqih with <a href=\"com.bi.mosque://2\">Masjid Nurul Huda</a></p>");
        HashtagTimelineActivity activity = openTag("#fiqih", 1);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        View row = adapterRow(list, 0);

        // The count on screen changes at once on click, while the server's rating is only polled
        // for afterwards, so the shown value does not wait for the request.
        row.findViewById(R.id.loveButton).performClick();
        assertEquals("1", text(row, R.id.likeCountTextView));
        waitFor(() -> serverPost(me.token, "fiqih", id).get("rating").getAsInt() == 1);
        // A second click on the same button undoes the like: the shown count and the server's
        // rating both return to 0.
        row.findViewById(R.id.loveButton).performClick();
        assertEquals("0", text(row, R.id.likeCountTextView));
        waitFor(() -> serverPost(me.token, "fiqih", id).get("rating").getAsInt() == 0);

        row.findViewById(R.id.commentButton).performClick();
        // Each getNextStartedActivity call takes the oldest recorded start, so every click must be
        // followed by its own read or later asserts see the wrong intent.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, ((Post) detail.getParcelableExtra("postBundleKey")).postID);

        row.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the post text with its markup stripped and the link shown by its
        // label, quoted, then "at" with the mosque name and a fixed suffix.
        assertEquals("\"Kajian rutin #fiqih with Masjid Nurul Huda at Masjid Al-Ikhlas\" via Masjeed App - bit.ly/example",
                share.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.profileNameTextView).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(budi.idUser, ((User) profile.getParcelableExtra("UserBundleKey")).idUser);
        row.findViewById(R.id.profileImage).performClick();
        assertEquals(budi.idUser, ((User) shadowOf(activity).getNextStartedActivity().getParcelableExtra("UserBundleKey")).idUser);

        // The info line starts with "at " and the mosque name, then a separator and further text
        // not checked here.
        assertTrue(text(row, R.id.postInfoTextView).startsWith("at Masjid Al-Ikhlas - "));
        row.findViewById(R.id.postInfoTextView).performClick();
        Intent mosque = shadowOf(activity).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), mosque.getComponent().getClassName());
        assertEquals("1", ((Mosque) mosque.getParcelableExtra("mosqueBundleKey")).mosqueID);

        // The links in the text reach the hashtag timeline and the mosque profile.
        TextView content = (TextView) row.findViewById(R.id.contentTextView);
        // Spans come back in text order, so the hashtag link is first and the mosque link second.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        Intent tagLink = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bi.hashtag://fiqih", tagLink.getDataString());
        // Resolving through the package manager checks that the manifest maps the custom scheme to
        // the hashtag screen, not only that some intent was fired.
        assertEquals(HashtagTimelineActivity.class.getName(), activity.getPackageManager().resolveActivity(tagLink, 0).activityInfo.name);
        links[1].onClick(content);
        Intent mosqueLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), activity.getPackageManager().resolveActivity(mosqueLink, 0).activityInfo.name);

        // The hashtag timeline opened from the link shows the tag's posts under the tag.
        HashtagTimelineActivity tagTimeline = open(tagLink, 1);
        // The title is the bare tag taken from the link's address, without the '#' the post text
        // shows.
        assertEquals("fiqih", tagTimeline.getSupportActionBar().getTitle().toString());
        // So does a link that carries nothing but its address.
        tagTimeline = open(new Intent(Intent.ACTION_VIEW, tagLink.getData()), 1);
        assertEquals("fiqih", tagTimeline.getSupportActionBar().getTitle().toString());
    }

    /**
     * One post by each user carries the same tag; rows come newest first, so row 0 is the other
     * user's post and row 1 is the signed-in user's own.
     */
    @Test
    public void rowMenuReportsAndEditsAndDeletesOwnPosts() {
        User me = signIn("ali@example.com", "Ali");
        User budi = otherUser("budi@example.com", "Budi");
        String mine = post(me.token, "1", "my #zakat note");
        post(budi.token, "1", "their #zakat note");
        HashtagTimelineActivity activity = openTag("zakat", 2);
        ListView list = (ListView) activity.findViewById(R.id.listView);

        // Another's post offers only the report, which sends the reason.
        chooseMenu(adapterRow(list, 0), 0);
        // The dialog read here is the report dialog opened by the menu action just before.
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.inputEditText)).setText("spam");
        report.findViewById(R.id.okButton).performClick();
        waitFor(() -> "Report send".equals(ShadowToast.getTextOfLatestToast()));
        // The popup last opened was the other user's, and it holds a single item, so editing and
        // deleting are not offered there.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        chooseMenu(adapterRow(list, 1), 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The recorded edit intent is built into a second activity by hand, since Robolectric
        // records starts but does not launch them.
        NewPostActivity editor = Robolectric.buildActivity(NewPostActivity.class, edit).setup().get();
        assertEquals("Edit Post", editor.getSupportActionBar().getTitle().toString());
        EditText field = (EditText) editor.findViewById(R.id.autoCompleteTextView);
        assertEquals("my #zakat note", field.getText().toString().trim());
        field.setText("my #zakat note, edited");
        shadowOf(editor).clickMenuItem(R.id.action_submit);
        waitFor(editor::isFinishing);
        assertTrue(serverPost(me.token, "zakat", mine).get("text").getAsString().contains("edited"));
        // Hands the editor's result back to the timeline as the framework would, which is what
        // makes row 1 show the edited text without a reload.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("my #zakat note, edited", text(adapterRow(list, 1), R.id.contentTextView).trim());

        chooseMenu(adapterRow(list, 1), 2);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.findViewById(R.id.okButton).performClick();
        // The count is already 2, one post plus the footer, before the server delete is polled, so
        // the row leaves the list at once.
        assertEquals(2, list.getCount());
        waitFor(() -> serverPost(me.token, "zakat", mine) == null);
    }

    /**
     * Ten tagged posts are enough for the first load to keep the footer showing and page on; the
     * untagged post must not appear in the tag's list.
     */
    @Test
    public void hashtagTimelineShowsNewestFirstPagesAndRefreshes() throws Exception {
        User me = signIn("ali@example.com", "Ali");
        for (int i = 1; i <= 10; i++) post(me.token, "1", "day " + i + " of #ramadan");
        post(me.token, "1", "no tag");
        // A tag passed with its '#' keeps it in the title, unlike the bare tag taken from a link
        // address.
        HashtagTimelineActivity activity = openTag("#ramadan", 10);
        assertEquals("#ramadan", activity.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Newest first: the last post made is row 0 and the first is row 9.
        assertEquals("day 10 of #ramadan", text(adapterRow(list, 0), R.id.contentTextView).trim());
        assertEquals("day 1 of #ramadan", text(adapterRow(list, 9), R.id.contentTextView).trim());

        // Scrolling to the end asks for more; a short answer ends the paging and the footer goes.
        View footer = (View) activity.findViewById(R.id.loadingView).getParent();
        assertEquals(View.VISIBLE, footer.getVisibility());
        scrollToEnd(list);
        waitFor(() -> footer.getVisibility() == View.GONE);
        // Eleven is the ten posts plus the footer row, which the list still counts though hidden;
        // the extra fetch added no rows.
        assertEquals(11, list.getCount());

        // The new post uses another case for the tag and another mosque, yet the refresh puts it
        // at row 0.
        post(me.token, "2", "Eid after #Ramadan");
        pullToRefresh(activity.findViewById(R.id.swipeLayout));
        waitFor(() -> list.getCount() == 12);
        assertEquals("Eid after #Ramadan", text(adapterRow(list, 0), R.id.contentTextView).trim());
        // A full page after the refresh lets the list page on again.
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    /** A post with a picture, sent to the server as the app sends one, the file as "attachment". */
    private void picturePost(String token, String mosqueId, String text) throws IOException {
        // The mosque is followed first; the upload names the file part "attachment" and sends the
        // text, the image post type and the mosque id as form fields.
        follow(token, mosqueId);
        upload("/api2/json/post", token, "attachment", "text", text, "type", PostService.POST_TYPE_IMAGE, "masjid", mosqueId);
    }

    @Test
    public void tappedPictureShowsFullScreen() throws Exception {
        User me = signIn("ali@example.com", "Ali");
        picturePost(me.token, "1", "sunrise #langit");
        HashtagTimelineActivity activity = openTag("langit", 1);
        View row = adapterRow((ListView) activity.findViewById(R.id.listView), 0);
        ImageView picture = (ImageView) row.findViewById(R.id.contentImageView);
        // Picasso hands its pictures over after a delay on the clock, so the clock moves on.
        waitFor(() -> {
            settle();
            return picture.getDrawable() instanceof BitmapDrawable;
        });
        // The row's bitmap is kept to compare its size with the one the viewer shows.
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();

        picture.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity photo = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        Bitmap full = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photoImageView)).getDrawable()).getBitmap();
        // Equal width and height show the viewer opened a picture of the same size, not that the
        // pixels match.
        assertEquals(shown.getWidth(), full.getWidth());
        assertEquals(shown.getHeight(), full.getHeight());
    }

    /**
     * Fixes now at 15:30:00 so each label has a known gap: 0 min gives "now", 1 min "1 min ago",
     * 12 min "12 mins", 1 and 3 hours "1 hr" and "3 hrs".
     */
    @Test
    public void datesReadRelativeToNowWithinTheDay() {
        Calendar now = Calendar.getInstance();
        now.set(2015, Calendar.MARCH, 5, 15, 30, 0);
        assertEquals("now", TimeLineAdapter.getStringFromComparedDate(at(now, 0, 0), now));
        assertEquals("1 min ago", TimeLineAdapter.getStringFromComparedDate(at(now, 0, -1), now));
        assertEquals("12 mins", TimeLineAdapter.getStringFromComparedDate(at(now, 0, -12), now));
        assertEquals("1 hr", TimeLineAdapter.getStringFromComparedDate(at(now, -1, 0), now));
        assertEquals("3 hrs", TimeLineAdapter.getStringFromComparedDate(at(now, -3, 0), now));
        // 24 h 23 min back from 15:30 lands at 15:07 the day before, more than a day old, so the
        // full date form with 3:07 PM is expected.
        Calendar yesterday = at(now, -24, -23);
        assertEquals("March 4, 2015 at 3:07 PM", TimeLineAdapter.getStringFromComparedDate(yesterday, now));
        // A string that does not parse as a date yields an empty string rather than an exception.
        assertEquals("", TimeLineAdapter.getFormatedDateFromDateString("not a date"));
    }

    /**
     * Works on a clone so the shared now stays fixed across calls; Calendar.add carries negative
     * minutes across hour and day borders.
     */
    private Calendar at(Calendar from, int hours, int minutes) {
        Calendar c = (Calendar) from.clone();
        c.add(Calendar.HOUR_OF_DAY, hours);
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    @Test
    public void hashtagsBecomeLinksAndOtherMarkupGoes() {
        // The input carries a dir attribute, a line break and a newline that must add no visible
        // words; whitespace is collapsed before comparing.
        String html = TimeLineAdapter.modifyHashtagLink("<p dir=\"ltr\">Ngaji #Subuh di <a href=\"com.bi.mosque://2\">Nurul Huda</a><br>\nya</p>");
        Spanned shown = Html.fromHtml(html);
        assertEquals("Ngaji #Subuh di Nurul Huda ya", shown.toString().trim().replaceAll("\\s+", " "));
        URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
        // The hashtag becomes a link on the hashtag scheme with the '#' dropped and its case kept,
        // while the existing anchor keeps its own address.
        assertEquals("com.bi.hashtag://Subuh", links[0].getURL());
        assertEquals("com.bi.mosque://2", links[1].getURL());
    }
}
