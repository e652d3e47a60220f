/*
 * Checks AllMosqueActivity for a user near the city. Mosques come nearest first, eight at a time,
 * and a scroll to the end adds four more for twelve. Follow buttons stop at ten follows, and a
 * pull to refresh returns to the first eight. With location off, the settings button shows and
 * opens location settings.
 */
package com.bi.masjeed.mosques;

import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.bi.masjeed.R;
import com.bi.masjeed.allMosque.AllMosqueActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AllMosqueTest extends MosqueTestSupport {

    @Test
    public void allMosquesComeNearestFirstInPagesWithCappedFollowButtons() {
        signInNearCity();
        // Eight follows leave room for exactly two more before the cap of ten.
        follow(user.token, "1", "2", "3", "4", "5", "7", "6", "9");
        AllMosqueActivity all = start(AllMosqueActivity.class, null);
        ListView list = (ListView) all.findViewById(R.id.mosqueListView);
        waitFor(() -> rows(list) == 8);
        assertEquals("Masjid Al-Ikhlas", text(row(list, 0), R.id.mosqueNameTextView));
        assertEquals("Masjid Jami Al-Amin", text(row(list, 7), R.id.mosqueNameTextView));
        scrollToEnd(list);
        waitFor(() -> rows(list) == 12);
        assertEquals("Masjid Al-Muttaqin", text(row(list, 8), R.id.mosqueNameTextView));
        assertEquals("Masjid Al-Barkah", text(row(list, 11), R.id.mosqueNameTextView));

        // Rows 8 and 9 hold mosques 8 and 12, the ninth and tenth follows. Row 10 would be the
        // eleventh, so it is refused and the server never records it.
        row(list, 8).findViewById(R.id.followButton).performClick();
        row(list, 9).findViewById(R.id.followButton).performClick();
        waitFor(() -> following(user.token, "8") && following(user.token, "12"));
        row(list, 10).findViewById(R.id.followButton).performClick();
        assertEquals("You can only follow max. 10 masjid", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(following(user.token, "10"));

        // A refresh drops the list back to its first eight rows.
        pullToRefresh(all.findViewById(R.id.swipeLayout));
        waitFor(() -> rows(list) == 8);
    }

    @Test
    public void locationOffShowsTheLocationSettingsButton() {
        user = signIn("ana@example.com", "Ana");
        locationOff();
        AllMosqueActivity all = start(AllMosqueActivity.class, null);
        View settings = all.findViewById(R.id.locationSettingButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // With no fix yet, a pull or a scroll to the end asks for nothing.
        pullToRefresh(all.findViewById(R.id.swipeLayout));
        scrollToEnd((ListView) all.findViewById(R.id.mosqueListView));
        // The button starts the system location settings screen.
        settings.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(all).getAction());
    }
}
