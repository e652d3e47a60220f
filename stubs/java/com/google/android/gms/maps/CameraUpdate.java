/*
 * Stand-in for Google Maps' CameraUpdate (a plain stand-in, not the real library): a new target,
 * and a new zoom unless it is NaN.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
