/*
 * Stand-in for Google Maps' GoogleMap (a plain stand-in, not the real library). It keeps its
 * camera and markers and draws no map. On its view, a tap reports the point under the finger (Web
 * Mercator, 256 * 2^zoom pixels around the world, centred on the camera's target) and the shown
 * info window is a TextView with the marker's title; with my location enabled it passes on the
 * device's fixes. Listeners are called on the main looper.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private Marker infoWindowMarker;
    private TextView infoWindow;
    private boolean myLocationEnabled;
    private GoogleApiClient locationClient;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    private final LocationListener myLocation = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap() {
    }

    /** Makes view the map's own view: it takes taps and shows the info window. */
    void attach(FrameLayout view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final LatLng point = pointAt(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onMapClickListener != null) {
                                onMapClickListener.onMapClick(point);
                            }
                        }
                    });
                }
                // Every touch is consumed, but only a lift reports a tap, so dragging neither pans
                // nor zooms, unlike on the real map.
                return true;
            }
        });
        infoWindow = new TextView(view.getContext());
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Marker marker = infoWindowMarker;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onInfoWindowClickListener != null) {
                            onInfoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
            }
        });
        view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setInfoWindow(infoWindowMarker, infoWindowMarker != null);
        locationClient = new GoogleApiClient.Builder(view.getContext()).addApi(LocationServices.API).build();
        setMyLocationEnabled(myLocationEnabled);
    }

    private LatLng pointAt(double dx, double dy) {
        double world = 256 * Math.pow(2, zoom);
        double x = (target.longitude + 180) / 360 * world + dx;
        double sin = Math.sin(Math.toRadians(target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + dy;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
    }

    /** Marker's showInfoWindow and hideInfoWindow come here: one info window is shown at a time. */
    public void setInfoWindow(Marker marker, boolean shown) {
        if (shown) {
            infoWindowMarker = marker;
        } else if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        if (infoWindow != null) {
            infoWindow.setText(infoWindowMarker == null ? null : infoWindowMarker.getTitle());
            infoWindow.setVisibility(infoWindowMarker == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (locationClient != null) {
            if (enabled) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, new LocationRequest(), myLocation);
            } else {
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, myLocation);
            }
        }
    }

    /**
     * The source is ignored in this stub, unlike the real map, which takes its my-location fixes
     * from it; fixes always come from the device's LocationManager.
     */
    public void setLocationSource(LocationSource source) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /**
     * The listener is stored but never called, since this stub shows no my-location button.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    /** There is no drawing, so the camera reaches its new place at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        setInfoWindow(infoWindowMarker, false);
    }
}
