/*
 * Lets the user pick a mosque's location on a map, either for a new mosque or to move an existing
 * one. Without a "latitude" extra, it waits for the first location fix, zooms there, marks it, and
 * fetches nearby mosques into mosqueList. With one, it centres on the given coordinates under a
 * named marker. A map tap replaces every marker with one at the tapped point, stored in latLng.
 * The next-form item opens EditMosqueActivity in add or edit mode, and this screen finishes when
 * either returns RESULT_OK.
 */
package com.bi.masjeed.editMosque;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueAdapter;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TapMasjidLocation extends ActionBarActivity {

    /**
     * Request codes for the two form launches; onActivityResult finishes this screen for either
     * one.
     */
    private static final int ADD_MOSQUE_REQUEST_CODE = 11, UPDATE_MOSQUE_REQUEST_CODE = 12;
    /**
     * Filled once, from the nearby mosques of the first fix, and used to build the list of names a
     * new mosque may not take.
     */
    private ArrayList<Mosque> mosqueList;
    private NearbyMosqueAdapter adapter;
    /**
     * Latest location fix; null until the first one arrives.
     */
    private Location currentLocations;
    private boolean isAddMosque, isEditLocation;

    GoogleMap googleMap;
    MarkerOptions marker, markerOptions;
    /**
     * Last tapped point; null until a tap. When set, it wins over both the current fix and the
     * passed coordinates.
     */
    LatLng latLng;
    private String lat,longit,mosqueID,mosqueName,name;
    private Mosque mosque;
    /**
     * Makes the zoom, the marker and the nearby fetch happen only on the first fix.
     */
    private boolean isZoomedToCurrentLocation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tap_masjid_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupActionBar();
        setupMap();
        mosqueList = new ArrayList<>();




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tap_masjid_location, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_nextForm) {
            // No passed latitude means a new mosque is being added; otherwise the existing one is
            // edited.
            if(lat == null)
                launchAddMosque();
            else
                launchEditMosque();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        getSupportActionBar().setTitle("Find Masjid");
    }

    private void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // getMap returns the map at once, so the setup below can use it directly.
        googleMap = mapFragment.getMap();

        googleMap.setMyLocationEnabled(true);
        Intent intent = getIntent();
        lat=intent.getStringExtra("latitude");
        longit=intent.getStringExtra("longitude");
        name=intent.getStringExtra("name");
         mosqueID=intent.getStringExtra("mosqueID");

        if(lat == null){
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    currentLocations = location;
                    if (isZoomedToCurrentLocation == false) {
                        isZoomedToCurrentLocation = true;
                        // Zoom level 16 on the first fix; the passed-coordinates branch uses 15.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), 16.0f));
                        Marker mosqueNameMarker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_medium)).alpha(0.7f));
                        mosqueNameMarker.setTitle("Your Location");
                        mosqueNameMarker.showInfoWindow();
                        // The mosques near this first fix give the names a new mosque may not take.
                        MosqueService.fetchNearbyMosque(location.getLatitude(), location.getLongitude(), TapMasjidLocation.this, new OnRequestCompleted() {
                            @Override
                            public void onRequestSuccess(String response) {
                                List<Mosque> nearbyMosques = new Gson().fromJson(response, new TypeToken<List<Mosque>>() {
                                }.getType());
                                // Appended once, since the flag blocks later fixes from fetching
                                // again.
                                mosqueList.addAll(nearbyMosques);
                            }

                            @Override
                            public void onRequestFail(VolleyError error) {
                            }
                        });
                    }

                }
            });
        } else {
            // Coordinates arrive as strings and are parsed here, so they must be valid decimal
            // numbers.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Double.parseDouble(lat), Double.parseDouble(longit)), 15));
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(new LatLng(Double.parseDouble(lat), Double.parseDouble(longit)));
            markerOption.icon((BitmapDescriptorFactory.fromResource(R.drawable.ic_location_medium)));
            Marker mosqueNameMarker = googleMap.addMarker(markerOption);
            mosqueNameMarker.setTitle(name);
            mosqueNameMarker.showInfoWindow();
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                latLng = point ;
                // Clearing removes the location or named marker too, so only the tapped point
                // stays marked.
                googleMap.clear();
                markerOptions = new MarkerOptions();
                // setting the position of the marker
                markerOptions.position(latLng);

                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_medium));

                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                googleMap.addMarker(markerOptions);

            }
        });
    }

    private void launchAddMosque() {
        // Neither a fix nor a tap has given a point yet.
        if(currentLocations == null && latLng == null)
            return;
        // getNewMosque prefers the tapped point over the current fix.
        Mosque newMosque = getNewMosque();
        // A Location is built only so that distanceTo can measure from the chosen point.
        Location chosenLocation = new Location("chosen");
        chosenLocation.setLatitude(Double.parseDouble(newMosque.latitude));
        chosenLocation.setLongitude(Double.parseDouble(newMosque.longitude));
        Intent addMosqueIntent = new Intent(this,EditMosqueActivity.class);
        Bundle bundle = new Bundle();
        // Names of mosques within 100 m of the chosen point are sent so the form can refuse a
        // duplicate name.
        bundle.putStringArrayList("mosqueNameListKey", getMosqueNamesIn100Meters(mosqueList, chosenLocation));
        bundle.putParcelable("mosqueBundleKey", newMosque);
        bundle.putBoolean("isAddMosqueBundleKey", true);
        addMosqueIntent.putExtras(bundle);
        startActivityForResult(addMosqueIntent, ADD_MOSQUE_REQUEST_CODE);

    }

    private void launchEditMosque() {
        Intent editMosqueIntent = new Intent(this, EditMosqueActivity.class);

        // Without a tap, the passed coordinates are forwarded unchanged. Either way they go as
        // strings, because EditMosqueActivity reads them with getStringExtra.
        if(latLng == null)
        {
            editMosqueIntent.putExtra("latitude",lat);
            editMosqueIntent.putExtra("longitude",longit);

        }
        else {
            editMosqueIntent.putExtra("latitude", String.valueOf(latLng.latitude));
            editMosqueIntent.putExtra("longitude", String.valueOf(latLng.longitude));
        }

        // putExtras merges the bundle with the coordinate extras already set above.
        editMosqueIntent.putExtras(getDataToBeEdited());

        startActivityForResult(editMosqueIntent, UPDATE_MOSQUE_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful add or edit closes the map too. A cancelled form leaves the map open.
        if (resultCode == RESULT_OK) {
            if(requestCode == ADD_MOSQUE_REQUEST_CODE || requestCode == UPDATE_MOSQUE_REQUEST_CODE){
                finish();
            }
        }
    }
    /**
     * With a mosque, it is parcelled and its bitmap saved to a temporary file for the form to
     * read. Otherwise only the ID is sent, and the form fetches the record.
     */
    private Bundle getDataToBeEdited() {
        Bundle bundle = new Bundle();
        if (mosque != null) {
            Log.d("masuk ", "if pertama");
            bundle.putParcelable("mosqueBundleKey", mosque);

            if (mosque.image != null && mosque.imageBitmap != null)
                BitmapHelper.saveTemporaryBitmapWithName(mosque.imageBitmap, "masjid", this);
        } else {
            Log.d("masuk ", "if kedua");
            bundle.putString("mosqueIDBundleKey", mosqueID);
        }
        return bundle;
    }

    /**
     * distanceTo gives metres. For example, a mosque 80 m from the chosen point is listed, and one
     * 120 m away is not. Each mosque's coordinates are parsed from its strings.
     */
    private ArrayList<String> getMosqueNamesIn100Meters(
            ArrayList<Mosque> mosqueList, Location currentLocation) {
        ArrayList<String> mosqueNameList = new ArrayList<>();

        for (Mosque mosque : mosqueList) {
            Location mosqueLocation = new Location(mosque.name);
            mosqueLocation.setLatitude(Double.parseDouble(mosque.latitude));
            mosqueLocation.setLongitude(Double.parseDouble(mosque.longitude));
            if (mosqueLocation.distanceTo(currentLocation) <= 100) {
                mosqueNameList.add(mosque.name);
            }
        }

        return mosqueNameList;
    }
    /**
     * Coordinates are stored as strings. For example, a tap at -6.2 latitude gives "-6.2". The
     * current fix is used only when there is no tap.
     */
    private Mosque getNewMosque() {
        Mosque mosque = new Mosque();
        if(latLng == null) {
            mosque.latitude = String.valueOf(currentLocations.getLatitude());
            mosque.longitude = String.valueOf(currentLocations.getLongitude());
        }
        else{
            mosque.latitude = String.valueOf(latLng.latitude);
            mosque.longitude = String.valueOf(latLng.longitude);
        }
        mosque.name = mosqueName;

        return mosque;
    }

}
