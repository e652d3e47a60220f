/*
 * Stand-in for Google Play services' InstanceID (a plain stand-in, not the real library): the
 * push token of this app install, made once and kept in the app's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE));
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
