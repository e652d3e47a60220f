/*
 * Stand-in for Google Play services' location LocationListener (a plain stand-in, not the real
 * library).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
