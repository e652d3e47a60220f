/*
 * Shows the posts of the user returned by User.getSharedUser as a paged list inside a parallax
 * tab. The first page loads when the view is created with no posts kept, and again on
 * pull-to-refresh. Further pages of eight are requested when the list is scrolled to its end and
 * comes to rest, or when the footer's reload button is tapped. Both kinds of request append to the
 * same postList that TimeLineAdapter shows, and isLoading and refreshCount keep overlapping
 * responses from piling up or landing in a cleared list. Other screens push new or edited posts in
 * through the two public methods.
 */
package com.bi.masjeed.currentUser.userTimeline;

import android.content.Context;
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

public class CurrentUserTimelineFragment extends ScrollTabHolderFragment
        implements View.OnClickListener, TimeLineAdapter.PostMenuListener{
    private static final String POST_LIST_KEY="postListKey";
    protected static final String ARG_POSITION = "position";
    /**
     * Page size: a response with fewer posts than this is taken as the last page and hides the
     * footer.
     */
    private final int NUMBER_OF_POST_PER_PAGE = 8;

    protected ListView mListView;

    private String mosquesID = "4";

    private ArrayList<Post> postList;
    private TimeLineAdapter adapter;

    // FOOTER VIEW
    private View footerView;
    private View loadingView;
    private View reloadButton;


    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True while a timeline request is in flight, and while it is set the scroll listener starts
     * no next page.
     */
    private boolean isLoading;
    /**
     * Counts first-page loads, so a next page asked for before a refresh is dropped when it comes
     * back after it.
     */
    private int refreshCount;

    protected int mPosition;

    private View headerView;

    /**
     * The position argument is read back into mPosition and passed along with every scroll event,
     * so the tab holder knows which tab scrolled.
     */
    public static Fragment newInstance(int position) {
        Fragment f = new CurrentUserTimelineFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mPosition = getArguments().getInt(ARG_POSITION);
        View rootView = inflater.inflate(R.layout.fragment_user_timeline, container, false);
        initViewsWithRoot(rootView);
        // The placeholder header takes list position 0, so real rows start at 1, which
        // adjustScroll relies on.
        View placeHolderView = inflater.inflate(R.layout.header_placeholder, mListView, false);

        mListView.addHeaderView(placeHolderView);

        // Posts kept in the fragment from an earlier view are shown again instead of being
        // fetched, since the adapter built in initViewsWithRoot already wraps that same list.
        if(postList!= null && postList.size()>0){
            adapter.notifyDataSetChanged();
        }else{
            User user = User.getSharedUser(getActivity());
            requestUserTimeLine(user.idUser);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState,totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                 currentFirstVisibleItem = firstVisibleItem;
                 currentVisibleItemCount = visibleItemCount;
                totalItem = totalItemCount ;
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);

            }

            private void isScrollCompleted() {
                Log.i("STATUS:",isNeedToLoadMore()+":"+(currentScrollState == SCROLL_STATE_IDLE)+":"+isLoading);
                // A next page is requested only when scrolling stops with the last row in sight,
                // the footer showing and no request pending, and the counts include the header and
                // footer rows.
                if (isNeedToLoadMore() && currentScrollState == SCROLL_STATE_IDLE && !isLoading) {

                   User user = User.getSharedUser(getActivity());
                    requestMoreTimeLine(user.idUser);
                }
            }
            private boolean isNeedToLoadMore() {
                // For example, first visible 5 with 6 visible and 11 items in total gives 11 >=
                // 11, so the end has been reached.
                return ( currentFirstVisibleItem + currentVisibleItemCount>= totalItem
                        && footerView.getVisibility() == View.VISIBLE) ;
            }
        });
        return rootView;
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (mListView == null)
            return;
        // Moves row 1 to scrollHeight pixels from the top whenever scrollHeight is non-zero or the
        // placeholder row is still the first visible item.
        if (scrollHeight != 0 || mListView.getFirstVisiblePosition() < 1) {
            mListView.setSelectionFromTop(1, scrollHeight);
        }
    }
    private int totalItemCount;
    private int currentFirstVisibleItem, currentVisibleItemCount;
    public int currentScrollState;

    private void initViewsWithRoot(View rooView){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.view_timeline_footer,null,false);

        loadingView = footerView.findViewById(R.id.loadingView);
        reloadButton = footerView.findViewById(R.id.reloadButton);

        // The retry goes through requestMoreTimeLine, which uses offset 0 for an empty list, so it
        // also serves after a failed first page.
        reloadButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = User.getSharedUser(getActivity());
                requestMoreTimeLine(user.idUser);
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
            }
        });

        // The footer starts in its loading state because the first request is sent right after.
        loadingView.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);

        mListView = (ListView)rooView.findViewById(R.id.listView);


        mListView.addFooterView(footerView);

        // The list outlives view re-creation for as long as the fragment exists, so it is created
        // only once.
        if(postList ==null){
            postList = new ArrayList<>();
        }

        adapter = new TimeLineAdapter(getActivity(),postList,this);
        mListView.setAdapter(adapter);

        setupSwipeRefreshWithRootView(rooView);
    }
    private void setupSwipeRefreshWithRootView(View rootView){
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                User user = User.getSharedUser(getActivity());
                requestUserTimeLine(user.idUser);
            }
        });
    }

    public void requestUserTimeLine(String userID){
        isLoading = true;
        // Raising the count makes any next-page response still in flight drop itself.
        refreshCount++;
        // Because the list is cleared before the request, it stays empty while the first page
        // loads.
        postList.clear();

        adapter.notifyDataSetChanged();
        int offset = 0;

        UserService.fetchUserTimeline(userID, NUMBER_OF_POST_PER_PAGE, offset, getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // After the screen is left there is no view to show the page in.
                if (getView() == null) return;
                Type listType = new TypeToken<List<Post>>() {
                }.getType();

                ArrayList<Post> newPostList = new Gson().fromJson(response,listType);
                postList.addAll(newPostList);
                adapter = new TimeLineAdapter(getActivity(),postList,CurrentUserTimelineFragment.this);
                mListView.setAdapter(adapter);
                isLoading = false;

                // A short first page means there is nothing more, so the footer is hidden and the
                // scroll listener stops paging, while a full page shows the footer again in its
                // loading state.
                if(newPostList.size()<NUMBER_OF_POST_PER_PAGE){
                    footerView.setVisibility(View.GONE);
                }else{
                    footerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                };

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                if (getView() == null) return;
                RequestErrorHandler.showErrorWithVolleyError(error, getActivity());
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void requestMoreTimeLine(String userID){
        isLoading = true;
        int numberOfLoadedPost = postList.size();
        // The offset is one less than the number of posts held: with 8 loaded, the request asks
        // for 8 posts from offset 7, and an empty list asks from 0.
        int offset = numberOfLoadedPost>0?numberOfLoadedPost-1:0;
        Log.i("request more timeline","offset: "+offset);
        // For example, a next page started at count 2 whose reply arrives after a refresh has
        // raised the count to 3 is ignored, and isLoading is left to the refresh.
        final int refreshAtStart = refreshCount;

        UserService.fetchUserTimeline(userID, NUMBER_OF_POST_PER_PAGE, offset, getActivity(), new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                if (getView() == null || refreshAtStart != refreshCount) return;
                Type listType = new TypeToken<List<Post>>() {
                }.getType();

                ArrayList<Post> newPostList = new Gson().fromJson(response, listType);
                postList.addAll(newPostList);
                adapter.notifyDataSetChanged();
                isLoading = false;

                // A short page is the last one, so hiding the footer stops the scroll listener
                // from asking for more.
                if(newPostList.size()<NUMBER_OF_POST_PER_PAGE){
                    footerView.setVisibility(View.GONE);
                };
            }

            @Override
            public void onRequestFail(VolleyError error) {
                if (getView() == null || refreshAtStart != refreshCount) return;
                RequestErrorHandler.showErrorWithVolleyError(error,getActivity());
                isLoading = false;

                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);

            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(postList !=null && postList.size()>0){
            outState.putParcelableArrayList(POST_LIST_KEY,postList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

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
     * Finds the post with the same postID, removes it and puts the new copy back in the same slot
     * unless it is marked deleted, then removes that post's entry from adapter.postImageMap. With
     * no match, the list is left unchanged.
     */
    public void updatePostInTimeLine(Post post){

        for(int index=0;index<postList.size();index++){
            Post postItem = postList.get(index);
            if(post.postID.equals(postItem.postID)){
                postList.remove(index);
                if(post.isDeleted){
                }else{
                    postList.add(index,post);
                }
                adapter.postImageMap.remove(post.postID);
                // Only the first match is handled, and stopping here also avoids iterating after
                // the list has changed.
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void addPostIntTimeLine(Post post){
        if(postList ==null){
            Log.d("post List ","NULL");
        }
        // New posts go on top, at index 0.
        postList.add(0,post);
        adapter.notifyDataSetChanged();
    }
}
