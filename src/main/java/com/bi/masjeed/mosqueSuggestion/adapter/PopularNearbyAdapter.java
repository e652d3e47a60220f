/*
 * Feeds a list view with two sections: a nearby header, then nearby mosque cells, then a popular
 * header, then popular mosque cells. With N nearby mosques, position 0 is the nearby header, 1..N
 * are nearby mosques, N+1 is the popular header and later positions are popular mosques. The
 * headers are inflated once, kept in fields and returned again on every redraw, so loading, reload
 * and location-setting states set by the caller through the public methods persist, even when set
 * before the list first draws. Mosque cells show data from a Mosque; follow and cell taps go to
 * caller-set callbacks, and name or picture taps open the profile activity.
 */
package com.bi.masjeed.mosqueSuggestion.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.LocationHelper;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

public class PopularNearbyAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<Mosque> popularMosqueList;
    private ArrayList<Mosque> nearbyMosqueList;
    private Context context;
    /**
     * Holds each pending Picasso target under its mosqueID until the load finishes or fails; a new
     * request for the same mosqueID replaces the earlier entry.
     */
    private HashMap<String, Target> targetHashMap;

    public PopularNearbyAdapter(
            ArrayList<Mosque> popularMosqueList,
            ArrayList<Mosque> nearbyMosqueList,
            Context context) {
        this.popularMosqueList = popularMosqueList;
        this.nearbyMosqueList = nearbyMosqueList;
        this.context = context;

        targetHashMap = new HashMap<>();
    }

    public interface OnFollowButtonClick {
        void onFollowButtonClick(Mosque mosque, ImageButton buttonClicked);
    }

    /// for storing click event of follow button
    public OnFollowButtonClick onFollowButtonClick;

    public interface OnViewClick {
        void onViewClick(Mosque mosque);
    }

    /// for storing click event of view cell
    public OnViewClick onViewClick;

    @Override
    public int getCount() {
        int countNearby = nearbyMosqueList.size();
        int countPopular = popularMosqueList.size();
        int numberOfSection = 2; // title section for popular and nearby
        // Example: 3 nearby and 5 popular mosques give 3 + 5 + 2 = 10 rows, the extra two being
        // the section headers.
        return countNearby + countPopular + numberOfSection;
    }

    @Override
    public Object getItem(int position) {
        // nearby mosque
        int nearbyIndex = position - 1;
        // With 3 nearby mosques, position 2 gives nearbyIndex 1 and nearby mosque 1, while
        // position 5 gives popularIndex 3 and index 3 - 3 = 0, the first popular mosque.
        if (nearbyIndex >= nearbyMosqueList.size()) {
            // this is popular mosque

            // "-2" for nearby and popular header views
            int popularIndex = position - 2;

            int index = popularIndex - nearbyMosqueList.size();
            return popularMosqueList.get(index);
        }

        // "-1" for nearby header
        return nearbyMosqueList.get(nearbyIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnReloadButtonClick {
        void onReloadButtonClick();
    }

    private View popularHeader;
    private View popularLoadingPanel;
    private View popularProgressView;
    private View popularReloadButton;
    
    /**
     * Either this method or getView may create the popular header first; the lazy creation keeps
     * the panel reference non-null in both orders.
     */
    public void hidePopularLoadingView() {
        if (popularHeader == null) {
            createPopularHeader();
        }

        popularLoadingPanel.setVisibility(View.GONE);
    }

    /**
     * Each call installs a new listener on the reload button, so only the latest callback is
     * invoked. A click calls it, then swaps back to the progress view so the user sees loading
     * again.
     */
    public void showPopularReloadButton(final OnReloadButtonClick onReloadButtonClick) {
        if (popularHeader == null) {
            createPopularHeader();
        }

        popularProgressView.setVisibility(View.GONE);
        popularReloadButton.setVisibility(View.VISIBLE);
        popularReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadButtonClick.onReloadButtonClick();
                popularProgressView.setVisibility(View.VISIBLE);
                popularReloadButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The popular header keeps whatever title and loading text the shared layout supplies; only
     * the nearby header overrides them.
     */
    private View createPopularHeader() {
        popularHeader = LayoutInflater.from(context).inflate(R.layout.view_suggestion_header, null);
        popularProgressView = popularHeader.findViewById(R.id.loadingView);
        popularReloadButton = popularHeader.findViewById(R.id.reloadButton);
        popularLoadingPanel = popularHeader.findViewById(R.id.loadingPanel);
        return popularHeader;
    }

    private View nearbyHeader;
    private View nearbyProgressView;
    private View nearbyReloadButton;
    private View nearbyLoadingPanel;
    private View locationSettingButton;

    /**
     * Both headers inflate the same layout, so the view references stored here stay separate from
     * the popular ones only because each header is inflated separately.
     */
    private View createNearbyHeader() {
        nearbyHeader = LayoutInflater.from(context).inflate(R.layout.view_suggestion_header, null);
        TextView headerTextView = ((TextView) nearbyHeader.findViewById(R.id.headerTitleTextView));
        headerTextView.setText("Nearby Masjid");
        TextView loadingTextView = ((TextView) nearbyHeader.findViewById(R.id.loadingTextView));
        loadingTextView.setText("Loading nearby mosque");

        nearbyProgressView = nearbyHeader.findViewById(R.id.loadingView);
        nearbyReloadButton = nearbyHeader.findViewById(R.id.reloadButton);
        nearbyLoadingPanel = nearbyHeader.findViewById(R.id.loadingPanel);
        locationSettingButton = nearbyHeader.findViewById(R.id.locationSettingButton);

        return nearbyHeader;
    }

    /**
     * Shows only the location-settings button, hiding both progress and reload, and a tap hands
     * the context to LocationHelper to open location settings.
     */
    public void showLocationButtonSettings() {
        if (nearbyHeader == null) {
            createNearbyHeader();
        }

        locationSettingButton.setVisibility(View.VISIBLE);
        nearbyProgressView.setVisibility(View.GONE);
        nearbyReloadButton.setVisibility(View.GONE);

        locationSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationHelper.launchLocationSetting(context);
            }
        });
    }

    public void hideNearbyLoadingView() {
        if (nearbyHeader == null) {
            createNearbyHeader();
        }
        // Hides the whole loading panel, which contains the progress view, reload button and
        // location button.
        nearbyLoadingPanel.setVisibility(View.GONE);
    }

    /**
     * Hides the location button as well, so only the reload button is visible; after a click the
     * progress view returns and the other two buttons stay hidden.
     */
    public void showNearbyReloadButton(final OnReloadButtonClick onReloadButtonClick) {
        if (nearbyHeader == null) {
            createNearbyHeader();
        }

        locationSettingButton.setVisibility(View.GONE);
        nearbyProgressView.setVisibility(View.GONE);
        nearbyReloadButton.setVisibility(View.VISIBLE);

        nearbyReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadButtonClick.onReloadButtonClick();
                nearbyProgressView.setVisibility(View.VISIBLE);
                nearbyReloadButton.setVisibility(View.GONE);
                locationSettingButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView;
        // Header positions are tested before the mosque branch because getItem does not map them
        // to a mosque.
        if (position == nearbyMosqueList.size() + 1) {
            // this is headerview
            if (popularHeader != null) {
                rootView = popularHeader;
            } else {
                rootView = createPopularHeader();
            }

        } else if (position == 0) {
            if (nearbyHeader != null) {
                rootView = nearbyHeader;
            } else {
                rootView = createNearbyHeader();
                nearbyHeader = rootView;
            }
        } else {
            // reuse mosque view for both popular and nearby
            rootView = layoutInflater.inflate(R.layout.view_suggested_mosque_cell, null);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onViewClick != null) {
                        // The mosque is looked up again from position at click time rather than
                        // captured at bind time.
                        Mosque clickedMosque = (Mosque) getItem(position);
                        onViewClick.onViewClick(clickedMosque);
                    }
                }
            });

            Mosque mosque = (Mosque) getItem(position);
            setAppearanceWithMosque(rootView, mosque);
        }

        return rootView;
    }

    private void setAppearanceWithMosque(View rootView, final Mosque mosque) {
        /// mosque name
        TextView mosqueNameTextView = (TextView) rootView.findViewById(R.id.mosqueNameTextView);
        mosqueNameTextView.setText(mosque.name);
        mosqueNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        /// address
        String address = mosque.getMininumAddress();
        TextView addressTextView = (TextView) rootView.findViewById(R.id.addressTextView);
        addressTextView.setVisibility(View.VISIBLE);
        addressTextView.setText(address);

        /// follower number
        TextView followerTextView = (TextView) rootView.findViewById(R.id.followerNumberTextView);
        int follwerNumberInt = 0;
        // A null count counts as zero; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException. Examples: "1" gives "1 follower", "12" gives "12 followers", and
        // "0" or a negative value gives "No follower".
        if (mosque.followerNumber != null) {
            follwerNumberInt = Integer.valueOf(mosque.followerNumber);
        }
        
        String followerString;
        if (follwerNumberInt <= 0) {
            followerString = "No follower";
        } else if (follwerNumberInt == 1) {
            followerString = follwerNumberInt + " follower";
        } else {
            followerString = follwerNumberInt + " followers";
        }
        followerTextView.setText(followerString);

        /// mosque status
        if (mosque.isActive != null) {
            // Only the exact string "1" reads as Active; any other non-null value reads as
            // Inactive, and null leaves the status view as the layout set it.
            String status = mosque.isActive.equals("1") ? "Active" : "Inactive";
            TextView statusTextView = (TextView) rootView.findViewById(R.id.statusTextView);
            statusTextView.setText(status);
        }

        // setup followButton
        ImageButton followButton = (ImageButton) rootView.findViewById(R.id.followButton);
        followButton.setOnClickListener(this);
        // The tag carries the mosque to onClick, which is shared by all follow buttons because the
        // adapter is their single listener.
        followButton.setTag(mosque);
        setFollowButtonAppearanceWithMosque(followButton, mosque);

        // setup profile picture
        setupProfilePictureOfMosque(rootView, mosque);

        // A distance of zero or less leaves the distance view as the layout set it.
        if (mosque.distance > 0) {
            showDistanceOf(mosque, rootView);
        }
    }

    private void showDistanceOf(Mosque mosque, View rootView) {
        TextView distanceTextView = (TextView) rootView.findViewById(R.id.distanceTextView);
        distanceTextView.setVisibility(View.VISIBLE);
        distanceTextView.setText(getTextOfDistance(mosque.distance));
    }

    public static String getTextOfDistance(double distance) {
        String textOfDistance;
        // Values below 1 are multiplied by 1000 and truncated, so 0.4567 becomes "456 meters";
        // larger values keep two decimals, so 3.14159 becomes "3.14 km". Formatting uses the
        // default locale's decimal separator.
        if (distance < 1) {

            distance = distance * 1000;
            textOfDistance = String.valueOf((int) distance) + " meters";
        } else {
            textOfDistance = String.format("%.2f", distance) + " km";
        }

        return textOfDistance;
    }

    public void setFollowButtonAppearanceWithMosque(ImageButton followButton, Mosque mosque) {

        // Only 0 counts as not following; any other value shows the check icon and background.
        if (mosque.isFollowing == 0) {
            followButton.setImageResource(R.drawable.ic_add_following);
            followButton.setBackgroundResource(R.drawable.folllow_add_button_background);
        } else {
            followButton.setImageResource(R.drawable.ic_check_following);
            followButton.setBackgroundResource(R.drawable.follow_check_button_background);
        }
    }

    private void setupProfilePictureOfMosque(View rootView, final Mosque mosque) {
        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profileImage);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        // Three cases: an image name with no cached bitmap starts a download, a cached bitmap is
        // shown directly, and no image name shows the default picture.
        if (mosque.image != null && mosque.imageBitmap == null) {
            updateProfileImage(mosque, rootView);
        } else if (mosque.imageBitmap != null) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.profileImage);
            imageView.setImageBitmap(mosque.imageBitmap);
        } else {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.profileImage);
            imageView.setImageResource(R.drawable.deafult_foto_profile_masjid);
        }
    }

    private void updateProfileImage(final Mosque mosque, View rootView) {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.profileImage);
        // On load or failure the target drops itself from the map; a load keeps the resized bitmap
        // on the mosque, so later rows for it skip the download.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targetHashMap.remove(mosque.mosqueID);
                Bitmap resizedBitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                imageView.setImageBitmap(resizedBitmap);
                mosque.imageBitmap = resizedBitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                targetHashMap.remove(mosque.mosqueID);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // keep a strong reference so Picasso does not lose the target
        targetHashMap.put(mosque.mosqueID, target);
        // MemoryPolicy.NO_CACHE skips Picasso's memory cache for both lookup and storage, so reuse
        // of a loaded picture relies on the bitmap kept on the mosque.
        Picasso.with(context).
                load(VolleyImageManager.getMosqueImageUrl(mosque.image)).
                memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    @Override
    public void onClick(View view) {
        // The cast holds because only follow buttons are registered with this listener.
        ImageButton folloButton = (ImageButton) view;
        Mosque mosque = (Mosque) view.getTag();
        if (onFollowButtonClick != null) {
            onFollowButtonClick.onFollowButtonClick(mosque, folloButton);
        }
    }

    private void launchProfileOfMosque(Mosque mosque) {
        Intent mosqueProfileIntent = new Intent(context, MosqueProfileActivity.class);
        Bundle bundle = new Bundle();
        // Mosque must be Parcelable for this call, and the receiving activity reads it back under
        // this exact key.
        bundle.putParcelable("mosqueBundleKey", mosque);
        mosqueProfileIntent.putExtras(bundle);
        // Starting an activity this way needs a context that can launch one without a new-task
        // flag, such as an Activity.
        context.startActivity(mosqueProfileIntent);
    }

}
