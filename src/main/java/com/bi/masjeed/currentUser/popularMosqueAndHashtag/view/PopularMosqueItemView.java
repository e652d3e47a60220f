/*
 * Binds a mosque to a list row. After inflation the views are found and given a default picture,
 * and setupContentWithMosque then fills in the name, follower count, address, picture and
 * distance. The distance is appended to whatever the name view holds, so the name must be set
 * first. The picture arrives later from Picasso into a Target that the view keeps.
 */
package com.bi.masjeed.currentUser.popularMosqueAndHashtag.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueAdapter;
import com.bi.masjeed.services.VolleyImageManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PopularMosqueItemView extends LinearLayout {

    private TextView nameTextView;
    private TextView followerNumberTextView;
    private ImageView imageView;
    private TextView addressTextView;

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, which could
     * otherwise be collected before the bitmap arrives.
     */
    private Target target;

    public PopularMosqueItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PopularMosqueItemView(Context context) {
        super(context);
    }

    public void setupContentWithMosque(Mosque mosque){
        // Setting the plain name first also drops any distance suffix left from an earlier mosque,
        // so a reused row doesn't show it twice.
        nameTextView.setText(mosque.name);
        followerNumberTextView.setText(formatedFollowerNumber(mosque));

        if(mosque.image != null){
            updateProfileImage(mosque);
        }
        if(mosque.distance>0){
            showDistanceOfMosque(mosque);
        }

    }

    private void showDistanceOfMosque(Mosque mosque) {
        String distanceText = " ("+ NearbyMosqueAdapter.getTextOfDistance(mosque.distance)+")";
        String combinedNameDistance = nameTextView.getText().toString() + distanceText;

        Spannable spannable = new SpannableString(combinedNameDistance);

        // The colour span covers only the appended part: a 7-character name and a 9-character
        // distance text give a combined length of 16, and the span runs from 7 to 16.
        int combinedTextLength = combinedNameDistance.length();
        int greyColorStartIndex = combinedTextLength-distanceText.length();

        spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.mosque_distance_text_color)), greyColorStartIndex, combinedTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        nameTextView.setText(spannable, TextView.BufferType.SPANNABLE);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameTextView = (TextView)findViewById(R.id.mosqueNameTextView);
        followerNumberTextView = (TextView)findViewById(R.id.followerNumberTextView);
        imageView = (ImageView)findViewById(R.id.profileImage);
        // The default picture stays until a downloaded bitmap replaces it, and it remains if the
        // load fails.
        imageView.setImageResource(R.drawable.deafult_foto_profile_masjid);
        addressTextView = (TextView)findViewById(R.id.addressTextView);

    }

    private String formatedFollowerNumber(Mosque mosque) {
        int numberOfFollower =0;
        // A missing count counts as zero, while a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if(mosque.followerNumber != null){
            numberOfFollower  = Integer.valueOf(mosque.followerNumber);
        }

        // Besides building the follower text, this fills in and shows the address line, so the
        // address is set through this call.
        String address = mosque.getMininumAddress();
        addressTextView.setText(address);
        addressTextView.setVisibility(View.VISIBLE);

        String followerCountText;
        // A count of zero or less reads "No jamaah", and any positive count reads like "3 jamaah".
        if(numberOfFollower<=0){
            followerCountText= "No jamaah";
        }else if(numberOfFollower ==1){
            followerCountText= numberOfFollower + " "+"jamaah";
        }else{
            followerCountText= numberOfFollower + " "+"jamaah";
        }
        return followerCountText;
    }

    private void updateProfileImage(Mosque mosque) {
        this.target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Bitmap resizedBitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                imageView.setImageBitmap(resizedBitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(getContext())
                .load(VolleyImageManager.getMosqueImageUrl(mosque.image))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this.target);
    }

}
