/*
 * Exercises MosqueSuggestionActivity, whose ListView is backed by a PopularNearbyAdapter laid out
 * as the class comment says. With a location fix, a full list is 2 headers + 5 nearby + 10 popular
 * = 17 rows; with location off it is 2 + 10. Each test calls open(), which signs a user in, builds
 * the activity and fills the fields the helpers read. Follows are toggled through row buttons and
 * checked on both the Mosque object and the server. The toolbar's Next item is enabled while at
 * least one mosque is followed.
 */
package com.bi.masjeed.home;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.mosqueSuggestion.MosqueSuggestionActivity;
import com.bi.masjeed.mosqueSuggestion.adapter.PopularNearbyAdapter;
import com.bi.masjeed.services.ServiceConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mosque suggestion screen. Rows: nearby header, nearby, popular header, popular. */
public class MosqueSuggestionTest extends AppTestSupport {

    /**
     * Set only by open(); the helpers below depend on these fields, so they must run after it.
     */
    private User me;
    private MosqueSuggestionActivity activity;
    private ListView list;
    private PopularNearbyAdapter adapter;

    private void open() {
        me = signIn("ali@example.com", "Ali");
        activity = Robolectric.buildActivity(MosqueSuggestionActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.mosqueListView);
        adapter = (PopularNearbyAdapter) list.getAdapter();
    }

    /**
     * Clicks the follow button of the row at position and returns that position's adapter item,
     * the same Mosque whose isFollowing the click changed.
     */
    private Mosque tapFollowButton(int position) {
        adapterRow(list, position).findViewById(R.id.followButton).performClick();
        return (Mosque) adapter.getItem(position);
    }

    /**
     * Reads Next from the menu of the toolbar found by R.id.action_bar.
     */
    private boolean nextEnabled() {
        MenuItem next = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_next);
        return next.isEnabled();
    }

    @Test
    public void suggestionsListedFollowedAndNextOpensHome() {
        // The location is set before open() so the nearby query has a fix to use.
        setLocation(-6.2005, 106.8200);
        open();
        waitFor(() -> adapter.getCount() == 2 + 5 + 10);

        View nearest = adapterRow(list, 1);
        assertEquals("Masjid Al-Ikhlas", text(nearest, R.id.mosqueNameTextView));
        assertEquals("Jakarta Selatan, DKI Jakarta, Indonesia", text(nearest, R.id.addressTextView));
        assertEquals("No follower", text(nearest, R.id.followerNumberTextView));
        assertEquals("Active", text(nearest, R.id.statusTextView));
        assertTrue(text(nearest, R.id.distanceTextView).matches("\\d+ meters"));
        // Rows 1 to 5 are the nearby section. Each distance is no smaller than the one before it.
        // Labels are whole meters or kilometres with two decimals, e.g. '850 meters' or '1.23 km'.
        for (int p = 2; p <= 5; p++) {
            assertTrue(((Mosque) adapter.getItem(p)).distance >= ((Mosque) adapter.getItem(p - 1)).distance);
            assertTrue(text(adapterRow(list, p), R.id.distanceTextView).matches("\\d+ meters|\\d+\\.\\d\\d km"));
        }
        // Row 6 is the popular header, right after the five nearby rows.
        assertEquals(View.VISIBLE, adapterRow(list, 6).findViewById(R.id.headerTitleTextView).getVisibility());
        assertFalse(nextEnabled());

        Mosque mosque = tapFollowButton(1);
        assertEquals(1, mosque.isFollowing);
        // The icon is read from a freshly fetched row view, so the adapter must show the toggled
        // state when the row is bound again.
        assertEquals(R.drawable.ic_check_following,
                shadowOf(((ImageButton) adapterRow(list, 1).findViewById(R.id.followButton)).getDrawable()).getCreatedFromResId());
        // The local flag flips at once on the tap; the server's follow is awaited separately.
        waitFor(() -> following(me.token, mosque.mosqueID));
        assertTrue(nextEnabled());

        // A second tap on the same row unfollows, leaving no follows, so Next is disabled again.
        tapFollowButton(1);
        assertEquals(0, mosque.isFollowing);
        waitFor(() -> !following(me.token, mosque.mosqueID));
        assertFalse(nextEnabled());

        // Row 7 is the first popular mosque. Both its name and its picture open
        // MosqueProfileActivity with that Mosque parceled under mosqueBundleKey.
        adapterRow(list, 7).findViewById(R.id.mosqueNameTextView).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(MosqueProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(((Mosque) adapter.getItem(7)).mosqueID, ((Mosque) profile.getParcelableExtra("mosqueBundleKey")).mosqueID);
        adapterRow(list, 7).findViewById(R.id.profileImage).performClick();
        assertEquals(MosqueProfileActivity.class.getName(), started(activity));

        tapFollowButton(7);
        assertTrue(nextEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertEquals(CurrentUserProfileActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eleventhFollowIsRefusedUntilOneIsUnfollowed() {
        setLocation(-6.2005, 106.8200);
        open();
        waitFor(() -> adapter.getCount() == 2 + 5 + 10);
        // Positions 1–5 and 7–11 give ten follows across both sections; 6 is the popular header
        // and is skipped. Position 12 is then the eleventh.
        for (int p = 1; p <= 11; p++) {
            if (p != 6) tapFollowButton(p);
        }
        Mosque eleventh = tapFollowButton(12);
        assertEquals("You can only follow max. 10 masjid", ShadowToast.getTextOfLatestToast());
        assertEquals(0, eleventh.isFollowing);

        // Unfollowing position 1 frees a slot, after which row 12 can be followed.
        tapFollowButton(1);
        assertEquals(1, tapFollowButton(12).isFollowing);
    }

    @Test
    public void failedFollowIsTakenBack() {
        locationOff();
        open();
        waitFor(() -> adapter.getCount() == 2 + 10);
        // The base URL is broken only after the list has loaded, so the follow request is what
        // fails.
        ServiceConstants.BASE_URL = server.baseUrl() + "/unreachable";
        Mosque mosque = tapFollowButton(2);
        // The follow shows at once, enabling Next, and is reverted when the request fails, which
        // disables Next again.
        assertTrue(nextEnabled());
        waitFor(() -> mosque.isFollowing == 0);
        assertFalse(nextEnabled());
    }

    @Test
    public void nearbyHeaderKeepsLoadingWhileTheFirstFixIsAwaited() {
        // No location is set before open(), so the nearby header shows its loading view and hides
        // the reload button until the fix arrives.
        open();
        View header = adapterRow(list, 0);
        assertEquals(View.GONE, header.findViewById(R.id.reloadButton).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.loadingView).getVisibility());
        setLocation(-6.2005, 106.8200);
        waitFor(() -> adapter.getCount() == 2 + 5 + 10);
    }

    @Test
    public void withLocationOffTheNearbyHeaderOffersLocationSettings() {
        locationOff();
        open();
        waitFor(() -> adapter.getCount() == 2 + 10);
        View settings = adapterRow(list, 0).findViewById(R.id.locationSettingButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(activity));
    }

    @Test
    public void failedPopularLoadOffersReload() {
        locationOff();
        // The URL is broken before open(), so the popular load fails. Row 1, the popular header
        // when location is off, then offers reload.
        ServiceConstants.BASE_URL = server.baseUrl() + "/unreachable";
        open();
        View reload = adapterRow(list, 1).findViewById(R.id.reloadButton);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals("0: Failed to connect to server", ShadowToast.getTextOfLatestToast());

        // With the URL restored, reload fetches the ten popular mosques and the header's loading
        // panel is hidden.
        ServiceConstants.BASE_URL = server.baseUrl();
        reload.performClick();
        waitFor(() -> adapter.getCount() == 2 + 10);
        assertEquals(View.GONE, adapterRow(list, 1).findViewById(R.id.loadingPanel).getVisibility());
    }
}
