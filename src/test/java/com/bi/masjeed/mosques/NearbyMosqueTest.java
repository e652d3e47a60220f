/*
 * Exercises the nearby-mosque list and map, and the search-by-name screen, against the test
 * server. Most tests sign in with the location set beside the first seeded mosque, so the list is
 * expected to start from the nearest mosque. One test turns location off instead to reach the
 * settings prompt. Navigation is checked through the intents each screen starts, read with next;
 * only search results are opened from such a captured intent.
 */
package com.bi.masjeed.mosques;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.allMosque.AllMosqueActivity;
import com.bi.masjeed.editMosque.TapMasjidLocation;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;
import com.bi.masjeed.nearbyMosque.searchMosque.SearchMosqueActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NearbyMosqueTest extends MosqueTestSupport {

    @Test
    public void nearbyMosquesFillListAndMapAndLeadToProfileAllMosquesAndAdding() {
        signInNearCity();
        // No intent is passed, so the screen works only from the location that signInNearCity set.
        NearbyMosqueActivity nearby = start(NearbyMosqueActivity.class, null);
        ListView list = (ListView) nearby.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) > 0);
        assertEquals(12, rows(list));
        assertEquals("Masjid Al-Ikhlas", text(row(list, 0), R.id.mosqueNameTextView));

        View second = row(list, 1);
        assertEquals("Masjid Nurul Huda", text(second, R.id.mosqueNameTextView));
        // The second row shows its distance from the set location in meters.
        assertEquals("641 meters", text(second, R.id.distanceTextView));
        // A row click opens the map's info window for that mosque. Clicking the window then starts
        // the profile with the mosque under mosqueBundleKey, here id 2.
        second.performClick();
        settle();
        TextView infoWindow = infoWindowOf(nearby.getFragmentManager().findFragmentById(R.id.map).getView());
        assertEquals("Masjid Nurul Huda", infoWindow.getText().toString());
        infoWindow.performClick();
        settle();
        Intent profile = next(nearby);
        assertEquals(MosqueProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", ((Mosque) profile.getParcelableExtra("mosqueBundleKey")).mosqueID);

        // The same row's follow button toggles; each click is confirmed on the server before the
        // next.
        row(list, 1).findViewById(R.id.followButton).performClick();
        waitFor(() -> following(user.token, "2"));
        row(list, 1).findViewById(R.id.followButton).performClick();
        waitFor(() -> !following(user.token, "2"));

        // Row 12 carries the see-all button. It and the add button are only checked for the screen
        // each one starts.
        row(list, 12).findViewById(R.id.seeAllButton).performClick();
        assertEquals(AllMosqueActivity.class.getName(), next(nearby).getComponent().getClassName());
        nearby.findViewById(R.id.addButton).performClick();
        assertEquals(TapMasjidLocation.class.getName(), next(nearby).getComponent().getClassName());
    }

    @Test
    public void locationOffAsksForSettingsAndCancelLeavesReload() {
        user = signIn("ana@example.com", "Ana");
        // With location off, starting the screen raises a dialog offering to open location
        // settings.
        locationOff();
        NearbyMosqueActivity nearby = start(NearbyMosqueActivity.class, null);
        Dialog ask = dialog();
        assertEquals("This app need your location info.Open location preference?", text(ask.findViewById(android.R.id.content), R.id.contentTextView));
        // Cancel hides the loading view and shows reload. Reload asks again, and OK starts the
        // system's location settings action.
        press(ask, R.id.cancelButton);
        View reload = nearby.findViewById(R.id.reloadButton);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, nearby.findViewById(R.id.loadingView).getVisibility());

        reload.performClick();
        press(dialog(), R.id.okButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(nearby).getAction());
    }

    @Test
    public void keyboardSearchOpensResultsTitledWithTheQuery() {
        signInNearCity();
        NearbyMosqueActivity nearby = start(NearbyMosqueActivity.class, null);
        EditText query = (EditText) nearby.findViewById(R.id.search_src_text);
        query.setText("Nurul");
        // Sending the IME search action with text in the field starts the search screen. The query
        // travels in that intent and becomes the search screen's action bar title.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = next(nearby);
        assertEquals(SearchMosqueActivity.class.getName(), results.getComponent().getClassName());

        SearchMosqueActivity search = start(SearchMosqueActivity.class, results);
        assertEquals("Nurul", search.getSupportActionBar().getTitle());
        ListView list = (ListView) search.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) > 0);
        // Only the two mosques whose names contain the query are listed. Clicking the name in row
        // 1 starts the profile for mosque 12.
        assertEquals(2, rows(list));
        assertEquals("Masjid Nurul Huda", text(row(list, 0), R.id.mosqueNameTextView));
        View iman = row(list, 1);
        assertEquals("Masjid Nurul Iman", text(iman, R.id.mosqueNameTextView));
        iman.findViewById(R.id.mosqueNameTextView).performClick();
        assertEquals("12", ((Mosque) next(search).getParcelableExtra("mosqueBundleKey")).mosqueID);
    }

    @Test
    public void searchPagesOnScrollRefreshesAndCapsFollowsAtTen() {
        signInNearCity();
        // Eight follows up front, so two more reach the cap of ten.
        follow(user.token, "1", "2", "3", "4", "5", "6", "7", "8");
        SearchMosqueActivity search = start(SearchMosqueActivity.class,
                new Intent(context(), SearchMosqueActivity.class).putExtra("mosqueNameBundleKey", "Masjid"));
        ListView list = (ListView) search.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) == 8);
        scrollToEnd(list);
        waitFor(() -> rows(list) == 12);

        // Rows 8 and 9 bring the follows to ten. Following row 10 then only shows the cap toast,
        // and the server never records mosque 11.
        row(list, 8).findViewById(R.id.followButton).performClick();
        row(list, 9).findViewById(R.id.followButton).performClick();
        waitFor(() -> following(user.token, "9") && following(user.token, "10"));
        row(list, 10).findViewById(R.id.followButton).performClick();
        assertEquals("You can only follow max. 10 masjid", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(following(user.token, "11"));
        // Unfollowing row 0 takes mosque 1 off the server's list.
        row(list, 0).findViewById(R.id.followButton).performClick();
        waitFor(() -> !following(user.token, "1"));

        // Refresh goes back to a single first page of eight rows, whose first row is expected to
        // be mosque 2.
        pullToRefresh(search.findViewById(R.id.swipeLayout));
        waitFor(() -> rows(list) == 8);
        assertEquals("Masjid Nurul Huda", text(row(list, 0), R.id.mosqueNameTextView));
    }
}
