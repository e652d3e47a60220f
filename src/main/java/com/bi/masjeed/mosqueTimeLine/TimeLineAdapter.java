/*
 * Adapter that builds one list row per post and wires every interaction on it. For each position
 * it inflates a new row, fills in the author name, mosque and relative time, the content with
 * hashtags turned into links, and the like and comment counts. It loads profile and attachment
 * images through Picasso into its own bitmap maps, keyed by user id and post id, so later rebinds
 * reuse them. Taps open profiles, the photo viewer, share, post detail, or a popup menu for
 * report, edit and delete. Delete removes the post from the shared list first and puts it back if
 * the server call fails. The edit, detail and error paths cast the context to Activity.
 */
package com.bi.masjeed.mosqueTimeLine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.ActivitySweeper;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.newPost.NewPostActivity;
import com.bi.masjeed.photoViewer.PhotoViewerActivity;
import com.bi.masjeed.postDetail.PostDetailActivity;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Also acts as the click listener for the name and info text views; it tells them apart by the
 * type of their tag.
 */
public class TimeLineAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Item ids for the popup menu entries; the menu click handler switches on them.
     */
    private static final int REPORT_MENU_INDEX = 0;
    private static final int EDIT_MENU_INDEX = 1;
    private static final int DELETE_MENU_INDEX = 2;

    /**
     * Used for inflating rows, showing dialogs and starting activities; several paths cast it to
     * Activity.
     */
    private Context context;
    /**
     * The list reference passed in by the caller, not a copy, so removals and reinsertions here
     * change the caller's list too.
     */
    private ArrayList<Post> posts;
    /**
     * Read once at construction; compared with each post's author id to decide whether Edit and
     * Delete are offered.
     */
    private User currentUser;
    private PostMenuListener postMenuListener;
    /**
     * Keyed by idUserInPost, so every post by the same user reuses one downloaded avatar.
     */
    private HashMap<String,Bitmap> profileImageMap = new HashMap<>();
    /**
     * Keyed by postID and holding the resized attachment; edit and detail write it to a temporary
     * file before launching.
     */
    public HashMap<String, Bitmap> postImageMap = new HashMap<>();
    /**
     * Holds each pending Picasso target, keyed by user id for avatars or post id for attachments,
     * and drops it when the bitmap arrives.
     */
    private HashMap<String,Target> targetMap = new HashMap<>();

    /**
     * One request code is used for both the edit screen and the detail screen.
     */
    public static final int ACTIVITY_EDIT_POST_CODE = 21;

    public TimeLineAdapter(Context context, ArrayList<Post> posts,PostMenuListener postMenuListener) {

        this.context = context;
        this.posts = posts;
        this.postMenuListener = postMenuListener;
        currentUser = User.getSharedUser(context);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids shift when a post is removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // convertView is ignored, so every call builds a new row with new listeners, menus and
        // image requests.
        View postView = LayoutInflater.from(context).inflate(R.layout.view_post_item, null);
        setPostViewWithPost(postView, posts.get(i), i);

        return postView;
    }

    private void setPostViewWithPost(View postView, final Post post, final int position){

        TextView profileNameTextView = (TextView) postView.findViewById(R.id.profileNameTextView);
        profileNameTextView.setText(getNameFromPost(post));
        // The User tag lets onClick route this view to the user profile.
        profileNameTextView.setTag(post.user);
        profileNameTextView.setOnClickListener(this);

        TextView infoTextView = (TextView) postView.findViewById(R.id.postInfoTextView);
        infoTextView.setText(getInfoFromPost(post));
        // The Mosque tag routes taps on the info line to the mosque profile.
        infoTextView.setTag(post.mosque);
        infoTextView.setOnClickListener(this);

        TextView contentTextView = (TextView) postView.findViewById(R.id.contentTextView);
        // Needed for the hashtag anchors produced by modifyHashtagLink to react to taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        contentTextView.setText(Html.fromHtml(modifyHashtagLink(post.text)));

        TextView likeCountTextView = (TextView) postView.findViewById(R.id.likeCountTextView);
        likeCountTextView.setText(""+post.likeCount);

        TextView commentCountTextView = (TextView) postView.findViewById(R.id.commentCountTextView);
        commentCountTextView.setText("" + post.commentCount);

        ImageView profileImage = (ImageView) postView.findViewById(R.id.profileImage);


        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchProfileOfUser(post.user);
            }
        });

        Bitmap profileImageBitmap = profileImageMap.get(post.user.idUserInPost);

        // Three cases: an avatar with no cached bitmap starts a download, a cached bitmap is shown
        // at once, and with neither the layout's default image stays.
        if(post.user.avatar != null && profileImageBitmap == null) {
            updateProfileImage(post, postView);
        }else
        {
            if (profileImageBitmap != null) {
                profileImage.setImageBitmap(profileImageBitmap);
                Log.i("position image","position : "+position + " user id: "+post.user.idUserInPost);
            }
        }

        // Only type "1" posts with a non-empty attachment name show an image; for all others the
        // image view keeps its layout state.
        if(post.type.equals("1")){
            if(post.attachment!=null && post.attachment.length()>0){
                showImageAttachmentOfPost(postView, post);
            }
        }

        setupPostButton(postView, post);

        // The position is handed on so the menu items can carry it as their order.
        setupSpinner(post, postView, position);

    }

    /**
     * Builds a fresh popup menu for this row. The post id is parsed to an int for the group id, so
     * a non-numeric postID throws NumberFormatException. The row position is stored as each item's
     * order, and the handler reads it back to find the post.
     */
    private void setupSpinner(final Post post, final View rootView, final int i) {

        final ImageButton postOptionButton = (ImageButton) rootView.findViewById(R.id.postSpinner);

        final PopupMenu popupMenu = new PopupMenu(context, postOptionButton);
        int postID = Integer.parseInt(post.postID);
        popupMenu.getMenu().add(postID,REPORT_MENU_INDEX,i,"Report");

        // Report is always offered; Edit and Delete appear only when the signed-in user wrote the
        // post.
        if(currentUser.idUser.equals(post.user.idUserInPost)){
            popupMenu.getMenu().add(postID,EDIT_MENU_INDEX,i,"Edit");
            popupMenu.getMenu().add(postID,DELETE_MENU_INDEX,i,"Delete");
        }


        postOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case REPORT_MENU_INDEX:
                        launchReportDialogOfPost(post);
                        break;
                    case EDIT_MENU_INDEX:
                        // getOrder returns the position captured when the row was bound;
                        // notifyDataSetChanged rebuilds the rows, so the positions stay in step
                        // after a delete.
                        launchEditPostInPosition(item.getOrder());
                        postMenuListener.onPostEdit(item.getOrder());
                        break;
                    case DELETE_MENU_INDEX:
                        showDeleteAlertItemOnPosition(item.getOrder());
                        break;
                }

                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    /**
     * Cancel does nothing; SEND passes the entered text on as the report message.
     */
    private void launchReportDialogOfPost(final Post post) {
        InputTextAlertDialog.showInputDialogWithMessage("Report", "CANCEL", "SEND", new InputTextAlertDialog.OnCancel() {
            @Override
            public void onCancel() {

            }
        }, new InputTextAlertDialog.OnOK() {
            @Override
            public void onOK(String value) {
                requestReportPost(value,post);
            }
        }, context);
    }

    /**
     * The progress dialog stays up until either callback runs, and both callbacks dismiss it.
     */
    private void requestReportPost(String message,final Post post) {

        final RequestProgressDialog requestProgressDialog = new RequestProgressDialog(context,"Reporting post...");
        requestProgressDialog.show();

        PostService.requestReportPost(post.postID, message, context, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                requestProgressDialog.dismiss();
                Toast.makeText(context,"Report send",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestFail(VolleyError error) {
                requestProgressDialog.dismiss();
                RequestErrorHandler.showErrorWithVolleyError(error,(Activity)context);
            }
        });

    }

    /**
     * Looks the post up by position. Its cached attachment bitmap, if any, is saved under the
     * attachment name before the post goes into the intent. The result comes back to the hosting
     * Activity under ACTIVITY_EDIT_POST_CODE.
     */
    private void launchEditPostInPosition(int i) {
        Intent editPostIntent = new Intent(context, NewPostActivity.class);
        Post post = posts.get(i);
        Bitmap postImage = postImageMap.get(post.postID);

        if(postImage!=null) {
            BitmapHelper.saveTemporaryBitmapWithName(postImage,post.attachment,context);
        }
        editPostIntent.putExtra("postBundleKey",post);
        ((Activity)context).startActivityForResult(editPostIntent,ACTIVITY_EDIT_POST_CODE);
    }

    /**
     * The post is removed only after the user confirms.
     */
    private void showDeleteAlertItemOnPosition(final int i) {

        ConfirmationAlertDialog.showConfirmationDialogWithMessage("Do you want to delete this post?", "Cancel", "Delete", new ConfirmationAlertDialog.OnCancel() {
            @Override
            public void onCancel() {
            }
        }, new ConfirmationAlertDialog.OnOK() {
            @Override
            public void onOK() {
                // remove returns the removed post, which is passed on with its index so that a
                // failed request can put it back in the same place.
                requestDeletePost(posts.remove(i), i);
                notifyDataSetChanged();
                // The listener hears of the delete before the server has answered.
                postMenuListener.onPostDelete(i);
            }
        },context);
    }

    /**
     * The success callback does nothing, because the row was already removed when the user
     * confirmed.
     */
    private void requestDeletePost(final Post post, final int i) {
        PostService.requestDeletePost(post.postID, context, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {

            }

            // Math.min keeps the insert in range: if the post was at index 5 and the list has
            // since shrunk to 3 items, it goes back at index 3, the end.
            @Override
            public void onRequestFail(VolleyError error) {
                // The post is still on the server, so it goes back where it was.
                posts.add(Math.min(i, posts.size()), post);
                notifyDataSetChanged();
                RequestErrorHandler.showErrorWithVolleyError(error, (Activity) context);
            }
        });
    }

    private void showImageAttachmentOfPost(View rootView, final Post post){

        final Bitmap contentBitmap = postImageMap.get(post.postID);
        final ImageView attachmentImageView = (ImageView) rootView.findViewById(R.id.contentImageView);
        // The image view is made visible at once, before the download finishes.
        attachmentImageView.setVisibility(View.VISIBLE);
        if(contentBitmap!=null){
            attachmentImageView.setImageBitmap(contentBitmap);
            attachmentImageView.setVisibility(View.VISIBLE);
        }else
        {
            // On success the target drops its own entry in targetMap. It then resizes the bitmap,
            // shows it and caches it. On failure it does nothing, so the image view stays visible
            // but empty.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    targetMap.remove(post.postID);
                    if(bitmap!=null){
                        // The resized bitmap is the one displayed and the one cached, so edit,
                        // detail and share all get that version.
                        bitmap = BitmapHelper.resizeForUpload(bitmap);
                        attachmentImageView.setImageBitmap(bitmap);
                        attachmentImageView.setVisibility(View.VISIBLE);
                        postImageMap.put(post.postID,bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // keep a strong reference so the target is not collected before loading finishes
            targetMap.put(post.postID,target);

            // NO_CACHE skips Picasso's memory cache; postImageMap does the caching instead.
            Picasso.with(context).load(VolleyImageManager.getPostImageUrl(post.attachment)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        }
        // Attached on both the cached and the download path, so a tap works once a bitmap is in
        // place.
        setupImageViewListener(attachmentImageView);
    }

    /**
     * On tap, writes the shown bitmap to a temporary image and starts the photo viewer without
     * extras.
     */
    private void setupImageViewListener(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageViewResponder = (ImageView) view;
                // Before the download has delivered, there is no drawable and nothing opens.
                BitmapDrawable drawable = (BitmapDrawable) imageViewResponder.getDrawable();
                Bitmap imageBitmap = drawable == null ? null : drawable.getBitmap();
                if(imageBitmap!=null) {
                    BitmapHelper.saveTemporaryImage(imageBitmap, context);
                    Intent intent = new Intent(context, PhotoViewerActivity.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Same pattern as the attachment load, but without resizing or a null check: the delivered
     * bitmap is shown and cached under the author's idUserInPost.
     */
    private void updateProfileImage(final Post post,View postView) {
        final ImageView profileImage = (ImageView) postView.findViewById(R.id.profileImage);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targetMap.remove(post.user.idUserInPost);
                profileImage.setImageBitmap(bitmap);
                profileImageMap.put(post.user.idUserInPost,bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        targetMap.put(post.user.idUserInPost,target);

        // NO_CACHE again leaves caching to profileImageMap.
        Picasso.with(context).load(VolleyImageManager.getProfileImageUrl(post.user.avatar)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
    }

    /**
     * Uses the nickname if it is non-empty. Otherwise it uses userName up to the first '@':
     * name@domain gives "name", and a userName without '@' is returned whole.
     */
    public static String getNameFromPost(Post post) {
        String nameText = post.user.nickName;

        if(nameText==null || (nameText!=null && nameText.length()<=0)){
            nameText = post.user.userName.split("@")[0];
        }

        return nameText;
    }


    /**
     * For example, a post from three hours ago at a mosque named X reads "at X - 3 hrs".
     */
    public static String getInfoFromPost(Post post) {
        return "at "+post.mosque.name + " - " + getFormatedDateFromDateString(post.created);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and compares it with now. A
     * parse failure prints the stack trace and returns the empty string.
     */
    public static String getFormatedDateFromDateString(String dateString) {
        String formatedDateString = "";
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Calendar currentCal = Calendar.getInstance();
            formatedDateString = getStringFromComparedDate(calendar,currentCal);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDateString;
    }

    /**
     * Compares calendar fields one by one rather than elapsed time. A different day, month or year
     * gives the full date. On the same day, an hour difference gives "1 hr" or "N hrs"; otherwise
     * the minute difference gives "now", "1 min ago" or "N mins". For example, 09:15 against 12:40
     * on the same day gives compareHour 3, so "3 hrs", and 12:30 against 12:34 gives "4 mins".
     */
    public static String getStringFromComparedDate(Calendar dateCalendar, Calendar currentDate) {
        int hour = 0;
        int minute = 0;
        int date = 0;
        int month = 0;
        int year = 0;
        int currentHour = 0;
        int currentMinute = 0;
        int currentDateInt = 0;
        int currentMonth = 0;
        int currentYear = 0;
        int compareHour = 0;
        int compareMinute = 0;
        int compareDate = 0;
        int compareMonth = 0;
        int compareYear = 0;

        String resultString = "";

        // get hour
        hour = dateCalendar.get(Calendar.HOUR_OF_DAY);
        currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        compareHour = currentHour - hour;

        // get minute
        minute = dateCalendar.get(Calendar.MINUTE);
        currentMinute = currentDate.get(Calendar.MINUTE);
        compareMinute = currentMinute - minute;

        // get date
        date = dateCalendar.get(Calendar.DAY_OF_MONTH);
        currentDateInt = currentDate.get(Calendar.DAY_OF_MONTH);
        compareDate = currentDateInt - date;

        // get month
        month = dateCalendar.get(Calendar.MONTH);
        currentMonth = currentDate.get(Calendar.MONTH);
        compareMonth = currentMonth - month;

        // get year
        year = dateCalendar.get(Calendar.YEAR);
        currentYear = currentDate.get(Calendar.YEAR);
        compareYear = currentYear - year;

        SimpleDateFormat simpleDateFormat;
        // Day, month and year must all match. Months are zero-based, but only their difference is
        // used here.
        if(compareDate==0&&compareMonth==0&&compareYear==0){
            // must detect time
            if(compareHour==1){
                resultString = "1 hr";
            }else if(Math.abs(compareHour)>1){
                resultString = Math.abs(compareHour) + " hrs";
            }else {
                // check minute update or now
                simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");

                minute = dateCalendar.get(Calendar.MINUTE);
                currentMinute = currentDate.get(Calendar.MINUTE);
                compareMinute = currentMinute - minute;

                // The same abs handling applies to minutes; -1 gives "1 mins", not "1 min ago".
                if(compareMinute==0){
                    resultString = "now";
                }else if (compareMinute == 1) {
                    resultString = "1 min ago";
                } else {
                    resultString = Math.abs(compareMinute) + " mins";
                }
            }
        }else {
            // different day: show the full date
            simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
            // Month name, day, year, "at", then 12-hour time with an AM/PM marker, using the
            // default locale.
            resultString = simpleDateFormat.format(dateCalendar.getTime());
        }

        return resultString;
    }

    /**
     * Tags of any other type, including null, are ignored.
     */
    @Override
    public void onClick(View view) {
        Object object = view.getTag();

        if(object instanceof User){
            User user = (User)object;
            launchProfileOfUser(user);
        }else if(object instanceof Mosque){
            Mosque mosque = (Mosque)object;
            launchProfileOfMosque(mosque);
        }
    }

    /**
     * Copies mosqueIDInPost into mosqueID on the shared Mosque object before parcelling it. After
     * starting the profile, the current Activity is passed to ActivitySweeper.
     */
    private void launchProfileOfMosque(Mosque mosque){
        Intent mosqueProfileIntent = new Intent(context, MosqueProfileActivity.class);
        Bundle bundle = new Bundle();
        mosque.mosqueID = mosque.mosqueIDInPost;
        bundle.putParcelable("mosqueBundleKey", mosque);
        mosqueProfileIntent.putExtras(bundle);
        context.startActivity(mosqueProfileIntent);
        if(context instanceof Activity){
            ActivitySweeper.checkActivityThenFinishOrRetain((Activity) context);
        }
    }

    /**
     * Sets idUser from idUserInPost on the User held by the post, so the change stays on that
     * post's object after the profile opens.
     */
    private void launchProfileOfUser(User user){
        Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
        user.idUser = user.idUserInPost;
        userProfileIntent.putExtra("UserBundleKey", user);
        context.startActivity(userProfileIntent);
        if(context instanceof Activity){
            ActivitySweeper.checkActivityThenFinishOrRetain((Activity) context);
        }
    }

    public static String modifyHashtagLink(String string){
        // remove the html tags except links
        string = stripNonLinkHtml(string);
        // split base on the white space
        String[] splittedResult = string.split("(\\s)+");

        StringBuilder resultBuilder = new StringBuilder();
        for (int i = 0;i < splittedResult.length;i++){
            if (splittedResult[i].length() > 0 && splittedResult[i].charAt(0) == '#')
                splittedResult[i] = "<a href=\"com.bi.hashtag://"+splittedResult[i].substring(1)+"\">"+splittedResult[i]+"</a> ";

            resultBuilder.append(splittedResult[i]);
            resultBuilder.append(" ");
        }

        return resultBuilder.toString();
    }

    /**
     * Removes any tag that has no letter 'a' and no '>' between its brackets, so <br> and <b> go
     * while <a href=...> and </a> stay.
     */
    public static String stripNonLinkHtml(String htmlText){
        return htmlText.replaceAll("<[^a>]*>", "");
    }

    /**
     * Removes every tag; used only to build plain share text.
     */
    private String stripHtml(String htmlText ){

        return htmlText.replaceAll("<[^>]*>", "");
    }

    private void sharePost(Post post, ImageView attachmentImageView) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String shareMessage = "\""+stripHtml(post.text)+" at "+post.mosque.name+"\" via Masjeed App - "+ ServiceConstants.MASJEED_PLAYSTORE_URL;
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType("text/plain");

        Bitmap shareBitmap = null;
        BitmapDrawable drawable = (BitmapDrawable) attachmentImageView.getDrawable();

        if(drawable!=null){
            shareBitmap = drawable.getBitmap();
        }

        if(shareBitmap!=null){
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(BitmapHelper.fileFromBitmap(shareBitmap,context)));
        }

        context.startActivity(sendIntent);

    }

    private void setupPostButton(final View rootView, final Post post) {
        final ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image view is read at tap time, so a share before the attachment has loaded
                // sends text only.
                ImageView attachmentImageView = (ImageView) rootView.findViewById(R.id.contentImageView);
                sharePost(post,attachmentImageView);
            }
        });

        final ImageButton commentButton = (ImageButton) rootView.findViewById(R.id.commentButton);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPostDetail(post);

            }
        });

        final ImageButton loveButton = (ImageButton) rootView.findViewById(R.id.loveButton);
        // Only the liked icon is set here; otherwise the layout's default icon stays.
        if(post.isLiked > 0){
            loveButton.setImageResource(R.drawable.ic_loved);
        }
        loveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView likeCountTextView = (TextView) rootView.findViewById(R.id.likeCountTextView);
                toggleLikeButton(loveButton, likeCountTextView, post);
            }
        });
    }

    /**
     * Flips isLiked, where any value other than 1 becomes 1. It updates the icon and count
     * locally, then fires the like or unlike request, whose callbacks do nothing. For example,
     * isLiked 1 with likeCount 4 becomes 0 and 3 and sends an unlike.
     */
    private void toggleLikeButton(final ImageButton loveButton, TextView likeCountTextView, final Post post) {
        post.isLiked = (post.isLiked == 1) ? 0 : 1;

        if(post.isLiked == 1){
            loveButton.setImageResource(R.drawable.ic_loved);
            post.likeCount++;
            PostService.requestLikePost(post.postID, context, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {

                }

                @Override
                public void onRequestFail(VolleyError error) {

                }
            });
        }else{
            loveButton.setImageResource(R.drawable.ic_love);
            post.likeCount--;
            PostService.requestUnlikePost(post.postID, context, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {

                }

                @Override
                public void onRequestFail(VolleyError error) {

                }
            });
        }

        likeCountTextView.setText(""+post.likeCount);
    }

    /**
     * Saves the cached attachment the same way edit does, then opens the detail screen under the
     * edit request code.
     */
    private void launchPostDetail(Post post) {

        Bitmap postImage = postImageMap.get(post.postID);

        if(postImage!=null) {
            BitmapHelper.saveTemporaryBitmapWithName(postImage,post.attachment,context);
        }

        Intent postDetailIntent = new Intent(context, PostDetailActivity.class);
        postDetailIntent.putExtra("postBundleKey",post);

        ((Activity)context).startActivityForResult(postDetailIntent,ACTIVITY_EDIT_POST_CODE);
    }

    /**
     * Callbacks receive row positions; onPostEdit is called right after the edit screen is
     * launched, and onPostDelete after the local removal.
     */
    public static interface PostMenuListener{
        void onPostEdit(int position);
        void onPostReport(int position);
        void onPostDelete(int position);
    }

}
