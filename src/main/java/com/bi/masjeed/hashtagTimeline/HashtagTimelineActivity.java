/*
 * Shows a paged list of posts for one hashtag, which is taken from an intent extra or, failing
 * that, from the link URI that opened the screen. requestHashtagTimeLine clears the list and
 * fetches the first page; it runs on create and on each swipe refresh. requestMoreTimeLine appends
 * the next page when the list comes to rest at the bottom, or when the footer's reload button is
 * tapped. Both share postList, the adapter, the isLoading flag and the footer view, whose
 * visibility also marks whether more pages may exist. Posts edited elsewhere come back through
 * onActivityResult and are replaced or removed in place.
 */
package com.bi.masjeed.hashtagTimeline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.services.HashtagService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.ServiceConstants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own scroll listener and as the adapter's post-menu listener.
 */
public class HashtagTimelineActivity extends ActionBarActivity implements AbsListView.OnScrollListener, TimeLineAdapter.PostMenuListener {


    /***************************************/
    /*   DATA
    /***************************************/
    private String            hashtagText;
    /**
     * The adapter wraps this same list, so clearing or appending to it and then notifying the
     * adapter is enough to update the view.
     */
    private ArrayList<Post>   postList;
    private TimeLineAdapter   adapter;


    /***************************************/
    /*   CONSTANT
    /***************************************/
    private final int NUMBER_OF_POST_PER_PAGE = 8;


    /***************************************/
    /*   VIEW OUTLET
    /***************************************/
    private ListView       listView;
    /**
     * Hidden once a page comes back shorter than the page size; isNeedToLoadMore treats a hidden
     * footer as no more pages to load.
     */
    private View           footerView;
    private View           loadingView;
    private View           reloadButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    /***************************************/
    /*   FOR SCROLL VIEW
    /***************************************/
    private int currentFirstVisibleItem;
    /**
     * The last positions and scroll state reported by the ListView, read by isNeedToLoadMore and
     * isScrollCompleted.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int totalItemCount;
    /**
     * True from the start of any page request until its reply or failure arrives, so scrolling
     * cannot start a second load meanwhile.
     */
    private boolean isLoading;
    /**
     * Counts first-page loads, so a next page asked for before a refresh is dropped when it comes
     * back after it.
     */
    private int refreshCount;


    /***************************************/
    /*   LIFE CYCLE
    /***************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupViewOutlet must run before setupData, because setupData's request clears postList
        // and notifies the adapter, and both are created there. setupActionBar runs last because
        // its title is the hashtag that setupData sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_timeline);
        setupViewOutlet();
        setupData();
        setupActionBar();
    }

    private void setupData(){
        // The hashtag comes from the "hashtagTextBundleKey" extra and is null when the intent has
        // no such extra, as a link's intent has none.
        this.hashtagText = this.getIntent().getStringExtra("hashtagTextBundleKey");

        // With no extra, the link prefix is stripped from the URI, so a URI made of
        // HASHTAG_ACTIVITY_LINK followed by "#food" gives "#food".
        if(this.hashtagText == null || this.hashtagText.length() <= 0){
            Uri data = this.getIntent().getData();
            String stringURI = data.toString();
            this.hashtagText = stringURI.replace(ServiceConstants.HASHTAG_ACTIVITY_LINK,"");
        }

        this.requestHashtagTimeLine(this.hashtagText);
    }

    private void setupActionBar(){
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle(this.hashtagText);
    }

    /**
     * The footer comes from its own layout and holds a spinner and a reload button, and only one
     * of them is shown at a time.
     */
    private void setupViewOutlet(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.footerView = inflater.inflate(R.layout.view_timeline_footer, null, false);
        this.loadingView = this.footerView.findViewById(R.id.loadingView);
        this.reloadButton = this.footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the next page and swaps the reload button back to the spinner.
                requestMoreTimeLine(hashtagText);
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
            }
        });
        this.listView = (ListView) findViewById(R.id.listView);
        // The footer is added before setAdapter, which older ListView versions require.
        this.listView.addFooterView(footerView);
        this.listView.setOnScrollListener(this);
        if(this.postList == null){
            this.postList = new ArrayList<>();
        }
        this.adapter = new TimeLineAdapter(this,postList,this);
        this.listView.setAdapter(this.adapter);
        setupSwipeRefresh();
    }

    private void setupSwipeRefresh(){
        this.swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.swipeLayout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestHashtagTimeLine(hashtagText);
            }
        });
    }

    private void  requestHashtagTimeLine(String hashtag){
        this.isLoading = true;
        // Next-page requests still pending saved the old count, so their replies are ignored once
        // this one starts.
        this.refreshCount++;
        // The list is emptied at once, so the screen shows no stale posts while the first page
        // loads.
        this.postList.clear();
        this.adapter.notifyDataSetChanged();
        // Every '#' is removed before sending, so "#food" is requested as "food".
        HashtagService.fetchHashtagTimeline( hashtag.replace("#",""), this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                Type         listType     = new TypeToken<List<Post>>() {}.getType();
                ArrayList<Post> newPostList  = new Gson().fromJson(response, listType);

                postList.addAll(newPostList);
                // Here a new adapter is built over the same list and set on the view; the
                // next-page path only notifies this adapter.
                adapter = new TimeLineAdapter(HashtagTimelineActivity.this,postList,HashtagTimelineActivity.this);
                listView.setAdapter(adapter);

                isLoading = false;
                // A page shorter than the page size means there is nothing more to load. Hiding
                // the footer makes isNeedToLoadMore return false until a refresh brings a full
                // page, which shows it again with its spinner.
                if(newPostList.size() < NUMBER_OF_POST_PER_PAGE ){ //nomore data
                    footerView.setVisibility(View.GONE);
                }else{
                    footerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                }
                // Stops the swipe spinner, whether this load came from a refresh or from onCreate.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // The footer keeps its current visibility; only its spinner is swapped for the
                // reload button, which then asks for the next page.
                RequestErrorHandler.showErrorWithVolleyError(error, HashtagTimelineActivity.this);
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The settings item just returns true; any other item, such as the Up button, finishes the
        // screen and takes its return value from the superclass.
        boolean   callParent = true;

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            callParent = true;
        }else{
            this.finish();
            callParent = super.onOptionsItemSelected(item);
        }

        return callParent;
    }

    /***************************************/
    /*   FOR SCROLL HANDLING
    /***************************************/
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Load-more is only ever triggered here, when the scroll state changes; onScroll just
        // records positions.
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    private void isScrollCompleted() {
        // Loads only when the bottom is reached, the list has stopped moving and no request is
        // pending.
        if (isNeedToLoadMore() && this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            requestMoreTimeLine(this.hashtagText);
        }
    }

    /**
     * totalItemCount includes the footer row, so with first=5, visible=4 and total=9 the footer is
     * on screen and 5+4>=9 holds.
     */
    private boolean isNeedToLoadMore(){

        /** check the scroll down reach to bottom or not --> if yes, load more data **/

        return ((this.currentFirstVisibleItem + this.currentVisibleItemCount) >= this.totalItemCount) && this.footerView.getVisibility() == View.VISIBLE;
    }


    /***************************************/
    /*   LOAD MORE TIME LINE
    /***************************************/
    private void  requestMoreTimeLine(String hashtagText){
        // Marked as loading before the request, so an idle scroll event in the meantime does
        // nothing.
        this.isLoading = true;

        int numberOfLoadedPost  = this.postList.size();
        // The index of the last loaded post goes to the server with the page size: 8 posts give 7,
        // and an empty list gives 0.
        int lastPostIndex       = (numberOfLoadedPost > 0) ? (numberOfLoadedPost - 1 ) : 0;
        // Captured so the callbacks can tell whether a refresh started after this request.
        final int refreshAtStart = this.refreshCount;

        HashtagService.fetchHashtagTimelineWithParams(hashtagText.replace("#",""), NUMBER_OF_POST_PER_PAGE, lastPostIndex, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // A refresh has since cleared the list, so appending this page would mix old
                // results into the new ones.
                if (refreshAtStart != refreshCount) return;
                Type         listType     = new TypeToken<List<Post>>() {}.getType();
                ArrayList<Post> newPostList  = new Gson().fromJson(response, listType);

                postList.addAll(newPostList);

                adapter.notifyDataSetChanged();
                isLoading = false;

                // A full page leaves the footer visible, so the next scroll to the bottom loads
                // again.
                if(newPostList.size() < NUMBER_OF_POST_PER_PAGE ){ //nomore data
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // Stale failures are ignored too, so they cannot show an error or the reload
                // button on a refreshed list.
                if (refreshAtStart != refreshCount) return;
                RequestErrorHandler.showErrorWithVolleyError(error, HashtagTimelineActivity.this);
                isLoading = false;
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /***************************************/
    /*   DELEGATE TIME LINE ADAPTER
    /***************************************/
    @Override
    public void onPostDelete(int posIndex) {

    }

    @Override
    public void onPostReport(int posIndex) {

    }

    @Override
    public void onPostEdit(int posIndex) {

    }


    /***************************************/
    /*   ACTIVITY RESULT
    /***************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /** get request code, if is the code to update time line --> updateTimeLine **/
        if (requestCode == TimeLineAdapter.ACTIVITY_EDIT_POST_CODE) {
            // Only results carrying a post under "postBundleKey" change the list.
            if (data != null) {
                Post post = data.getParcelableExtra("postBundleKey");
                if(post != null){
                    this.updatePostInTimeLine(post);
                }
            }
        }
    }


    /**
     * Finds the first post with the same postID and replaces it at the same index, or just removes
     * it if it is marked deleted, then drops its cached image. With no match, the adapter is still
     * notified and nothing else changes.
     */
    public void updatePostInTimeLine(Post post){
        for(int i = 0; i < this.postList.size(); i++){
            Post postItem = this.postList.get(i);
            if(post.postID.equals(postItem.postID)){

                this.postList.remove(i);

                if(!post.isDeleted){
                    this.postList.add(i,post);
                }

                this.adapter.postImageMap.remove(post.postID); // remove cached image entry of this post
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }
}
