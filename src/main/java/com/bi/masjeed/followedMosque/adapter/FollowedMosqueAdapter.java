/*
 * Binds a list of Mosque objects to recycled list rows, each showing the name, a follower count, a
 * follow button, a notification toggle and a profile picture. getView reuses or inflates a row,
 * and setAppearanceWithMosque rebinds every control so nothing from the row's previous mosque
 * survives. Taps on the name or the picture open the mosque's profile screen. Follow taps go to
 * the owner's OnFollowButtonClick, while notification taps flip a per-mosque mute flag stored
 * through NotificationLimiter. Downloaded pictures are cached on the Mosque itself, and the image
 * view's tag decides whether a late download may still be shown.
 */
package com.bi.masjeed.followedMosque.adapter;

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
import com.bi.masjeed.gcm.NotificationLimiter;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.VolleyImageManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class FollowedMosqueAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<Mosque> mosqueList;

    /**
     * Implemented by the owner to handle a follow tap. It gets the row's mosque and the button,
     * which it can restyle with setFollowButtonAppearanceWithMosque after changing isFollowing.
     */
    public interface OnFollowButtonClick {
        public abstract void onFollowButtonClick(Mosque mosque, ImageButton followButton);
    }

    public FollowedMosqueAdapter(ArrayList<Mosque> mosqueList, Context context) {
        this.mosqueList = mosqueList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mosqueList.size();
    }

    @Override
    public Object getItem(int position) {
        return mosqueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is free to recycle; otherwise the old row is rebound
        // below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.view_followed_mosque_cell, null);
        }

        setAppearanceWithMosque(convertView, mosqueList.get(position));

        return convertView;
    }

    private void setAppearanceWithMosque(View view, final Mosque mosque) {
        final TextView nameTextView = (TextView)view.findViewById(R.id.mosqueNameTextView);
        nameTextView.setText(mosque.name);
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        TextView followerTextView = (TextView)view.findViewById(R.id.followerNumberTextView);
        // Follower text: null or a count of 0 or below gives "No follower", "1" gives "1 follower"
        // and "5" gives "5 followers". A non-null followerNumber must parse as an int, or
        // Integer.valueOf throws NumberFormatException.
        int numberOfFollower = 0;
        if (mosque.followerNumber != null) {
            numberOfFollower = Integer.valueOf(mosque.followerNumber);
        }

        String followerCountText;
        if (numberOfFollower <= 0) {
            followerCountText = "No follower";
        } else if (numberOfFollower == 1) {
            followerCountText = numberOfFollower + " follower";
        } else {
            followerCountText = numberOfFollower + " followers";
        }
        followerTextView.setText(followerCountText);

        ImageButton followButton = (ImageButton)view.findViewById(R.id.followButton);
        // The adapter is the one listener for all follow buttons, and the mosque tag tells onClick
        // which row was tapped.
        followButton.setOnClickListener(this);
        followButton.setTag(mosque);
        setFollowButtonAppearanceWithMosque(followButton, mosque);

        setupProfilePictureOfMosque(view, mosque);
        setupNotificationButton(view, mosque);
    }

    public void setFollowButtonAppearanceWithMosque(ImageButton button, Mosque mosque) {
        // Any nonzero isFollowing counts as followed; 0 resets a recycled row to the add icon.
        if (mosque.isFollowing != 0) {
            // change the button
            button.setImageResource(R.drawable.ic_check_following);
            button.setBackgroundResource(R.drawable.follow_check_button_background);
        } else {
            button.setImageResource(R.drawable.ic_add_following);
            button.setBackgroundResource(R.drawable.folllow_add_button_background);
        }
    }

    /**
     * The icon tint comes from the mute flag stored under the mosque's id. Each tap flips the flag
     * on the Mosque and stores it again. NotificationListener reads the same flag to drop new-post
     * pushes for that mosque.
     */
    private void setupNotificationButton(View rootView, final Mosque mosque) {
        final ImageButton notificationButton = (ImageButton)rootView.findViewById(R.id.notificationButton);

        mosque.isNotificationOff = NotificationLimiter.isMosqueProhibitedForNotification(mosque, context);
        if (mosque.isNotificationOff) {
            notificationButton.setColorFilter(context.getResources().getColor(R.color.mosque_notification_off));
            NotificationLimiter.setIsNotificationProhibited(mosque, true, context);
        } else {
            notificationButton.setColorFilter(context.getResources().getColor(R.color.mosque_notification_on));
            NotificationLimiter.setIsNotificationProhibited(mosque, false, context);
        }

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mosque.isNotificationOff = !mosque.isNotificationOff;

                if (mosque.isNotificationOff) {
                    notificationButton.setColorFilter(context.getResources().getColor(R.color.mosque_notification_off));
                    NotificationLimiter.setIsNotificationProhibited(mosque, true, context);
                } else {
                    notificationButton.setColorFilter(context.getResources().getColor(R.color.mosque_notification_on));
                    NotificationLimiter.setIsNotificationProhibited(mosque, false, context);
                }
            }
        });
    }

    private void setupProfilePictureOfMosque(View view, final Mosque mosque) {
        ImageView profileImage = (ImageView)view.findViewById(R.id.profileImage);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProfileOfMosque(mosque);
            }
        });

        // Reset to the default picture first, so a recycled row never shows the previous mosque's
        // photo while a download runs.
        profileImage.setImageResource(R.drawable.deafult_foto_profile_masjid);
        // The tag names the mosque the row now shows, so a late download for another one is not
        // shown.
        profileImage.setTag(mosque);
        // Three cases: an image name with no bitmap starts a download, a bitmap already on the
        // Mosque is shown directly, and no image name keeps the default.
        if (mosque.image != null && mosque.imageBitmap == null) {
            // update image
            updateProfileImage(mosque, view);
        } else if (mosque.imageBitmap != null) {
            ImageView staticProfileImage = (ImageView)view.findViewById(R.id.profileImage);
            staticProfileImage.setImageBitmap(mosque.imageBitmap);
        } else {
            ImageView staticProfileImage = (ImageView)view.findViewById(R.id.profileImage);
            staticProfileImage.setImageResource(R.drawable.deafult_foto_profile_masjid);
        }
    }

    /**
     * Downloads the picture with Picasso, bypassing its memory cache, and stores the resized
     * bitmap on mosque.imageBitmap so later binds take the cached branch. A failed load changes
     * nothing, so the row keeps the default picture and the next bind tries again.
     */
    private void updateProfileImage(final Mosque mosque, View view) {
        final ImageView profileImage = (ImageView)view.findViewById(R.id.profileImage);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Bitmap resizedBitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                // set the image, unless the row has been recycled for another mosque
                if (profileImage.getTag() == mosque) {
                    profileImage.setImageBitmap(resizedBitmap);
                }
                // Stored even when the row has moved on to another mosque, so this mosque's own
                // row shows the picture the next time it binds.
                mosque.imageBitmap = resizedBitmap;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        };

        // Picasso holds its target only weakly, so the row's image view keeps it until it loads.
        profileImage.setTag(R.id.profileImage, target);
        Picasso.with(context)
                .load(VolleyImageManager.getMosqueImageUrl(mosque.image))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    @Override
    public void onClick(View view) {
        ImageButton followButton = (ImageButton)view;
        Mosque mosque = (Mosque)view.getTag();

        // With no listener set, follow taps are ignored.
        if (onFollowButtonClick != null) {
            onFollowButtonClick.onFollowButtonClick(mosque, followButton);
        }
    }

    /**
     * The profile screen receives the mosque as a Parcelable under "mosqueBundleKey".
     */
    private void launchProfileOfMosque(Mosque mosque) {
        Intent mosqueProfileIntent = new Intent(context, MosqueProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("mosqueBundleKey", mosque);
        mosqueProfileIntent.putExtras(bundle);
        context.startActivity(mosqueProfileIntent);
    }

    /**
     * Assigned by the owner after construction; while it is null, follow taps go unhandled.
     */
    public OnFollowButtonClick onFollowButtonClick;
    private Context context;
}
