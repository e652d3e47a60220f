package com.bi.masjeed.posts;

import com.bi.masjeed.AppTestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** What the tests of posting and post actions share: posts as the server holds them. */
abstract class PostTestSupport extends AppTestSupport {

    /** A post as the server now sends it in its hashtag timeline, or null when it is gone. */
    protected JsonObject serverPost(String token, String tag, String id) {
        for (Object o : JsonParser.parseString(api("POST", "/api2/json/timeline/tag/" + tag, token)).getAsJsonArray()) {
            if (((JsonObject) o).get("id").getAsString().equals(id)) return (JsonObject) o;
        }
        return null;
    }
}
