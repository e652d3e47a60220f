/*
 * Shows mosques for the user's current position page by page and lets the user follow or unfollow
 * them. onCreate connects a Google Play services client; once connected it asks for location
 * updates, and the first fix is stored, stops the updates and fetches the first page. Scrolling to
 * the end while the footer is visible fetches the next page, and swipe refresh fetches the first
 * page again. The footer switches between a spinner, a reload button and a location settings
 * button. The callbacks share isLoading, the stored location and the follow counter, which decide
 * which request may start.
 */
package com.bi.masjeed.allMosque;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.BundleConstants;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.LocationHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueAdapter;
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

public class AllMosqueActivity extends ActionBarActivity implements NearbyMosqueAdapter.OnFollowButtonClick, AbsListView.OnScrollListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, LocationListener
{
    private static final double DUMMY_LATITUDE = -6.3810925;
    private static final double DUMMY_LONGITUDE = 106.8551661;

    /**
     * Page size sent with each fetch. A page shorter than this is taken as the end of the list and
     * hides the footer, which stops further paging.
     */
    private final int NUMBER_OF_RESULT_PER_PAGE = 8;

    /**
     * Latest scroll positions: onScroll writes them and isNeedToLoadMore reads them when scrolling
     * settles.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int totalItemCount;
    private int currentScrollState;
    /**
     * True while a page request is in flight. requestAllMosque and the scroll trigger skip
     * starting another, and each page callback clears it.
     */
    private boolean isLoading;
    private String mosqueQuery;
    /**
     * Followed mosques among those loaded. It is recounted after each page, moves by one on each
     * follow or unfollow, and is compared with MAX_MOSQUE_FOLLOWED.
     */
    private int followNumber;
    /**
     * Set after the first successful page; onResume stops offering a reload once it is true.
     */
    private boolean isNearbyMosqueLoaded;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View footerView;

    private ArrayList<Mosque> mosqueList;

    private NearbyMosqueAdapter listAdapter;
    private Button reloadButton;
    private View loadingView;

    private GoogleApiClient googleApiClient;
    private View locationSettingsButton;
    /**
     * Null until the first fix arrives. Every fetch reads its coordinates, so the fetch paths
     * check it first.
     */
    protected Location currentLocation;
    private LocationRequest locationRequest;

    /**
     * Follow cap checked in onFollowButtonClick; the toast text there repeats the number 10.
     */
    private static final int MAX_MOSQUE_FOLLOWED = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_mosque);
        setupMosqueData();
        setupListView();
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mosqueQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return true;
    }

    private void setupMosqueData()
    {
        mosqueList = new ArrayList<Mosque>();
        mosqueQuery = getIntent().getStringExtra(BundleConstants.MOSQUE_NAME_BUNDLE_KEY);

        setupDataForNearbyMosque();
    }

    private void setupDataForNearbyMosque()
    {
        createLocationRequest();
        buildGoogleApiClient();
    }

    protected synchronized void buildGoogleApiClient()
    {
        // Each call builds and connects a new client; the reload button calls this again whenever
        // no location is known yet, so the client it replaces lets go of its connection.
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();
        createLocationRequest();
    }

    protected void createLocationRequest()
    {
        locationRequest = new LocationRequest();
        // Asks for a fix every 10 seconds and accepts one as often as every 100 ms; only the first
        // is used, because onLocationChanged stops updates.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private void setupListView()
    {
        listView = (ListView) findViewById(R.id.mosqueListView);

        LayoutInflater footerLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the ListView adopts it as a footer in addFooterView
        // below.
        footerView = footerLayoutInflater.inflate(R.layout.view_mosque_suggestion_footer, null, false);

        final TextView loadingTextView = (TextView) footerView.findViewById(R.id.loadingTextView);
        loadingTextView.setText("Loading mosque");
        reloadButton = (Button) footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switches the footer to the spinner at once, as showLoadingProgress does.
                reloadButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                locationSettingsButton.setVisibility(View.GONE);

                // With a known position the next page is fetched. Without one the location client
                // is rebuilt to get a first fix, and that fix then loads the first page.
                if (currentLocation != null)
                {
                    requestMoreResult();
                }
                else
                {
                    setupDataForNearbyMosque();
                }
            }
        });
        loadingView = footerView.findViewById(R.id.loadingView);

        locationSettingsButton = footerView.findViewById(R.id.locationSettingButton);
        locationSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocationHelper.launchLocationSetting(AllMosqueActivity.this);
            }
        });

        // With location off, the footer starts on the settings button instead of the spinner.
        if (!LocationHelper.isLocationActive(this))
        {
            showLocationButton();
        }

        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);

        listAdapter = new NearbyMosqueAdapter(mosqueList, this);
        // Follow taps on a row come back to onFollowButtonClick in this activity.
        listAdapter.onFollowButtonClick = this;
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);

        setupSwipeRefresh();
    }

    /**
     * Each of the three footer states shows one of reload button, spinner and settings button and
     * hides the other two.
     */
    private void showLocationButton()
    {
        reloadButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        locationSettingsButton.setVisibility(View.VISIBLE);
    }

    private void showReloadButton()
    {
        reloadButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        locationSettingsButton.setVisibility(View.GONE);
    }

    private void showLoadingProgress()
    {
        reloadButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        locationSettingsButton.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Without a fix there is nothing to refresh yet; the first fix loads the list.
                if (currentLocation != null)
                {
                    requestAllMosque();
                }
                else
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void requestAllMosque()
    {
        // While another request is running the call does nothing, so overlapping first-page
        // fetches cannot start.
        if (!isLoading)
        {
            isLoading = true;
            showLoadingProgress();

            // Offset 0 asks for the first page at the stored position.
            MosqueService.fetchAllMosque(currentLocation.getLatitude(), currentLocation.getLongitude(), NUMBER_OF_RESULT_PER_PAGE, 0, this, new OnRequestCompleted()
            {
                @Override
                public void onRequestSuccess(String response)
                {
                    isLoading = false;

                    Type listType = new TypeToken<List<Mosque>>()
                    {
                    }.getType();
                    ArrayList<Mosque> newMosqueList = new Gson().fromJson(response, listType);

                    // A refresh replaces the list rather than appending to it, and the follow
                    // count is then recounted from the fresh items.
                    mosqueList.clear();
                    mosqueList.addAll(newMosqueList);
                    countFollowedMosque();
                    listAdapter.notifyDataSetChanged();

                    // Example: 5 results, fewer than 8, hide the footer and end paging; exactly 8
                    // keep it for another page.
                    if (newMosqueList.size() < NUMBER_OF_RESULT_PER_PAGE)
                    {
                        footerView.setVisibility(View.GONE);
                    }
                    else
                    {
                        footerView.setVisibility(View.VISIBLE);
                    }

                    swipeRefreshLayout.setRefreshing(false);
                    isNearbyMosqueLoaded = true;
                }

                @Override
                public void onRequestFail(VolleyError error)
                {
                    isLoading = false;

                    RequestErrorHandler.showErrorWithVolleyError(error, AllMosqueActivity.this);
                    // The list keeps its earlier items, and the footer offers reload instead of
                    // the spinner.
                    loadingView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);

                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void requestMoreResult()
    {
        isLoading = true;

        // The offset sent is one less than the loaded count: 8 loaded gives offset 7, and an empty
        // list stays at 0.
        int numberOfLoadedMosque = mosqueList.size();
        if (numberOfLoadedMosque > 0)
        {
            numberOfLoadedMosque--;
        }

        showLoadingProgress();
        MosqueService.fetchAllMosque(currentLocation.getLatitude(), currentLocation.getLongitude(), NUMBER_OF_RESULT_PER_PAGE, numberOfLoadedMosque, this, new OnRequestCompleted()
        {
            @Override
            public void onRequestSuccess(String response)
            {
                Type listType = new TypeToken<List<Mosque>>()
                {
                }.getType();
                ArrayList<Mosque> newMosqueList = new Gson().fromJson(response, listType);

                // New items are appended after those already loaded.
                mosqueList.addAll(newMosqueList);
                // Followed mosques on the new page count toward the cap too.
                countFollowedMosque();

                listAdapter.notifyDataSetChanged();
                isLoading = false;
                // A short page hides the footer; a full page leaves the spinner showing for the
                // next scroll trigger.
                if (newMosqueList.size() < NUMBER_OF_RESULT_PER_PAGE)
                {
                    footerView.setVisibility(View.GONE);
                }

                isNearbyMosqueLoaded = true;
            }

            @Override
            public void onRequestFail(VolleyError error)
            {
                RequestErrorHandler.showErrorWithVolleyError(error, AllMosqueActivity.this);
                isLoading = false;
                // The footer stays visible with the reload button, whose tap requests this page
                // again.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void countFollowedMosque()
    {
        // Counts only the mosques loaded so far; e.g. flags 1, 0, 1 give 2.
        followNumber = 0;

        for (int ii = 0; ii < mosqueList.size(); ii++)
        {
            Mosque mosque = mosqueList.get(ii);
            if (mosque.isFollowing == 1)
            {
                followNumber++;
            }
        }
    }

    @Override
    public void onFollowButtonClick(Mosque mosque, ImageButton imageButton)
    {
        // Only a new follow is limited; unfollowing is always allowed
        if (mosque.isFollowing != 1 && followNumber >= MAX_MOSQUE_FOLLOWED)
        {
            // Example: with 10 followed, a tap on an unfollowed mosque stops here and nothing
            // changes, while a tap on a followed one goes on to unfollow it and drops the count to
            // 9.
            Toast.makeText(this, "You can only follow max. 10 masjid", Toast.LENGTH_SHORT).show();
            return;
        }

        // Flag and counter change at once, before the server answers; a failed request sets them
        // back.
        mosque.isFollowing = (mosque.isFollowing == 1) ? 0 : 1;

        if (mosque.isFollowing == 1)
        {
            followNumber++;
            requestFollowMosque(mosque);
        }
        else
        {
            followNumber--;
            requestUnfollowMosque(mosque);
        }
        // Only the tapped button is restyled; the rest of the list is not redrawn.
        listAdapter.setFollowButtonAppearanceWithMosque(imageButton, mosque);
    }

    private void requestFollowMosque(final Mosque mosque)
    {
        if (mosque != null)
        {
            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted()
            {
                // Nothing to do on success, since the flag and counter already show the follow.
                @Override
                public void onRequestSuccess(String response)
                {
                }

                @Override
                public void onRequestFail(VolleyError error)
                {
                    RequestErrorHandler.showErrorWithVolleyError(error, AllMosqueActivity.this);
                    // Undoes the early follow and redraws the rows from the restored flags.
                    mosque.isFollowing = 0;
                    followNumber--;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void requestUnfollowMosque(final Mosque mosque)
    {
        if (mosque != null)
        {
            MosqueService.unfollowMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted()
            {
                // Nothing to do on success, since the flag and counter already show the unfollow.
                @Override
                public void onRequestSuccess(String response)
                {
                }

                @Override
                public void onRequestFail(VolleyError error)
                {
                    RequestErrorHandler.showErrorWithVolleyError(error, AllMosqueActivity.this);
                    // Undoes the early unfollow, so the mosque counts toward the cap again.
                    mosque.isFollowing = 1;
                    followNumber++;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // The load-more check runs only when the scroll state changes, so a new page is considered
        // once the list comes to rest.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;

        this.totalItemCount = totalItemCount;
    }

    private void isScrollCompleted()
    {
        if (isNeedToLoadMore() && currentScrollState == SCROLL_STATE_IDLE && isLoading == false && currentLocation != null)
        {
            requestMoreResult();
        }
    }

    private boolean isNeedToLoadMore()
    {
        // Example: rows 3 to 8 visible (first 3, count 6) out of 9 items, the 8 mosques plus the
        // footer, give 9 >= 9, so more is needed. A hidden footer means the end was reached.
        return (currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount) && (footerView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // requestLocationUpdates needs a connected client, so updates start here rather than in
        // onCreate.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // Reconnects; onConnected then asks for updates again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // The reload tap, with no location known, rebuilds the client and tries to connect again.
        showReloadButton();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        currentLocation = location;

        // One fix is enough. The list stays tied to this position, and swipe refresh reuses it.
        stopLocationUpdates();

        requestAllMosque();
    }

    protected void startLocationUpdates()
    {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this);
    }

    protected void stopLocationUpdates() {
        // Removing updates needs a connected client, so calls made before connecting or after
        // disconnecting are skipped.
        if (googleApiClient != null && googleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Location on but idle with nothing loaded: a connected client still waiting for its first
        // fix gets its updates back (onStop stopped them), a connecting one is left to
        // onConnected, and otherwise reload is offered so the user can retry. Location off: point
        // to the settings screen.
        if (LocationHelper.isLocationActive(this) && !isLoading && !isNearbyMosqueLoaded)
        {
            if (currentLocation == null && googleApiClient.isConnected())
            {
                startLocationUpdates();
            }
            else if (!googleApiClient.isConnecting())
            {
                showReloadButton();
            }
        }
        else if(!LocationHelper.isLocationActive(this))
        {
            showLocationButton();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Updates stop while the screen is hidden; onResume restarts them if no fix has arrived
        // yet.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Disconnects the client built most recently by buildGoogleApiClient.
        googleApiClient.disconnect();
    }
}
