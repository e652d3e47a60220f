/*
 * Builds a scrolling screen with three lists: popular mosques, popular hashtags and up to five
 * mosques near the device. onCreateView inflates the layout and wires every loading, reload and
 * location view before the popular requests start, because their callbacks touch those views. The
 * nearby list starts only when location is on. A GoogleApiClient connects, onConnected asks for
 * fused location updates, and the first fix stops the updates and fetches nearby mosques. Each
 * JSON response is parsed with Gson into model lists, and every model is inflated as a row tagged
 * with itself. The one onClick reads that tag to open a mosque profile or a hashtag timeline.
 */
package com.bi.masjeed.currentUser.popularMosqueAndHashtag;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.popularMosqueAndHashtag.view.PopularHashTagItemView;
import com.bi.masjeed.currentUser.popularMosqueAndHashtag.view.PopularMosqueItemView;
import com.bi.masjeed.hashtagTimeline.HashtagTimelineActivity;
import com.bi.masjeed.helper.LocationHelper;
import com.bi.masjeed.models.Hashtag;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.HashtagService;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.desmond.parallaxviewpager.NotifyingScrollView;
import com.desmond.parallaxviewpager.ScrollViewFragment;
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

public class PopularFragment extends ScrollViewFragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    //Popular Mosque Views
    private View mosqueProgressView;
    private View mosqueReloadButton;
    private LinearLayout popularMosqueView;
    private View mosqueLoadingView;
    //Popular Hastag View
    private View hashtagLoadingView;
    private View hashtagReloadButton;
    private LinearLayout popularHashtagView;
    private View hashtagProgressView;

    //Popular Nearby Mosque View
    private View nearbyMosqueProgressView;
    private View nearbyMosqueReloadButton;
    private LinearLayout nearbyMosqueView;
    private View nearbyMosqueLoadingView;
    /**
     * Guards against overlapping nearby requests; it is set before the fetch and cleared in both
     * callbacks.
     */
    private boolean isRequestingNearbyMosque;
    /**
     * Set only after a successful nearby load; onResume reads it to decide whether to offer the
     * reload button.
     */
    private boolean isNearbyMosqueLoaded;
    private View activateLocationButton;

    /**
     * Last fix from onLocationChanged, reused by the nearby reload button so a retry skips waiting
     * for a new location.
     */
    protected Location currentLocation;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Stores the page position in the arguments Bundle, which Android keeps across fragment
     * re-creation; onCreateView reads it back under the same "position" key.
     */
    public static Fragment newInstance(int position) {
        PopularFragment f = new PopularFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mPosition is not declared here, so it is inherited from ScrollViewFragment.
        mPosition = getArguments().getInt("position");
        View v = inflater.inflate(R.layout.fragment_popular, container, false);
        // Must run before setupRequestData, because the request callbacks show and hide the views
        // assigned here.
        setupViewsWithRootView(v);
        setupRequestData();

        // The scroll view is assigned before the listener is set, since
        // setScrollViewOnScrollListener works on mScrollView.
        mScrollView = (NotifyingScrollView)v.findViewById(R.id.scrollview);
        setScrollViewOnScrollListener();

        return v;
    }

    private void setupViewsWithRootView(View v) {
        //Nearby View
        nearbyMosqueView = (LinearLayout)v.findViewById(R.id.nearbyMosqueContainer);
        nearbyMosqueLoadingView = v.findViewById(R.id.nearbyMosqueLoadingView);
        // These three views are looked up inside the nearby loading container, so they cannot be
        // confused with same-id views elsewhere in the layout.
        nearbyMosqueProgressView = nearbyMosqueLoadingView.findViewById(R.id.progressLoadingView);
        nearbyMosqueReloadButton = nearbyMosqueLoadingView.findViewById(R.id.reloadButton);
        activateLocationButton = nearbyMosqueLoadingView.findViewById(R.id.activateLocationButton);
        activateLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationHelper.launchLocationSetting(getActivity());
            }
        });
        nearbyMosqueReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearbyMosqueProgressView.setVisibility(View.VISIBLE);
                activateLocationButton.setVisibility(View.GONE);
                nearbyMosqueReloadButton.setVisibility(View.GONE);
                // With a known fix, a retry only repeats the server call. Without one, it builds a
                // new client, which disconnects the old one and waits for a fresh location.
                if (currentLocation != null) {
                    requestNearbyMosqueWithCurrentLocation(currentLocation);
                } else {
                    setupDataForNearbyMosque();
                }
            }
        });

        // With location off, only the button that opens location settings is shown, and no client
        // is built until the user retries or returns.
        if (LocationHelper.isLocationActive(getActivity())) {
            setupDataForNearbyMosque();
        } else {
            nearbyMosqueProgressView.setVisibility(View.GONE);
            activateLocationButton.setVisibility(View.VISIBLE);
            nearbyMosqueReloadButton.setVisibility(View.GONE);
        }

        //Popular Mosque View
        popularMosqueView = (LinearLayout)v.findViewById(R.id.popularMosqueContainer);
        popularHashtagView = (LinearLayout)v.findViewById(R.id.popularHashtagContainer);
        mosqueLoadingView = v.findViewById(R.id.popularMosqueLoadingView);
        mosqueProgressView = v.findViewById(R.id.progressLoadingView);
        mosqueReloadButton = v.findViewById(R.id.popularMosqueReloadButton);
        mosqueReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mosqueReloadButton.setVisibility(View.GONE);
                mosqueProgressView.setVisibility(View.VISIBLE);
                requestPopularMosque();
            }
        });

        //Hashtag View
        hashtagLoadingView = v.findViewById(R.id.hashtagLoadingContainer);
        hashtagReloadButton = v.findViewById(R.id.popularHashtagReloadButton);
        hashtagReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hashtagReloadButton.setVisibility(View.GONE);
                hashtagProgressView.setVisibility(View.VISIBLE);
                requestPopularHastag();
            }
        });
        // Assigned after the reload listener is attached, which works because the listener reads
        // the field only when clicked.
        hashtagProgressView = v.findViewById(R.id.popularHastagLoadingView);
    }

    private void setupDataForNearbyMosque() {
        createLocationRequest();
        buildGoogleApiClient();
    }

    /**
     * Replaces any earlier client, so the fragment holds at most one. connect() is asynchronous,
     * and onConnected or onConnectionFailed follows later.
     */
    protected synchronized void buildGoogleApiClient() {
        // A reload or a new view replaces the client, so the one before it is let go.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();

        // The request is rebuilt here so locationRequest exists before onConnected passes it to
        // requestLocationUpdates.
        createLocationRequest();
    }

    /**
     * LocationRequest intervals are in milliseconds: updates about every 10 s, accepted as often
     * as every 100 ms. Only the first fix is used anyway, because onLocationChanged stops the
     * updates.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private void setupRequestData() {
        requestPopularMosque();
        requestPopularHastag();
    }

    /* REQUEST POPULAR HASTAG */
    private void requestPopularHastag() {
        HashtagService.fetchPopularHashtag(getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // After the screen is left there is no view to add the rows to.
                if (getView() == null) return;
                Type typeOfListHashtag = new TypeToken<List<Hashtag>>(){}.getType();
                // Gson builds an ArrayList for a List type token, so the assignment to ArrayList
                // holds.
                ArrayList<Hashtag> newPopularHashtag = new Gson().fromJson(response, typeOfListHashtag);
                loadPopularHashtagWith(newPopularHashtag);

                // Hiding the whole loading container removes both the progress view and the reload
                // button at once.
                hashtagLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // On failure the spinner is swapped for the reload button, whose click reverses
                // this swap and repeats the request.
                hashtagProgressView.setVisibility(View.GONE);
                hashtagReloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /* REQUEST POPULAR MOSQUE */
    private void requestPopularMosque() {
        MosqueService.fetchPopularMosque(getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                if (getView() == null) return;
                Type typeOfListMosque = new TypeToken<List<Mosque>>(){}.getType();
                ArrayList<Mosque> newPopularMosque = new Gson().fromJson(response, typeOfListMosque);
                // Rows are appended to whatever the container already holds; nothing clears the
                // container first.
                loadPopularMosqueWith(newPopularMosque);

                mosqueLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                mosqueProgressView.setVisibility(View.GONE);
                mosqueReloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds one row per mosque in list order; an empty list adds nothing.
     */
    private void loadPopularMosqueWith(ArrayList<Mosque> mosqueList) {
        Mosque mosque;
        for (int ii = 0; ii < mosqueList.size(); ii++) {
            mosque = mosqueList.get(ii);
            addMosqueToView(mosque);
        }
    }

    private void addMosqueToView(Mosque mosque) {
        // Passing the container as root attaches the inflated layout to it and returns the
        // container itself. The row just added is therefore its last child. For example, with
        // three rows already present, getChildCount() - 1 is 3, the new row.
        LinearLayout popularMosqueRootView = (LinearLayout) View.inflate(getActivity(),
                R.layout.view_popular_mosque, popularMosqueView);
        // The cast requires the root element of view_popular_mosque to be a PopularMosqueItemView.
        PopularMosqueItemView popularItemView = (PopularMosqueItemView)popularMosqueRootView.getChildAt(popularMosqueRootView.getChildCount() - 1);
        popularItemView.setupContentWithMosque(mosque);
        // The model is kept as the tag so the shared onClick can tell which row was tapped and
        // what kind it is.
        popularItemView.setTag(mosque);
        popularItemView.setOnClickListener(this);
    }

    private void loadPopularHashtagWith(ArrayList<Hashtag> hashtagList) {
        Hashtag hashtag;
        for (int ii = 0; ii < hashtagList.size(); ii++) {
            hashtag = hashtagList.get(ii);
            addHashtagToView(hashtag);
        }
    }

    private void addHashtagToView(Hashtag hashtag) {
        LinearLayout popularHashtagRootView = (LinearLayout) View.inflate(getActivity(),
                R.layout.view_popular_hashtag, popularHashtagView);
        // Same pattern as addMosqueToView: the newest child of the hashtag container is the row
        // just inflated.
        PopularHashTagItemView popularItemView = (PopularHashTagItemView)popularHashtagRootView.getChildAt(popularHashtagRootView.getChildCount() - 1);
        popularItemView.setContentWithHashtag(hashtag);
        popularItemView.setTag(hashtag);
        popularItemView.setOnClickListener(this);
    }

    /* CLICK ACTION FOR HASTAG OR MOSQUE VIEW*/
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The tag picks the screen to open. Views with any other tag, or none, are ignored.
        if (tag instanceof Mosque) {
            Mosque mosque = (Mosque)tag;
            launchProfileOfMosque(mosque);
        } else if (tag instanceof Hashtag) {
            Hashtag hashtag = (Hashtag)tag;
            launchTimelineOfHashtag(hashtag);
        }
    }

    private void launchTimelineOfHashtag(Hashtag hashtag) {
        Intent hashtagTimelineIntent = new Intent(getActivity(), HashtagTimelineActivity.class);
        // Only the hashtag text is passed, under a key that HashtagTimelineActivity must read with
        // the same string.
        hashtagTimelineIntent.putExtra("hashtagTextBundleKey", hashtag.text);
        startActivity(hashtagTimelineIntent);
    }

    private void launchProfileOfMosque(Mosque mosque) {
        Intent mosqueProfileIntent = new Intent(getActivity(), MosqueProfileActivity.class);
        // The whole Mosque goes into the Intent, which the putExtra overloads allow only for
        // Serializable or Parcelable values.
        mosqueProfileIntent.putExtra("mosqueBundleKey", mosque);
        startActivity(mosqueProfileIntent);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can be requested only once the client is connected, which is why they start here
        // and not in buildGoogleApiClient.
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this
        );
    }

    protected void stopLocationUpdates() {
        // Removing updates needs a connected client. Before a connection, or after a disconnect,
        // this does nothing.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client, and onConnected then starts location updates again.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        // Updates stop after the first fix, so each connection produces at most one nearby
        // request.
        stopLocationUpdates();
        requestNearbyMosqueWithCurrentLocation(location);
    }

    private void requestNearbyMosqueWithCurrentLocation(Location location) {
        // While a request is in flight, further calls are dropped, for example a reload tap during
        // a slow response.
        if (!isRequestingNearbyMosque) {
            isRequestingNearbyMosque = true;
            MosqueService.fetchNearbyMosque(location.getLatitude(), location.getLongitude(),
                    getActivity(), new OnRequestCompleted() {
                        @Override
                        public void onRequestSuccess(String response) {
                            // The flag is cleared before the getView check, so a response that
                            // arrives after the view is gone still allows later requests.
                            isRequestingNearbyMosque = false;
                            if (getView() == null) return;
                            Type typeOfListMosque = new TypeToken<List<Mosque>>() {
                            }.getType();
                            ArrayList<Mosque> newNearby = new Gson().fromJson(response, typeOfListMosque);
                            loadNearbyMosqueList(newNearby);

                            nearbyMosqueLoadingView.setVisibility(View.GONE);
                            // Marks the list as filled so onResume no longer offers a reload.
                            isNearbyMosqueLoaded = true;
                        }

                        @Override
                        public void onRequestFail(VolleyError error) {
                            isRequestingNearbyMosque = false;

                            nearbyMosqueProgressView.setVisibility(View.GONE);
                            nearbyMosqueReloadButton.setVisibility(View.VISIBLE);
                            activateLocationButton.setVisibility(View.GONE);
                        }
                    });
        }
    }


    /**
     * Shows at most five mosques in the order received. For example, 8 results show indices 0 to
     * 4, and 3 results show all 3.
     */
    private void loadNearbyMosqueList(ArrayList<Mosque> mosqueList) {
        final int maxNearbyMosqueToBeViewed = 5;
        Mosque mosque;
        for (int ii = 0; (ii < mosqueList.size()) && (ii < maxNearbyMosqueToBeViewed); ii++) {
            mosque = mosqueList.get(ii);
            addNearbyMosqueToView(mosque);
        }
    }

    private void addNearbyMosqueToView(Mosque mosque) {
        LinearLayout nearbyMosqueRootView = (LinearLayout) View.inflate(getActivity(),
                R.layout.view_popular_mosque, nearbyMosqueView);
        // The new row is the last child of the nearby container. It uses the same item view and
        // click handling as the popular mosque rows.
        PopularMosqueItemView popularItemView = (PopularMosqueItemView)nearbyMosqueRootView.getChildAt(nearbyMosqueRootView.getChildCount() - 1);
        popularItemView.setupContentWithMosque(mosque);
        popularItemView.setTag(mosque);
        popularItemView.setOnClickListener(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection offers a retry, which builds a new client, and hides the
        // location-settings button, since location is not the cause here.
        nearbyMosqueProgressView.setVisibility(View.GONE);
        nearbyMosqueReloadButton.setVisibility(View.VISIBLE);
        activateLocationButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates stop whenever the fragment leaves the screen, but the client stays connected
        // until onDestroy.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location connection; onStop has already removed updates if the client was
        // connected.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location may have been switched on in settings while the fragment was away. If nothing
        // has loaded yet and no client is connecting, the reload button is offered rather than
        // requesting automatically.
        if (!isNearbyMosqueLoaded && LocationHelper.isLocationActive(getActivity())
                && (googleApiClient == null || !googleApiClient.isConnecting())) {
            nearbyMosqueProgressView.setVisibility(View.GONE);
            nearbyMosqueReloadButton.setVisibility(View.VISIBLE);
            activateLocationButton.setVisibility(View.GONE);
        }
    }
}
