/*
 * Shows one mosque on an embedded map. onCreateView inflates the layout, passes the saved state to
 * the MapView and reads a Mosque from the fragment arguments. addMarkerWithMosque then centres the
 * camera on it at zoom 16, adds a semi-transparent titled marker and fills in the address panel.
 * The fragment forwards its resume, pause, low-memory and destroy calls to the MapView, which the
 * MapView requires, and reads the map field from the MapView again on resume and on destroy.
 */
package com.bi.masjeed.mosqueProfile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.models.Mosque;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MosqueLocationFragment extends Fragment {
    private GoogleMap map;
    private MapView mapView;
    private Mosque mosque;

    private TextView addressTextView;
    private View addressPanel;

    public MosqueLocationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mosque_location, container, false);

        addressTextView = (TextView) v.findViewById(R.id.addressTextView);
        addressPanel = v.findViewById(R.id.addressPanel);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // The MapView gets its create call with the saved state before the map is read from it
        // below.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();

        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupMapData();

        return v;
    }

    @Override
    public void onResume() {
        mapView.onResume();
        map = mapView.getMap();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        map = mapView.getMap();
        map.setMyLocationEnabled(false);
        map.setLocationSource(null);
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void setupMapData() {
        Bundle bundle = this.getArguments();
        // The arguments must already be set by whoever created the fragment and hold the Mosque
        // under this key.
        mosque = bundle.getParcelable(
                "mosqueBundleKey");

        addMarkerWithMosque(mosque);
    }

    /**
     * Public, so a caller can show another mosque later; the field is replaced, and the address
     * tap handler reads it at tap time.
     */
    public void addMarkerWithMosque(Mosque m) {
        mosque = m;

        // Coordinates arrive as strings, so a marker is placed only when both are non-null and
        // non-empty; otherwise the map and address text stay unchanged. For example latitude
        // "3.139" and longitude "101.6869" become LatLng(3.139, 101.6869); text that is not a
        // number makes parseDouble throw NumberFormatException.
        if (mosque != null && mosque.latitude != null && mosque.latitude.length() > 0 && mosque.longitude != null && mosque.longitude.length() > 0) {

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mosque.latitude), Double.parseDouble(mosque.longitude)), 16.0f));

            Marker marker = map.addMarker( new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(mosque.latitude), Double.parseDouble(mosque.longitude)))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_medium))
                    .alpha(0.7f)
            );
            marker.setTitle(mosque.name);
            // Opens the title bubble right away, without waiting for a tap on the marker.
            marker.showInfoWindow();

            addressTextView.setText(mosque.address);
            // Tapping the address brings the camera back to the mosque at the same zoom of 16, for
            // example after the user has panned away.
            addressPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            Double.parseDouble(mosque.latitude), Double.parseDouble(mosque.longitude)), 16.0f));
                }
            });
        }
    }
}
