/*
 * Lets the user choose mosques to follow from two lists, popular and nearby, shown by one adapter.
 * onCreate requests the popular list from the server and connects a Google Play location client;
 * the first location fix stops updates and sends one nearby request, cut to five results. A follow
 * tap flips the mosque's isFollowing flag and the shared followNumber at once, up to ten, and a
 * failed server call reverses both. The Next menu item is enabled while followNumber is above
 * zero, and any menu item opens the user profile and closes this screen. onResume decides whether
 * to restart updates or offer a reload.
 */
package com.bi.masjeed.mosqueSuggestion;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.helper.LocationHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueSuggestion.adapter.PopularNearbyAdapter;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MosqueSuggestionActivity extends ActionBarActivity implements PopularNearbyAdapter.OnFollowButtonClick, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Caps the combined count of both lists; it is checked only when following, so unfollowing is
     * always allowed.
     */
    private final static int MAX_MOSQUE_FOLLOWED = 10;

    private ArrayList<Mosque> popularMosqueList;
    private ArrayList<Mosque> nearbyMosqueList;

    private PopularNearbyAdapter listAdapter;
    private ListView listView;
    /**
     * Number of mosques with isFollowing == 1 across both lists. It is recounted after each list
     * loads and moved by one on taps and failed requests.
     */
    private int followNumber;

    private MenuItem nextButton;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    protected Location currentLocation;

    /**
     * Set while a nearby request is pending, so a second call during that time is dropped.
     */
    private boolean isRequestingNearbyMosque;
    /**
     * Set once a nearby response arrives and never cleared, so onResume stops offering reloads
     * after that.
     */
    private boolean isNearbyMosqueLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggested_mosque);

        // Each setup method creates its list before starting its request, and setupListView then
        // hands those same list objects to the adapter, so later addAll and clear calls appear
        // after notifyDataSetChanged.
        setupPopularMosqueData();
        setupNearbyMosqueData();

        setupListView();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not inspected: every menu item, Next included, opens the profile and
        // finishes this activity.
        launchUserProfile();
        finish();

        return true;
    }

    //<editor-fold desc="Setup the Mosque list data">

    private void setupNearbyMosqueData() {
        nearbyMosqueList = new ArrayList<>();

        buildGoogleApiClient();
    }

    /**
     * Called at setup and from the nearby reload buttons when no location is known yet.
     */
    protected synchronized void buildGoogleApiClient() {
        createLocationRequest();
        // A reload builds a new client, so the one it replaces lets go of its connection.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for updates every 10 s, accepts them as often as every 100 ms, at balanced power
        // accuracy; the first fix removes the updates anyway.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    //</editor-fold>

    public void launchUserProfile() {
        Intent userProfileIntent = new Intent(this, CurrentUserProfileActivity.class);
        startActivity(userProfileIntent);
    }

    private void setupPopularMosqueData() {
        popularMosqueList = new ArrayList<>();

        requestSuggestedMosques();
    }

    // <editor-fold desc="Listview">
	private void setupListView() {
		listView = (ListView) findViewById(R.id.mosqueListView);
		listAdapter = new PopularNearbyAdapter(popularMosqueList, nearbyMosqueList, this);
        listAdapter.onFollowButtonClick = this;

		listView.setAdapter(listAdapter);

        // With location services off, the nearby section shows a settings button instead of a
        // loading view that would wait forever.
        if (!LocationHelper.isLocationActive(this)) {
            listAdapter.showLocationButtonSettings();
        }
	}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_suggested_mosque, menu);

        nextButton = menu.findItem(R.id.action_next);
        if (nextButton != null) {
            // The menu can be created before or after the popular list arrives, so both this and
            // updateNextButton set Next from followNumber.
            nextButton.setEnabled(followNumber > 0);
        }

		return super.onCreateOptionsMenu(menu);
	}

    // </editor-fold>

    //<editor-fold desc="Request to server">

    private void requestSuggestedMosques() {
        MosqueService.fetchPopularMosque(this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // TypeToken keeps the generic List<Mosque> type, so Gson builds Mosque objects
                // instead of generic maps.
                Type listType = new TypeToken<List<Mosque>>(){}.getType();

                ArrayList<Mosque> newPopularMosque = new Gson().fromJson(response, listType);
                // Appends to the list the adapter holds; a reload is offered only after a failure,
                // so a successful reload adds no duplicates.
                popularMosqueList.addAll(newPopularMosque);

                // The server may already mark some mosques as followed, so the count and the Next
                // button start from those flags.
                countFollowedMosque();
                updateNextButton();

                listAdapter.notifyDataSetChanged();
                listAdapter.hidePopularLoadingView();
            }

            @Override
            public void onRequestFail(VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, MosqueSuggestionActivity.this);

                // Enable the reload button for this section when request failure occurs
                listAdapter.showPopularReloadButton(new PopularNearbyAdapter.OnReloadButtonClick() {
                    @Override
                    public void onReloadButtonClick() {
                        requestSuggestedMosques();
                    }
                });
            }
        });
    }

    //</editor-fold>

    // <editor-fold desc="Follow button event handling">

    private void countFollowedMosque() {
	    // Counts from zero on each call. For example, popular flags 1, 0, 1 and a nearby flag of 1
	    // give followNumber 3.
	    followNumber = 0;
        for (int i=0;i<popularMosqueList.size();i++) {
            Mosque m = popularMosqueList.get(i);
            if (m.isFollowing == 1) {
                followNumber++;
            }
        }

        for (int i=0;i<nearbyMosqueList.size();i++) {
            Mosque m = nearbyMosqueList.get(i);
            if (m.isFollowing == 1) {
                followNumber++;
            }
        }
    }

	@Override
	public void onFollowButtonClick(Mosque mosque, ImageButton followButton) {
		// For example, with followNumber at 10, tapping an unfollowed mosque only shows the toast,
		// while tapping a followed one unfollows it and drops the count to 9.
		if (mosque.isFollowing != 1 && followNumber >= MAX_MOSQUE_FOLLOWED) {
			Toast.makeText(this, "You can only follow max. " + MAX_MOSQUE_FOLLOWED + " masjid", Toast.LENGTH_SHORT)
					.show();
		} else {
            // The flag and followNumber change at once, before the server replies; a failed
            // request sets them back.
            mosque.isFollowing = mosque.isFollowing == 1 ? 0 : 1;
            if (mosque.isFollowing == 1) {
                followNumber++;
                requestFollowMosque(mosque);
            } else {
                followNumber--;
                requestUnfollowMosque(mosque);
            }

            // Redraws only the tapped button instead of refreshing the whole list.
            listAdapter.setFollowButtonAppearanceWithMosque(followButton, mosque);
            updateNextButton();
        }
	}

    // </editor-fold>

    private void updateNextButton() {
        // nextButton stays null until the menu is created; onCreateOptionsMenu applies the same
        // rule then.
        if (followNumber > 0 && nextButton != null) {
            nextButton.setEnabled(true);
        } else if (nextButton != null) {
            nextButton.setEnabled(false);
        }
    }

    //<editor-fold desc="Send request to server">

    private void requestFollowMosque(final Mosque mosque) {
        if (mosque != null) {
            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {
                }

                @Override
                public void onRequestFail(VolleyError error) {
                    // The server kept no follow, so the flag and count set on the click go back.
                    RequestErrorHandler.showErrorWithVolleyError(error, MosqueSuggestionActivity.this);
                    mosque.isFollowing = 0;
                    followNumber--;
                    listAdapter.notifyDataSetChanged();
                    updateNextButton();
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
                    RequestErrorHandler.showErrorWithVolleyError(error, MosqueSuggestionActivity.this);
                    // Undoes the optimistic unfollow: the mosque counts as followed again, and the
                    // list and Next button are refreshed.
                    mosque.isFollowing = 1;
                    followNumber++;
                    listAdapter.notifyDataSetChanged();
                    updateNextButton();
                }
            });
        }
    }

    //</editor-fold>

    // <editor-fold desc="Google location service implementation">

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested on a connected client, so they start here rather than
        // right after connect().
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this);
    }

    protected void stopLocationUpdates() {
        // Skips removal when the client is missing or not connected, such as in onStop before the
        // connection completes.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client; onConnected then requests updates again.
        googleApiClient.connect();
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The location is kept so that reload buttons can retry the nearby request without waiting
        // for a new fix.
        currentLocation = location;
        // One fix is enough for the nearby search, so updates stop after the first one.
        stopLocationUpdates();

        requestNearbyMosqueWithCurrentLocation(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection gives no location, so the nearby section offers a reload. It retries
        // with a stored location if there is one, and otherwise builds a new client.
        listAdapter.showNearbyReloadButton(new PopularNearbyAdapter.OnReloadButtonClick() {
            @Override
            public void onReloadButtonClick() {
                if (currentLocation != null) {
                    requestNearbyMosqueWithCurrentLocation(currentLocation);
                } else {
                    buildGoogleApiClient();
                }
            }
        });
    }

    // </editor-fold>

    //<editor-fold desc="Fetching nearby Mosque">

    private void requestNearbyMosqueWithCurrentLocation(final Location location) {
        if  (!isRequestingNearbyMosque) {
            // The flag is set before the call and cleared in both callbacks, so only one nearby
            // request is in flight at a time.
            isRequestingNearbyMosque = true;

            MosqueService.fetchNearbyMosque(location.getLatitude(), location.getLongitude(), this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {
                    isRequestingNearbyMosque = false;

                    Type listType = new TypeToken<List<Mosque>>() {
                    }.getType();

                    ArrayList<Mosque> newNearby = new Gson().fromJson(response, listType);

                    // We want only 5 nearby mosque to be displayed
                    int maxNearbyToBeDisplayed = 5;
                    ArrayList<Mosque> limitedNearby = new ArrayList<>();
                    // Keeps at most the first five. For example, 8 results keep indexes 0 to 4, 3
                    // results keep all 3, and an empty response clears the section.
                    for (int i = 0; i < newNearby.size() && i < maxNearbyToBeDisplayed; i++) {
                        limitedNearby.add(newNearby.get(i));
                    }

                    // Replaces the list instead of appending, so a repeated nearby request does
                    // not duplicate entries.
                    nearbyMosqueList.clear();
                    nearbyMosqueList.addAll(limitedNearby);
                    isNearbyMosqueLoaded = true;

                    listAdapter.notifyDataSetChanged();
                    listAdapter.hideNearbyLoadingView();
                    isNearbyMosqueLoaded = true;

                    // Recounts across both lists, since nearby mosques can carry follow flags from
                    // the server.
                    countFollowedMosque();
                    updateNextButton();
                }

                @Override
                public void onRequestFail(VolleyError error) {
                    isRequestingNearbyMosque = false;

                    listAdapter.showNearbyReloadButton(new PopularNearbyAdapter.OnReloadButtonClick() {
                        @Override
                        public void onReloadButtonClick() {
                            if (currentLocation != null) {
                                // Retries with the location this failed request used.
                                requestNearbyMosqueWithCurrentLocation(location);
                            } else {
                                buildGoogleApiClient();
                            }
                        }
                    });
                }
            });
        }
    }

    //</editor-fold>

    //<editor-fold desc="Application life cycle">

    @Override
    protected void onResume() {
        super.onResume();

        // Applies only when the nearby list is neither loading nor loaded. With location off it
        // shows the settings button. With location on, a connected client still waiting for its
        // first fix gets its updates back (onStop stopped them), a connecting one is left to
        // onConnected, and otherwise a reload button is shown.
        if (!isRequestingNearbyMosque && !isNearbyMosqueLoaded && !LocationHelper.isLocationActive(this)) {
            if (listAdapter != null) {
                listAdapter.showLocationButtonSettings();
            }
        } else if (!isRequestingNearbyMosque && !isNearbyMosqueLoaded &&  LocationHelper.isLocationActive(this)){
            if (currentLocation == null && googleApiClient.isConnected()) {
                startLocationUpdates();
            } else if (listAdapter != null && !googleApiClient.isConnecting()) {
                listAdapter.showNearbyReloadButton(new PopularNearbyAdapter.OnReloadButtonClick() {
                    @Override
                    public void onReloadButtonClick() {
                        if (currentLocation != null) {
                            requestNearbyMosqueWithCurrentLocation(currentLocation);
                        } else {
                            buildGoogleApiClient();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        // Location updates stop here, but the client stays connected until onDestroy.
        super.onStop();
        // Location updates stop, but the client stays connected until onDestroy.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the client built by the last buildGoogleApiClient call.
        googleApiClient.disconnect();
    }

    //</editor-fold>
}
