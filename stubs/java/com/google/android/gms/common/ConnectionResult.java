/*
 * Stand-in for Google Play services' ConnectionResult (a plain stand-in, not the real library).
 * A connection that failed for want of a device account is resolved by the device's own account
 * chooser for that account type, where the user can also add one.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final PendingIntent resolution;

    public ConnectionResult(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
