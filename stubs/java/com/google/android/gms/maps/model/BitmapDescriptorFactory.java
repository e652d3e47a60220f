/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (a plain stand-in, not the real library).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
