/*
 * Exercises the inbox and conversation screens against the test server, where one user sends
 * messages to another over the API. The pushes each send queues are either taken off the server
 * unseen, so a screen shows only what its load returns, or delivered to the app to check live
 * updates. The signed-in user sits in a field set at the start of each test. The list helper idles
 * the main looper after lookup so work posted during setup has run before rows are read.
 */
package com.bi.masjeed.users;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.message.inbox.InboxActivity;
import com.bi.masjeed.models.User;
import com.bi.masjeed.userProfile.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The inbox and a conversation, with pushed messages reaching both. */
public class MessagesTest extends AppTestSupport {

    private User me;

    private void send(User from, User to, String text) {
        api("POST", "/api2/json/message/send/" + to.idUser, from.token, "text", text);
    }

    /**
     * Idles the main looper before returning, so callbacks the activity posted during setup run
     * before the caller reads rows.
     */
    private ListView list(android.app.Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.messageListView);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * The content text colour marks read state: black while unread, another colour once the
     * conversation is opened.
     */
    private int contentColor(ListView list, int row) {
        return ((TextView) adapterRow(list, row).findViewById(R.id.contentTextView)).getCurrentTextColor();
    }

    /**
     * The first sender writes before the second, but the user's reply to the first is newer still,
     * so that conversation sorts first and shows the reply with its bold markup stripped.
     */
    @Test
    public void inboxListsPartnersNewestFirstAndOpensThem() {
        me = signIn("me@example.com", "Me");
        User ali = otherUser("ali@example.com", "Ali");
        User bob = otherUser("bob@example.com", "Bob");
        send(ali, me, "hi from ali");
        send(bob, me, "hello from bob");
        send(me, ali, "<b>answer</b> to ali");
        // Drops the pushes those sends queued, so the inbox is built only from its server load.
        server.takePushes(pushToken());

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = list(inbox);
        waitFor(() -> rows(list) == 2);
        assertEquals("Ali", text(adapterRow(list, 0), R.id.profileNameTextView));
        assertEquals("answer to ali", text(adapterRow(list, 0), R.id.contentTextView));
        assertEquals("Bob", text(adapterRow(list, 1), R.id.profileNameTextView));
        assertNotEquals("", text(adapterRow(list, 1), R.id.dateTextView));

        // getChildAt indexes laid-out views, so child 1 is the second partner's row while the list
        // sits at its top.
        View bobRow = list.getChildAt(1);
        bobRow.findViewById(R.id.profileNameTextView).performClick();
        Intent profile = shadowOf(inbox).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.idUser, ((User) profile.getParcelableExtra("UserBundleKey")).idUser);
        // Tapping the name opens the profile, tapping the row opens the conversation; both carry
        // the same partner.
        list.performItemClick(bobRow, 1, 1);
        Intent conversation = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(bob.idUser, ((User) conversation.getParcelableExtra("UserBundleKey")).idUser);

        // Pushed while open: Bob's conversation moves up, a new partner's is added on top.
        send(bob, me, "bob again");
        // Delivering the push while the inbox is open moves that partner's row to the top without
        // adding a row.
        deliverPushes();
        waitFor(() -> text(adapterRow(list, 0), R.id.contentTextView).equals("bob again"));
        assertEquals(2, rows(list));
        User carol = otherUser("carol@example.com", "Carol");
        send(carol, me, "carol here");
        deliverPushes();
        waitFor(() -> rows(list) == 3);
        assertEquals("Carol", text(adapterRow(list, 0), R.id.profileNameTextView));

        // Pull to refresh shows what the server holds, without pushes.
        User dan = otherUser("dan@example.com", "Dan");
        send(dan, me, "dan here");
        // These pushes are dropped, so only the refresh can bring the new partner to the top.
        server.takePushes(pushToken());
        pullToRefresh(inbox.findViewById(R.id.swipeLayout));
        waitFor(() -> rows(list) == 4 && text(adapterRow(list, 0), R.id.profileNameTextView).equals("Dan"));
    }

    @Test
    public void conversationStaysUnreadUntilOpened() {
        me = signIn("me@example.com", "Me");
        User ali = otherUser("ali@example.com", "Ali");
        send(ali, me, "first");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = list(inbox);
        waitFor(() -> rows(list) == 1);
        // Black is resolved from the app's resources so the check uses the same colour value the
        // rows are drawn with.
        int unread = inbox.getResources().getColor(R.color.black);
        assertEquals(unread, contentColor(list, 0));

        // The row's colour changes in place on the tap, before any reload.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNotEquals(unread, ((TextView) list.getChildAt(0).findViewById(R.id.contentTextView)).getCurrentTextColor());
    }

    @Test
    public void conversationShowsPagesAndSendsMessagesAndTakesPushedOnesOnce() {
        me = signIn("me@example.com", "Me");
        User ali = otherUser("ali@example.com", "Ali");
        User bob = otherUser("bob@example.com", "Bob");
        for (int i = 1; i <= 7; i++) send(ali, me, "m" + i);
        server.takePushes(pushToken());

        Intent intent = new Intent(context(), MessageListActivity.class).putExtra("UserBundleKey", ali);
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
        MessageListActivity conversation = controller.get();
        ListView list = list(conversation);
        // Seven messages arrive but the first load shows six, newest first, so m7 is row 0 and m1
        // waits for the next page.
        waitFor(() -> rows(list) == 6);
        assertEquals("Ali", conversation.getSupportActionBar().getTitle().toString());
        assertEquals("m7", text(adapterRow(list, 0), R.id.contentTextView));
        assertEquals("Ali", text(adapterRow(list, 0), R.id.nameTextView));

        EditText input = (EditText) conversation.findViewById(R.id.messageEditText);
        // This first click has an empty field and adds nothing; only the second click adds a row,
        // making seven.
        conversation.findViewById(R.id.submitButton).performClick();
        input.setText("hello ali");
        conversation.findViewById(R.id.submitButton).performClick();
        waitFor(() -> rows(list) == 7);
        assertEquals("Me", text(adapterRow(list, 0), R.id.nameTextView));
        assertEquals("hello ali", text(adapterRow(list, 0), R.id.contentTextView));
        assertEquals("", input.getText().toString());
        String fromAli = api("POST", "/api2/json/message/get/" + me.idUser + "/20/0", ali.token);
        // Read as the partner, the thread holds eight messages: seven received plus the one sent,
        // none from the empty click.
        assertEquals(8, fromAli.split("\"text\"").length - 1);

        // Scrolling to the end loads the one remaining, oldest message as row 7.
        scrollToEnd(list);
        waitFor(() -> rows(list) == 8);
        assertEquals("m1", text(adapterRow(list, 7), R.id.contentTextView));

        // A third user's message arrives in the same delivery but must not appear; only the
        // partner's live message is added, giving nine.
        send(bob, me, "not for this screen");
        send(ali, me, "live");
        deliverPushes();
        waitFor(() -> text(adapterRow(list, 0), R.id.contentTextView).equals("live"));
        assertEquals(9, rows(list));
        List<Intent> broadcasts = shadowOf(conversation.getApplication()).getBroadcastIntents();
        // The last broadcast is addressed to this app's package, so the pushed message is passed
        // only within the app.
        assertEquals(conversation.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());

        // Closed, the screen takes no more pushes.
        controller.pause().stop().destroy();
        send(ali, me, "after close");
        deliverPushes();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, rows(list));
    }

    @Test
    public void tappedLoadingRowOfTheInboxOpensNothing() {
        signIn("me@example.com", "Me");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ListView list = list(inbox);
        // With no messages, row 0 is the loading row, and tapping it starts nothing.
        list.performItemClick(adapterRow(list, 0), 0, 0);
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }
}
