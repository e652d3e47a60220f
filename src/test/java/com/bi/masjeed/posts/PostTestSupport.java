package com.bi.masjeed.posts;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.models.Mosque;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What the tests of posting and post actions share: posts made on the server, rows, pictures. */
abstract class PostTestSupport extends AppTestSupport {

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
