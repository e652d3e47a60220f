/*
 * Shows the signed-in user's own profile: a parallax header with avatar and display name above a
 * two-page pager (timeline and popular), plus a floating add button that fans out add-post and
 * add-mosque buttons. onCreate finds the toolbar, sets the header sizes, binds the header views
 * and buttons, restores header offsets and the timeline fragment after recreation, then attaches
 * the pager adapter. scrollHeader, an override of the parallax base class, slides the header up to
 * a clamped limit and counter-shifts the avatar and name. Results from the edit-profile, new-post
 * and edit-post screens come back through onActivityResult, which refreshes the header or forwards
 * the post to the timeline fragment. The notification menu icon follows NotificationListener's
 * stored flag whenever the menu is created, the alert item is tapped, or the activity resumes.
 */
package com.bi.masjeed.currentUser;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.about.AboutActivity;
import com.bi.masjeed.currentUser.popularMosqueAndHashtag.PopularFragment;
import com.bi.masjeed.currentUser.userTimeline.CurrentUserTimelineFragment;
import com.bi.masjeed.editUserProfile.EditUserProfileActivity;
import com.bi.masjeed.followedMosque.FollowedMosqueActivity;
import com.bi.masjeed.gcm.NotificationListener;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.inviteFriend.InviteEmailActivity;
import com.bi.masjeed.inviteFriend.inviteSMS.InviteSMSActivity;
import com.bi.masjeed.message.inbox.InboxActivity;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.notificationList.NotificationListActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.bi.masjeed.view.AddMosqueButton;
import com.bi.masjeed.view.AddPostButton;
import com.bi.masjeed.view.PictureButton;
import com.desmond.parallaxviewpager.ParallaxFragmentPagerAdapter;
import com.desmond.parallaxviewpager.ParallaxViewPagerBaseActivity;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Handles every click on the header and floating buttons itself, dispatching on a User tag first
 * and then on the view id.
 */
public class CurrentUserProfileActivity extends ParallaxViewPagerBaseActivity implements View.OnClickListener {

    /**
     * Request code for the edit-profile screen; only an OK result with this code reloads the
     * header.
     */
    public static final int EDIT_PROFILE_CODE = 11;
    /**
     * Request code for the new-post screen; an OK result carries the new post back for the
     * timeline.
     */
    public static final int NEW_POST_CODE = 12;
    private ImageView mTopImage;
    private ImageView dynamicImageView;
    private User user;
    private TextView nameTextView;
    private ViewPager pager;
    private MenuItem notificationMenuItem;
    private ActionBar mActionBar;
    public View mToolbarView;
    private SlidingTabLayout mNavigBar;
    private PictureButton addButton;
    private AddMosqueButton addMosqueButton;
    private AddPostButton addPostButton;
    private Button[] tabButtons;
    /**
     * False means the two action buttons are folded behind the add button; shrinkOrExpandButton
     * flips it after starting both animations.
     */
    private boolean isButtonExpanded;
    private CurrentUserTimelineFragment currentUserTimelineFragment;
    /**
     * Held in a field because Picasso keeps targets only weakly; a local target could be collected
     * before the avatar arrives.
     */
    private Target target;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_user_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.Mytoolbar));
        mToolbarView = findViewById(R.id.Mytoolbar);
        initValues();
        setupHeader();
        initButtons();
        // Restoring offsets has to follow setupHeader, since the views and mHeader are only found
        // there; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            dynamicImageView.setTranslationY(savedInstanceState.getFloat("image_translation_y"));
            nameTextView.setTranslationY(savedInstanceState.getFloat("text_translation_y"));
            mHeader.setTranslationY(savedInstanceState.getFloat("header_translation_y"));
            // The pager gets back the timeline page that the fragment manager restored, without
            // getItem, so the field is set from that page here.
            currentUserTimelineFragment = (CurrentUserTimelineFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        }
        // Runs last so the restored timeline fragment is already in the field when the pager is
        // attached.
        setupAdapter();
    }


    @Override
    protected void initValues() {
        int tabHeight =getResources().getDimensionPixelSize(R.dimen.tab_height);
        this.mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        this.mHeaderHeight =getResources().getDimensionPixelSize(R.dimen.header_height);
        // Lowest header offset, so the header can rise until only the tab strip stays visible;
        // e.g. a 200px minimum header and 48px tabs give -152.
        this.mMinHeaderTranslation = -mMinHeaderHeight + tabHeight;
        // Two pages, matching the two cases in the adapter's getItem and getPageTitle.
        this.mNumFragments =2;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the parallax offsets so the header does not jump back to its resting place after
        // rotation.
        outState.putFloat("image_translation_y", dynamicImageView.getTranslationY());
        outState.putFloat("text_translation_y", nameTextView.getTranslationY());
        outState.putFloat("header_translation_y", mHeader.getTranslationY());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupAdapter() {
        // The adapter is built once and reused if this is called again.
        if (mAdapter == null) {
            mAdapter = new MosqueProfilePagerAdapter(getSupportFragmentManager(), mNumFragments);
        }

        mViewPager.setAdapter(mAdapter);
        // A limit equal to the page count keeps both pages alive while switching tabs.
        mViewPager.setOffscreenPageLimit(mNumFragments);

        // The tab strip is styled before setViewPager, which builds the tabs from the adapter's
        // page titles.
        mNavigBar.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mNavigBar.setSelectedIndicatorColors(getResources().getColor( R.color.theme_color));
        mNavigBar.setDistributeEvenly(true);

        mNavigBar.setOnPageChangeListener(getViewPagerChangeListener());
        mNavigBar.setViewPager(mViewPager);
    }

    @Override
    protected void scrollHeader(int scrollY) {
        // Negating the scroll and taking the max clamps the header; scrollY 100 gives -100, while
        // scrollY 500 with a -152 limit stops at -152.
        float translationY = Math.max(-scrollY, mMinHeaderTranslation);
        mHeader.setTranslationY(translationY);
        // The avatar moves against the header by a third and the name by a quarter, so at -100
        // they shift down about 33px and 25px, giving the parallax effect.
        dynamicImageView.setTranslationY(-translationY / 3);
        nameTextView.setTranslationY(-translationY / 4);
    }

    private void initButtons(){
        addButton = (PictureButton)findViewById(R.id.addButton);
        addButton.setOnClickListener(this);

        addMosqueButton = (AddMosqueButton)findViewById(R.id.adddMosqueButton);
        addMosqueButton.setOnClickListener(this);

        addPostButton = (AddPostButton)findViewById(R.id.addPostButton);
        addPostButton.setOnClickListener(this);
    }

    private void setupHeader() {
        // Reloads the stored user each time, so calling this again after an edit picks up the new
        // name and avatar.
        user = User.getSharedUser(this);
        dynamicImageView = (ImageView) findViewById(R.id.dynamicUserImageView);
        // The User tag makes clicks on the avatar and name open the profile screen in onClick.
        dynamicImageView.setTag(user);
        dynamicImageView.setOnClickListener(this);
        nameTextView = (TextView) findViewById(R.id.userNameTextView);
        nameTextView.setTag(user);
        nameTextView.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mNavigBar = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mHeader=findViewById(R.id.header);

        // Shows any locally stored avatar at once; a non-empty avatar path then starts a network
        // load that replaces it.
        if (user.getAvatarBitmap(this)!=null){
            dynamicImageView.setImageBitmap(user.avatarBitmap);
        }
        if (user.avatar != null && user.avatar.length() > 0) {
            updateUserImage(user.avatar);
        }

        nameTextView.setText(getNameOfUser(user));
    }

    /**
     * Uses the nickname when present, otherwise the part of userName before the first "@", so
     * "name@host" shows "name"; a userName without "@" is shown whole.
     */
    private String getNameOfUser(User user){
        String nameOfUser;
        nameOfUser = user.nickName;
        if(nameOfUser == null || nameOfUser.length()<=0){
            nameOfUser = user.userName.split("@")[0];
        }
        return  nameOfUser;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        // Kept so updateNotificationItem can swap the icon later; until the menu exists the field
        // is null and icon updates are skipped.
        notificationMenuItem = menu.findItem(R.id.action_notification_alert);
        updateNotificationItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit_profile) {
            launchEditUser();

        } else if (id == R.id.action_edit_following) {
            launchEditFollowing();

        }else if (id == R.id.action_message) {
            launchMessage();

        }else if (id == R.id.action_notification_alert) {
            // The flag is cleared before refreshing so the icon returns to the plain bell as the
            // list opens.
            NotificationListener.setHasNotification(false,this);
            updateNotificationItem();
            launchNotificationList();

        }else if (id == R.id.action_nearby_mosque) {
            launchNearbyMosque();

        }else if (id == R.id.action_about) {
            launchAbout();

        }else if (id == R.id.action_invite) {
            showCustomDialog();

        }
        // Returns false for every item, including handled ones.
        return false;
    }
    private void launchAbout(){
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    private void launchNotificationList(){
        Intent notificationListIntent= new Intent(this,NotificationListActivity.class);
        startActivity(notificationListIntent);

    }

    private void launchMessage(){
        Intent messageListIntent= new Intent(this,InboxActivity.class);
        startActivity(messageListIntent);
    }
    private void launchEditFollowing() {
        Intent editFollowingIntent = new Intent(this, FollowedMosqueActivity.class);
        startActivity(editFollowingIntent);
    }

    private void launchEditUser() {
        // The current avatar is written to a temporary image before the edit screen opens, but
        // only when a bitmap has been loaded.
        if (user.avatarBitmap != null) {
            BitmapHelper.saveTemporaryImage(user.avatarBitmap, this);
        }
        Intent editUserIntent = new Intent(this, EditUserProfileActivity.class);
        startActivityForResult(editUserIntent, EDIT_PROFILE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit-profile case rebuilds the header, which reloads the user and its avatar.
        if (requestCode == EDIT_PROFILE_CODE && resultCode == RESULT_OK) {
            setupHeader();
        }else if(requestCode == NEW_POST_CODE && resultCode== RESULT_OK) {
            if(currentUserTimelineFragment==null){
                Log.d("timelinefragment NULL","NULL");
            }
            Post post = data.getParcelableExtra("postBundleKey");
            if(post == null){
                Log.d("post NULL","NULL");
            }
            // The post is added only when both the returned post and the timeline fragment exist;
            // either missing is logged and ignored.
            if(post!=null && this.currentUserTimelineFragment != null) {
                this.currentUserTimelineFragment.addPostIntTimeLine(post);
            }
        }else if (requestCode == TimeLineAdapter.ACTIVITY_EDIT_POST_CODE && data != null) {
            Post post = data.getParcelableExtra("postBundleKey");
            if (post != null) {
                updatePostInTimeLine(post);
            }
        }
    }

    private void updatePostInTimeLine(Post post) {
        if (this.currentUserTimelineFragment != null) {
            this.currentUserTimelineFragment.updatePostInTimeLine(post);
        }
    }


    /**
     * Supplies the two pager pages and their tab titles; position 0 is the user timeline and 1 the
     * popular page, and any other position throws.
     */
    private class MosqueProfilePagerAdapter extends ParallaxFragmentPagerAdapter {

        public MosqueProfilePagerAdapter(FragmentManager fm, int NumItems) {
            super(fm, NumItems);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = CurrentUserTimelineFragment.newInstance(position);
                    // The timeline fragment is recorded here, or in onCreate when it is restored.
                    // Until page 0 has been built the field stays null, which is why the result
                    // handlers check it before use.
                    currentUserTimelineFragment = (CurrentUserTimelineFragment) fragment;
                    break;
                case 1:
                    fragment = PopularFragment.newInstance(position);
                    break;
                default:
                    throw new IllegalArgumentException("Wrong page given " + position);
            }
            // Both pages are retained across configuration changes.
            fragment.setRetainInstance(true);
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "Timelines";
                    break;
                case 1:
                    title = "Popular";
                    break;
                default:
                    throw new IllegalArgumentException("error");
            }
            return title;
        }
    }
    boolean check;
    /**
     * Disables the button whose id matches the clicked view and enables the rest, returning that
     * button's index, or 0 when none matches.
     */
    private int enableAllButtonExceptButton(View view) {
        int selecteButtonIndex =0;
        for(int ii=0;ii<this.tabButtons.length;ii++){
            if(view.getId() == this.tabButtons[ii].getId()){
                selecteButtonIndex = ii;
                view.setEnabled(false);
            }else{
                this.tabButtons[ii].setEnabled(true);
            }
        }
        return  selecteButtonIndex;
    }
    /**
     * Same enable pattern as above, but chooses the disabled button by index instead of by view.
     */
    private void enableAllButtonExceptIndex(int index) {
        for(int ii=0;ii<this.tabButtons.length;ii++){
            if(ii==index){
                this.tabButtons[ii].setEnabled(false);
            }else{
                this.tabButtons[ii].setEnabled(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Avatar and name clicks are recognised by their User tag before any id check, so they
        // never reach the switch.
        if(view.getTag() instanceof User) {
            launchProfileOfUser((User)view.getTag());
        }else{
            switch (view.getId()){
                case R.id.addPostButton:
                    launchAddPosActivity();
                    // Launching from an action button also toggles the buttons, folding them back.
                    shrinkOrExpandButton();
                    break;
                case R.id.adddMosqueButton:
                    launchNearbyMosque();
                    shrinkOrExpandButton();
                    break;
                case R.id.addButton:
                    shrinkOrExpandButton();
                    break;
                default:
                    // Any other clicked view is treated as a tab button and selects the page at
                    // its index.
                    int selectedButtonIndex = enableAllButtonExceptButton(view);
                    pager.setCurrentItem(selectedButtonIndex);
                    break;
            }
        }
    }
    private void launchProfileOfUser(User user){
        Intent userProfileIntent= new Intent(this,UserProfileActivity.class);
        // The user is passed as an extra under "UserBundleKey" for the profile screen.
        userProfileIntent.putExtra("UserBundleKey",user);
        startActivity(userProfileIntent);
    }
    private void launchNearbyMosque(){
        Intent nearbyMosqueIntent= new Intent(this,NearbyMosqueActivity.class);
        // Started for a result with request code 21.
        startActivityForResult(nearbyMosqueIntent,21);
    }
    private void launchAddPosActivity() {
        Intent newPostIntent= new Intent(this,NewPostActivity.class);
        startActivityForResult(newPostIntent,NEW_POST_CODE);
    }
    private void showCustomDialog(){
        final Dialog dialog = new Dialog(this);
        // The title bar is removed before setContentView, since Android only accepts window
        // features before content is set.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater= (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        View customView = layoutInflater.inflate(R.layout.dialog_custom, null, false);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(customView);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView invite_title = (TextView)dialog.findViewById(R.id.invite_title);
        invite_title.setText("Invite friend by : ");
        Button emailButton = (Button) dialog.findViewById(R.id.emailButton);
        Button smsButton = (Button) dialog.findViewById(R.id.sms_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each invite button starts its screen and then dismisses the dialog.
                Intent inviteIntent = new Intent(getApplicationContext(), InviteEmailActivity.class);
                startActivity(inviteIntent);
                dialog.dismiss();
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inviteSMSIntent= new Intent(CurrentUserProfileActivity.this, InviteSMSActivity.class);
                startActivity(inviteSMSIntent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    private void updateUserImage(String image){
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // A loaded avatar is kept on the user, shown, and saved with the user so the next
                // launch can show it from local storage straight away.
                user.avatarBitmap = bitmap;
                dynamicImageView.setImageBitmap(bitmap);
                // save the user together with the new avatar
                user.saveUserInformationWithContext(CurrentUserProfileActivity.this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Do nothing
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                //Do Nothing
            }
        };

        String imageURL = VolleyImageManager.getProfileImageUrl(image);
        // NO_CACHE skips Picasso's memory cache, so an avatar changed under the same URL is
        // fetched again.
        Picasso.with(this).load(imageURL).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
    }
// animation
    private void moveButtonWithDeltaHeight(final View button, int height) {
        // When folded, the delta becomes negative and the button moves up; when expanded it moves
        // down by the same amount.
        if(!this.isButtonExpanded){
            height=-height;
        }

        // A TranslateAnimation only moves how the view is drawn, so onAnimationEnd shifts the real
        // Y by the same delta to keep the button where it ended.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
        anim.setDuration(200);
        anim.setFillEnabled(true);
        getResources();
        final int finalTranslationY = height;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                button.setY(button.getY() + finalTranslationY);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        button.startAnimation(anim);

    }
    private void shrinkOrExpandButton(){
        // Different distances, 300 and 150, stack the mosque button above the post button when
        // expanded.
        this.moveButtonWithDeltaHeight(this.addMosqueButton, 300);

        this.moveButtonWithDeltaHeight(this.addPostButton, 150);
        // Flipped after both animations start, so the next call runs them in the opposite
        // direction.
        this.isButtonExpanded = !this.isButtonExpanded;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up notifications that arrived while another screen was in
        // front.
        updateNotificationItem();
    }
    private void updateNotificationItem() {
        // The plain icon is shown when no notification is flagged, the alert icon otherwise.
        if (!NotificationListener.isHasNotfication(this)){
            if(notificationMenuItem!=null) {
                notificationMenuItem.setIcon(R.drawable.ic_notification);
            }
        }else{
            if(notificationMenuItem!=null) {
                notificationMenuItem.setIcon(R.drawable.ic_notification_alert);
            }
        }
    }

}
