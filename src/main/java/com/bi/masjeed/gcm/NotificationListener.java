/*
 * Receives GCM push messages and turns each one into a single system notification.
 * sendNotification first marks that a notification exists, then parses the JSON in the "data"
 * extra into a NotificationItem. It drops new-post items for mosques muted through
 * NotificationLimiter and builds the notification around the "message" extra. It then tells the
 * app's open screens through a broadcast and finally replaces any notification already shown. The
 * tap target depends on the item type and is chosen in getIntentForNotification. The
 * has-notification flag lives in the default SharedPreferences and is read through
 * isHasNotfication.
 */
package com.bi.masjeed.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.bi.masjeed.BundleConstants;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.NotificationItem;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.notificationList.NotificationListActivity;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

public class NotificationListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        sendNotification(data);
    }

    private void sendNotification(Bundle notificationBundle) {
        // Set before parsing and filtering, so the flag turns on even for messages that are
        // dropped below.
        setHasNotification(true, getApplicationContext());

        NotificationItem notificationItem = getNotificationFromBundle(notificationBundle);
        // A missing "data" extra makes Gson return null, and the message is dropped with no
        // notification shown.
        if (notificationItem == null) {
            return;
        }

        // type 3: notification about a mosque post, can be muted per mosque
        if (notificationItem.type == NotificationItem.NOTIFICATION_TYPE_NEW_POST) {
            // The post's mosque supplies the id used for the mute lookup.
            Mosque mosque = notificationItem.post.mosque;
            boolean isMosqueNotificationProhibited = NotificationLimiter.isMosqueProhibitedForNotification(mosque, getApplicationContext());
            if (isMosqueNotificationProhibited) {
                // stop here
                return;
            }
        }

        // The launcher icon serves as both the large icon and the wearable background.
        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        String message = notificationBundle.getString("message");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif_apps)
                .setContentTitle("Masjeed")
                .setContentText(message)
                .extend(new NotificationCompat.WearableExtender().setBackground(icon))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setLargeIcon(icon);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(getPendingIntentForNotification(notificationItem));

        broadcastNotification(notificationItem);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling all and reusing NOTIFICATION_ID means at most one notification from this app
        // is visible, and it shows the latest message.
        mNotificationManager.cancelAll();

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private NotificationItem getNotificationFromBundle(Bundle bundle) {
        return new Gson().fromJson(bundle.getString("data", null), NotificationItem.class);
    }

    private PendingIntent getPendingIntentForNotification(NotificationItem notificationItem) {
        Intent intent = getIntentForNotification(notificationItem);
        // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent to the same activity is
        // reused, with its extras replaced by the latest item's.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getIntentForNotification(NotificationItem notificationItem) {
        Intent intent = null;
        User currentUser = User.getSharedUser(getApplicationContext());

        // Types 1 and 2 fall through into case 3 after attaching the current user to the post. All
        // three open the notification list. Type 4 opens the conversation with the sender, and any
        // other type opens the user's profile.
        switch (notificationItem.type) {
            case NotificationItem.NOTIFICATION_TYPE_LIKE:
            case NotificationItem.NOTIFICATION_TYPE_COMMENT:
                notificationItem.post.user = currentUser;
            case NotificationItem.NOTIFICATION_TYPE_NEW_POST:
                intent = getNotificationListIntent(notificationItem.post);
                break;
            case NotificationItem.NOTIFICATION_TYPE_MESSAGE:
                intent = getMessageDetailIntentOfUser(notificationItem.message.user);
                break;
            default:
                intent = getCurrentUserProfileIntent();
                break;
        }

        return intent;
    }

    private Intent getNotificationListIntent(Post post) {
        Intent notificationListIntent = new Intent(getApplicationContext(), NotificationListActivity.class);
        // NotificationListActivity reads the post under "postBundleKey".
        notificationListIntent.putExtra("postBundleKey", post);

        return notificationListIntent;
    }

    private Intent getMessageDetailIntentOfUser(User user) {
        Intent sendMessageDetailIntent = new Intent(getApplicationContext(), MessageListActivity.class);
        sendMessageDetailIntent.putExtra(BundleConstants.GCM_USER_KEY, user);

        return sendMessageDetailIntent;
    }

    private Intent getCurrentUserProfileIntent() {
        return new Intent(getApplicationContext(), CurrentUserProfileActivity.class);
    }

    private void broadcastNotification(NotificationItem notificationItem) {
        Intent broadcastIntent = new Intent();
        // Message items carry the message under the "messageBundleKey" action; all other types
        // send a bare "notificationBundleKey" action with no extras.
        if (notificationItem.type == NotificationItem.NOTIFICATION_TYPE_MESSAGE) {
            broadcastIntent.setAction("messageBundleKey");
            broadcastIntent.putExtra("messageBundleKey", notificationItem.message);
        } else {
            broadcastIntent.setAction("notificationBundleKey");
        }

        // Only this app's own screens receive it, so no other app reads the message.
        broadcastIntent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    public final static int NOTIFICATION_ID = 1;

    /**
     * True once any push has arrived, until setHasNotification(false, ...) is called; false if the
     * flag was never stored.
     */
    public static boolean isHasNotfication(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(NOTIFICATION_IS_EXIST_KEY, false);
    }

    public static void setHasNotification(boolean isHasNotification, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(NOTIFICATION_IS_EXIST_KEY, isHasNotification);
        // commit writes synchronously, so the flag is stored before the notification is built.
        editor.commit();
    }

    private final static String NOTIFICATION_IS_EXIST_KEY = "notificationIsExistKey";
}
