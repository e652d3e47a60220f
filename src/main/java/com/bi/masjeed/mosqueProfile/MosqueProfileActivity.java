/*
 * Shows one mosque's profile: a header with name, active state, follower count, follow and
 * unfollow buttons and image, above a seven-tab pager. The mosque comes from an intent extra or
 * from a link URI. Its ID is fetched from the server and parsed with Gson into the shared mosque
 * field. updateProfileViewWith then fills the header, loads the image and pushes text to the info
 * tabs, and the location tab gets a marker. The pager adapter stores the fragments it creates or
 * restores in fields, so later responses and activity results can reach them. Follow and unfollow
 * change the screen first and roll back if the request fails.
 */
package com.bi.masjeed.mosqueProfile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.editMosque.TapMasjidLocation;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.mosqueProfile.fragment.MosqueLocationFragment;
import com.bi.masjeed.mosqueProfile.fragment.MosqueProfileInfoFragment;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.mosqueTimeLine.TimeLineFragment;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.ServiceConstants;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.view.ConfirmationAlertDialog;
import com.bi.masjeed.view.InputTextAlertDialog;
import com.bi.masjeed.view.PictureButton;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MosqueProfileActivity extends ActionBarActivity implements View.OnClickListener{

    private TextView mosqueNameTextView;
    private PictureButton addPostButton;
    private Button activeButton,followButton,unfollowButton,followerButton;
    private HorizontalScrollView tabScrollView;
    private Button[] tabButtons;
    /**
     * Replaced wholesale by the parsed server response in requestMosqueInfoWithID; until then it
     * holds either the intent's parcel or a bare object carrying only the ID.
     */
    private Mosque mosque;
    private ImageView mosqueImage,staticHeaderImage;
    private  ViewPager pager;
    /**
     * One slot per info tab, positions 2 to 6 of the pager; a slot is null until the adapter
     * creates or restores that page.
     */
    private MosqueProfileInfoFragment[] mosqueInfoFragments;
    /**
     * Latest text for each info tab, kept so pages created after the response arrives still start
     * with it.
     */
    private String[] mosqueInfoContents;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a local would be
     * garbage collected before the bitmap arrives.
     */
    private Target target;
    private RequestProgressDialog requestProgressDialog;
    /**
     * Both fragment references are null until the pager builds those pages, so every use checks
     * for null first.
     */
    private MosqueLocationFragment locationFragment;
    private TimeLineFragment timeLineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mousque_profile);

        // Must run before setupViewOutlets, because the pager adapter reads mosque.mosqueID when
        // it builds the timeline page.
        setupData();
        setupViewOutlets();
    }

    private void setupData() {
         mosque = getIntent().getParcelableExtra("mosqueBundleKey");


        // With a parcelled mosque, its ID is refetched; the header stays empty until that response
        // fills it.
        if( mosque != null) {

            requestMosqueInfoWithID(mosque.mosqueID);
        } else {
            Uri data = this.getIntent().getData();
            String stringURI = data.toString();
            // The ID is whatever remains of the URI after the link prefix is removed: a URI of
            // that prefix followed by "42" gives "42".
            String mosqueID = stringURI.replace(ServiceConstants.MOSQUE_PROFILE_ACTIVITY_LINK,"");

            requestMosqueInfoWithID(mosqueID);

            // A placeholder holding only the ID, so the pager and the follow handlers have a
            // non-null mosque before the response replaces it.
            mosque = new Mosque();
            mosque.mosqueID = mosqueID;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.masjid_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.action_edit:
                launchEditMosque();
                break;

            case R.id.action_report:
                launchReportDialog();
                break;

            case R.id.action_share:
                shareThisMosque();
                break;

            // Any other item, including the home or up button, closes the screen; every branch
            // reports the event as handled.
            default:
                finish();
                break;

        }
        return true;
    }

    private void shareThisMosque() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares a fixed invitation text ending with the store URL; nothing about this mosque is
        // included.
        sendIntent.putExtra(Intent.EXTRA_TEXT,"Masjeed, the best social network based on masjid. Let's join ! - "+ ServiceConstants.MASJEED_PLAYSTORE_URL);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

    }

    private void launchReportDialog()
    {

        InputTextAlertDialog.showInputDialogWithMessage("Report","CANCEL", "SEND", new InputTextAlertDialog.OnCancel() {
            @Override
            public void onCancel()
            {

            }
        }, new InputTextAlertDialog.OnOK() {
            @Override
            public void onOK(String inputString) {

                // The typed text is sent as the report message; Cancel does nothing.
                requestReportMosque(inputString);

            }
        },this);

    }

    private void requestReportMosque(String message)
    {

        // Kept in a field so the async callbacks can dismiss it; both success and failure dismiss
        // it before showing their message.
        requestProgressDialog = new RequestProgressDialog(this,"Sending report...");
        requestProgressDialog.show();

        MosqueService.requestReportMosque(mosque.mosqueID, message, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response)
            {
                requestProgressDialog.dismiss();
                Toast.makeText(MosqueProfileActivity.this,"Report send",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestFail(VolleyError error)
            {
                requestProgressDialog.dismiss();
                RequestErrorHandler.showErrorWithVolleyError(error, MosqueProfileActivity.this);

            }
        });

    }

    private void launchEditMosque()
    {

        Intent editMosqueIntent = new Intent(this, TapMasjidLocation.class);
        Bundle bundle = new Bundle();
        // The edit screen receives the mosque's position, name and ID as separate extras, with
        // request code 0.
        editMosqueIntent.putExtra("latitude",mosque.latitude);
        editMosqueIntent.putExtra("longitude",mosque.longitude);
        editMosqueIntent.putExtra("name",mosque.name);
        editMosqueIntent.putExtra("mosqueID",mosque.mosqueID);
        bundle.putParcelable("mosqueBundleKey",mosque);
        startActivityForResult(editMosqueIntent, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // An edited post is applied whatever the result code, provided the returned intent carries
        // a post.
        if(requestCode == TimeLineAdapter.ACTIVITY_EDIT_POST_CODE)
        {
            if(data != null)
            {
                Post post = data.getParcelableExtra("postBundleKey");

                if(post != null)
                {
                    updatePostInTimeLine(post);

                }

            }


        } else if(requestCode == CurrentUserProfileActivity.NEW_POST_CODE && resultCode == RESULT_OK) {

            Post post = data.getParcelableExtra("postBundleKey");

            if(post != null && timeLineFragment != null) {

                // Adds the new post to the timeline if that page has been built.
                timeLineFragment.addPostIntTimeLine(post);
            }

        }
    }

    private void updatePostInTimeLine(Post post)
    {

        if(timeLineFragment != null)
        {
            timeLineFragment.updatePostInTimeLine(post);
        }
    }

    private void setupViewOutlets()
    {

        addPostButton = (PictureButton)findViewById(R.id.addPostButton);
        addPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // mosque is set in setupData before this listener exists, so the check only guards
                // later reassignment.
                if(mosque != null)
                {
                    launchAddPostWithMosque(mosque);
                }
            }
        });

        setupTabButtons();
        setupViewPager();
        setupHeaderOutlets();
    }

    private void launchAddPostWithMosque(Mosque mosque)
    {

        Intent newPostIntent = new Intent(this,NewPostActivity.class);
        newPostIntent.putExtra("mosqueBundleKey",mosque);
        // The returned post comes back through onActivityResult under NEW_POST_CODE.
        startActivityForResult(newPostIntent, CurrentUserProfileActivity.NEW_POST_CODE);

    }

    private void setupHeaderOutlets()
    {

        mosqueNameTextView = (TextView)findViewById(R.id.mosqueName);
        activeButton = (Button)findViewById(R.id.activeButton);
        followButton = (Button)findViewById(R.id.followButton);
        // The activity itself handles follow and unfollow clicks in onClick.
        followButton.setOnClickListener(this);

        unfollowButton = (Button)findViewById(R.id.unfollowButton);
        unfollowButton.setOnClickListener(this);

        followerButton = (Button)findViewById(R.id.followerButton);
        mosqueImage = (ImageView)findViewById(R.id.mosqueImage);

        staticHeaderImage = (ImageView)findViewById(R.id.staticImage);

    }

    private void setupViewPager() {

        // Five slots, matching the five info tabs after Timeline and Location.
        mosqueInfoFragments = new MosqueProfileInfoFragment[5];
        mosqueInfoContents = new String[5];

        // Locate the pager in the activity's layout
        pager = (ViewPager)findViewById(R.id.viewPager);
        // Bind the pager to the adapter
        pager.setAdapter(new MosqueProfilePagerAdapter(getSupportFragmentManager()));

        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        // Each tab uses the tab_indicator layout, with the title written into its text1 view.
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator,android.R.id.text1);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.timeline_profile_name_color));
        slidingTabLayout.setDistributeEvenly(true);

        // Linking last lets the tab strip read titles and count from the adapter already set on
        // the pager.
        slidingTabLayout.setViewPager(pager);
    }

    private void setupTabButtons()
    {

    }

    @Override
    public void onClick(View v)
    {
     int viewID = v.getId();

        if(viewID == followButton.getId()) {

            followMosque(mosque);

        } else if(viewID == unfollowButton.getId()) {

            unfollowMosque(mosque);
        }else {

            // Any other view is treated as a tab button: its index selects the pager page, with 0
            // if no button matches.
            int selectedButtonIndex = enableAllButtonExceptButton(v);
            pager.setCurrentItem(selectedButtonIndex);

        }
    }

    private void followMosque(final Mosque mosque) {

        if(mosque != null) {

            // The change is optimistic. The state and count update right away, and
            // requestFollowMosque undoes them if the server call fails.
            mosque.isFollowing = 1;
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);

           // Redraws the whole header through updateProfileViewWith, which also sets button
           // visibility from isFollowing.
           incrementFollowerNumberOfMosque(mosque);
           requestFollowMosque(mosque);

        }
    }

    private void unfollowMosque(final Mosque mosque) {

        if(mosque != null) {

            // Unfollowing needs confirmation; on Cancel nothing changes.
            ConfirmationAlertDialog.showConfirmationDialogWithMessage("You will unfollow this masjid","Cancel", "OK", new ConfirmationAlertDialog.OnCancel() {
                @Override
                public void onCancel() {

                }
            }, new ConfirmationAlertDialog.OnOK() {
                @Override
                public void onOK() {

                    // Also optimistic: requestUnfollowMosque restores the follow state and the
                    // count if the request fails.
                    mosque.isFollowing = 0;
                    followButton.setVisibility(View.VISIBLE);
                    unfollowButton.setVisibility(View.GONE);

                    requestUnfollowMosque(mosque);
                    decrementFollowerNumberOfMosque(mosque);

                }
            },this);
        }
    }

    private void incrementFollowerNumberOfMosque(Mosque mosque) {

        // followerNumber is stored as a string and must hold a decimal integer, or parseInt throws
        // NumberFormatException. For example, "4" becomes "5".
        int followerNumber = Integer.parseInt(mosque.followerNumber);
        followerNumber += 1;
        mosque.followerNumber = String.valueOf(followerNumber);
        updateProfileViewWith(mosque);
    }

    private void decrementFollowerNumberOfMosque(Mosque mosque) {

        // Same parse as the increment; "1" becomes "0", which the header shows as "No follower".
        int followerNumber = Integer.parseInt(mosque.followerNumber);
        followerNumber -= 1;
        mosque.followerNumber = String.valueOf(followerNumber);
        updateProfileViewWith(mosque);
    }

    private void requestFollowMosque(Mosque mosque) {

        if(mosque != null) {

            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response)
                {

                }

                @Override
                public void onRequestFail(VolleyError error)
                {
                    // Undoes followMosque: isFollowing goes back to 0 and the redraw shows the
                    // follow button again with the count lowered.
                    mosque.isFollowing = 0;
                    decrementFollowerNumberOfMosque(mosque);
                    RequestErrorHandler.showErrorWithVolleyError(error, MosqueProfileActivity.this);
                }
            });
        }
    }

    private void requestUnfollowMosque(Mosque mosque) {

        if(mosque != null) {

            MosqueService.unfollowMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response)
                {

                }

                @Override
                public void onRequestFail(VolleyError error)
                {
                    // Undoes unfollowMosque by restoring isFollowing to 1 and raising the count
                    // again.
                    mosque.isFollowing = 1;
                    incrementFollowerNumberOfMosque(mosque);
                    RequestErrorHandler.showErrorWithVolleyError(error, MosqueProfileActivity.this);
                }
            });
        }
    }

    /**
     * Compares IDs across tabButtons. It disables the matching button, enables all others and
     * returns the match's index, or 0 if none matches.
     */
    private int enableAllButtonExceptButton(View v)
    {

        int selecteButtonIndex = 0;

        for (int ii = 0; ii < tabButtons.length; ii++)
        {

            if(v.getId() == tabButtons[ii].getId())
            {
                selecteButtonIndex = ii;
                v.setEnabled(false);

            } else {

               tabButtons[ii].setEnabled(true);
            }

        }

        return selecteButtonIndex;
    }

    /**
     * Same enabling rule as above, but chooses the disabled button by position instead of by view.
     */
    private void enableAllButtonExceptIndex(int index)
    {

        for (int ii = 0; ii < tabButtons.length; ii++)
        {
            if(ii == index)
            {
                tabButtons[ii].setEnabled(false);

            } else {

                tabButtons[ii].setEnabled(true);
            }

        }

    }

    private void requestMosqueInfoWithID(String mosqueID)
    {

        MosqueService.fetchMosqueProfile(mosqueID, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response)
            {

                Gson gSon = new Gson();
                // The parsed object replaces the field entirely, so flags set locally before this
                // point, such as isBitmapLoaded, are lost.
                mosque = gSon.fromJson(response, Mosque.class);
                updateProfileViewWith(mosque);

               // If the location page does not exist yet, no marker is added here; that page
               // instead receives the mosque field's value in its arguments when the adapter
               // builds it.
               if(locationFragment != null)
               {
                   locationFragment.addMarkerWithMosque(mosque);

               }

            }

            @Override
            public void onRequestFail(VolleyError error)
            {

                RequestErrorHandler.showErrorWithVolleyError(error,MosqueProfileActivity.this);
            }
        });

    }

    private void updateProfileViewWith(Mosque mosque)
    {

        // Called after each fetch and each follower count change, so it rebuilds every header
        // element from the mosque passed in.
        mosqueNameTextView.setText(mosque.name);
        String activeButtonText;

        // isActive must be non-null here; only the exact string "1" counts as active.
        if(mosque.isActive.equals("1")) {

            activeButtonText = "Active";

        } else {

            activeButtonText = "Inactive";
        }

        activeButton.setText(activeButtonText);
        //show follower number
        String followerCountText;
        int numberOfFollower = Integer.valueOf(mosque.followerNumber);

        // Zero or negative counts show "No follower"; 1 gives "1 follower" and 7 gives "7
        // followers".
        if (numberOfFollower <= 0)
        {
            followerCountText = "No follower";

        } else if (numberOfFollower == 1)
        {
            followerCountText = numberOfFollower + " follower";

        } else
        {

            followerCountText = numberOfFollower + " followers";
        }

        // Button visibility always follows isFollowing, which is how the rollbacks in the request
        // callbacks swap the buttons back.
        if (mosque.isFollowing == 1)
        {

            unfollowButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);

        } else
        {

            unfollowButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);

        }

        followerButton.setText(followerCountText);

       if(mosque.image != null)
       {
           // The image is only reloaded when the mosque names one; otherwise the current header
           // image stays.
           updateHeaderBackgroundWithImage(mosque.image);

       }

        updateMosqueDetailInfo(mosque);

    }

    private void updateHeaderBackgroundWithImage(String image)
    {

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                // Writes to the activity's current mosque field, not the method's parameter,
                // caching the bitmap on whichever object is current when the load finishes.
                mosque.imageBitmap = bitmap;
                mosque.isBitmapLoaded = true;

                mosqueImage.setImageBitmap(bitmap);
            }

            // On failure or before loading, the header image is left unchanged.
            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {

            }

        };

        // NO_CACHE skips the memory cache, so a changed mosque image is fetched fresh and not
        // served from memory.
        Picasso.with(this).load(VolleyImageManager.getMosqueImageUrl(image)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);

    }

    private void updateMosqueDetailInfo(Mosque mosque)
    {

        for(int index = 0; index < mosqueInfoFragments.length ; index++)
        {

            // Slot order matches the tab titles after Location: about, info, service, program,
            // event.
            switch (index)
            {

                case 0:

                    mosqueInfoContents[index] = mosque.about;
                    break;

                case 1:

                    mosqueInfoContents[index] = mosque.info;


                    break;

                case 2:

                    mosqueInfoContents[index] = mosque.service;

                    break;

                case 3:

                    mosqueInfoContents[index] = mosque.program;

                    break;

                case 4:

                    mosqueInfoContents[index] = mosque.event;

                    break;
            }

            // Text for pages not yet built is still stored above, and getItem reads it when it
            // creates them.
            if(mosqueInfoFragments[index] != null)
            {
                mosqueInfoFragments[index].setTextInfo(mosqueInfoContents[index]);

            }

        }

    }


    class MosqueProfilePagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Seven titles: Timeline at 0, Location at 1, then five info tabs stored at position minus
         * 2.
         */
        private final String[] tabTitles = { "Timeline", "Location","About", "Info","Service","Program", "Event" };

        public MosqueProfilePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
         * position. Pages it restores skip it, so instantiateItem sets the fields for those.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            // Retaining the timeline keeps its loaded posts across configuration changes; the
            // mosque ID is its only argument.
            if(position == 0) {

                timeLineFragment = new TimeLineFragment();
                Bundle bundle = new Bundle();
                bundle.putString("mosqueIDBundleKey",mosque.mosqueID);
                timeLineFragment.setArguments(bundle);
                timeLineFragment.setRetainInstance(true);
                fragment = timeLineFragment;

            }else if (position == 1) {

               Bundle bundle = new Bundle();
                locationFragment = new MosqueLocationFragment();
                // The location page gets the whole mosque at creation, which may still be the
                // placeholder holding only an ID.
                bundle.putParcelable("mosqueBundleKey", mosque);
                locationFragment.setArguments(bundle);
                fragment = locationFragment;

            } else {

                String contentText = "";
                // For position 4 ("Service"), index 2 is read; if the response has not arrived,
                // the page starts with empty text.
                if(mosqueInfoContents[position-2] != null)
                {
                    contentText = mosqueInfoContents[position-2];
                }
                MosqueProfileInfoFragment infoFragment = MosqueProfileInfoFragment.newInstance(contentText);
                fragment = infoFragment;
                mosqueInfoFragments[position-2] = infoFragment;
                infoFragment.setRetainInstance(true);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns either the fragment restored by the FragmentManager or a new one from
            // getItem. Storing it here keeps the fields valid in both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if(position == 0) {
                timeLineFragment = (TimeLineFragment) fragment;
            } else if (position == 1) {
                locationFragment = (MosqueLocationFragment) fragment;
            } else {
                // Position minus 2 maps the info tabs to slots 0 to 4, matching
                // updateMosqueDetailInfo.
                mosqueInfoFragments[position-2] = (MosqueProfileInfoFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            // The page count comes from the title array, so adding a tab needs a title here, a
            // branch in getItem and a larger info array.
            return tabTitles.length;
        }
    }

}
