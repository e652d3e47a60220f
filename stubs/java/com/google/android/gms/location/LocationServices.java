/*
 * Stand-in for Google Play services' fused location provider (a plain stand-in, not the real
 * library). Fixes come from the device's LocationManager: the newest last known fix of its
 * enabled providers, then every later fix of its providers, each on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api(null);

    public static final class FusedLocationApi {
        private static final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

        /**
         * The LocationRequest is ignored here: every non-passive provider reports with no minimum
         * time or distance, unlike the real fused provider, which follows the request's interval
         * and priority.
         */
        public static void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            final android.location.LocationListener deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            requests.put(listener, deviceListener);
            LocationManager manager = locationManager(client);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                    last = fix;
                }
            }
            for (String provider : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
                }
            }
            if (last != null) {
                final Location lastFix = last;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (requests.get(listener) == deviceListener) {
                            listener.onLocationChanged(lastFix);
                        }
                    }
                });
            }
        }

        public static void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener deviceListener = requests.remove(listener);
            if (deviceListener != null) {
                locationManager(client).removeUpdates(deviceListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
