/*
 * Stand-in for Google Maps' Marker (a plain stand-in, not the real library). Its info window is
 * shown by its map, one at a time.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private String title;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getTitle() {
        return title;
    }

    /** As with the real map, a shown info window takes a new title when it is shown again. */
    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        map.setInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        map.setInfoWindow(this, false);
    }
}
