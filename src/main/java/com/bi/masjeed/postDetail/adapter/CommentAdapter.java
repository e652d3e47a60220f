/*
 * Turns the shared comment list into rows, each showing the author's name, a formatted date, the
 * text and an avatar; tapping the name or the avatar opens that user's profile. Avatars load
 * through Picasso and, once resized, are kept in profileImageMap under the user's idUserInPost.
 * Later rows by the same author then show the stored bitmap instead of loading it again. Only the
 * first row shows the section header above it.
 */
package com.bi.masjeed.postDetail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.models.Comment;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Comment> commentList;
    /**
     * Avatar cache filled only by updateProfileImage and never cleared by this class.
     */
    private HashMap<String, Bitmap> profileImageMap;

    public CommentAdapter(Context context, ArrayList<Comment> commentList) {
        super();
        this.context = context;
        this.commentList = commentList;
        profileImageMap = new HashMap<>();
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public Object getItem(int i) {
        return commentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored. Each row
        // therefore starts with its header shown and the default avatar, and a late avatar load
        // can only land in its own row.
        View commentView = LayoutInflater.from(context).inflate(R.layout.view_comment, null);
        // Only position 0 keeps the header above the comments.
        if (i > 0)
            commentView.findViewById(R.id.firstCommentHeader).setVisibility(View.GONE);

        setupViewOfPosition(i, commentView);
        return commentView;
    }

    private void setupViewOfPosition(int i, View commentView) {
        final Comment comment = commentList.get(i);
        TextView profileNameTextView = (TextView) commentView.findViewById(R.id.profileNameTextView);
        profileNameTextView.setText(getNameFromUser(comment.user));
        // The click listener reads the user back from this tag.
        profileNameTextView.setTag(comment.user);
        profileNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user = (User)view.getTag();
                launchProfileOfUser(user);
            }
        });

        TextView infoTextView = (TextView) commentView.findViewById(R.id.postInfoTextView);
        infoTextView.setText(" " + TimeLineAdapter.getFormatedDateFromDateString(comment.created));
        TextView contentTextView = (TextView) commentView.findViewById(R.id.contentTextView);
        contentTextView.setText(comment.text);


        final ImageView profileImage = (ImageView) commentView.findViewById(R.id.profileImage);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchProfileOfUser(comment.user);
            }
        });
        // The default picture shows while an avatar loads, when the load fails, and for users
        // without an avatar.
        profileImage.setImageResource(R.drawable.deafult_foto_profile_user);

        // Three cases: a stored bitmap is shown at once; no stored bitmap but a non-null avatar
        // starts a load; neither keeps the default picture.
        Bitmap profileImageBitmap = profileImageMap.get(comment.user.idUserInPost);
        if (comment.user.avatar != null && profileImageBitmap == null) {
            updateProfileImage(comment.user, commentView);
        } else if (profileImageBitmap != null) {
            profileImage.setImageBitmap(profileImageBitmap);
        }
    }

    private void updateProfileImage(final User user, View cell) {
        final ImageView profileImage = (ImageView) cell.findViewById(R.id.profileImage);
        Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap resizedBitmap = BitmapHelper.resizeForProfilePicture(bitmap);
                        // Storing the resized bitmap lets later rows by the same author skip the
                        // network.
                        profileImageMap.put(user.idUserInPost, resizedBitmap);
                        profileImage.setImageBitmap(resizedBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
        // Picasso holds its target only weakly, so the row's image view keeps it until it loads.
        profileImage.setTag(target);
        // Picasso's own memory cache is skipped, leaving profileImageMap as the only cache.
        Picasso.with(context).load(VolleyImageManager.getProfileImageUrl(user.avatar)).memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    private String getNameFromUser(User user) {
        String nickName = user.nickName;
        // Without a nickname, the part of userName before the first "@" is shown, or the whole
        // userName if it has no "@".
        if (nickName == null || nickName.length() <= 0) {
            String emailName = user.userName.split("@")[0];
            nickName = emailName;
        }
        return nickName;
    }

    private void launchProfileOfUser(User user) {
        Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
        // The profile screen is given idUserInPost as idUser; this also changes the User object
        // held in the comment list.
        user.idUser = user.idUserInPost;
        userProfileIntent.putExtra("UserBundleKey", user);
        context.startActivity(userProfileIntent);
    }
}
