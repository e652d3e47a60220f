package com.bi.masjeed.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Lets the user pick a picture from the gallery or take one with the camera, in one chooser.
 */
public class PicturePickerHelper {

    public static final int SELECT_PICTURE = 1;
    public static final int SELECT_VIDEO = 2;

    /**
     * Starts the chooser for SELECT_PICTURE and returns the file the camera writes to. A camera
     * result carries no data, so the caller reads the picture from this Uri then.
     */
    public static Uri getPictureFromCameraOrGallery(Activity activity) {
        File pictureDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File cameraFile = new File(pictureDirectory, "camera_" + System.currentTimeMillis() + ".jpg");
        Uri outputFileUri = Uri.fromFile(cameraFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Picture");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooserIntent, SELECT_PICTURE);

        return outputFileUri;
    }
}
