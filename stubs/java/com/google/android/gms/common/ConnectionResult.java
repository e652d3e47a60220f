/*
 * Stand-in for Google Play services' ConnectionResult (a plain stand-in, not the real library).
 * This device has no sign-in screen, so no failed connection can be resolved.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
