package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (a plain stand-in, not the real
 * library).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
