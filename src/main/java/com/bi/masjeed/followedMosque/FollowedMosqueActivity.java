/*
 * Lists the mosques the user follows and lets them follow or unfollow each one, with at most 10
 * followed at once. onCreate starts the fetch and builds the list, whose footer shows loading
 * text, or a reload button after a failed fetch. A follow-button tap changes the mosque's flag and
 * followNumber first, then sends a follow request, or for an unfollow asks for confirmation before
 * sending. A failed request or a cancelled dialog puts the flag and count back. Returning from the
 * nearby-mosque search fetches the list again.
 */
package com.bi.masjeed.followedMosque;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.followedMosque.adapter.FollowedMosqueAdapter;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.services.MosqueService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.view.ConfirmationAlertDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FollowedMosqueActivity extends ActionBarActivity implements FollowedMosqueAdapter.OnFollowButtonClick {

    /**
     * Cap on followed mosques; the toast text in onFollowButtonClick repeats the same number.
     */
    private static final int MAX_MOSQUE_FOLLOWED = 10;
    /**
     * Request code for the search screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_SEARCH_CODE = 14;

    /**
     * The same list object is handed to the adapter, so fetches change its contents in place
     * instead of replacing it.
     */
    private ArrayList<Mosque> mosqueList;
    private FollowedMosqueAdapter listAdapter;
    private ListView listView;
    private View footerView;
    private Button reloadButton;
    private View loadingView;
    /**
     * Count of entries with isFollowing == 1; recomputed after each fetch and moved by one on each
     * early change or revert.
     */
    private int followNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followed_mosque);

        // The fetch starts before setupListView creates listAdapter and footerView, which its
        // callbacks use, so this relies on the response arriving after onCreate has finished.
        setupMosqueData();
        setupListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_followed_mosque, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Intent nearbyMosqueIntent = new Intent(this, NearbyMosqueActivity.class);
            // Started for a result so that onActivityResult can refetch when the search screen
            // closes.
            startActivityForResult(nearbyMosqueIntent, ACTIVITY_SEARCH_CODE);
        } else {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupMosqueData() {
        mosqueList = new ArrayList<Mosque>();
        requestFollowedMosque();
    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.mosqueListView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.view_mosque_suggestion_footer, null, false);

        TextView loadingTextView = (TextView) footerView.findViewById(R.id.loadingTextView);
        loadingTextView.setText("Loading followed masjid");

        reloadButton = (Button) footerView.findViewById(R.id.reloadButton);
        // Reload swaps the button for the loading view and repeats the fetch; loadingView is
        // assigned below, before any click can reach this listener.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                requestFollowedMosque();
            }
        });

        loadingView = footerView.findViewById(R.id.loadingView);
        // The footer is added before setAdapter, the order ListView requires on older Android
        // versions.
        listView.addFooterView(footerView);

        listAdapter = new FollowedMosqueAdapter(mosqueList, this);
        listAdapter.onFollowButtonClick = this;
        listView.setAdapter(listAdapter);
    }

    private void requestFollowedMosque() {
        MosqueService.fetchFollowedMosque(this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // The TypeToken gives Gson the element type, so each array entry becomes a Mosque
                // object.
                Type listType = new TypeToken<List<Mosque>>() {
                }.getType();
                Gson gson = new Gson();

                ArrayList<Mosque> newMosqueList = gson.fromJson(response, listType);
                // Cleared and refilled rather than reassigned, because the adapter holds a
                // reference to this list.
                mosqueList.clear();
                mosqueList.addAll(newMosqueList);

                // The cap check in onFollowButtonClick depends on this count, so it is rebuilt
                // from every fresh response.
                countFollowedMosque();

                listAdapter.notifyDataSetChanged();

                // Success hides the whole footer, loading text and reload button alike.
                footerView.setVisibility(View.GONE);
            }

            @Override
            public void onRequestFail(VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, FollowedMosqueActivity.this);
                // Failure swaps the loading view for the reload button, which the footer listener
                // turns back into a new fetch.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Example: flags 1, 0, 1 give followNumber 2; any value other than 1 counts as not following.
     */
    private void countFollowedMosque() {
        followNumber = 0;
        for (int ii=0; ii<mosqueList.size(); ii++) {
            Mosque mosque = mosqueList.get(ii);
            if (mosque.isFollowing == 1) {
                followNumber++;
            }
        }
    }

    @Override
    public void onFollowButtonClick(final Mosque mosque, final ImageButton followButton) {
        // The cap blocks only new follows: with followNumber at 10, tapping an unfollowed mosque
        // shows the toast, while tapping a followed one still goes on to unfollow.
        if (mosque.isFollowing != 1 && followNumber >= MAX_MOSQUE_FOLLOWED) {
            Toast.makeText(this, "You can only follow max. 10 masjid", Toast.LENGTH_SHORT).show();
        } else {

            // The flag and count change immediately; for an unfollow this happens before the
            // confirmation dialog is answered, and Cancel restores them.
            mosque.isFollowing = (mosque.isFollowing == 1) ? 0 : 1;
            if (mosque.isFollowing == 1) {
                followNumber++;
                requestFollowMosque(mosque);
            } else {
                followNumber--;
                unfollowMosque(mosque, followButton);
            }

            // The tapped button is redrawn from the new flag at once, before any request or dialog
            // completes.
            listAdapter.setFollowButtonAppearanceWithMosque(followButton, mosque);
        }
    }

    private void unfollowMosque(final Mosque mosque, final ImageButton button) {
        if (mosque != null) {
            // Only OK sends the unfollow and resets the button drawables; Cancel restores the flag,
            // count and button.
            ConfirmationAlertDialog.showConfirmationDialogWithMessage("You will unfollow " + mosque.name, "Cancel", "OK", new ConfirmationAlertDialog.OnCancel() {
                @Override
                public void onCancel() {
                    // Undoes the decrement made in onFollowButtonClick before the dialog opened.
                    mosque.isFollowing = 1;
                    followNumber++;
                    listAdapter.setFollowButtonAppearanceWithMosque(button, mosque);
                }
            }, new ConfirmationAlertDialog.OnOK() {
                @Override
                public void onOK() {
                    // The flag is already 0 here; the button gets the add look by setting its
                    // drawables directly instead of through the adapter.
                    mosque.isFollowing = 0;
                    requestUnfollowMosque(mosque);
                    button.setImageResource(R.drawable.ic_add_following);
                    button.setBackgroundResource(R.drawable.folllow_add_button_background);
                }
            }, this);
        }
    }

    private void requestFollowMosque(final Mosque mosque) {
        if (mosque != null) {
            // Success keeps the local flag and count set before the request; failure sets them
            // back.
            MosqueService.followMosqueRequest(mosque.mosqueID, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {

                }

                @Override
                public void onRequestFail(VolleyError error) {
                    RequestErrorHandler.showErrorWithVolleyError(error, FollowedMosqueActivity.this);
                    mosque.isFollowing = 0;
                    followNumber--;
                    // Redrawing the whole list, rather than the tapped button, shows the restored
                    // flag on whichever row holds this mosque.
                    listAdapter.notifyDataSetChanged();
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
                    RequestErrorHandler.showErrorWithVolleyError(error, FollowedMosqueActivity.this);
                    // Restores the followed state and the count, the reverse of the revert in
                    // requestFollowMosque.
                    mosque.isFollowing = 1;
                    followNumber++;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Refetches whatever result code came back, so the list reflects any follow changes made
        // in the meantime.
        if (requestCode == ACTIVITY_SEARCH_CODE) {
            requestFollowedMosque();
        }
    }
}
