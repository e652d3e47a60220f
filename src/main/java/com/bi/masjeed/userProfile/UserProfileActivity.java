/*
 * Shows a user's profile screen: a parallax header with the avatar and display name sits above a
 * one-page pager that holds that user's timeline fragment. onCreate reads the User from the
 * launching intent, builds the header and restores the header and image offsets from saved state,
 * then installs the pager adapter, which creates the timeline fragment from the same intent
 * extras. When the shown user has the same idUser as User.getSharedUser, the header uses the
 * shared copy, the message button is hidden and the options menu with edit, following, inbox,
 * notification, nearby and about actions is inflated. Results from the edit-profile screen redraw
 * the header, and edited posts are forwarded to the timeline fragment.
 */
package com.bi.masjeed.userProfile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.about.AboutActivity;
import com.bi.masjeed.editUserProfile.EditUserProfileActivity;
import com.bi.masjeed.followedMosque.FollowedMosqueActivity;
import com.bi.masjeed.gcm.NotificationListener;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.message.inbox.InboxActivity;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.notificationList.NotificationListActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.fragment.UserTimelineFragment;
import com.bi.masjeed.view.PictureButton;
import com.desmond.parallaxviewpager.ParallaxFragmentPagerAdapter;
import com.desmond.parallaxviewpager.ParallaxViewPagerBaseActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class UserProfileActivity extends ParallaxViewPagerBaseActivity{
    private MenuItem notificationMenuItem;
    private UserTimelineFragment timeLineFragment;
    private ImageView dynamicImageView;
    private View tabbarView;
    /**
     * Picasso holds targets only weakly, so the Target is kept in a field to stay reachable until
     * the avatar load finishes.
     */
    private Target target;

    /**
     * Request code passed to startActivityForResult in launchEditUser and matched in
     * onActivityResult.
     */
    public static final int EDIT_PROFILE_CODE = 11;

    /**The user whose profile is shown*/
    private User user;
    private TextView nameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initValues sets the header sizes used by scrollHeader, and setupData must
        // fill user before setupViewOutlets reads user.idUser and user.avatar.
        setContentView(R.layout.activity_user_profile);
        initValues();
        setupData();
        setupViewOutlets();

        if (savedInstanceState != null) {
            // Restored only after setupViewOutlets, because dynamicImageView and mHeader are
            // looked up there and would still be null before it.
            dynamicImageView.setTranslationY(savedInstanceState.getFloat("image_translation_y"));
            mHeader.setTranslationY(savedInstanceState.getFloat("header_translation_y"));
            // The pager gets back the timeline page that the fragment manager restored, without
            // getItem, so the field is set from that page here.
            timeLineFragment = (UserTimelineFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        }

        // Runs last so the restored timeLineFragment is not replaced; getItem only runs for a page
        // the fragment manager does not already have.
        setupAdapter();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putFloat("image_translation_y", dynamicImageView.getTranslationY());
        outState.putFloat("header_translation_y", mHeader.getTranslationY());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupAdapter() {
        // The adapter is created once and reused if setupAdapter runs again.
        if(mAdapter == null){
            mAdapter = new MosqueProfilePagerAdapter(getSupportFragmentManager(), mNumFragments);
        }
        mViewPager.setAdapter(mAdapter);
        // The limit equals the page count, so the pager keeps every page alive instead of
        // destroying off-screen ones.
        mViewPager.setOffscreenPageLimit(mNumFragments);
    }

    @Override
    protected void scrollHeader(int scrollY) {
        // Both values are negative, so Math.max clamps the upward travel; with
        // mMinHeaderTranslation -152 and scrollY 100 the header moves to -100 and the image to
        // 33.3, while scrollY 300 stops the header at -152 and the image at 50.7.
        float newTranslationY = Math.max(-scrollY, mMinHeaderTranslation);
        mHeader.setTranslationY(newTranslationY);
        // The image moves down by a third of the header's upward travel, which gives the parallax
        // effect.
        dynamicImageView.setTranslationY(-newTranslationY / 3);
    }

    @Override
    protected void initValues() {
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        // Example: tab_height 48 and min_header_height 200 give -152, the furthest the header may
        // move up.
        mMinHeaderTranslation = -mMinHeaderHeight + tabHeight;
        // One page only, the user timeline; this count sizes both the adapter and the offscreen
        // limit.
        mNumFragments = 1;
    }

    private class MosqueProfilePagerAdapter extends ParallaxFragmentPagerAdapter {

        public MosqueProfilePagerAdapter(FragmentManager fm, int numFragments) {
            super(fm, numFragments);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    UserTimelineFragment fragment = (UserTimelineFragment) UserTimelineFragment.newInstance(position);
                    // The fragment's arguments become the intent extras, which carry the User
                    // under "UserBundleKey" that the fragment reads in onCreateView.
                    fragment.setArguments(getIntent().getExtras());
                    fragment.setRetainInstance(true);
                    // Kept so that onActivityResult can pass edited posts to this page.
                    timeLineFragment = fragment;
                    return fragment;
                default:
                    // Page 0 is the only page this adapter creates.
                    throw new IllegalArgumentException("Wrong page given "+position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle;
            switch (position){
                case 0:
                    tabTitle = "Timelines";
                    break;
                case 1:
                    tabTitle = "Popular";
                    break;
                default:
                    throw new IllegalArgumentException("wrong position for the fragment in vehicle page");
            }
            return tabTitle;
        }
    }

    /*Custom view private functions*/
    private void setupViewOutlets(){
        setupHeader();
        PictureButton messageButton = (PictureButton) findViewById(R.id.messageButton);
        // No message button on one's own profile.
        if (user.idUser.equals(User.getSharedUser(this).idUser)) {
            messageButton.setVisibility(View.GONE);
        }
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMessageDetail();
            }
        });
    }
    private void launchMessageDetail() {
        Intent sendMessageDetailIntent = new Intent(this,MessageListActivity.class);
        // Same key the timeline fragment and this activity use for a User extra.
        sendMessageDetailIntent.putExtra("UserBundleKey",user);
        startActivity(sendMessageDetailIntent);
    }

    private void setupHeader(){
        // Swapping to the shared copy means that when setupHeader runs again after an edit, it
        // shows the updated name and avatar.
        if (user.idUser.equals(User.getSharedUser(this).idUser)) {
            user = User.getSharedUser(this);
        }
        dynamicImageView = (ImageView) findViewById(R.id.dynamicUserImageView);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mHeader = findViewById(R.id.header);
        nameTextView = (TextView) findViewById(R.id.userNameTextView);
        updateUserImage(user.avatar);
        nameTextView.setText(getNameOfUser(user));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful edit only needs the header redrawn; the timeline is left as it is.
        if (requestCode == EDIT_PROFILE_CODE && resultCode == RESULT_OK) {
            setupHeader();
        }else if (requestCode == TimeLineAdapter.ACTIVITY_EDIT_POST_CODE && data != null) {
            Post post = data.getParcelableExtra("postBundleKey");
            if (post != null) {
                updatePostInTimeLine(post);
            }
        }
    }

    private void updatePostInTimeLine(Post post) {
        // Null until the pager has created or restored the timeline page.
        if (timeLineFragment != null) {
            timeLineFragment.updatePostInTimeLine(post);
        }
    }

    /**
     * Falls back to the part of userName before the first "@" when nickName is null or empty; a
     * userName without "@" is returned whole.
     */
    private String getNameOfUser(User user) {
        String nickName = user.nickName;
        if (nickName == null || nickName.length() <= 0) {
            nickName = user.userName.split("@")[0];
        }
        return nickName;
    }

    private void setupData(){
        user = getIntent().getParcelableExtra("UserBundleKey");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Other users' profiles get an empty menu; returning true still shows the toolbar menu
        // area.
        if (user.idUser.equals(User.getSharedUser(this).idUser)) {
            getMenuInflater().inflate(R.menu.menu_user_profile, menu);
            notificationMenuItem = menu.findItem(R.id.action_notification_alert);
            updateNotificationItem();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item not handled below (e.g. Home/Up) closes the screen
        int id = item.getItemId();
        if (id == R.id.action_edit_profile) {
            launchEditUser();
        } else if (id == R.id.action_edit_following) {
            launchEditFollowing();
        } else if (id == R.id.action_message) {
            launchMessage();
        } else if (id == R.id.action_notification_alert) {
            // The flag is cleared before the list opens so the icon reverts to the plain bell at
            // once.
            NotificationListener.setHasNotification(false, this);
            updateNotificationItem();
            launchNotificationList();
        } else if (id == R.id.action_nearby_mosque) {
            launchNearbyMosque();
        } else if (id == R.id.action_about) {
            launchAbout();
        }
        else{
            // Any other id, such as Home/Up, closes the screen.
            finish();
        }
        return true;
    }

    private void launchAbout() {
        Intent aboutIntent = new Intent(this,AboutActivity.class);
        startActivity(aboutIntent);
    }

    private void launchNearbyMosque() {
        Intent nearbyMosqueIntent = new Intent(this,NearbyMosqueActivity.class);
        startActivity(nearbyMosqueIntent);
    }

    private void launchNotificationList() {
        Intent notificationListIntent = new Intent(this,NotificationListActivity.class);
        startActivity(notificationListIntent);
    }

    private void launchMessage() {
        Intent messageListIntent = new Intent(this,InboxActivity.class);
        startActivity(messageListIntent);
    }

    private void launchEditFollowing() {
        Intent editFollowingIntent = new Intent(this,FollowedMosqueActivity.class);
        startActivity(editFollowingIntent);
    }

    private void launchEditUser() {
        // The avatar bitmap is only set once updateUserImage has loaded it, so it may still be
        // null here.
        if (user.avatarBitmap != null) {
            BitmapHelper.saveTemporaryImage(user.avatarBitmap,this);
        }
        Intent editUserIntent = new Intent(this,EditUserProfileActivity.class);
        startActivityForResult(editUserIntent,UserProfileActivity.EDIT_PROFILE_CODE);
    }

    private void updateUserImage(String image) {
        // On success the bitmap is both shown and stored on user.avatarBitmap for launchEditUser;
        // a failed load leaves the current image unchanged.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                dynamicImageView.setImageBitmap(bitmap);
                user.avatarBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(this)
                .load(VolleyImageManager.getProfileImageUrl(image))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification flag can change while the screen is in the background, so the icon is
        // refreshed on each resume; the item is null until the menu exists.
        updateNotificationItem();
    }

    private void updateNotificationItem() {
        if (!NotificationListener.isHasNotfication(this)) {
            if (notificationMenuItem != null) {
                notificationMenuItem.setIcon(R.drawable.ic_notification);
            }
        } else {
            if (notificationMenuItem != null) {
                notificationMenuItem.setIcon(R.drawable.ic_notification_alert);
            }
        }
    }
}
