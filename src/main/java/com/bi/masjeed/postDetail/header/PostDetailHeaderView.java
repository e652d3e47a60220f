/*
 * A header view for one post's detail screen: it shows the author, post info, the HTML text, like
 * and comment counts, the avatar and an optional image attachment, and wires each of them to an
 * action. onFinishInflate must run before setPost, because setPost uses the child views it looks
 * up. setPost stores the post in a field that every click handler reads, so the handlers act on
 * the latest post. The attachment bitmap moves between this view and other screens through
 * BitmapHelper's temporary files, and the last downloaded image is cached in contentBitmap.
 * Several actions cast getContext() to Activity, so the view must live inside an Activity.
 */
package com.bi.masjeed.postDetail.header;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.photoViewer.PhotoViewerActivity;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.PostService;
import com.bi.masjeed.services.ServiceConstants;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.bi.masjeed.view.ConfirmationAlertDialog;
import com.bi.masjeed.view.InputTextAlertDialog;
import com.bi.masjeed.view.RequestProgressDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PostDetailHeaderView extends LinearLayout implements View.OnClickListener {

    /**
     * Item ids for the options popup; onMenuItemClick switches on these values, so they must stay
     * distinct.
     */
    private static final int REPORT_MENU_INDEX = 0;
    private static final int EDIT_MENU_INDEX = 1;
    private static final int DELETE_MENU_INDEX = 2;
    private TextView profileNameTextView, infoTextView, contentTextView, likeCountTextView, commentCountTextView;
    private ImageView profileImage, attachmentImageView;
    private ImageButton loveButton, optionButton, shareButton;
    private Post post;
    /**
     * Kept in a field so the download target stays referenced until Picasso calls back, since
     * Picasso holds targets weakly.
     */
    private Target postImageTarget;
    /**
     * Last attachment bitmap downloaded by this view; later setPost calls reuse it instead of
     * downloading again.
     */
    private Bitmap contentBitmap;

    public PostDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostDetailHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        profileNameTextView = (TextView) findViewById(R.id.profileNameTextView);
        infoTextView = (TextView) findViewById(R.id.postInfoTextView);
        contentTextView = (TextView) findViewById(R.id.contentTextView);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        profileImage.setImageResource(R.drawable.deafult_foto_profile_user);
        likeCountTextView = (TextView) findViewById(R.id.likeCountTextView);
        commentCountTextView = (TextView) findViewById(R.id.commentNumber);
        attachmentImageView = (ImageView) findViewById(R.id.contentImageView);
        optionButton = (ImageButton) findViewById(R.id.optionButton);
    }

    /**
     * A null argument keeps the earlier post and redraws it, so a non-null post must have been set
     * at least once before. Each call rebuilds the popup menu and re-registers every listener.
     */
    public void setPost(Post newPost) {
        if (newPost != null) {
            post = newPost;
        }

        profileNameTextView.setText(TimeLineAdapter.getNameFromPost(post));
        profileNameTextView.setTag(post.user);
        profileNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                launchProfileOfUser(post.user);
            }
        });

        infoTextView.setText(TimeLineAdapter.getInfoFromPost(post));
        // onClick(View) reads this tag to find the mosque to open.
        infoTextView.setTag(post.mosque);
        infoTextView.setOnClickListener(this);

        // LinkMovementMethod makes the links in the HTML built from post.text respond to taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contentTextView.setText(Html.fromHtml(TimeLineAdapter.modifyHashtagLink(post.text)));

        // The int is turned into a String first, because setText(int) would treat the number as a
        // string resource id.
        likeCountTextView.setText(""+post.likeCount);
        commentCountTextView.setText("" + post.commentCount);
        // If the post has an avatar URL but no bitmap, the image is downloaded. If a bitmap is
        // already present, it is shown. With neither, the default image stays.
        Bitmap profileImageBitmap = post.user.avatarBitmap;
        if (post.user.avatar != null && profileImageBitmap == null) {
            updateProfileImage(post);
        } else if (profileImageBitmap != null) {
            profileImage.setImageBitmap(profileImageBitmap);
        }
        // Type "1" with a non-empty attachment name means an image post; any other post hides the
        // image view.
        if (post.type.equals("1") && post.attachment != null && post.attachment.length() > 0) {
            showImageAttachmentOfPost(post);
        } else {
            attachmentImageView.setVisibility(View.GONE);
        }
        loveButton = (ImageButton)findViewById(R.id.loveButton);
        // This only ever switches to the filled icon; the unfilled icon comes from the layout or
        // from toggleLikeButton.
        if( post.isLiked > 0){
            loveButton.setImageResource(R.drawable.ic_loved);
        }
        loveButton.setOnClickListener(new OnClickListener(){
            public void onClick(View view) {
                toggleLikeButton(loveButton, post);
            }
        });

        final PopupMenu popupMenu = new PopupMenu(getContext(), optionButton);
        // postID is used as the menu group id, so it must parse as an int or parseInt throws
        // NumberFormatException.
        int postID = Integer.parseInt(post.postID);
        popupMenu.getMenu().add(postID, REPORT_MENU_INDEX, 0, "Report");
        User currentUser = User.getSharedUser(getContext());
        // Edit and Delete are offered only when the signed-in user's idUser matches the author id
        // carried in the post.
        if(currentUser.idUser.equals(post.user.idUserInPost))
        {
            popupMenu.getMenu().add(postID,EDIT_MENU_INDEX,0,"Edit");
            popupMenu.getMenu().add(postID,DELETE_MENU_INDEX,0,"Delete");
        }

        optionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                popupMenu.show();
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
                    case REPORT_MENU_INDEX:
                        launchReportDialogOfPost(post);
                        break;
                    case EDIT_MENU_INDEX:
                        launchEditPost(post);
                        break;
                    case DELETE_MENU_INDEX:
                        showDeletePostAlert(post);
                        break;
                }
                return false;
            }
        });

        shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePost(post);
            }
        });

        optionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        profileImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                launchProfileOfUser(post.user);
            }
        });
    }

    /**
     * Fills a missing idUser from idUserInPost on the post's own User object before sending it to
     * the profile screen under "UserBundleKey".
     */
    private void launchProfileOfUser(User user) {
        Intent userProfileIntent = new Intent(getContext(), UserProfileActivity.class);
        if(user.idUser == null && user.idUserInPost != null){
            user.idUser = user.idUserInPost;
        }
        userProfileIntent.putExtra("UserBundleKey", user);

        getContext().startActivity(userProfileIntent);
    }

    /**
     * Cancel does nothing; SEND passes the typed text to requestReportPost.
     */
    private void launchReportDialogOfPost(final Post post) {
        InputTextAlertDialog.showInputDialogWithMessage("Report", "CANCEL", "SEND",
                new InputTextAlertDialog.OnCancel() {
                    @Override
                    public void onCancel() {}
                },
                new InputTextAlertDialog.OnOK() {
                    public void onOK(String message) {
                        requestReportPost(message, post);
                    }
                },getContext());
    }

    private void requestReportPost(String message, Post post) {
        // The progress dialog is dismissed in both callbacks. A failure is shown through the
        // hosting Activity.
        final RequestProgressDialog requestProgressDialog = new RequestProgressDialog(getContext(),"Reporting post...");
        requestProgressDialog.show();
        PostService.requestReportPost(post.postID, message, getContext(),new OnRequestCompleted(){
            public void onRequestSuccess(String response){
                requestProgressDialog.dismiss();
                Toast.makeText(getContext(),"Report send",Toast.LENGTH_SHORT).show();
            }
            public void onRequestFail(VolleyError error){
                requestProgressDialog.dismiss();
                RequestErrorHandler.showErrorWithVolleyError(error, (Activity) getContext());
            }
        });
    }

    private void launchEditPost(Post post) {
        Intent editPostIntent = new Intent(getContext(), NewPostActivity.class);
        if(attachmentImageView.getVisibility() == View.VISIBLE){
            // Saves the shown bitmap under the attachment's name. showImageAttachmentOfPost reads
            // a file of that name once and then deletes it. Before the download has delivered,
            // there is no drawable and nothing is saved.
            BitmapDrawable postDrawable = (BitmapDrawable) attachmentImageView.getDrawable();
            Bitmap postBitmap = postDrawable == null ? null : postDrawable.getBitmap();
            if (postBitmap != null) {
                BitmapHelper.saveTemporaryBitmapWithName(postBitmap, post.attachment, getContext());
            }
        }
        // The request code lets the host Activity recognise the result when the edit screen
        // returns.
        editPostIntent.putExtra("postBundleKey", post);

        ((Activity)getContext()).startActivityForResult(editPostIntent, TimeLineAdapter.ACTIVITY_EDIT_POST_CODE);
    }

    /**
     * After confirmation, the delete request is sent without waiting for its outcome. The post is
     * marked isDeleted and returned to the host with RESULT_CANCELED, and the Activity finishes.
     * The empty callbacks mean a failed delete is not reported.
     */
    private void showDeletePostAlert(final Post post) {
        ConfirmationAlertDialog.showConfirmationDialogWithMessage("Do you want to delete this post?", "Cancel", "Delete",
                new ConfirmationAlertDialog.OnCancel() {
            @Override
            public void onCancel() {
            }
        },
        new ConfirmationAlertDialog.OnOK() {
            @Override
            public void onOK() {
                requestDeletePost(post);
                post.isDeleted = true;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("postBundleKey", post);
                ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, resultIntent);
                ((Activity) getContext()).finish();
            }
        }, getContext());
    }

    private void requestDeletePost(Post post) {
        PostService.requestDeletePost(post.postID, getContext(), new OnRequestCompleted() {
            public void onRequestSuccess(String response) {
            }
            public void onRequestFail(VolleyError error) {
            }
        });
    }

    private void sharePost(Post post) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String sharedText = "\""+stripHtml(post.text) + " at "+ post.mosque.name+"\" via Masjeed App - "+ ServiceConstants.MASJEED_PLAYSTORE_URL;
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        Bitmap sharedBitmap = null;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) attachmentImageView.getDrawable();
        if (bitmapDrawable != null) {
            sharedBitmap = bitmapDrawable.getBitmap();
        }
        sendIntent.setType("text/plain");
        if(sharedBitmap!=null){
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(BitmapHelper.fileFromBitmap(sharedBitmap, getContext())));
            sendIntent.setType("image/*");
        }
        ((Activity)getContext()).startActivity(sendIntent);
    }

    private String stripHtml(String string) {
        // Removes anything from '<' to the next '>', so "a<br>b" becomes "ab". Entities such as
        // &amp; are left as they are.
        return string.replaceAll("<[^>]*>","");
    }

    /**
     * Registered only on infoTextView, whose tag is the post's mosque. mosqueIDInPost is copied
     * into mosqueID before the mosque profile opens.
     */
    public void onClick(View v) {
        Mosque mosque = (Mosque) v.getTag();
        mosque.mosqueID = mosque.mosqueIDInPost;
        getContext().startActivity(new Intent(getContext(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque));
    }

    private void updateProfileImage(Post post) {
        // NO_CACHE skips Picasso's memory-cache lookup, so the avatar is fetched again rather than
        // served from memory.
        Picasso.with(getContext())
                .load(VolleyImageManager.getProfileImageUrl(post.user.avatar))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(profileImage);
    }

    /**
     * The bitmap comes from the first source available. First is a temporary file named after the
     * attachment, such as one written by launchEditPost; it is read and then deleted. Next is
     * contentBitmap from an earlier download. Last, a download whose target stores the result in
     * contentBitmap. If the download fails, the view stays visible with whatever drawable it
     * already had.
     */
    private void showImageAttachmentOfPost(Post post) {
        Bitmap attachmentBitmap = BitmapHelper.getTemporaryImageWithName(post.attachment,getContext());
        attachmentImageView.setVisibility(VISIBLE);
        // The click listener is attached before any bitmap is present; its own null check makes
        // taps do nothing until an image arrives.
        setupImageViewListener(attachmentImageView);
        if(attachmentBitmap != null){
            attachmentImageView.setImageBitmap(attachmentBitmap);
            BitmapHelper.deleteTemporaryFileWithName(post.attachment, getContext());
        }else if(contentBitmap != null){
            attachmentImageView.setImageBitmap(contentBitmap);
            attachmentImageView.setVisibility(VISIBLE);
        }else {
            postImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    attachmentImageView.setImageBitmap(bitmap);
                    attachmentImageView.setVisibility(VISIBLE);
                    contentBitmap = bitmap;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {}

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
            };
            String imageUrl = VolleyImageManager.getPostImageUrl(post.attachment);
            Picasso.with(getContext())
                    .load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(postImageTarget);
        }
    }

    /**
     * On tap, the displayed bitmap is saved with saveTemporaryImage and PhotoViewerActivity is
     * started with no extras. The image is handed over only through that saved file.
     */
    private void setupImageViewListener(ImageView imageView) {
        imageView.setOnClickListener( new View.OnClickListener(){
            public void onClick( View v) {
                ImageView clickedImageView = (ImageView) v;
                BitmapDrawable drawable = (BitmapDrawable) clickedImageView.getDrawable();
                Bitmap bitmap = drawable == null ? null : drawable.getBitmap();
                if(bitmap != null){
                    Context context = getContext();
                    BitmapHelper.saveTemporaryImage(bitmap, context);
                    Intent intent = new Intent(context, PhotoViewerActivity.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Optimistic toggle: the UI and count change at once, and the request runs in the background
     * with empty callbacks, so a server failure is not rolled back. Any isLiked other than 1
     * becomes 1. For example, isLiked 0 with likeCount 4 becomes isLiked 1, sends a like request
     * and shows 5.
     */
    private void toggleLikeButton(ImageButton loveButton, Post post) {

        post.isLiked = post.isLiked == 1 ? 0 : 1;
        if( post.isLiked == 1){
            loveButton.setImageResource(R.drawable.ic_loved);
            PostService.requestLikePost(post.postID, getContext(), new OnRequestCompleted(){
                @Override
                public void onRequestSuccess(String response) {
                }
                public void onRequestFail(VolleyError error) {
                }
            });
            post.likeCount++;
        }else{
            loveButton.setImageResource(R.drawable.ic_love);
            PostService.requestUnlikePost(post.postID, getContext(), new OnRequestCompleted(){
                @Override
                public void onRequestSuccess(String response) {
                }
                public void onRequestFail(VolleyError error) {
                }
            });
            post.likeCount--;
        }
        likeCountTextView.setText(""+post.likeCount);
    }
}
