package com.bi.masjeed.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as files in the cache directory: temporary images that hand a bitmap to the next
 * screen, JPEG files to upload or share, and the scaling done before an upload.
 */
public class BitmapHelper {

    /**
     * Every file this helper writes starts with this prefix, so cleanCache finds them all.
     */
    private static final String TEMPORARY_FILE_PREFIX = "temporary_";
    private static final String TEMPORARY_IMAGE_NAME = "image";

    /**
     * Largest side, in pixels, of an uploaded picture and of an avatar.
     */
    private static final int UPLOAD_MAX_SIZE = 1024;
    private static final int PROFILE_PICTURE_MAX_SIZE = 200;

    public static void cleanCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(TEMPORARY_FILE_PREFIX)) {
                file.delete();
            }
        }
    }

    public static void saveTemporaryImage(Bitmap bitmap, Context context) {
        saveTemporaryBitmapWithName(bitmap, TEMPORARY_IMAGE_NAME, context);
    }

    /**
     * Returns null when no temporary image was saved.
     */
    public static Bitmap getTemporaryImage(Context context) {
        return getTemporaryImageWithName(TEMPORARY_IMAGE_NAME, context);
    }

    public static void deleteTemporaryFile(Context context) {
        deleteTemporaryFileWithName(TEMPORARY_IMAGE_NAME, context);
    }

    /**
     * PNG keeps the bitmap as it is, so the next screen shows the same picture.
     */
    public static void saveTemporaryBitmapWithName(Bitmap bitmap, String name, Context context) {
        try {
            writeBitmap(bitmap, Bitmap.CompressFormat.PNG, temporaryFileWithName(name, context));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing was saved under this name.
     */
    public static Bitmap getTemporaryImageWithName(String name, Context context) {
        File file = temporaryFileWithName(name, context);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void deleteTemporaryFileWithName(String name, Context context) {
        temporaryFileWithName(name, context).delete();
    }

    /**
     * Writes the bitmap to a new JPEG file, left until the next cleanCache.
     */
    public static File fileFromBitmap(Bitmap bitmap, Context context) {
        try {
            File file = File.createTempFile(TEMPORARY_FILE_PREFIX, ".jpg", context.getCacheDir());
            writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, file);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the image file", e);
        }
    }

    public static Bitmap resizeForUpload(Bitmap bitmap) {
        return scaleDown(bitmap, UPLOAD_MAX_SIZE);
    }

    public static Bitmap resizeForProfilePicture(Bitmap bitmap) {
        return scaleDown(bitmap, PROFILE_PICTURE_MAX_SIZE);
    }

    /**
     * Scales the bitmap so its larger side is at most maxSize, keeping the aspect ratio. A smaller
     * bitmap is returned as it is.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    private static File temporaryFileWithName(String name, Context context) {
        return new File(context.getCacheDir(), TEMPORARY_FILE_PREFIX + name);
    }

    private static void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(format, 100, outputStream);
        } finally {
            outputStream.close();
        }
    }
}
