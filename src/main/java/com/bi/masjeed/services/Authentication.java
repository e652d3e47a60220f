/*
 * Reads the current user's token through User.getSharedUser and turns it into an X-API-Key request
 * header map. When that token is null or empty, the header carries DUMMY_TOKEN instead.
 */
package com.bi.masjeed.services;

import android.content.Context;

import com.bi.masjeed.models.User;

import java.util.HashMap;
import java.util.Map;

public class Authentication {

    private static final String TOKEN_KEY = "tokenKey";
    private static final String DUMMY_TOKEN = "YOUR_API_KEY";

    private String token;

    private Authentication(Context context) {
        setupAuthentication(context);
    }

    /**
     * Each call builds a new instance, so the token is read from the stored user at the moment the
     * header is needed.
     */
    public static Authentication sharedAuthentication(Context context) {
        Authentication shared = new Authentication(context);
        shared.setupAuthentication(context);
        return shared;
    }

    public void setupAuthentication(Context context) {
        User user = User.getSharedUser(context);
        token = user.token;
    }

    public Map<String, String> getAuthenticationHeader() {
        Map<String,String> params = new HashMap<String, String>();

        // Fall back to the dummy token when the user has none
        if (!(token != null && token.length() > 0)) {
            // This assigns the field itself, so later calls on the same instance keep sending the
            // fallback.
            token = DUMMY_TOKEN;
        }

        params.put("X-API-Key", token);

        return params;
    }
}
