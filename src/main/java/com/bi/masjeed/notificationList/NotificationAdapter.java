/*
 * Feeds a ListView with notification rows, one per NotificationItem in a list shared with the
 * caller. getView inflates each row, then a switch on the item's type fills its text, icon and
 * photo, and a second switch makes a tap on the row open a post, a message thread or nothing.
 * Photos are fetched with Picasso, resized, and kept in two maps keyed by image name that live as
 * long as the adapter, so a row shown again reuses the stored bitmap instead of fetching it.
 * Tapping a photo opens the user or mosque profile.
 */
package com.bi.masjeed.notificationList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.NotificationItem;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationAdapter extends BaseAdapter {

    /**
     * The caller's own list, not a copy: the activity refills it and calls notifyDataSetChanged,
     * and getCount and getView read it live.
     */
    private ArrayList<NotificationItem> notificationItems;
    private Context context;
    /**
     * Resized avatar bitmaps keyed by avatar name, filled as downloads finish, so a row shown
     * again reuses the bitmap instead of fetching it.
     */
    private HashMap<String,Bitmap> userImageMap;

    /**
     * Same role as userImageMap, for mosque images keyed by mosque.image.
     */
    public HashMap<String, Bitmap> mosqueImageMap;

    public NotificationAdapter(ArrayList<NotificationItem> notificationItems, Context context){
        this.notificationItems = notificationItems;
        this.context = context;

        userImageMap = new HashMap<String, Bitmap>();
        mosqueImageMap = new HashMap<String, Bitmap>();
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list is reloaded or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Each call inflates a new row, so every listener, icon and photo is set afresh by the two
        // calls below.
        View view = inflater.inflate(R.layout.view_notification_item, null);

        setupContentWithNotification(notificationItems.get(position), view);
        setupClickActionForNotification(notificationItems.get(position), view);

        return view;
    }

    // Types: 1 like, 2 comment, 3 new post, 4 new message
    private void setupContentWithNotification(NotificationItem notificationItem, View rootView){
        // A type matching no case leaves the row's text, icon and photo at the layout's defaults.
        switch (notificationItem.type){
            case NotificationItem.NOTIFICATION_TYPE_LIKE : {
                setupLikeViewWithNotification(notificationItem, rootView);
                break;
            }

            case NotificationItem.NOTIFICATION_TYPE_COMMENT : {
                setupCommentViewWithNotification(notificationItem, rootView);
                break;
            }

            case NotificationItem.NOTIFICATION_TYPE_NEW_POST : {
                setupNewPostViewWithNotification(notificationItem, rootView);
                break;
            }

            case NotificationItem.NOTIFICATION_TYPE_MESSAGE : {
                setupMessageViewWithNotification(notificationItem, rootView);
                break;
            }

        }
    }

    private void setupNewPostViewWithNotification(NotificationItem notificationItem, View rootView){
        // New-post rows show the mosque rather than a person, and tapping the photo opens the
        // mosque profile.
        setupContentWithName(notificationItem.post.mosque.name, "has new post", rootView);
        setupMosquePhoto(notificationItem.post.mosque, rootView);

        ImageButton notificationIconImage = (ImageButton)rootView.findViewById(R.id.notificationIconImage);
        notificationIconImage.setImageResource(R.drawable.ic_create_masjeed);

    }

    private void setupLikeViewWithNotification(NotificationItem notificationItem, View rootView){
        // post.user here is the person who liked the post.
        setupContentWithName(notificationItem.post.user.getName(), "has liked your post", rootView);
        setupUserPhoto(notificationItem.post.user, rootView);

        ImageButton notificationIconImage = (ImageButton)rootView.findViewById(R.id.notificationIconImage);
        notificationIconImage.setImageResource(R.drawable.ic_love);

    }

    private void setupMessageViewWithNotification(NotificationItem notificationItem, View rootView){
        // Message rows take the name and photo from the message's sender rather than from a post.
        setupContentWithName(notificationItem.message.user.getName(), "send you a message", rootView);
        setupUserPhoto(notificationItem.message.user, rootView);

        ImageButton notificationIconImage = (ImageButton)rootView.findViewById(R.id.notificationIconImage);
        notificationIconImage.setImageResource(R.drawable.ic_send_message);

    }

    private void setupCommentViewWithNotification(NotificationItem notificationItem, View rootView){
        setupContentWithName(notificationItem.post.user.getName(), "has commented on your post", rootView);
        setupUserPhoto(notificationItem.post.user, rootView);

        ImageButton notificationIconImage = (ImageButton)rootView.findViewById(R.id.notificationIconImage);
        notificationIconImage.setImageResource(R.drawable.ic_comment);

    }

    private void setupContentWithName(String name, String message, View rootView){

        TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);

        // Example: name "Ali" with "has liked your post" gives "Ali has liked your post", and the
        // span below covers indices 0 to 3, coloring only "Ali".
        String noticicationMessage = name + " " + message;

        Spannable wordToSpan = new SpannableString(noticicationMessage);

        // Change the color of name
        wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.timeline_profile_name_color)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);
    }

    private void setupUserPhoto(User user, View rootView){
        updateProfileImage(user, rootView);
    }

    private void updateProfileImage(final User user, View rootView){
        final ImageView profileImage = (ImageView)rootView.findViewById(R.id.profileImage);
        // The default picture is set first so the row shows something at once; it stays when the
        // avatar is empty or the download fails, since onBitmapFailed does nothing.
        profileImage.setImageResource(R.drawable.deafult_foto_profile_user);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUserProfile(user);
            }
        });

        if (user.avatar != null && user.avatar.length() > 0) {

            // The cache is keyed by avatar name, so users with the same avatar name share one
            // bitmap.
            Bitmap cachedBitmap = userImageMap.get(user.avatar);
            if (cachedBitmap != null){

                profileImage.setImageBitmap(cachedBitmap);

            }else {

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        // Resizing happens before the bitmap is shown and stored, so the cache
                        // holds only the smaller version.
                        bitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                        profileImage.setImageBitmap(bitmap);
                        userImageMap.put(user.avatar, bitmap);

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                };

                // Picasso holds targets weakly, so the row's view keeps this one until it loads.
                profileImage.setTag(target);
                // NO_CACHE makes Picasso skip its memory cache lookup, leaving userImageMap as
                // this adapter's in-memory store of avatars.
                Picasso.with(context).load(VolleyImageManager.getProfileImageUrl(user.avatar)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);

            }

        }

    }

    /**
     * Works like updateProfileImage, for mosques: default mosque picture, a tap opens the mosque
     * profile, and the downloaded image is resized and kept in mosqueImageMap.
     */
    private void setupMosquePhoto(final Mosque mosque, View rootView){
        final ImageView profileImage = (ImageView)rootView.findViewById(R.id.profileImage);
        profileImage.setImageResource(R.drawable.deafult_foto_profile_masjid);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMosqueProfile(mosque);
            }
        });

        if (mosque.image != null && mosque.image.length() > 0) {

            Bitmap cachedBitmap = mosqueImageMap.get(mosque.image);
            if (cachedBitmap != null){

                profileImage.setImageBitmap(cachedBitmap);

            }else {

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        bitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                        mosqueImageMap.put(mosque.image, bitmap);
                        profileImage.setImageBitmap(bitmap);

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                };

                profileImage.setTag(target);
                Picasso.with(context).load(VolleyImageManager.getMosqueImageUrl(mosque.image)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);

            }

        }

    }

    /**
     * A tap anywhere on the row outside the photo, which has its own listener, opens the screen
     * for the notification's type; a type matching no case does nothing.
     */
    private void setupClickActionForNotification(final NotificationItem notificationItem, View rootView){
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fetched on each tap and used only by the like and comment cases.
                User sharedUser = User.getSharedUser(context);
                Post post = notificationItem.post;

                // Cases 1 and 2 have no break and fall through into case 3. Both open the post
                // detail on a copy of the post whose user is the signed-in user, so the list keeps
                // the one who liked or commented.
                switch (notificationItem.type){
                    case NotificationItem.NOTIFICATION_TYPE_LIKE:
                    case NotificationItem.NOTIFICATION_TYPE_COMMENT : {
                        // Likes and comments are on the current user's own post
                        Parcel parcel = Parcel.obtain();
                        // Writing the post out and reading it back makes a separate Post, so
                        // setting its user below leaves notificationItem.post, which the row
                        // displays, unchanged.
                        post.writeToParcel(parcel, 0);
                        // Rewinding to position 0 lets the constructor read from the start of what
                        // was just written; recycle then returns the parcel to the pool.
                        parcel.setDataPosition(0);
                        post = new Post(parcel);
                        parcel.recycle();
                        post.user = sharedUser;
                    }

                    case NotificationItem.NOTIFICATION_TYPE_NEW_POST : {
                        launchPostDetail(post);
                        break;
                    }

                    case NotificationItem.NOTIFICATION_TYPE_MESSAGE : {
                        // Opens the conversation with the message's sender.
                        launchMessageDetailWithUser(notificationItem.message.user);
                        break;
                    }

                }

            }
        });
    }

    /**
     * All four launchers start a screen from the adapter's context with the chosen object as an
     * Intent extra; a change to a key string must also be made where that screen reads it.
     */
    private void launchPostDetail(Post selectedPost){
        Intent postDetailIntent = new Intent(context, PostDetailActivity.class);
        postDetailIntent.putExtra("postBundleKey", selectedPost);
        context.startActivity(postDetailIntent);
    }

    private void launchMessageDetailWithUser(User user){
        Intent sendMessageDetailIntent = new Intent(context, MessageListActivity.class);
        sendMessageDetailIntent.putExtra("UserBundleKey", user);
        context.startActivity(sendMessageDetailIntent);
    }

    private void launchUserProfile(User user){
        Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
        userProfileIntent.putExtra("UserBundleKey", user);
        context.startActivity(userProfileIntent);
    }

    private void launchMosqueProfile(Mosque selectedMosque){
        Intent mosqueProfileIntent = new Intent(context, MosqueProfileActivity.class);
        mosqueProfileIntent.putExtra("mosqueBundleKey", selectedMosque);
        context.startActivity(mosqueProfileIntent);
    }

}
