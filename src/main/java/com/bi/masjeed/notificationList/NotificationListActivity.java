/*
 * Screen that lists notifications fetched from NotificationService. onCreate builds the list, its
 * footer and swipe-to-refresh, then setupData clears the has-notification flag and requests the
 * list; the JSON reply is parsed with Gson, reversed, and copied into the list the adapter holds.
 * The footer serves as loading indicator and retry control, and both the reload button and a swipe
 * call setupData again. setupListView must run before setupData, since the callbacks use the views
 * and list it creates.
 */
package com.bi.masjeed.notificationList;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.gcm.NotificationListener;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.NotificationItem;
import com.bi.masjeed.services.NotificationService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationListActivity extends ActionBarActivity {

    private ListView listView;
    private Button reloadButton;
    private NotificationAdapter listAdapter;
    private View footerView;
    /**
     * The same list object is handed to the adapter, so it is only ever cleared and refilled,
     * never replaced.
     */
    private ArrayList<NotificationItem> notificationItems;
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        setupListView();
        setupData();
    }

    private void setupData(){

        // Clears the has-notification flag on every fetch, including reloads and swipes.
        NotificationListener.setHasNotification(false, this);

        NotificationService.fetchNotification(this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String theResponse) {
                // The TypeToken keeps the List<NotificationItem> element type, which Gson needs to
                // build NotificationItem objects rather than generic maps.
                Type listType = new TypeToken<List<NotificationItem>>() {}.getType();

                Gson gson = new Gson();
                ArrayList<NotificationItem> newNotificationList = gson.fromJson(theResponse, listType);

                // Display order is the reverse of the response: a reply [A, B, C] lists C first.
                Collections.reverse(newNotificationList);
                notificationItems.clear();
                notificationItems.addAll(newNotificationList);

                listAdapter.notifyDataSetChanged();

                // On success the whole footer is hidden. On failure it shows again, with the spinner
                // hidden and the reload button shown.
                footerView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onRequestFail(VolleyError error) {

                // Items from an earlier successful load stay shown, since only the success path
                // clears the list.
                RequestErrorHandler.showErrorWithVolleyError(error, NotificationListActivity.this);
                footerView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupListView(){

        listView = (ListView)findViewById(R.id.listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only the footer's loading text is changed here; its inner views are then driven by
        // setupData's callbacks and the reload button.
        footerView = inflater.inflate(R.layout.view_mosque_suggestion_footer, null, false);

        TextView loadingTextView = (TextView)footerView.findViewById(R.id.loadingTextView);
        loadingTextView.setText("Loading notification");

        reloadButton = (Button)footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is still visible from the failure, so swapping the button for the
                // loading view shows progress while setupData runs again.
                reloadButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                setupData();
            }
        });

        loadingView = footerView.findViewById(R.id.loadingView);

        notificationItems = new ArrayList<>();
        // Added before setAdapter, since ListView on older Android releases rejects a footer added
        // after the adapter is set.
        listView.addFooterView(footerView);
        listAdapter = new NotificationAdapter(notificationItems, this);
        listView.setAdapter(listAdapter);

        setupSwipeRefresh();
    }

    private void setupSwipeRefresh(){

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both of setupData's callbacks stop the refresh indicator, so each pull ends
                // whatever the result.
                setupData();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, such as the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
