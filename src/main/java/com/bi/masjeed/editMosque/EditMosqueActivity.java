/*
 * Shows a form that creates a new mosque record or edits an existing one, depending on the extras
 * of the launching intent. On start it reads coordinates, an add flag, and either a parcelled
 * Mosque or an ID to fetch, then fills the text fields and shows the image, from a temporary file
 * or loaded through Picasso. The picture button opens a camera-or-gallery picker, and the result
 * is resized and written to a cache JPEG for upload. On submit, a new Mosque is built from the
 * form plus the untouched fields of `mosque` and sent through MosqueService. A success ends with
 * RESULT_OK.
 */
package com.bi.masjeed.editMosque;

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
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.PicturePickerHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.view.ConfirmationAlertDialog;
import com.bi.masjeed.view.PictureButton;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class EditMosqueActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * onActivityResult handles a picture result only when its request code equals this value.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * The static view shows a picked or cached image, and the dynamic view shows the
     * Picasso-loaded bitmap; the dynamic view is hidden once a new picture is picked.
     */
    private ImageView staticImageView, dynamicImageView;
    private PictureButton changeImageButton;
    private EditText nameEditText, aboutEditText, infoEditText, serviceEditText, programEditText, eventEditText;
    private TextView nameTextView;

    /**
     * `mosque` is the record passed in or fetched. `editedMosque` is the copy built from the form
     * at submit, and it replaces `mosque` after a successful update.
     */
    private Mosque mosque, editedMosque;
    private RequestProgressDialog requestProgressDialog;
    private boolean isAddMosque;
    /**
     * Set only after a picture is picked; otherwise it stays null and is passed to the service as
     * null.
     */
    private File selectedImageFile;
    /**
     * Kept in a field because Picasso holds targets only weakly, and a local target could be
     * collected before the load finishes.
     */
    private Target target;
    /**
     * Remembered from the picker launch because a camera result comes back without the image URI.
     */
    private Uri outputFileUri;
    /**
     * Coordinates from the launching intent. When present, they replace the mosque's own location
     * in setupFormDataWithMosque.
     */
    private String lat, longit;
    /**
     * Names a new mosque may not take; null unless in add mode.
     */
    private ArrayList<String> prohibitedMosqueNameList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mosque);
        setupViewOutlet();
        // Must run after setupViewOutlet, because it writes into the views found there.
        setupDataToBeEdited();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_mosque_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void setupViewOutlet() {
        staticImageView = (ImageView) findViewById(R.id.staticMosqueImageView);
        changeImageButton = (PictureButton) findViewById(R.id.changePictureButton);
        changeImageButton.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        aboutEditText = (EditText) findViewById(R.id.aboutEditText);
        infoEditText = (EditText) findViewById(R.id.infoEditText);
        serviceEditText = (EditText) findViewById(R.id.serviceEditText);
        programEditText = (EditText) findViewById(R.id.programEditText);
        eventEditText = (EditText) findViewById(R.id.eventEditText);
        nameTextView = (TextView) findViewById(R.id.mosqueNameTextView);
        dynamicImageView = (ImageView) findViewById(R.id.dynamicMosqueImageView);
    }

    private void setupDataToBeEdited() {
        Intent intent = getIntent();
        lat = intent.getStringExtra("latitude");
        longit = intent.getStringExtra("longitude");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // getBoolean yields false when the key is absent, so edit mode is the default.
            isAddMosque = bundle.getBoolean("isAddMosqueBundleKey");
            if (isAddMosque) { // add mosque
                nameTextView.setVisibility(View.GONE);
                prohibitedMosqueNameList = bundle.getStringArrayList("mosqueNameListKey");
                setupActionBar();
            }

            mosque = bundle.getParcelable("mosqueBundleKey");

            // Without a parcelled mosque the form is filled later, when the fetch by ID returns.
            if (mosque == null) { // mosque should be requested first
                requestDataWithMosqueID(bundle.getString("mosqueIDBundleKey"));
            } else { // mosque could be set up in the activity right now
                setupFormDataWithMosque(mosque);
                // A bitmap loaded earlier is read back from BitmapHelper's temporary image instead
                // of being downloaded again. The file is deleted once it is shown in both views.
                if (mosque.isBitmapLoaded) {
                    Bitmap mosqueBitmap = BitmapHelper.getTemporaryImage(this);
                    staticImageView.setImageBitmap(mosqueBitmap);
                    dynamicImageView.setImageBitmap(mosqueBitmap);
                    BitmapHelper.deleteTemporaryFile(this);
                } else if (mosque.image != null) {
                    updateMosqueImage(mosque.image);
                }
            }

        }
    }

    private void setupActionBar() {
        getSupportActionBar().setTitle("Add Masjid");
    }

    private void updateMosqueImage(String image) {
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Stored on the mosque so getEditedMosqueData carries the bitmap into the
                // submitted copy.
                mosque.imageBitmap = bitmap;
                mosque.isBitmapLoaded = true;
                dynamicImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
        };
        // NO_CACHE skips Picasso's memory-cache lookup, so the server image is fetched anew each
        // time the form loads.
        Picasso.with(this).load(VolleyImageManager.getMosqueImageUrl(image)).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
    }

    private void requestDataWithMosqueID(String mosqueID) {
        requestProgressDialog = new RequestProgressDialog(this, "Getting mosque data...");
        requestProgressDialog.show();
        MosqueService.fetchMosqueProfile(mosqueID, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                requestProgressDialog.dismiss();
                // The response is parsed as a single Mosque JSON object.
                mosque = new Gson().fromJson(response, Mosque.class);
                setupFormDataWithMosque(mosque);
                if (mosque.image != null) {
                    updateMosqueImage(mosque.image);
                }
            }

            @Override
            public void onRequestFail(VolleyError error) {
                requestProgressDialog.dismiss();
                RequestErrorHandler.showErrorWithVolleyError(error, EditMosqueActivity.this);
            }
        });
    }

    private void setupFormDataWithMosque(Mosque mosque) {
        nameEditText.setText(mosque.name);
        nameTextView.setText(mosque.name);
        aboutEditText.setText(mosque.about);
        infoEditText.setText(mosque.info);
        serviceEditText.setText(mosque.service);
        programEditText.setText(mosque.program);
        eventEditText.setText(mosque.event);
        // Only `lat` is checked, but both coordinates are taken from the intent. This lets a point
        // picked on the map override the stored location.
        if(lat != null){
            mosque.latitude = lat;
            mosque.longitude = longit;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The submit item chooses add or update by isAddMosque. Any other item cancels and closes
        // the form.
        switch (item.getItemId()) {
            case R.id.action_submit:
                if (isAddMosque)
                    requestAddMosque();
                else if (mosque != null)
                    requestUpdateData();
                break;

            default:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The picture button is the only view registered with this listener, so every click opens
        // the picker.
        outputFileUri = PicturePickerHelper.getPictureFromCameraOrGallery(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // Camera capture returns no data Intent, or one without a data URI; the image was
                // written to the URI stored by onClick, so it is wrapped in a fresh Intent.
                if (data == null || data.getData() == null) { // is from camera
                    data = new Intent() {
                    };
                    data.setData(outputFileUri);
                }
                final Uri selectedImageUri = data.getData();
                // The picked image is shown first, so its decoded bitmap can be read back from the
                // view's drawable for resizing.
                staticImageView.setImageURI(selectedImageUri);
                // Hiding the dynamic view keeps the Picasso bitmap from covering the newly picked
                // image.
                dynamicImageView.setVisibility(View.GONE);

                // Also stored on the mosque so the result returned by finishEditDataWithSuccess
                // carries the new picture.
                if (mosque != null)
                    mosque.imageBitmap = BitmapHelper.resizeForUpload(((BitmapDrawable) staticImageView.getDrawable()).getBitmap());
                selectedImageFile = fileFromBitmap(
                        BitmapHelper.resizeForUpload(((BitmapDrawable) staticImageView.getDrawable()).getBitmap()));

            }
        }
    }

    /**
     * Writes to one fixed cache file name, so each pick overwrites the previous file. Any
     * exception returns null, and the request is then sent without an image.
     */
    private File fileFromBitmap(Bitmap bitmap) {
        try {
            File file = new File(getCacheDir(), "uploadImage.jpg");
            file.createNewFile();

//Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is JPEG's maximum. The size limit comes only from resizeForUpload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the edited copy and the optional image file. After success and the user's OK on the
     * info dialog, the result goes back to the caller.
     */
    public void requestUpdateData() {
        requestProgressDialog = new RequestProgressDialog(this, "Updating mosque data...");
        requestProgressDialog.show();
        final Intent intent = new Intent(EditMosqueActivity.this, CurrentUserProfileActivity.class);
        MosqueService.requestEditMosque(getEditedMosqueData(), selectedImageFile, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                requestProgressDialog.dismiss();
                // `mosque` is replaced so finishEditDataWithSuccess returns the values the user
                // typed.
                mosque = editedMosque;
                ConfirmationAlertDialog.showInfoDialogWithMessage("Your request to update mosque data has been sent, please wait for admin approval",
                        "OK", new ConfirmationAlertDialog.OnOK() {

                            @Override
                            public void onOK() {
                                finishEditDataWithSuccess();
                            }
                        }, EditMosqueActivity.this);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // On failure only the dialog is dismissed, and the form stays filled for another
                // try.
                requestProgressDialog.dismiss();
            }
        });
    }

    public void requestAddMosque() {
        requestProgressDialog = new RequestProgressDialog(this, "Adding mosque data...");

        // A name found among the nearby prohibited names shows a toast, and nothing is sent.
        if(existMosqueWithName(nameEditText.getText().toString()) == true)
        {
            Toast.makeText(EditMosqueActivity.this, nameEditText.getText().toString()+" sudah ada", Toast.LENGTH_SHORT).show();
        } else {
            requestProgressDialog.show();
            final Intent nearbyMosqueIntent = new Intent(this, NearbyMosqueActivity.class);

            MosqueService.requestAddMosque(getEditedMosqueData(), selectedImageFile, this, new OnRequestCompleted() {
                @Override

                public void onRequestSuccess(String response) {
                    requestProgressDialog.dismiss();
                    // RESULT_OK makes the map screen that launched this form finish as well.
                    setResult(RESULT_OK);
                    // Closes any activity this one started with request code 21 before the nearby
                    // list is opened with that same code.
                    finishActivity(21);
                    startActivityForResult(nearbyMosqueIntent, 21);
                    finish();
                }

                @Override
                public void onRequestFail(VolleyError error) {
                    requestProgressDialog.dismiss();
                }
            });

        }
    }

    /**
     * The comparison ignores case but not spaces. For example, "Al Noor" matches "al noor", but
     * "Al Noor " does not. A null list means no name is refused.
     */
    private boolean existMosqueWithName(String mosqueName) {
        mosqueName = mosqueName.toLowerCase();
        if (prohibitedMosqueNameList != null) {
            for (String prohibitedName : prohibitedMosqueNameList) {
                if (mosqueName.equals(prohibitedName.toLowerCase()))
                    return true;
            }

            return false;
        }

        else
            return false;
    }

    /**
     * Requires `mosque` to be non-null. The six text fields come from the form, and every other
     * field is copied from `mosque`. The result is also kept in editedMosque.
     */
    private Mosque getEditedMosqueData() {
        editedMosque = new Mosque();
        editedMosque.mosqueID = mosque.mosqueID;
        editedMosque.name = nameEditText.getText().toString();
        editedMosque.about = aboutEditText.getText().toString();
        editedMosque.info = infoEditText.getText().toString();
        editedMosque.service = serviceEditText.getText().toString();
        editedMosque.program = programEditText.getText().toString();
        editedMosque.event = eventEditText.getText().toString();
        editedMosque.isBitmapLoaded = mosque.isBitmapLoaded;
        editedMosque.imageBitmap = mosque.imageBitmap;
        editedMosque.image = mosque.image;
        editedMosque.latitude = mosque.latitude;
        editedMosque.longitude = mosque.longitude;
        editedMosque.isActive = mosque.isActive;
        editedMosque.isFollowing = mosque.isFollowing;
        editedMosque.followerNumber = mosque.followerNumber;

        return editedMosque;
    }

    public void finishEditDataWithSuccess() {
        Intent checkIntent = new Intent();
        Bundle bundle = new Bundle();
        // Uses the same key that setupDataToBeEdited reads, so the caller can unpack the updated
        // mosque the same way.
        bundle.putParcelable("mosqueBundleKey", mosque);
        if (mosque.imageBitmap != null) {
        }
        checkIntent.putExtras(bundle);
        setResult(RESULT_OK, checkIntent);
        finish();
    }
}
