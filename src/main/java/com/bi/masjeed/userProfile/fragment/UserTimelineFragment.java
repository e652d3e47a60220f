/*
 * Shows one user's posts in a list inside a pull-to-refresh layout, with a header placeholder that
 * leaves room for the activity's parallax header and a footer that shows either a loading view or
 * a reload button. onCreateView reads the User from the arguments and requests the first page;
 * when scrolling stops at the end of the list, the next page of eight is requested and appended to
 * the same postList. isLoading keeps page loads from overlapping, and refreshCount lets a page
 * request that started before a refresh be dropped. Scroll events are passed to mScrollTabHolder
 * so the host can move its header, and the host replaces or removes edited posts through
 * updatePostInTimeLine.
 */
package com.bi.masjeed.userProfile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.UserService;
import com.desmond.parallaxviewpager.ScrollTabHolderFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserTimelineFragment extends ScrollTabHolderFragment implements View.OnClickListener, TimeLineAdapter.PostMenuListener{
    private static final String POST_LIST_KEY = "postListKey";
    private ListView listView;
    private View reloadButton;
    private View loadingView;
    private View footerView;
    private int currentScrollState, currentFirstVisibleItem, currentVisibleItemCount, totalItemCount;

    private boolean isLoading;
    /**
     * Counts first-page loads, so a next page asked for before a refresh is dropped when it comes
     * back after it.
     */
    private int refreshCount;
    private ArrayList<Post> postList;
    /**
     * Page size; a response shorter than this is treated as the last page and hides the footer.
     */
    private final int NUMBER_OF_POST_PER_PAGE = 8;
    private String mosquesID = "4";
    private TimeLineAdapter adapter;

    /**Private fields */
    private User user;
    private SwipeRefreshLayout swipeRefreshLayout;

    /*Create new instance*/
    public static Fragment newInstance(int position) {
        UserTimelineFragment f = new UserTimelineFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);

        return f;
    }

    /**Override functions*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_user_timeline, container, false);
        initViewsWithRoot(rootView);
        View placeHolderView = inflater.inflate(R.layout.header_placeholder_user_timeline, listView, false);
        // The placeholder header reserves space under the activity's parallax header and counts as
        // a row in totalItemCount.
        listView.addHeaderView(placeHolderView);
        // Set by the activity from its intent extras; onCreateView cannot proceed without it,
        // because user.idUser is read next.
        user = getArguments().getParcelable("UserBundleKey");
        requestUserTimeLine(user.idUser);
        return rootView;
    }

    /*Custom View Functions*/
    private void initViewsWithRoot(View rooView) {
        footerView = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_timeline_footer,null,false);
        loadingView = footerView.findViewById(R.id.loadingView);
        reloadButton = footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the failed next-page request and puts the footer back into its loading
                // state.
                requestMoreTimeLine(user.idUser);
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
            }
        });
        listView =(ListView) rooView.findViewById(R.id.listView);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int currentFirstVisibleItem = 0;
            int currentVisibleItemCount = 0;
            int currentScrollState = 0;
            int totalItem = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
                // mScrollTabHolder receives every scroll so the activity can translate its header
                // to match the list.
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
            }

            private void isScrollCompleted() {
                Log.i("STATUS:", isNeedToLoadMore()+":"+(currentScrollState == SCROLL_STATE_IDLE)+":"+isLoading);
                // Loading starts only after scrolling stops at the end,
                // and never while a request is in flight.
                if (this.isNeedToLoadMore() && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
                    requestMoreTimeLine(user.idUser);
                }
            }
            // More posts are needed once the list is scrolled to its end and the footer is shown
            private boolean isNeedToLoadMore() {
                // Example: 10 rows (header, 8 posts, footer), first visible 4 and 6 visible gives
                // 10 >= 10, so more are loaded; after a short page the footer is gone and this
                // stays false.
                return (currentFirstVisibleItem + currentVisibleItemCount >= totalItem && footerView.getVisibility() == View.VISIBLE);
            }
        });
        // A list that already exists is kept, so the adapter is built on the same posts.
        if(postList == null) {
            postList = new ArrayList<>();
        }
        adapter = new TimeLineAdapter(getActivity(), postList, this);
        listView.setAdapter(adapter);
        setupSwipeRefreshWithRootView(rooView);
    }
    private void setupSwipeRefreshWithRootView(View rootView){
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUserTimeLine(user.idUser);
            }
        });
    }
    /**Request time line from server, and update adapter list*/
    public void requestUserTimeLine(String userID) {
        isLoading = true;
        // Bumping refreshCount invalidates any next-page request still in flight; see the check in
        // requestMoreTimeLine.
        refreshCount++;
        // The list is emptied before the request, so a refresh always rebuilds from the first page
        // at offset 0.
        postList.clear();
        adapter.notifyDataSetChanged();
        UserService.fetchPrivateTimeline(userID, NUMBER_OF_POST_PER_PAGE, 0, getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // After the screen is left there is no view to show the page in.
                if (getView() == null) return;
                Type listType = new TypeToken<List<Post>>() {}.getType();
                ArrayList<Post> postResponseList = new Gson().fromJson(response, listType);
                postList.addAll(postResponseList);
                // A new adapter is built and set on the list for each first-page response.
                adapter = new TimeLineAdapter(getActivity(), postList, UserTimelineFragment.this);
                listView.setAdapter(adapter);
                isLoading = false;
                // A full page of 8 resets the footer to its loading view, so the next scroll to
                // the end fetches more; fewer than 8 hides it.
                if (postResponseList.size() < NUMBER_OF_POST_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                if (getView() == null) return;
                RequestErrorHandler.showErrorWithVolleyError(error,getActivity());
                isLoading = false;
                // On failure the footer shows the reload button instead of the spinner.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    /**Request the next page of the time line from server, and append it to the adapter list*/
    private void requestMoreTimeLine(String userID) {
        isLoading = true;
        int numberOfLoadedPost = postList.size();
        final int refreshAtStart = refreshCount;
        // The offset is one less than the number of loaded posts, or 0 when none are loaded; with
        // 8 posts loaded it sends 7.
        UserService.fetchPrivateTimeline(userID, NUMBER_OF_POST_PER_PAGE, (numberOfLoadedPost > 0) ? numberOfLoadedPost - 1 : 0, getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // A refresh started after this request changes refreshCount, so a stale page is
                // not appended to the new list.
                if (getView() == null || refreshAtStart != refreshCount) return;
                Type listType = new TypeToken<List<Post>>() {}.getType();
                ArrayList<Post> postResponseList = new Gson().fromJson(response, listType);
                postList.addAll(postResponseList);
                adapter.notifyDataSetChanged();
                isLoading = false;
                // Only a short page changes the footer here; after a full page it keeps showing
                // the loading view.
                if (postResponseList.size() < NUMBER_OF_POST_PER_PAGE) {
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

    /**Save all post into bundle*/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Posts are saved under POST_LIST_KEY only when there is at least one.
        if (postList != null && postList.size() > 0) {
            outState.putParcelableArrayList(POST_LIST_KEY,postList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {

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
     * Finds the post by postID, then removes it, or puts the new copy back at the same index
     * unless isDeleted is set. Its cached image entry in adapter.postImageMap is dropped so the
     * row's image is rebuilt. The adapter is notified even when no post matched.
     */
    public void updatePostInTimeLine(Post post) {
        for (int i = 0; i < postList.size(); i++) {
            Post postItem = postList.get(i);
            if (post.postID.equals(postItem.postID)) {
                postList.remove(i);
                if (!post.isDeleted) {
                    postList.add(i,post);
                }
                adapter.postImageMap.remove(post.postID);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
