/*
 * Shows a map and a list of mosques near the device. The first fix from the map's my-location
 * layer triggers a nearby-mosque request. Its results are appended to the list and placed as
 * markers, and markerHash links each marker to its mosque so a tap on an info window opens that
 * mosque's profile. Tapping a list row pans the map to that mosque and opens its marker's info
 * window, and the follow button flips the follow state before the server request. The action bar
 * search sends the typed text to a separate search screen, and the list footer offers reload and
 * see-all.
 */
package com.bi.masjeed.nearbyMosque;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.allMosque.AllMosqueActivity;
import com.bi.masjeed.editMosque.TapMasjidLocation;
import com.bi.masjeed.helper.LocationHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.nearbyMosque.searchMosque.SearchMosqueActivity;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyMosqueActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, GoogleMap.OnInfoWindowClickListener, NearbyMosqueAdapter.OnViewClick, NearbyMosqueAdapter.OnFollowButtonClick {

    private SearchView searchView;
    private EditText searchEditText;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Set on the first location fix so the camera zooms to the device only once.
     */
    private boolean isZoomedToCurrentLocation;
    /**
     * Filled for each fetched mosque as its marker is added; read by info window taps and list row
     * taps.
     */
    private HashMap<Marker, Mosque> markerHash;

    private ListView listView;
    private ArrayList<Mosque> mosqueList;
    private NearbyMosqueAdapter adapter;
    private View footerView;
    private TextView addMosqueTextView;
    private Button addButton;
    private final static int ADD_MOSQUE_REQUEST_CODE = 11;
    /**
     * Null until the map reports a first fix. While it is null, the reload button asks for
     * location to be turned on instead of fetching.
     */
    private Location currentLocation;
    private View reloadButton;
    private View loadingView;
    private View seeAllMosqueButton;
    private Mosque mosque;
    private String mosqueName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_mosque_new);
        // setupListView creates mosqueList, the adapter and the footer views that the location and
        // request callbacks use.
        setupButton();
        setupMap();
        setupListView();
        handleIntent(getIntent());
    }

    private void setupButton() {
        addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAddMosqueLocation();
            }
        });

    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.mosqueListView);
        addMosqueTextView = (TextView) findViewById(R.id.addMosqueNameTextView);

        //footer with activity indicator
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.view_nearby_mosque_footer, null, false);
        listView.addFooterView(footerView);

        seeAllMosqueButton = footerView.findViewById(R.id.seeAllButton);
        seeAllMosqueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSeeAllMosque();
            }
        });
        loadingView = footerView.findViewById(R.id.loadingView);
        reloadButton = footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A known location is fetched again at once; without one the user is asked to turn
                // location on.
                if (currentLocation != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    requestNearbyMosqueFromLocation(currentLocation);
                } else {
                    launchLocationHelper();
                }
            }
        });


        // If the user declines to turn location on, the footer shows the reload button in place of
        // the spinner.
        launchLocationHelper();

        // The adapter and the request callback share this one list object, so appending to it
        // followed by notifyDataSetChanged shows new rows.
        mosqueList = new ArrayList<>();
        adapter = new NearbyMosqueAdapter(mosqueList, this);
        adapter.onViewClick = this;
        adapter.onFollowButtonClick = this;
        listView.setAdapter(adapter);

        seeAllMosqueButton.setVisibility(View.VISIBLE);
    }

    private void launchSeeAllMosque() {
        Intent allMosqueIntent = new Intent(this, AllMosqueActivity.class);
        startActivity(allMosqueIntent);
    }

    private void launchLocationHelper() {
        LocationHelper.checkLocationActivation(this, new LocationHelper.OnCancelLocationActivation() {
            @Override
            public void onCancelLocationActivation() {
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);

            }
        });
    }

    private void launchAddMosqueLocation() {
        Intent addMosqueLocationIntent = new Intent(this, TapMasjidLocation.class);
        startActivity(addMosqueLocationIntent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nearby_mosque, menu);
        // The SearchView takes its searchable settings from this activity's component.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        // search_src_text is the SearchView's own text field, used here to catch the keyboard
        // search action.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key reports both down and up, so acting only on ACTION_DOWN launches
                // the search once. Soft-keyboard actions pass a null event and search too.
                // Returning false leaves default handling in place.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    launchSearchMosque(v.getText().toString());
                }
                return false;
            }
        });

        // Returning true lets the menu be shown.
        return true;
    }

    private void setupMap() {
        markerHash = new HashMap<Marker, Mosque>();

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        googleMap = mapFragment.getMap();
        googleMap.setOnInfoWindowClickListener(this);
        // Turning on the my-location layer is what delivers fixes to the listener below.
        googleMap.setMyLocationEnabled(true);

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first fix fetches mosques; later fixes just refresh currentLocation,
                // which the reload button uses.
                if (currentLocation == null) {
                    requestNearbyMosqueFromLocation(location);
                }
                currentLocation = location;

                if (isZoomedToCurrentLocation == false) {
                    isZoomedToCurrentLocation = true;
                    // Zoom level 16 is used for every camera move on this screen.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16.0f));
                }
            }
        });

        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (currentLocation != null) {

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16.0f));
                }
                // Returning true consumes the click, so the map's default camera move does not
                // run; without a fix nothing happens.
                return true;
            }
        });
    }

    /**
     * Each successful reply is appended to the list and to the markers without clearing earlier
     * results.
     */
    private void requestNearbyMosqueFromLocation(Location location) {
        loadingView.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);

        MosqueService.fetchNearbyMosque(location.getLatitude(), location.getLongitude(), this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                Type listType = new TypeToken<List<Mosque>>() {
                }.getType();

                // Gson builds the mosques from the JSON reply using the List<Mosque> type captured
                // by TypeToken.
                ArrayList<Mosque> newMosqueList = new Gson().fromJson(response, listType);
                mosqueList.addAll(newMosqueList);
                synchronized (adapter) {
                    adapter.notifyDataSetChanged();
                }

                // Add marker here
                updateMapMarkerWithMosqueList(newMosqueList);

                loadingView.setVisibility(View.GONE);
                // On success both footer controls are hidden, leaving only the see-all button.
                reloadButton.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, NearbyMosqueActivity.this);
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Latitude and longitude are strings on Mosque and are parsed here; Double.parseDouble throws
     * NumberFormatException on text that is not a number. Each marker is drawn at 0.7 alpha, and
     * its title is the mosque name shown in the info window.
     */
    private void updateMapMarkerWithMosqueList(ArrayList<Mosque> mosqueList) {
        for (Mosque mosque : mosqueList) {
            synchronized (googleMap) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(mosque.latitude), Double.parseDouble(mosque.longitude)))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_small))
                        .alpha(0.7f));

                marker.setTitle(mosque.name);
                markerHash.put(marker, mosque);

            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {


        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * The query travels to the search screen under "mosqueNameBundleKey".
     */
    private void launchSearchMosque(String query) {
        Intent searchMosqueIntent = new Intent(this, SearchMosqueActivity.class);
        searchMosqueIntent.putExtra("mosqueNameBundleKey", query);
        startActivity(searchMosqueIntent);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets SearchView run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    private void updateAddViewText(String query) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Looks up the mosque that was stored when this marker was added.
        Mosque mosque = markerHash.get(marker);
        launchProfileOfMosque(mosque);
    }

    private void launchProfileOfMosque(Mosque mosque) {
        Intent mosqueProfileIntent = new Intent(this, MosqueProfileActivity.class);
        mosqueProfileIntent.putExtra("mosqueBundleKey", mosque);
        startActivity(mosqueProfileIntent);
    }


    @Override
    public void onViewClick(Mosque mosque) {
        // The camera moves to the tapped row's mosque before its marker's info window is opened.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mosque.latitude), Double.parseDouble(mosque.longitude)), 16.0f));

        // Markers are matched by mosque name rather than by ID, so every marker with the same name
        // counts as a match, and the other markers have their info windows hidden.
        for (Map.Entry<Marker, Mosque> entry : markerHash.entrySet()) {
            Mosque hashedMosque = entry.getValue();
            Marker marker = entry.getKey();

            if (hashedMosque.name.equals(mosque.name)) {
                marker.showInfoWindow();
            } else {
                marker.hideInfoWindow();
            }
        }
    }

    @Override
    public void onFollowButtonClick(Mosque mosque, ImageButton imageButton) {
        // The follow state is flipped locally before the request; a failed request flips it back.
        mosque.isFollowing = (mosque.isFollowing == 1) ? 0 : 1;
        if (mosque.isFollowing == 1) {
            requestFollowMosque(mosque);
        } else {
            requestUnfollowMosque(mosque);
        }
        // The button shows the new state right away, before the server replies.
        adapter.setFollowButtonAppearanceWithMosque(imageButton, mosque);

    }

    private void requestFollowMosque(final Mosque mosque) {
        if (mosque != null) {
            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {

                }

                @Override
                public void onRequestFail(VolleyError error) {
                    RequestErrorHandler.showErrorWithVolleyError(error, NearbyMosqueActivity.this);
                    // The rollback redraws the rows through the adapter rather than touching the
                    // button that was tapped.
                    mosque.isFollowing = 0;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void requestUnfollowMosque(final Mosque mosque) {
        if (mosque != null) {
            MosqueService.unfollowMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {

                }

                @Override
                public void onRequestFail(VolleyError error) {
                    RequestErrorHandler.showErrorWithVolleyError(error, NearbyMosqueActivity.this);
                    // Restores the followed state after a failed unfollow, mirroring the rollback
                    // in requestFollowMosque.
                    mosque.isFollowing = 1;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
