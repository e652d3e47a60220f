/*
 * Shows paged search results for a mosque name taken from the launching intent, through a
 * NearbyMosqueAdapter over a list this class owns. The first page, at offset 0, is requested in
 * onCreate and again on swipe-to-refresh, and it replaces the list. Further pages of 8 are
 * appended when scrolling stops with the footer in view, or when the footer's reload button is
 * tapped after a failure. A page with fewer than 8 results hides the footer, and that ends further
 * loading. Follow taps update the mosque and its button at once, keep a count capped at 10 for new
 * follows, and send a request whose failure reverts the change.
 */
package com.bi.masjeed.nearbyMosque.searchMosque;

import android.content.Context;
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
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueAdapter;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchMosqueActivity extends ActionBarActivity
        implements NearbyMosqueAdapter.OnFollowButtonClick, AbsListView.OnScrollListener {

    /**
     * The cap is checked only when starting a follow; unfollowing is never blocked.
     */
    private static final int MAX_MOSQUE_FOLLOWED = 10;
    /**
     * This is also the end test: a page shorter than 8 means there are no more results.
     */
    private final int NUMBER_OF_RESULT_PER_PAGE = 8;
    private String mosqueQuery;
    private ArrayList<Mosque> mosqueList;
    private NearbyMosqueAdapter listAdapter;
    private ListView listView;
    private View footerView, loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button reloadButton;
    private int followNumber;
    /**
     * Blocks scroll-triggered loads while a request is out; the reload button starts a request
     * without checking it.
     */
    private boolean isLoading;

    /**
     * These scroll fields hold the last values reported by onScroll and onScrollStateChanged, and
     * isNeedToLoadMore combines them.
     */
    private int totalItemCount;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mosque);

        setupMosqueData();
        setupActionBar();
        setupListView();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mosqueQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the action bar's up button, closes the screen.
        finish();
        return true;
    }

    private void setupMosqueData() {
        mosqueList = new ArrayList<Mosque>();
        // The query is read once and reused for every first page, refresh and further page.
        mosqueQuery = getIntent().getStringExtra("mosqueNameBundleKey");

        requestSearchMosque(mosqueQuery);
    }

    private void setupListView() {
        listView = (ListView)findViewById(R.id.mosqueListView);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds the loading indicator and the reload button, and its visibility also
        // serves as the flag that more pages may exist.
        footerView = inflater.inflate(R.layout.view_mosque_suggestion_footer, null, false);
        TextView loadingTextView = (TextView) footerView.findViewById(R.id.loadingTextView);
        loadingTextView.setText("Loading search result");
        reloadButton = (Button) footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the reload button back to the spinner before retrying the next page.
                reloadButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                requestMoreResult(mosqueQuery);
            }
        });
        loadingView = footerView.findViewById(R.id.loadingView);

        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);

        listAdapter = new NearbyMosqueAdapter(mosqueList, this);
        // Only the follow listener is set, so tapping a row outside its name, picture or button
        // does nothing.
        listAdapter.onFollowButtonClick = this;
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);

        setupSwipeRefresh();
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestSearchMosque(mosqueQuery);
            }
        });
    }

    private void requestSearchMosque(String query) {
        isLoading = true;

        // A fixed offset of 0 makes refresh restart from the first page.
        int offset = 0;
        MosqueService.searchMosque(query, NUMBER_OF_RESULT_PER_PAGE, offset, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(final String response) {
                isLoading = false;

                Type listType = new TypeToken<List<Mosque>>() {
                }.getType();
                ArrayList<Mosque> newMosqueList = new Gson().fromJson(response, listType);

                // Clearing and refilling keeps the same list object that the adapter holds.
                mosqueList.clear();
                mosqueList.addAll(newMosqueList);
                // The follow count covers the results now loaded; each later page recounts it.
                countFollowedMosque();
                listAdapter.notifyDataSetChanged();

                // For example, 5 results hide the footer and stop paging, while 8 results show it
                // so that scrolling to the end fetches more.
                if (newMosqueList.size() < NUMBER_OF_RESULT_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFail(final VolleyError error) {
                isLoading = false;

                RequestErrorHandler.showErrorWithVolleyError(error, SearchMosqueActivity.this);

                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void requestMoreResult(String query) {
        isLoading = true;

        // With 8 results loaded the next request asks from offset 7, and with none loaded it stays
        // at 0.
        int offset = mosqueList.size();
        if (offset > 0) {
            offset--;
        }
        MosqueService.searchMosque(query, NUMBER_OF_RESULT_PER_PAGE, offset, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(final String response) {
                Type listType = new TypeToken<List<Mosque>>() {
                }.getType();
                ArrayList<Mosque> newMosqueList = new Gson().fromJson(response, listType);

                // New results are appended after the existing ones, and the follow count is then
                // recomputed over the whole list.
                mosqueList.addAll(newMosqueList);
                countFollowedMosque();
                listAdapter.notifyDataSetChanged();

                // isLoading clears only after the list has been updated, so a scroll event in
                // between cannot start another request.
                isLoading = false;

                // The footer is only ever hidden here, because it is still visible from the
                // earlier page.
                if (newMosqueList.size() < NUMBER_OF_RESULT_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRequestFail(final VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, SearchMosqueActivity.this);

                isLoading = false;

                // The footer stays visible, so the reload button shown here can be reached.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Counts only loaded results with isFollowing == 1, so followed mosques that are not in these
     * results are not counted.
     */
    private void countFollowedMosque() {
        this.followNumber = 0;
        for (int i = 0; i < mosqueList.size(); i++) {
            Mosque mosque = mosqueList.get(i);
            if (mosque.isFollowing == 1) {
                this.followNumber++;
            }
        }
    }

    @Override
    public void onFollowButtonClick(Mosque mosque, ImageButton followButton) {
        // A new follow is allowed only under the cap. With 9 counted, a tap follows and the count
        // becomes 10; with 10 counted, the tap only shows a toast.
        if (mosque.isFollowing == 0) {
            if (followNumber < MAX_MOSQUE_FOLLOWED) {
                // The local state and button change at once, before the server replies; a failed
                // request sets them back.
                mosque.isFollowing = (mosque.isFollowing == 1) ? 0 : 1;

                if (mosque.isFollowing == 1) {
                    followNumber++;
                    requestFollowMosque(mosque);
                } else {
                    followNumber--;
                    requestUnfollowMosque(mosque);
                }
                // Redraws only the tapped button, without notifying the whole adapter.
                listAdapter.setFollowButtonAppearanceWithMosque(followButton, mosque);
            } else {
                Toast.makeText(this, "You can only follow max. 10 masjid", Toast.LENGTH_SHORT).show();
            }
        } else {
            // An already followed mosque is unfollowed without a cap check.
            mosque.isFollowing = (mosque.isFollowing == 1) ? 0 : 1;

            if (mosque.isFollowing == 1) {
                followNumber++;
                requestFollowMosque(mosque);
            } else {
                followNumber--;
                requestUnfollowMosque(mosque);
            }
            listAdapter.setFollowButtonAppearanceWithMosque(followButton, mosque);
        }
    }

    private void requestFollowMosque(final Mosque mosque) {
        if (mosque != null) {
            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(final String response) {
                    // Not used
                }

                @Override
                public void onRequestFail(final VolleyError error) {
                    RequestErrorHandler.showErrorWithVolleyError(error, SearchMosqueActivity.this);
                    // The whole list is redrawn because the button that was tapped is not kept
                    // here.
                    mosque.isFollowing = 0;
                    followNumber--;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void requestUnfollowMosque(final Mosque mosque) {
        if (mosque != null) {
            MosqueService.unfollowMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(final String response) {
                    // Not used
                }

                @Override
                public void onRequestFail(final VolleyError error) {
                    RequestErrorHandler.showErrorWithVolleyError(error, SearchMosqueActivity.this);
                    // Restores the followed state and the count after a failed unfollow.
                    mosque.isFollowing = 1;
                    followNumber++;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading is checked only on scroll-state changes, so it fires once the list settles to
        // idle rather than during a fling.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    private void isScrollCompleted() {
        // Loads only when the last item is visible, the list is idle and no request is in flight.
        if (this.isNeedToLoadMore() && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            requestMoreResult(mosqueQuery);
        }
    }

    private boolean isNeedToLoadMore() {
        // For example, first visible 5 plus 4 visible reaches a total of 9, which counts the
        // footer, so the end is in view; a hidden footer stops all paging.
        return this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.totalItemCount
                && this.footerView.getVisibility() == View.VISIBLE;
    }
}
