/*
 * Shows a mosque's posts as a paged list with pull-to-refresh and loading more on scroll.
 * requestMosqueTimeLine empties the list and fetches the first page, and requestMoreTimeLine
 * appends the next page when scrolling stops at the end while the footer is visible. postList
 * backs the adapter, isLoading blocks overlapping page loads, refreshCount lets stale next-page
 * replies be dropped, and footer visibility marks whether more pages may exist. Posts are kept in
 * the saved-state bundle, and other screens push changes through updatePostInTimeLine and
 * addPostIntTimeLine.
 */
package com.bi.masjeed.mosqueTimeLine;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TimeLineFragment extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener, TimeLineAdapter.PostMenuListener {

    private static final String POST_LIST_KEY = "postListKey";

    /**
     * Replaced from the "mosqueIDBundleKey" argument in onCreateView whenever the list has to be
     * reloaded or restored; a missing argument gives an empty ID.
     */
    private String mosquesID = "4";
    private ArrayList<Post> postList;
    private TimeLineAdapter adapter;
    private ListView listView;
    private View footerView;
    /**
     * These scroll snapshots are written by onScroll and read by isNeedToLoadMore when scrolling
     * settles.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int totalItemCount;
    private int currentScrollState;
    private View loadingView;
    private View reloadButton;
    /**
     * True from the start of either request until one of its callbacks runs on a live view.
     */
    private boolean isLoading;
    /**
     * Counts first-page loads, so a next page asked for before a refresh is dropped when it comes
     * back after it.
     */
    private int refreshCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A reply shorter than this is taken as the last page and hides the footer, which stops
     * further page loads.
     */
    private final int NUMBER_OF_POST_PER_PAGE = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_time_line, container, false);
        initViewsWithRoot(rootView);
        // On a fresh create, a non-empty postList means this instance kept its posts, because
        // initViewsWithRoot only makes a new list when none exists, so the list is redrawn instead
        // of fetched.
        if (savedInstanceState == null) {
            if (postList != null && postList.size() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                mosquesID = getArguments().getString("mosqueIDBundleKey", "");
                requestMosqueTimeLine(mosquesID);
            }
        } else {
            // Brings back the mosque and the list written by onSaveInstanceState, into the list
            // the adapter shows. A retained fragment still holds that list.
            mosquesID = getArguments().getString("mosqueIDBundleKey", "");
            ArrayList<Post> savedPosts = savedInstanceState.getParcelableArrayList(POST_LIST_KEY);
            if (savedPosts != null && postList.isEmpty()) {
                postList.addAll(savedPosts);
            }
            adapter.notifyDataSetChanged();
        }
        return rootView;
    }

    private void initViewsWithRoot(View rooView) {
        //footer with activity indicator
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds both the spinner and the reload button, and it is added before
        // setAdapter is called.
        footerView = inflater.inflate(R.layout.view_timeline_footer, null, false);
        loadingView = footerView.findViewById(R.id.loadingView);
        reloadButton = footerView.findViewById(R.id.reloadButton);
        // Retries only the next page; the posts already shown stay in place.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload the next page of the timeline
                requestMoreTimeLine(mosquesID);
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
            }
        });

        // ListView
        listView = (ListView) rooView.findViewById(R.id.listView);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(this);
        // Keeping the same list object across view recreation lets the new adapter show posts that
        // were already loaded.
        if (postList == null) {
            postList = new ArrayList<Post>();
        }
        adapter = new TimeLineAdapter(getActivity(), postList, this);
        listView.setAdapter(adapter);

        setupSwipeRefreshWithRootView(rooView);
    }

    private void setupSwipeRefreshWithRootView(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestMosqueTimeLine(mosquesID);
            }
        });
    }

    /**
     * Bumping refreshCount makes any pending next-page reply see a changed count and return early,
     * so old pages are never appended to the new list. The list is emptied at once and the fetch
     * starts at offset 0.
     */
    public void requestMosqueTimeLine(String mosquesID) {
        isLoading = true;
        refreshCount++;
        postList.clear();
        adapter.notifyDataSetChanged();
        MosqueService.fetchMosqueTimelineWithParams(mosquesID, NUMBER_OF_POST_PER_PAGE, 0, getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // After the screen is left there is no view to show the page in.
                if (getView() == null) return;

                Type listType = new TypeToken<List<Post>>() {
                }.getType();

                // Gson builds the posts from the JSON reply using the List<Post> type captured by
                // TypeToken.
                ArrayList<Post> newPostList = new Gson().fromJson(response, listType);
                postList.addAll(newPostList);
                adapter = new TimeLineAdapter(getActivity(), postList, TimeLineFragment.this);

                listView.setAdapter(adapter);

                isLoading = false;
                // With 8 posts returned the footer stays with its spinner, so scrolling to the end
                // loads more; with 5 returned the footer is hidden and isNeedToLoadMore stays
                // false.
                if (newPostList.size() < NUMBER_OF_POST_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                }
                // Both callbacks stop the pull-to-refresh spinner.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                if (getView() == null) return;
                RequestErrorHandler.showErrorWithVolleyError(error, getActivity());
                isLoading = false;
                // On failure the footer swaps the spinner for the reload button, and its own
                // visibility is left unchanged.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void requestMoreTimeLine(String mosquesID) {
        isLoading = true;
        // The offset sent is one less than the number of posts held: with 8 loaded it asks from 7,
        // and with none from 0.
        int numberOfLoadedPost = postList.size();
        // Captured so the callbacks can tell whether a first-page reload started while this
        // request was pending.
        final int refreshAtStart = refreshCount;
        MosqueService.fetchMosqueTimelineWithParams(mosquesID,
                NUMBER_OF_POST_PER_PAGE,
                numberOfLoadedPost > 0 ? (numberOfLoadedPost - 1) : 0,
                getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                if (getView() == null || refreshAtStart != refreshCount) return;

                Type listType = new TypeToken<List<Post>>() {
                }.getType();

                ArrayList<Post> newPostList = new Gson().fromJson(response, listType);
                postList.addAll(newPostList);
                adapter.notifyDataSetChanged();

                isLoading = false;
                // Only a first-page reload can make the footer visible again after this.
                if (newPostList.size() < NUMBER_OF_POST_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRequestFail(VolleyError error) {
                if (getView() == null || refreshAtStart != refreshCount) return;
                RequestErrorHandler.showErrorWithVolleyError(error, getActivity());
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved, so an empty timeline leaves nothing under the key.
        if (postList != null && postList.size() > 0) {
            outState.putParcelableArrayList(POST_LIST_KEY, postList);
        }
        super.onSaveInstanceState(outState);
    }


    public TimeLineFragment() {

    }


    @Override
    public void onClick(View view) {

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The load-more check runs on every scroll state change but only acts once the list is
        // idle.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        // The total counts the footer row as well as the posts.
        TimeLineFragment.this.totalItemCount = totalItemCount;
    }

    private void isScrollCompleted() {
        // isLoading prevents a second request while one is pending.
        if (isNeedToLoadMore() && currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            requestMoreTimeLine(mosquesID);
        }
    }

    private boolean isNeedToLoadMore() {
        // With 8 posts plus the footer, total is 9; first visible 5 and 4 visible give 9 >= 9, so
        // another page is requested if the footer is showing.
        return ((currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount) && (footerView.getVisibility() == View.VISIBLE));
    }

    @Override
    public void onPostDelete(int position) {
    }

    @Override
    public void onPostReport(int position) {
    }

    @Override
    public void onPostEdit(int position) {

    }

    /**
     * Finds the first post with the same postID and replaces it in place, or just drops it when
     * isDeleted is set. Its cached image is cleared so the adapter loads it again. With no match,
     * only a redraw happens.
     */
    public void updatePostInTimeLine(Post post) {
        for (int ii = 0; ii < postList.size(); ii++) {
            Post postItem = postList.get(ii);
            if (post.postID.equals(postItem.postID)) {
                postList.remove(ii);

                if(post.isDeleted == false){
                    postList.add(ii, post);
                }

                // Clear image cache
                adapter.postImageMap.remove(post.postID);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void addPostIntTimeLine(Post post) {
        // New posts go to the top, ahead of the newest loaded post.
        postList.add(0, post);
        adapter.notifyDataSetChanged();
    }
}
