package com.bi.masjeed.jobs8;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.models.Mosque;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What the tests of posting and post actions share: posts made on the server, rows, pictures. */
abstract class PostTestSupport extends AppTestSupport {

    /** The device's media store, which a picker's camera file passes through, as on a device. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Makes a post as the given user in a mosque that user then follows; returns its id. */
    protected String post(String token, String mosqueId, String text) {
        api("POST", "/api2/json/masjid/follow/" + mosqueId, token);
        JsonObject answer = JsonParser.parseString(api("POST", "/api2/json/post", token,
                "text", text, "type", "0", "masjid", mosqueId)).getAsJsonObject();
        return answer.get("id").getAsString();
    }

    protected Mosque mosque(String token, String id) {
        return new Gson().fromJson(api("POST", "/api2/json/masjid/get/" + id, token), Mosque.class);
    }

    /** A post as the server now sends it in its hashtag timeline, or null when it is gone. */
    protected JsonObject serverPost(String token, String tag, String id) {
        for (Object o : JsonParser.parseString(api("POST", "/api2/json/timeline/tag/" + tag, token)).getAsJsonArray()) {
            if (((JsonObject) o).get("id").getAsString().equals(id)) return (JsonObject) o;
        }
        return null;
    }

    /** The row the list's adapter makes for the item at this position (headers counted). */
    protected View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A picture file as a gallery would hand it over. */
    protected Uri pictureFile() throws IOException {
        File file = File.createTempFile("picked", ".jpg", context().getCacheDir());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }
}
