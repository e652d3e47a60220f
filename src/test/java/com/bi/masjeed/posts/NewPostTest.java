/*
 * Tests the new-post screen. It covers turning submit on from text, attaching and removing a
 * picture, picking the mosque from the followed list and turning a mention into a link. It also
 * covers the checks that refuse a post, a server that cannot be reached, and the share toggle.
 * Every screen opens through open, which clears the stored followed mosques and waits until the
 * screen has fetched them again, so each test sees the server's current follows. A successful
 * submit finishes the screen with RESULT_OK and the new post under postBundleKey. Tests then read
 * that post back from the server by hashtag and id to see what was sent.
 */
package com.bi.masjeed.posts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.newPost.view.ShareButton;
import com.bi.masjeed.view.MentionAutoComplete;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new post, and sharing it to Facebook. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPostTest extends PostTestSupport {

    private NewPostActivity open(Intent intent) {
        // The followed mosques come from the server after the screen opens and are kept on the user.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        // Removing the key first is what gives the wait below its meaning; a value left by an
        // earlier screen would satisfy it at once.
        preferences.edit().remove("followedMosqueKey").commit();
        // windowFocusChanged(true) hands the screen window focus after setup, as a shown window
        // would have.
        NewPostActivity activity = Robolectric.buildActivity(NewPostActivity.class, intent).setup().windowFocusChanged(true).get();
        waitFor(() -> preferences.contains("followedMosqueKey"));
        return activity;
    }

    private void submit(NewPostActivity activity) {
        // Submits through the menu item, the same path as tapping it in the action bar.
        shadowOf(activity).clickMenuItem(R.id.action_submit);
    }

    @Test
    public void postWithPictureFromMosqueProfileShowsAtTopOfItsTimeline() throws Exception {
        User me = signIn("ali@example.com", "Ali");
        post(me.token, "1", "older post");
        Intent profileIntent = new Intent(context(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque(me.token, "1"));
        MosqueProfileActivity profile = Robolectric.buildActivity(MosqueProfileActivity.class, profileIntent).setup().get();
        // The list may not exist until the timeline page is built, hence the null check. More than
        // one row means the older post has loaded before the new one is added.
        waitFor(() -> profile.findViewById(R.id.listView) != null && ((ListView) profile.findViewById(R.id.listView)).getCount() > 1);

        profile.findViewById(R.id.addPostButton).performClick();
        // This intent is kept so the new screen's result can be fed back to the profile at the
        // end.
        Intent newPostIntent = shadowOf(profile).getNextStartedActivity();
        NewPostActivity activity = open(newPostIntent);
        // Submit starts off with empty text and turns on once text is entered.
        assertFalse(activity.findViewById(R.id.action_submit).isEnabled());
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("Kajian #subuh tomorrow");
        waitFor(() -> activity.findViewById(R.id.action_submit).isEnabled());

        // A picture from the picker shows as the attachment; the close button removes it.
        activity.findViewById(R.id.imageButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picker is wrapped in a chooser. Returning RESULT_OK with a file URI for that chooser
        // delivers the picture to the screen.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageAttachmentView).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.imageAttachmentView).getVisibility());
        // Picking again after close shows the attachment can be added back; this second picture is
        // the one that is sent.
        activity.findViewById(R.id.imageButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pictureFile()));

        submit(activity);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String id = ((Post) result.getParcelableExtra("postBundleKey")).postID;
        // Type 1 marks a post sent with a picture, and the attachment name is the post id plus
        // .jpg. The picture-less retry further down is expected to send type 0.
        JsonObject sent = serverPost(me.token, "subuh", id);
        assertTrue(sent.get("text").getAsString().contains("Kajian #subuh tomorrow"));
        assertEquals("1", sent.get("type").getAsString());
        assertEquals(id + ".jpg", sent.get("attachment").getAsString());

        // Handing the result to the profile adds the post without a reload. The list's count goes
        // from two to three, and the new post is the first row.
        shadowOf(profile).receiveResult(newPostIntent, Activity.RESULT_OK, result);
        ListView timeline = (ListView) profile.findViewById(R.id.listView);
        assertEquals(3, timeline.getCount());
        assertEquals("Kajian #subuh tomorrow", text(adapterRow(timeline, 0), R.id.contentTextView).trim());
    }

    @Test
    public void mosqueComesFromTheFollowedDialogAndMentionsLinkTheChosenMosque() {
        User me = signIn("ali@example.com", "Ali");
        // Three follows give three entries in the chooser dialog; item 1 is expected to be mosque
        // 2.
        follow(me.token, "1", "2", "3");
        NewPostActivity activity = open(new Intent(context(), NewPostActivity.class));

        activity.findViewById(R.id.chooseMoqueButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Masjid Nurul Huda", text(activity.findViewById(android.R.id.content), R.id.selectedMosqueTextView));

        // "@At" leaves one mosque in the drop-down, the third of the followed list.
        MentionAutoComplete mention = (MentionAutoComplete) activity.findViewById(R.id.autoCompleteTextView);
        mention.requestFocus();
        mention.setText("Meet at @A");
        mention.setSelection(mention.length());
        // The text is set and then one character appended at the cursor, so the filter runs on a
        // typed change. The wait holds until one suggestion, mosque 3, is left.
        mention.append("t");
        waitFor(() -> mention.getAdapter().getCount() == 1);
        // Robolectric reports the window as gone, so the widget leaves the drop-down to be shown.
        mention.showDropDown();
        // The latest popup's content is the suggestion list. Clicking its first item replaces the
        // @ word with the mosque name plus a space, linked as a URLSpan to mosque 3.
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        URLSpan[] links = ((Spanned) mention.getText()).getSpans(0, mention.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("com.bi.mosque://3", links[0].getURL());
        assertEquals("Meet at Masjid At-Taqwa ", mention.getText().toString());

        submit(activity);
        waitFor(activity::isFinishing);
        Post sent = shadowOf(activity).getResultIntent().getParcelableExtra("postBundleKey");
        // The post keeps mosque 2 picked in the dialog, while the mention to mosque 3 travels in
        // the text as an HTML anchor.
        assertEquals("2", sent.mosque.mosqueID);
        assertTrue(sent.text.contains("<a href=\"com.bi.mosque://3\">Masjid At-Taqwa</a>"));
    }

    @Test
    public void refusedPostsShowWhyAndReturnNothing() {
        User me = signIn("ali@example.com", "Ali");
        // Four refusals, each leaving the screen open: no mosque, an inactive mosque, a mosque not
        // followed, and an edited post without a mosque.
        NewPostActivity noMosque = open(new Intent(context(), NewPostActivity.class));
        ((EditText) noMosque.findViewById(R.id.autoCompleteTextView)).setText("hello");
        submit(noMosque);
        assertEquals("Please tell where are you at", ShadowToast.getTextOfLatestToast());
        assertFalse(noMosque.isFinishing());

        Mosque inactive = mosque(me.token, "1");
        // Only the client copy is marked inactive. The toast is asserted with no wait, unlike the
        // follow refusal below, which comes after the server answers.
        inactive.isActive = "0";
        NewPostActivity atInactive = open(new Intent(context(), NewPostActivity.class).putExtra("mosqueBundleKey", inactive));
        ((EditText) atInactive.findViewById(R.id.autoCompleteTextView)).setText("hello");
        submit(atInactive);
        assertEquals("Masjid tidak belum aktif, silahkan pilih masjid lain", ShadowToast.getTextOfLatestToast());
        assertFalse(atInactive.isFinishing());

        NewPostActivity notFollowed = open(new Intent(context(), NewPostActivity.class).putExtra("mosqueBundleKey", mosque(me.token, "2")));
        ((EditText) notFollowed.findViewById(R.id.autoCompleteTextView)).setText("hello");
        submit(notFollowed);
        // This refusal is waited for, and no result intent is set.
        waitFor(() -> "Cannot add new post, you are not following this masjid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(notFollowed.isFinishing());
        assertNull(shadowOf(notFollowed).getResultIntent());

        Post withoutMosque = new Post();
        withoutMosque.text = "hello";
        withoutMosque.type = "0";
        // A post passed under postBundleKey opens the screen on that post. With no mosque on it,
        // the same toast as the first case appears.
        NewPostActivity editWithoutMosque = open(new Intent(context(), NewPostActivity.class).putExtra("postBundleKey", withoutMosque));
        submit(editWithoutMosque);
        assertEquals("Please tell where are you at", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureRemovedAfterARefusalIsNotSent() throws Exception {
        User me = signIn("ali@example.com", "Ali");
        NewPostActivity activity = open(new Intent(context(), NewPostActivity.class).putExtra("mosqueBundleKey", mosque(me.token, "2")));
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("Kajian #tanpa foto");
        activity.findViewById(R.id.imageButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pictureFile()));
        submit(activity);
        // The picture is attached and the post refused, since mosque 2 is not followed yet.
        waitFor(() -> "Cannot add new post, you are not following this masjid".equals(ShadowToast.getTextOfLatestToast()));

        // After following and closing the picture, the retry must send type 0, so the picture
        // removed after the refusal is not sent.
        follow(me.token, "2");
        activity.findViewById(R.id.closeButton).performClick();
        submit(activity);
        waitFor(activity::isFinishing);
        String id = ((Post) shadowOf(activity).getResultIntent().getParcelableExtra("postBundleKey")).postID;
        assertEquals("0", serverPost(me.token, "tanpa", id).get("type").getAsString());
    }

    @Test
    public void aPostThatReachesNoServerSaysSo() {
        User me = signIn("ali@example.com", "Ali");
        NewPostActivity activity = open(new Intent(context(), NewPostActivity.class).putExtra("mosqueBundleKey", mosque(me.token, "2")));
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText("hello");
        // With the server stopped the request cannot connect; the toast puts a 0 code before the
        // message.
        server.stop();
        submit(activity);
        waitFor(() -> "0: Failed to connect to server".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postIsSharedToFacebookWhenTheToggleIsOn() {
        User me = signIn("ali@example.com", "Ali");
        // Registers an account of the Facebook login type. The last test shows the toggle stays
        // off without one.
        shadowOf(AccountManager.get(context())).addAccount(new Account("ali@example.com", "com.facebook.auth.login"));
        Intent intent = new Intent(context(), NewPostActivity.class).putExtra("mosqueBundleKey", mosque(me.token, "1"));
        // Followed before open, so the follows fetched on opening include mosque 1.
        follow(me.token, "1");
        NewPostActivity activity = open(intent);
        ShareButton facebook = (ShareButton) activity.findViewById(R.id.facebookButton);
        facebook.performClick();
        waitFor(facebook::isActive);
        // A second screen opened with the same intent must find the toggle still on.
        activity.finish();

        // The toggle keeps its state for the next post.
        NewPostActivity next = open(intent);
        assertTrue(((ShareButton) next.findViewById(R.id.facebookButton)).isActive());
        ((EditText) next.findViewById(R.id.autoCompleteTextView)).setText("Jumat berkah");
        submit(next);
        waitFor(next::isFinishing);
        // Submitting with the toggle on shows a dialog titled for sharing, and the screen still
        // finishes with RESULT_OK.
        assertEquals("Sharing to facebook...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
    }

    @Test
    public void facebookToggleStaysOffWithoutAnAccount() {
        signIn("ali@example.com", "Ali");
        NewPostActivity activity = open(new Intent(context(), NewPostActivity.class));
        ShareButton facebook = (ShareButton) activity.findViewById(R.id.facebookButton);
        facebook.performClick();
        // An always-true wait gives queued work a turn before the toggle is checked.
        waitFor(() -> true);
        assertFalse(facebook.isActive());
    }
}
