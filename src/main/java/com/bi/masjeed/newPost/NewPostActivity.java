/*
 * Lets the user write a new post or edit an existing one, tie it to a followed mosque, attach a
 * picked image or video, and optionally share it to Facebook after the server accepts it. onCreate
 * fills the mosque list and adapter, wires the views, then loads an edited post from the
 * "postBundleKey" extra and a preset mosque from "mosqueBundleKey", in that order because the
 * later steps write into views the earlier ones look up. The submit menu item sends either a
 * new-post or an edit request through PostService, and its success callback either shares to
 * Facebook or returns at once. Every finishing path after a successful request uses
 * getSentPostIntent, which rebuilds the post for the caller from the shared fields (text,
 * selectedMosque, imageAttachment, isAttachmentDeleted, newPost).
 */
package com.bi.masjeed.newPost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.PicturePickerHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.GeneralRequestResult;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.NewPost;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.newPost.view.ShareButton;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.PostService;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.services.manualService.ManualServiceManager;
import com.bi.masjeed.view.MentionAutoComplete;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also its own click listener: onClick dispatches the close, choose-mosque and add-image buttons
 * by view id.
 */
public class NewPostActivity extends ActionBarActivity implements View.OnClickListener{
    private ImageButton addImageButton;
    private Button chooseMosqueButton;
    /**
     * Uri returned by PicturePickerHelper when picking starts; onActivityResult falls back to it
     * when the result carries no data uri.
     */
    private Uri outputFileUri;
    /**
     * Full-size bitmap of the last picked picture, shown in the preview; the upload uses the
     * resized copy in imageAttachment.
     */
    Bitmap selectedImageBitmap;
    private ImageView temporaryImageView;
    private RelativeLayout imageAttachmentView;
    private ImageView imageView;
    private ImageButton closeButton;
    /**
     * Bitmap to upload and to share on Facebook; non-null means an image attachment exists, and
     * submit turns it into the attachment file.
     */
    private Bitmap imageAttachment;
    private ArrayList<Mosque> mosqueList;
    /**
     * Id of the chosen mosque, set only together with selectedMosque in setChoosenMosque; null
     * means none chosen yet and blocks submitting.
     */
    private String mosqueID;
    private MentionAutoComplete autoCompleteTextView;
    private ArrayAdapter<Mosque> arrayAdapter;
    private TextView selectedMosqueTextView;
    /**
     * Non-null only while a submit request runs; both request callbacks clear it, and
     * onBackPressed cancels it when set.
     */
    private ManualServiceManager.PostRequest postRequest;
    /**
     * File sent as the attachment: written from imageAttachment at submit time, or a video copied
     * by fileFromUri; a non-null file makes the post type "1".
     */
    private File attachment;
    private RequestProgressDialog requestProgressDialog;
    private Mosque selectedMosque;
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String APP_NAMESPACE = "masjeed_dev";
    private boolean canShareToFacebook;
    private ShareButton facebookButton;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so an unreferenced
     * one could be collected before the image arrives.
     */
    private Target target;
    /**
     * Server reply to a new-post request; getSentPostIntent takes the new postID from it, and it
     * stays null for edits.
     */
    private NewPost newPost;

    private static final String IMAGE_PATH_KEY = "images";
    /**
     * Base name of the cache file the picked video is copied into, so each pick overwrites
     * video.mp4.
     */
    private static final String VIDEO_PATH_KEY = "video";
    private static final String FACEBOOK_BUTTON_KEY = "facebookButtonKey";

    /**
     * Post being edited, or null for a new post; getSentPostIntent also creates one to return a
     * new post, so it is non-null after that call.
     */
    private Post existingPost;
    /**
     * Set when the user removes or replaces the attachment; sent with an edit request and used by
     * getSentPostIntent to clear the returned attachment name.
     */
    private boolean isAttachmentDeleted;
    private SimpleFacebook simpleFacebook;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);

        /* Setup Variables */
        setupData();
        // setupData must run first because this attaches its arrayAdapter to the text view; the
        // existing-post steps below need the views found here.
        setupViewsOutlet();

        /* Setup Existing Post */
        setupExistingPost();
        // Runs after the post is loaded so a mosque from the edited post wins over the one passed
        // in the intent.
        setupExistingMosque();
    }

    /**
     * Applies the mosque passed by the caller, only when setupExistingPost did not already choose
     * one.
     */
    private void setupExistingMosque() {
        if (this.selectedMosque == null) {
            Mosque mosque = this.getIntent().getParcelableExtra("mosqueBundleKey");
            if (mosque != null){
                setChoosenMosque(mosque);
            }
        }
    }

    /**
     * Fills the screen from a post passed for editing; without that extra the screen stays blank
     * for a new post.
     */
    private void setupExistingPost() {
        // check whether the activity is from editing a post.
        this.existingPost = this.getIntent().getParcelableExtra("postBundleKey");
        if (existingPost != null){
            // The field gets one placeholder space, which is then replaced in place by the spanned
            // text parsed from the stored HTML, so the post's links come back as spans.
            this.autoCompleteTextView.setText(" ");
            this.autoCompleteTextView.getText().replace(0, 1, Html.fromHtml(this.existingPost.text));
            if (this.existingPost.mosque != null){
                // Marks the post's own mosque active before choosing it; submitEditPost rejects a
                // mosque whose getIsActive() is false.
                this.existingPost.mosque.isActive = "1";
                this.setChoosenMosque(existingPost.mosque);
            }
            // Only type "1" posts with a non-empty attachment name get an image preview; other
            // posts leave the attachment view hidden.
            if (this.existingPost.type.equals("1") && this.existingPost.attachment != null && this.existingPost.attachment.length() > 0 ){
                this.showImageAttachmentOfPost(existingPost);
            }
            getSupportActionBar().setTitle("Edit Post");
        }
    }

    /**
     * Shows a post's image, preferring a local copy saved under the attachment name by
     * getSentPostIntent and otherwise downloading it from the post image URL.
     */
    private void showImageAttachmentOfPost(Post post) {
        Bitmap image = BitmapHelper.getTemporaryImageWithName(post.attachment, this);
        String imageURL = VolleyImageManager.getPostImageUrl(post.attachment);
        // The cached entry for this URL is dropped first so an image replaced by an earlier edit
        // is not shown stale.
        Picasso.with(this).invalidate(imageURL);
        if (image != null) {
            this.imageAttachmentView.setVisibility(View.VISIBLE);
            this.imageView.setImageBitmap(image);
            // The local copy is deleted once read, so it serves only the first edit after it was
            // saved; imageAttachment then holds the image for resubmitting.
            BitmapHelper.deleteTemporaryFileWithName(post.attachment, this);
            this.imageAttachment = image;
        }
        else{
            this.target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    imageAttachmentView.setVisibility(View.VISIBLE);
                    imageAttachment = bitmap;

                    imageAttachment = bitmap;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // NO_CACHE skips the memory cache for this load; if the load fails nothing is shown
            // and imageAttachment stays null.
            Picasso.with(this).load(imageURL).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        }
    }

    /**
     * Starts with the followed mosques cached on the shared user, then refreshes them from the
     * server; on success the JSON is saved back to the user, parsed, and both mosqueList and a new
     * adapter replace the old ones. On failure the cached list stays in use.
     */
    private void setupData() {
        User user = User.getSharedUser(this);
        mosqueList = user.getFollowedMosque();
        arrayAdapter = new ArrayAdapter<Mosque>(this, android.R.layout.simple_list_item_1);
        arrayAdapter.addAll(mosqueList);
        MosqueService.fetchFollowedMosque(this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String json) {
                // new mosque
                User user = User.getSharedUser(NewPostActivity.this);
                user.followedMosqueString = json;
                user.saveUserInformationWithContext(NewPostActivity.this);
                Type listType = new TypeToken<List<Mosque>>(){}.getType();
                ArrayList<Mosque> mosqueList = new Gson().fromJson(json, listType);
                NewPostActivity.this.mosqueList = mosqueList;
                // new array adapter
                NewPostActivity.this.arrayAdapter = new ArrayAdapter<Mosque>(NewPostActivity.this, android.R.layout.simple_list_item_1);
                NewPostActivity.this.arrayAdapter.addAll(mosqueList);
                // The text view still holds the adapter built above, so the refreshed one has to
                // be set on it explicitly.
                NewPostActivity.this.autoCompleteTextView.setAdapter(NewPostActivity.this.arrayAdapter);
            }
            @Override
            public void onRequestFail(VolleyError error) {

            }
        });
    }

    /**
     * Finds the views, registers this activity as click listener for the close, add-image and
     * choose-mosque buttons, and sets up mention suggestions in the text field.
     */
    private void setupViewsOutlet() {
        setupShareButton();

        temporaryImageView = (ImageView) findViewById(R.id.temporaryImageView);
        addImageButton = (ImageButton) findViewById(R.id.imageButton);
        addImageButton.setOnClickListener(this);

        closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        imageAttachmentView = (RelativeLayout) findViewById(R.id.imageAttachmentView);
        imageView = (ImageView) findViewById(R.id.imageView);

        chooseMosqueButton = (Button) findViewById(R.id.chooseMoqueButton);
        chooseMosqueButton.setOnClickListener(this);

        autoCompleteTextView = (MentionAutoComplete) findViewById(R.id.autoCompleteTextView);
        // Suggestions appear after one typed character; the tokenizer decides which part of the
        // text is matched against mosque names.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(arrayAdapter);
        autoCompleteTextView.setTokenizer(new CommaTokenizer());
        // Lets the mosque links inserted below be tapped.
        autoCompleteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Editable str = autoCompleteTextView.getText();
                // The position is one in the filtered drop-down, so the item is taken from it.
                Mosque mosque = (Mosque) adapterView.getItemAtPosition(i);
                // When this runs the view has already put the "@_" marker from
                // CommaTokenizer.terminateToken in place of the typed token; the first "@_" in the
                // text is the one replaced.
                int start = str.toString().indexOf("@_");
                String aContent = "<a href=\"com.bi.mosque://"+mosque.mosqueID+"\">"+mosque.name+"</a> ";
                CharSequence text = Html.toHtml(str);
                // replace the "@_" marker with a link to the mosque profile
                str.replace(start, start+2, Html.fromHtml(aContent));
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // get text string
                String textString = s.toString();
                // Enables submit for any non-empty text, including only spaces, and disables it
                // when empty; submitButton is null until onCreateOptionsMenu runs, so the checks
                // skip it then.
                if (textString != null && textString.length() > 0) {
                    if (NewPostActivity.this.submitButton != null){
                        NewPostActivity.this.submitButton.setEnabled(true);
                    }
                }
                else{
                    if (NewPostActivity.this.submitButton != null) {
                        NewPostActivity.this.submitButton.setEnabled(false);
                    }
                }
            }
        });

        selectedMosqueTextView = (TextView) findViewById(R.id.selectedMosqueTextView);
    }

    private void setupShareButton() {
        this.setupFacebookButton();
    }

    /**
     * Toggles the share button when already logged in to Facebook; otherwise starts a login and
     * turns the button on only in onLogin, so a cancelled or failed login leaves its state
     * unchanged.
     */
    private void setupFacebookButton() {

        this.simpleFacebook = SimpleFacebook.getInstance(this);
        this.facebookButton = (ShareButton) this.findViewById(R.id.facebookButton);
        // The button's active state is read after a successful submit to decide whether to share.
        this.facebookButton.setPreferenceKey(FACEBOOK_BUTTON_KEY);
        this.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NewPostActivity.this.simpleFacebook.isLogin()) {
                    if (NewPostActivity.this.facebookButton.isActive() == false) {
                        NewPostActivity.this.facebookButton.activate();
                    }
                    else{
                        NewPostActivity.this.facebookButton.deactivate();
                    }
                }
                else{
                    NewPostActivity.this.simpleFacebook.login(new OnLoginListener() {
                        @Override
                        public void onLogin(String s, List<Permission> list, List<Permission> list2) {
                            NewPostActivity.this.facebookButton.activate();
                        }
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onException(Throwable throwable) {

                        }

                        @Override
                        public void onFail(String s) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Null until onCreateOptionsMenu runs; the text watcher enables or disables it as text
     * changes.
     */
    private MenuItem submitButton;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_post, menu);
        this.submitButton = menu.findItem(R.id.action_submit);
        String textString = null;
        if (this.autoCompleteTextView != null) {
            textString = this.autoCompleteTextView.getText().toString();
        }
        // Covers text set before the menu existed: an edited post's text is already in the field,
        // so the button stays enabled, while an empty field starts disabled.
        if (textString != null && textString.length() <= 0) {
            this.submitButton.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // No existingPost means a new post. Any item other than settings and submit cancels and
        // closes the screen.
        if (id == R.id.action_submit){
            if (this.existingPost == null){
                this.submitNewPost();
            } else {
                this.submitEditPost();
            }
            return true;
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the mosque choice, then uploads the text as HTML, the optional attachment file and
     * the post type; the progress dialog is shown before validation and dismissed on each early
     * exit and in both callbacks.
     */
    private void submitNewPost() {
        requestProgressDialog = new RequestProgressDialog(this, "Sending post...");
        requestProgressDialog.showDialog();

        // mosqueID is set only together with selectedMosque, so checking it first keeps the next
        // branch from reading a null selectedMosque.
        if (this.mosqueID == null){
            Toast.makeText(this, "Please tell where are you at", Toast.LENGTH_SHORT).show();
            this.requestProgressDialog.dismiss();
        }
        else if (this.selectedMosque.getIsActive() == false){
            Toast.makeText(this, "Masjid tidak belum aktif, silahkan pilih masjid lain", Toast.LENGTH_SHORT).show();
            this.requestProgressDialog.dismiss();
        }
        else {
            /* Call Submit Post */
            if (this.imageAttachment != null){
                // The bitmap is written to a file only at submit; without an image, attachment may
                // still hold a video copied in onActivityResult.
                this.attachment = BitmapHelper.fileFromBitmap(this.imageAttachment, this);
            }
            String postType = "0";
            // Type follows the file, not the bitmap: a picked video gives type "1" too, and no
            // file gives "0".
            if (this.attachment == null) {
                postType = "0";
            } else {
                postType = "1";
            }

            // The text goes out as HTML so mention links survive.
            this.postRequest = PostService.requestNewPost(
                    Html.toHtml(autoCompleteTextView.getText()),
                    NewPostActivity.this.attachment,
                    mosqueID,
                    postType,
                    this,
                    new ManualServiceManager.RequestWatcher() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSuccess(int statusCode, String message) {
                            NewPostActivity.this.postRequest = null;
                            NewPostActivity.this.requestProgressDialog.dismiss();
                            GeneralRequestResult generalRequestResult = new Gson().fromJson(message, GeneralRequestResult.class);
                            if (generalRequestResult != null){
                                // A success flag of false shows the refusal and keeps the screen.
                                if (generalRequestResult.success == false) {
                                    Toast.makeText(NewPostActivity.this, "Cannot add new post, you are not following this masjid", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            // The same reply is parsed again as NewPost to get the new post's id
                            // for getSentPostIntent; when sharing is on, the share callbacks
                            // finish the activity instead.
                            NewPostActivity.this.newPost = new Gson().fromJson(message, NewPost.class);
                            if (NewPostActivity.this.facebookButton.isActive()) {
                                NewPostActivity.this.postToFacebook();
                            } else {
                                setResult(Activity.RESULT_OK, getSentPostIntent());
                                finish();
                            }
                        }

                        @Override
                        public void onFailed(int statusCode, String message) {
                            NewPostActivity.this.postRequest = null;
                            NewPostActivity.this.requestProgressDialog.dismiss();
                            RequestErrorHandler.showErrorOfStatusCode(statusCode, NewPostActivity.this);
                        }
                    }
            );
        }
    }

    /**
     * Same checks and attachment handling as submitNewPost, but also sends the post id and
     * isAttachmentDeleted; the reply is not parsed, so newPost stays null and the returned post
     * keeps its own id.
     */
    private void submitEditPost() {
        requestProgressDialog = new RequestProgressDialog(this, "Sending post...");
        requestProgressDialog.showDialog();

        if (this.mosqueID == null){
            Toast.makeText(this, "Please tell where are you at", Toast.LENGTH_SHORT).show();
            this.requestProgressDialog.dismiss();
        }
        else if (this.selectedMosque.getIsActive() == false){
            Toast.makeText(this, "Masjid tidak belum aktif, silahkan pilih masjid lain", Toast.LENGTH_SHORT).show();
            this.requestProgressDialog.dismiss();
        }
        else {
            /* Call Submit Post */
            if (this.imageAttachment != null){
                this.attachment = BitmapHelper.fileFromBitmap(this.imageAttachment, this);
            }
            String postType = "0";
            if (this.attachment == null) {
                postType = "0";
            } else {
                postType = "1";
            }

            this.postRequest = PostService.requestEditPost(
                    this.existingPost.postID,
                    Html.toHtml(autoCompleteTextView.getText()),
                    NewPostActivity.this.attachment,
                    this.isAttachmentDeleted,
                    mosqueID,
                    postType,
                    this,
                    new ManualServiceManager.RequestWatcher() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSuccess(int statusCode, String message) {
                            NewPostActivity.this.postRequest = null;
                            NewPostActivity.this.requestProgressDialog.dismiss();
                            if (facebookButton.isActive()) {
                                NewPostActivity.this.postToFacebook();
                            } else {
                                setResult(Activity.RESULT_OK, getSentPostIntent());
                                finish();
                            }
                        }

                        @Override
                        public void onFailed(int statusCode, String message) {
                            NewPostActivity.this.postRequest = null;
                            NewPostActivity.this.requestProgressDialog.dismiss();
                            RequestErrorHandler.showErrorOfStatusCode(statusCode, NewPostActivity.this);
                        }
                    }
            );
        }
    }

    /**
     * A post with an image is shared as a photo; text-only and video posts share text only.
     */
    private void postToFacebook() {
        if (imageAttachment != null){
            this.sharePhotoToFacebook();
        }
        else{
            this.shareTextToFacebook();
        }
    }

    private void shareTextToFacebook() {
        // Share text is the field's plain string with tag-like text removed and line breaks
        // dropped, plus the mosque name; e.g. "Jumuah prayer\nat noon" at mosque X becomes "Jumuah
        // prayerat noon — at X".
        String messsage = stripHtml(this.autoCompleteTextView.getText().toString()).replace("\n", "") + " — at " + this.selectedMosque.name;
        Feed feed = new Feed.Builder()
                .setMessage(messsage)
                .build();
        this.simpleFacebook.publish(feed, new OnPublishListener() {
            @Override
            public void onException(Throwable throwable) {
                // Each outcome closes the screen with the post intent; a failed share returns
                // RESULT_CANCELED even though the server already has the post.
                requestProgressDialog.dismiss();
                Toast.makeText(NewPostActivity.this, "Failed to share to facebook", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED, getSentPostIntent());
                finish();
            }

            @Override
            public void onFail(String s) {
                requestProgressDialog.dismiss();
                Toast.makeText(NewPostActivity.this, "Failed to share to facebook - " + s, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED, getSentPostIntent());
                finish();
            }

            @Override
            public void onThinking() {
                // A new sharing dialog replaces the submit one, which the request callback already
                // dismissed.
                requestProgressDialog = new RequestProgressDialog(NewPostActivity.this, "Sharing to facebook...");
                requestProgressDialog.showDialog();
            }

            @Override
            public void onComplete(String s) {
                requestProgressDialog.dismiss();
                setResult(Activity.RESULT_OK, getSentPostIntent());
                finish();
            }
        });
    }

    private void sharePhotoToFacebook() {
        String messsage = stripHtml(this.autoCompleteTextView.getText().toString()).replace("\n", "") + " — at " + this.selectedMosque.name;
        // The photo is visible to all friends and carries the same text as its name.
        Privacy privacy = new Privacy.Builder().setPrivacySettings(Privacy.PrivacySettings.ALL_FRIENDS).build();
        Photo photo = new Photo.Builder().setImage(imageAttachment)
                .setName(messsage)
                .setPrivacy(privacy)
                .build();
        this.simpleFacebook.publish(photo, false, new OnPublishListener() {
            @Override
            public void onException(Throwable throwable) {
                requestProgressDialog.dismiss();
                Toast.makeText(NewPostActivity.this, "Failed to share to facebook", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED, getSentPostIntent());
                finish();
            }

            @Override
            public void onFail(String s) {
                requestProgressDialog.dismiss();
                Toast.makeText(NewPostActivity.this, "Failed to share to facebook - " + s, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED, getSentPostIntent());
                finish();
            }

            @Override
            public void onThinking() {
                requestProgressDialog = new RequestProgressDialog(NewPostActivity.this, "Sharing to facebook...");
                requestProgressDialog.showDialog();
            }

            @Override
            public void onComplete(String s) {
                requestProgressDialog.dismiss();
                setResult(Activity.RESULT_OK, getSentPostIntent());
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch(viewId){
            case R.id.closeButton: {
                // isAttachmentDeleted stays true even if a new picture is picked later, and the
                // edit request sends it.
                this.isAttachmentDeleted = true;
                this.imageAttachmentView.setVisibility(View.GONE);
                this.imageAttachment = null;
                // The file of a picked video or of an earlier submit goes too, so nothing is uploaded.
                this.attachment = null;
                break;
            }
            case R.id.chooseMoqueButton: {
                showChooserMosqueDialog();
                break;
            }
            case R.id.imageButton: {
                try {
                    openImageGallery();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Builds a fresh adapter from the current mosqueList in the same order, so the tapped index i
     * maps straight to mosqueList.get(i); -1 means no row starts checked.
     */
    private void showChooserMosqueDialog(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<Mosque> arrayAdapter = new ArrayAdapter<Mosque>(this, android.R.layout.simple_list_item_1);
        arrayAdapter.addAll(mosqueList);
        builderSingle.setTitle("Select Masjid");
        builderSingle.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Mosque mosque = mosqueList.get(i);
                setChoosenMosque(mosque);
            }
        });

        builderSingle.create().show();
    }

    /**
     * Keeps mosqueID and mosqueIDInPost equal: a non-empty mosqueID is copied into mosqueIDInPost,
     * otherwise mosqueIDInPost is copied into mosqueID. Then both mosqueID and selectedMosque are
     * set, the pair that submit checks.
     */
    private  void setChoosenMosque(Mosque mosque){
        if (mosque.mosqueID != null && mosque.mosqueID.length() > 0){
            mosque.mosqueIDInPost = mosque.mosqueID;
        }
        else{
            mosque.mosqueID = mosque.mosqueIDInPost;
        }
        mosqueID = mosque.mosqueID;
        selectedMosque = mosque;
        selectedMosqueTextView.setText(mosque.name);

        selectedMosqueTextView.setTextColor(getResources().getColor(android.R.color.white));
        selectedMosqueTextView.setBackgroundResource(R.drawable.profile_header_unfollow_button_background);
        // 8 dp is converted to pixels with the display density, e.g. 16 px at density 2.0, for the
        // left and right padding.
        float dpValue = 8;
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
        selectedMosqueTextView.setPadding((int) pixels, 0, (int)pixels, 0);



    }

    class CommaTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;


            // Example: in "hi @ma" with the cursor at 6 the scan stops at 3, just after the space,
            // so "@ma" is matched.
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            // Skips spaces between there and the cursor; returns the cursor itself if only spaces
            // lie between.
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            // Stops at the first comma at or after the cursor; with none, the token runs to the
            // end of the text.
            while (i < len) {
                if (text.charAt(i) == ',') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        /**
         * Ignores the chosen text and always returns the marker that onItemClick looks for.
         */
        public CharSequence terminateToken(CharSequence text) {
            return "@_";
        }
    }

    private void openImageGallery() throws IOException {
        // Kept so onActivityResult can fall back to it when the result intent is null or holds no
        // data uri, as a camera capture returns no data.
        outputFileUri = PicturePickerHelper.getPictureFromCameraOrGallery(this);
        if (outputFileUri == null){
            Log.d("output file uri ", "NULL");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only RESULT_OK results are handled; any other result code returns without changes, in
        // every branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == PicturePickerHelper.SELECT_PICTURE){
                imageAttachmentView.setVisibility(View.VISIBLE);
                Uri selectedImageUri = null;
                if (imageReturnedIntent == null || imageReturnedIntent.getData() == null){
                    selectedImageUri = outputFileUri;
                }
                else{
                    selectedImageUri = imageReturnedIntent.getData();
                }
                // The picture is decoded by loading it into the temporary view and taking its
                // BitmapDrawable; the preview shows the full bitmap while the resized one is
                // uploaded.
                temporaryImageView.setImageURI(selectedImageUri);
                BitmapDrawable drawable = (BitmapDrawable) this.temporaryImageView.getDrawable();
                selectedImageBitmap = drawable.getBitmap();
                Bitmap resizedBitmap = BitmapHelper.resizeForUpload(selectedImageBitmap);
                imageView.setImageBitmap(selectedImageBitmap);
                imageAttachment = resizedBitmap;
                // Marks the earlier attachment as removed so an edit replaces it.
                isAttachmentDeleted = true;
            }
            else if (requestCode == PicturePickerHelper.SELECT_VIDEO){
                Uri selectedVideoUri = null;
                // Only a null intent falls back to outputFileUri here, unlike the picture branch,
                // which also falls back on a null data uri.
                if (imageReturnedIntent == null){
                    selectedVideoUri = outputFileUri;
                }
                else{
                    selectedVideoUri = imageReturnedIntent.getData();
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this, selectedVideoUri);
                // getFrameAtTime takes microseconds, so this is the frame at 0.1 ms, used only as
                // the preview.
                Bitmap bmFrame = retriever.getFrameAtTime(100);
                // The video is copied into the cache so it can be uploaded as a file; a failed
                // copy sets attachment to null.
                this.attachment = this.fileFromUri(selectedVideoUri);
                imageAttachmentView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bmFrame);
            }
            else {
                // Other request codes are passed to SimpleFacebook, which handles the results of
                // its login flow.
                this.simpleFacebook.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            }
        }
    }

    /**
     * Decodes a file scaled down to about the requested size: first only the bounds are read, then
     * a sample size is chosen from the height and rechecked against the width.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // read only the image bounds first
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int height = options.outHeight;
        int width = options.outWidth;
        // RGB_565 uses two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with req 800x600 gives 3000/600 = 5; width 4000/5 = 800 is
        // not over 800, so 5 stays. The decoder rounds a sample size down to a power of two, here
        // 4, giving 1000x750.
        if (height > reqHeight) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
        }

        int expectedWidth = width / inSampleSize;

        // The width ratio replaces the height ratio rather than combining with it.
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Copies the content at the uri into cache/video.mp4 in 8 KB chunks; returns null if it can't
     * be opened or read.
     */
    private File fileFromUri(Uri videoURI) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(videoURI);
            File videoFile = new File(getCacheDir(), VIDEO_PATH_KEY + ".mp4");
            byte[] buffer = new byte[8192];
            FileOutputStream fos = new FileOutputStream(videoFile);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            fos.close();
            inputStream.close();
            return videoFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the post handed back to the caller from the current screen, creating a Post for new
     * posts, stamping the current local time and copying the user and mosque ids into their
     * in-post fields.
     */
    public Intent getSentPostIntent() {
        if (this.existingPost == null) {
            this.existingPost = new Post();
        }
        this.existingPost.text = Html.toHtml(this.autoCompleteTextView.getText());
        this.existingPost.user = User.getSharedUser(this);
        this.existingPost.user.idUserInPost = this.existingPost.user.idUser;
        this.existingPost.mosque = this.selectedMosque;
        this.existingPost.mosque.mosqueIDInPost = this.selectedMosque.mosqueID;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.existingPost.created = dateFormat.format(Calendar.getInstance().getTime());

        // For a new post the id comes from the server reply; for an edit with the image removed
        // and none added, the attachment name is cleared.
        if (newPost != null) {
            this.existingPost.postID = this.newPost.postID;
        } else if (this.imageAttachment == null && isAttachmentDeleted == true) {
            this.existingPost.attachment = null;
        }
        if (this.imageAttachment != null) {
            // The image is saved locally under postID.jpg so showImageAttachmentOfPost can show it
            // without a download the next time this post is edited; type follows the bitmap only,
            // so a video post returns type "0".
            this.existingPost.attachment = this.existingPost.postID + ".jpg";
            BitmapHelper.saveTemporaryBitmapWithName(this.imageAttachment, this.existingPost.attachment, this);
            this.existingPost.type = "1";
        } else {
            this.existingPost.type = "0";
        }

        if (this.existingPost.postID != null & this.imageAttachment != null) {
            this.existingPost.attachment = this.existingPost.postID + ".jpg";
        }
        Intent intent = new Intent();
        intent.putExtra("postBundleKey", this.existingPost);
        return intent;
    }


    @Override
    public void onBackPressed() {
        if (postRequest == null){
            if (requestProgressDialog == null || !requestProgressDialog.isShowing()){
                finish();
            }
            else{
                requestProgressDialog.dismiss();
                requestProgressDialog = null;
            }
        } else{
            if (postRequest != null){
                postRequest.cancel();
                postRequest = null;
            }
            if (requestProgressDialog != null) {
                requestProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gets the SimpleFacebook instance again for this activity on each resume.
        this.simpleFacebook = SimpleFacebook.getInstance(this);
    }

    /**
     * Removes anything between < and >, e.g. "a <b>x</b>" becomes "a x"; the field's string is
     * already plain, so this only affects text that looks like tags.
     */
    private String stripHtml(String html) {
        return html.replaceAll("<[^>]*>", "");
    }

}
