/*
 * Lets the signed-in user edit their display name, email and avatar, then sends the edit to the
 * server. onCreate binds the views and fills them from the shared User, showing an in-memory
 * bitmap or downloading the avatar with Picasso. Picking a picture (onClick, then
 * onActivityResult) resizes it, saves it as the temporary image and writes a file for upload. The
 * submit menu item builds a User copy from the fields and sends it with that file. On success the
 * server's user, with the temporary image as its bitmap, replaces the saved user and the activity
 * closes with RESULT_OK.
 */
package com.bi.masjeed.editUserProfile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.PicturePickerHelper;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.UserService;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.view.PictureButton;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class EditUserProfileActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult accepts for a picked picture; results with any other code
     * are ignored.
     */
    private static final int SELECT_PICTURE = 1;
    private ImageView dynamicImageView;
    private ImageView staticImageView;
    private PictureButton changePictureButton;
    /**
     * Set by the picker helper when the change-picture button is tapped; onActivityResult uses it
     * as the image source when the result carries no data uri.
     */
    private Uri outputFileUri;
    private EditText nameEditText;
    private EditText emailEditText;
    private RequestProgressDialog requestProgressDialog;
    /**
     * Upload file for the resized picked image; it stays null until a picture is picked, and null
     * is then what the edit request receives.
     */
    private File selectedImageFile;
    private TextView nameTextView;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be collected before the image arrives.
     */
    private Target target;
    private User user;
    /**
     * Set by getEditedUser just before the request is sent; the success callback reads its bitmap
     * as a fallback.
     */
    private User editedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_profile);
        setupViewOutlet();
        setupViewData();
    }

    private void setupViewOutlet() {
        changePictureButton = (PictureButton) findViewById(R.id.changePictureButton);
        changePictureButton.setOnClickListener(this);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        staticImageView = (ImageView) findViewById(R.id.staticUserImageView);
        dynamicImageView = (ImageView) findViewById(R.id.dynamicUserImageView);
        nameTextView = (TextView) findViewById(R.id.userNameTextView);
    }

    private void setupViewData() {
        user = User.getSharedUser(this);
        // A temporary image left from an earlier pick becomes the avatar bitmap, and its file is
        // deleted at once.
        user.avatarBitmap = BitmapHelper.getTemporaryImage(this);
        BitmapHelper.deleteTemporaryFile(this);

        nameEditText.setText(user.nickName);
        // The email field is filled from userName, yet getEditedUser sends its text back as email.
        emailEditText.setText(user.userName);
        nameTextView.setText(user.nickName);

        // An in-memory bitmap is preferred; only without one is a non-empty avatar name resolved
        // to a URL and downloaded.
        if (user.avatarBitmap != null) {
            staticImageView.setImageBitmap(user.avatarBitmap);
            dynamicImageView.setImageBitmap(user.avatarBitmap);
        } else if (user.avatar != null && user.avatar.length() > 0) {
            updateUserImage(user.avatar);
        }
    }

    private void updateUserImage(String image) {
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The downloaded bitmap is stored on the user and persisted before it is shown.
                user.avatarBitmap = bitmap;
                user.saveUserInformationWithContext(EditUserProfileActivity.this);
                dynamicImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // NO_CACHE makes Picasso skip its memory cache on both read and write, so the avatar is
        // fetched again each time this screen opens.
        Picasso.with(this).load(VolleyImageManager.getProfileImageUrl(image)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_submit) {
            // Every item other than submit, such as the up button, leaves with RESULT_CANCELED and
            // discards unsent edits.
            requestUpdateUserData();
        } else {
            //----APP GO TO PREVIOUS PAGE----//
            setResult(RESULT_CANCELED);
            finish();
        }

        return true;
    }

    private void launchMosqueProfile() {
        Intent mosqueProfileIntent = new Intent(this, MosqueProfileActivity.class);
        startActivity(mosqueProfileIntent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.changePictureButton) {
            outputFileUri = PicturePickerHelper.getPictureFromCameraOrGallery(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {

                // Camera results come back without data, or without a data uri, so fall back to
                // the prepared output uri
                Uri selectedImageUri = data == null || data.getData() == null ? outputFileUri : data.getData();

                // The picked image goes on the static view, and the dynamic view with the
                // downloaded avatar is hidden so only the new picture shows.
                staticImageView.setImageURI(selectedImageUri);
                dynamicImageView.setVisibility(View.GONE);

                // The bitmap is read back from the view's drawable rather than decoded again; the
                // resized copy serves both as the temporary image the success callback reads and
                // as the upload file.
                BitmapDrawable drawable = (BitmapDrawable) staticImageView.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                Bitmap galeryResizedBitmap = BitmapHelper.resizeForUpload(bitmap);
                BitmapHelper.saveTemporaryImage(galeryResizedBitmap, EditUserProfileActivity.this);

                selectedImageFile = BitmapHelper.fileFromBitmap(galeryResizedBitmap, this);
            }
        }
    }

    private void requestUpdateUserData() {
        requestProgressDialog = new RequestProgressDialog(this, "Updating user data...");
        requestProgressDialog.show();

        // getEditedUser runs before the request starts, so editedUser is already set when the
        // success callback reads it.
        UserService.requestEditProfile(getEditedUser(), selectedImageFile, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                requestProgressDialog.dismiss();

                Gson gson = new Gson();
                // The response is parsed as the updated user, but its avatarBitmap is taken from
                // the temporary image saved at pick time, or else kept from the sent user.
                User newUser = gson.fromJson(response, User.class);
                nameTextView.setText(newUser.nickName);

                newUser.avatarBitmap = BitmapHelper.getTemporaryImage(EditUserProfileActivity.this);
                if (newUser.avatarBitmap == null) {
                    newUser.avatarBitmap = editedUser.avatarBitmap;
                }
                BitmapHelper.deleteTemporaryFile(EditUserProfileActivity.this);
                newUser.saveUserInformationWithContext(EditUserProfileActivity.this);

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // On failure only the dialog closes; the activity stays open with the typed edits,
                // so submit can be tried again.
                requestProgressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the User to send: created, token, avatar name and userName carry over unchanged,
     * while email and nickName come from the text fields.
     */
    private User getEditedUser() {
        editedUser = new User();
        editedUser.created = user.created;
        editedUser.token = user.token;
        editedUser.avatar = user.avatar;
        editedUser.userName = user.userName;

        editedUser.email = emailEditText.getText().toString();
        editedUser.nickName = nameEditText.getText().toString();

        if (user.avatarBitmap != null) {
            editedUser.avatarBitmap = user.avatarBitmap;
        } else {
            // With no bitmap in memory, the user's own getAvatarBitmap supplies it.
            editedUser.avatarBitmap = user.getAvatarBitmap(this);
        }

        return editedUser;
    }
}
