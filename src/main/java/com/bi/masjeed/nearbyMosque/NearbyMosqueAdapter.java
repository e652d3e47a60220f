/*
 * Binds a list of Mosque objects to list rows, filling each row with name, address, follower
 * count, active status, distance, a follow button and a profile picture. Taps on the name or the
 * picture open the profile activity with the mosque in a bundle. Taps on the whole row and on the
 * follow button go to the listener fields onViewClick and onFollowButtonClick, which the owner
 * sets after construction. Pictures are fetched through Picasso into a Target kept in a map until
 * the load ends. The resized bitmap is stored on the Mosque, so later rows reuse it instead of
 * fetching again.
 */
package com.bi.masjeed.nearbyMosque;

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
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The adapter is itself the click listener for every follow button, and each button's tag tells
 * onClick which mosque was tapped.
 */
public class NearbyMosqueAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnFollowButtonClick {
        public void onFollowButtonClick(Mosque mosque, ImageButton followButton);
    }

    public interface OnViewClick {
        public void onViewClick(Mosque mosque);
    }

    private Context context;
    private ArrayList<Mosque> mosqueList;
    /**
     * Keyed by mosqueID, so a second load for the same mosque that starts before the first ends
     * replaces the first target in the map.
     */
    private HashMap<String, Target> targetHashMap;
    /**
     * Left null unless the owner sets it, in which case follow taps do nothing.
     */
    public OnFollowButtonClick onFollowButtonClick;
    public OnViewClick onViewClick;

    /**
     * The list is held by reference, so the owner changes it in place and then calls
     * notifyDataSetChanged.
     */
    public NearbyMosqueAdapter(ArrayList<Mosque> list, Context context) {
        this.mosqueList = list;
        this.context = context;
        this.targetHashMap = new HashMap<String, Target>();
    }

    @Override
    public int getCount() {
        return mosqueList.size();
    }

    @Override
    public Object getItem(int i) {
        return mosqueList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i_position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row and sets all its views and
        // listeners anew; nothing from a previously shown row carries over.
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_suggested_mosque_cell, null);
        // The mosque is looked up by this index only when the row is clicked, so the listener
        // reports whatever mosque sits at that index then.
        final int itemPosition = i_position;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onViewClick != null) {
                    onViewClick.onViewClick(mosqueList.get(itemPosition));
                }
            }
        });
        Mosque currentMosque = mosqueList.get(i_position);
        setAppearanceWithMosque(view, currentMosque);
        return view;
    }

    private void setAppearanceWithMosque(View view, final Mosque mosque) {
        TextView mosqueNameTextView = (TextView) view.findViewById(R.id.mosqueNameTextView);
        mosqueNameTextView.setText(mosque.name);
        mosqueNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        String mininumAddress = mosque.getMininumAddress();
        TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
        addressTextView.setVisibility(View.VISIBLE);
        addressTextView.setText(mininumAddress);

        TextView followNumberTextView = (TextView) view.findViewById(R.id.followerNumberTextView);

        // A null count is treated as 0. For example, 0 or a negative value shows "No follower", 1
        // shows "1 follower" and 3 shows "3 followers".
        Integer followerNumber = 0;
        if (mosque.followerNumber != null) {
            followerNumber = Integer.valueOf(mosque.followerNumber);
        }

        String followerString;
        if (followerNumber <= 0) {
            followerString = "No follower";
        } else if (followerNumber == 1) {
            followerString = followerNumber + " follower";
        } else {
            followerString = followerNumber + " followers";
        }
        followNumberTextView.setText(followerString);

        // Only "1" means Active, and any other value such as "0" shows Inactive; when isActive is
        // null the status view keeps its layout text.
        if (mosque.isActive != null) {
            String status = "Inactive";
            if (mosque.isActive.equals("1")) {
                status = "Active";
            }

            TextView statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            statusTextView.setText(status);
        }

        ImageButton followButton = (ImageButton) view.findViewById(R.id.followButton);
        followButton.setOnClickListener(this);
        // onClick is shared by all follow buttons and recovers the mosque from this tag.
        followButton.setTag(mosque);
        setFollowButtonAppearanceWithMosque(followButton, mosque);

        setupProfilePictureOfMosque(view, mosque);

        // A distance of 0 or less leaves the distance view with its layout visibility.
        if (mosque.distance > 0) {
            showDistanceOf(mosque, view);
        }
    }

    private void showDistanceOf(Mosque mosque, View rootView) {
        TextView distanceTextView = (TextView) rootView.findViewById(R.id.distanceTextView);
        distanceTextView.setVisibility(View.VISIBLE);
        distanceTextView.setText(getTextOfDistance(mosque.distance));
    }

    /**
     * Takes kilometres. Below 1 km the value becomes whole metres by truncation: 0.4567 gives
     * 456.7 and shows "456 meters". Otherwise it shows two decimals, so 3.14159 gives "3.14 km",
     * using the default locale's decimal separator.
     */
    public static String getTextOfDistance (double distance) {
        double distanceInKilometer = distance;
        String distanceUnit = " km";
        String distanceString;
        if (distanceInKilometer < 1) {
            double distanceInMeter = distanceInKilometer * 1000;
            distanceString = String.valueOf((int) distanceInMeter);
            distanceUnit = " meters";
        }
        else {
            distanceString = String.format("%.2f",distanceInKilometer);
        }
        distanceString = distanceString + distanceUnit;

        return distanceString;
    }

    public void setFollowButtonAppearanceWithMosque(ImageButton followButton, Mosque mosque) {
        // 0 shows the add icon, and any other value shows the check icon and background.
        if (mosque.isFollowing == 0) {
            followButton.setImageResource(R.drawable.ic_add_following);
            followButton.setBackgroundResource(R.drawable.folllow_add_button_background);
        } else {
            followButton.setImageResource(R.drawable.ic_check_following);
            followButton.setBackgroundResource(R.drawable.follow_check_button_background);
        }
    }

    private void setupProfilePictureOfMosque(View view, final Mosque mosque) {
        ImageView profileImageView = (ImageView) view.findViewById(R.id.profileImage);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        // An image name without a cached bitmap triggers a fetch, a cached bitmap is shown
        // directly, and no image name falls back to the default drawable.
        if (mosque.image != null && mosque.imageBitmap == null) {
            updateProfileImage(mosque, view);
        } else if (mosque.imageBitmap != null) {
            ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
            profileImage.setImageBitmap(mosque.imageBitmap);
        } else {
            ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
            profileImage.setImageResource(R.drawable.deafult_foto_profile_masjid);
        }
    }

    private void updateProfileImage(final Mosque mosque, final View view) {
        final ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // Removing the entry once the load ends keeps the map from growing with every
                // finished image.
                targetHashMap.remove(mosque.mosqueID);
                Bitmap resizedBitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                profileImage.setImageBitmap(resizedBitmap);

                // Caching on the mosque sends the next getView for it down the cached-bitmap
                // branch, with no new request.
                mosque.imageBitmap = resizedBitmap;
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                // The row keeps its layout's placeholder picture.
                targetHashMap.remove(mosque.mosqueID);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
        // Keep a strong reference to the target until the image has loaded
        targetHashMap.put(mosque.mosqueID, target);

        // NO_CACHE skips Picasso's memory cache, so reuse within this adapter depends on
        // mosque.imageBitmap.
        Picasso.with(this.context).load(VolleyImageManager.getMosqueImageUrl(mosque.image))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    @Override
    public void onClick(View view) {
        // The cast holds because only follow buttons register this listener.
        ImageButton followButton = (ImageButton) view;
        Mosque mosque = (Mosque) view.getTag();

        if (onFollowButtonClick != null) {
            onFollowButtonClick.onFollowButtonClick(mosque, followButton);
        }
    }

    private void launchProfileOfMosque(Mosque mosque) {
        Intent mosqueProfileIntent = new Intent(context, MosqueProfileActivity.class);
        Bundle bundle = new Bundle();
        // The mosque travels as a Parcelable under "mosqueBundleKey", the key the profile screen
        // has to read.
        bundle.putParcelable("mosqueBundleKey", mosque);
        mosqueProfileIntent.putExtras(bundle);
        context.startActivity(mosqueProfileIntent);
    }
}
