/*
 * Robolectric tests of the user profile screen and the profile editor: each test signs a user in,
 * builds UserProfileActivity or EditUserProfileActivity with setup(), drives it by clicking views
 * and menu items, and checks the views, the started intents and the stored user. Work that
 * completes later is awaited with waitFor or settle from AppTestSupport rather than asserted at
 * once. The helpers read the post count, the shown name, the toolbar menu and whether a loaded
 * picture has replaced the placeholder. Results such as a picked picture or a finished edit are
 * fed back with receiveResult, using the intent that the screen itself started.
 */
package com.bi.masjeed.users;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.editUserProfile.EditUserProfileActivity;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.message.inbox.InboxActivity;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.userProfile.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile with their posts, and editing one's own profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picked picture is decoded for real
public class ProfileTest extends AppTestSupport {

    /**
     * The user travels under the UserBundleKey extra, the same key the conversation intent is read
     * with later; setup() takes the activity through create, start and resume so its views exist
     * before the test touches them.
     */
    private UserProfileActivity openProfile(User user) {
        Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("UserBundleKey", user);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private int postCount(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The list has header views, so its adapter is a HeaderViewListAdapter, and counting the
        // wrapped adapter leaves the headers out; a layout with no list gives -1, which matches
        // none of the counts the tests wait for.
        return list == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private String nameOn(Activity activity) {
        return ((TextView) activity.findViewById(R.id.userNameTextView)).getText().toString();
    }

    /**
     * Whether the header's image view shows a loaded picture rather than the placeholder. The
     * clock moves on, since Picasso hands its results over after a delay.
     */
    private boolean showsPicture(Activity activity) {
        settle();
        Drawable shown = ((ImageView) activity.findViewById(R.id.dynamicUserImageView)).getDrawable();
        // A null drawable counts as no picture, and a drawable sharing the placeholder resource's
        // ConstantState counts as the placeholder.
        return shown != null && shown.getConstantState() != activity.getResources().getDrawable(R.drawable.deafult_foto_profile_user).getConstantState();
    }

    @Test
    public void profileShowsTheUsersPostsPagesOnAndOpensTheConversation() {
        signIn("me@example.com", "Me");
        User ali = otherUser("ali@example.com", "Ali");
        for (int i = 1; i <= 9; i++) post(ali.token, "1", "post " + i);

        UserProfileActivity profile = openProfile(ali);
        // With 9 posts the first load shows only 8; the ninth appears only after scrolling to the
        // end.
        waitFor(() -> postCount(profile) == 8);
        assertEquals("Ali", nameOn(profile));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.messageButton).getVisibility());

        ListView list = (ListView) profile.findViewById(R.id.listView);
        scrollToEnd(list);
        waitFor(() -> postCount(profile) == 9);

        // Pull to refresh starts again from the newest.
        post(ali.token, "1", "post 10");
        pullToRefresh(profile.findViewById(R.id.swipeLayout));
        // After a refresh the list is back to one page of 8 of the 10 posts, not the 9 already
        // shown plus the new one.
        waitFor(() -> postCount(profile) == 8);
        // Position 0 is the list's header, so position 1 is the first post, which must be the
        // newest one.
        assertEquals("post 10", ((Post) ((ListView) profile.findViewById(R.id.listView)).getItemAtPosition(1)).text);

        profile.findViewById(R.id.messageButton).performClick();
        Intent conversation = shadowOf(profile).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), conversation.getComponent().getClassName());
        // The parcelled user is a separate object, so only its id is compared.
        assertEquals(ali.idUser, ((User) conversation.getParcelableExtra("UserBundleKey")).idUser);
    }

    private Menu menu(Activity activity) {
        // Idling the main looper first lets pending main-thread work, such as building the toolbar
        // menu, run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void ownProfileHasTheHomeMenuAndNoMessageButton() {
        User me = signIn("me@example.com", "Me");
        UserProfileActivity own = openProfile(me);
        assertEquals(View.GONE, own.findViewById(R.id.messageButton).getVisibility());
        assertNotNull(menu(own).findItem(R.id.action_notification_alert));
        shadowOf(own).clickMenuItem(R.id.action_message);
        assertEquals(InboxActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        // The home button closes the profile rather than starting another screen.
        shadowOf(own).clickMenuItem(android.R.id.home);
        assertTrue(own.isFinishing());

        UserProfileActivity other = openProfile(otherUser("ali@example.com", "Ali"));
        // Someone else's profile gets no menu items at all.
        assertEquals(0, menu(other).size());
    }

    @Test
    public void editProfileUploadsNameAndPictureAndTheHeaderShowsThem() throws IOException {
        User me = signIn("me@example.com", "Me");
        UserProfileActivity profile = openProfile(me);
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        // The editor is built from the exact intent the profile started, so its result can later
        // be handed back to the profile with that same intent.
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class, editIntent).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.nameEditText);
        assertEquals("Me", name.getText().toString());
        assertEquals("me@example.com", ((EditText) edit.findViewById(R.id.emailEditText)).getText().toString());

        edit.findViewById(R.id.changePictureButton).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        // The chooser's result carries the picture file's Uri as its data, as a gallery pick
        // would.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        name.setText("Newname");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        // Submitting does not finish the editor at once, so the test waits for it to finish before
        // checking the result code and the stored user.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        User saved = User.getSharedUser(context());
        assertEquals("Newname", saved.nickName);
        assertTrue(saved.avatar.length() > 0);
        // The stored user already holds the new avatar, but the profile header still shows the
        // placeholder until the edit result reaches it.
        assertFalse(showsPicture(profile));
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Newname", nameOn(profile));
        // The name updates at once on the result, while the picture loads later and must be waited
        // for.
        waitFor(() -> showsPicture(profile));

        // Opened again, the edit screen shows the uploaded avatar.
        EditUserProfileActivity again = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
        // Built with no intent, the editor still shows the signed-in user's uploaded avatar.
        waitFor(() -> showsPicture(again));
    }

    @Test
    public void cameraPictureIsReadFromTheCameraFileWhenTheResultHoldsNoUri() throws IOException {
        signIn("me@example.com", "Me");
        EditUserProfileActivity edit = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
        edit.findViewById(R.id.changePictureButton).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        // The chooser carries the camera intent as its first initial intent, and that intent's
        // EXTRA_OUTPUT names the file the camera would write.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copying the picture to that path plays the part of the camera writing its photo.
        Files.copy(Paths.get(pictureFile().getPath()), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
        // A result with no data makes the editor fall back to reading the camera file.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) edit.findViewById(R.id.staticUserImageView)).getDrawable());
    }
}
