/*
 * Drives the mosque profile screen under Robolectric against the test server. It covers opening
 * the screen from a deep link or from a mosque extra, following and unfollowing behind a
 * confirmation dialog, paging the timeline tab, and moving through the seven tabs. It also covers
 * coming back after recreation or from saved state, and the report and share menu items. Each test
 * signs a user in first, builds the screen with start or an ActivityController, then holds on
 * waitFor until the server's answer reaches the views. Tab contents are read through the pager's
 * fragments, so assertions look at the view each tab actually holds.
 */
package com.bi.masjeed.mosques;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bi.masjeed.R;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.services.ServiceConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MosqueProfileTest extends MosqueTestSupport {

    /**
     * Fetches the mosque from the server with the signed-in user's token and passes it under
     * mosqueBundleKey. It returns only once the header shows that mosque's name, so callers never
     * get a half-loaded screen. user must be set by signIn first.
     */
    private MosqueProfileActivity openProfile(String mosqueId) {
        Mosque mosque = mosque(user.token, mosqueId);
        MosqueProfileActivity profile = start(MosqueProfileActivity.class,
                new Intent(context(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque));
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.mosqueName).equals(mosque.name));
        return profile;
    }

    @Test
    public void linkOpensProfileWhoseFollowIsImmediateAndUnfollowConfirmed() {
        user = signIn("ana@example.com", "Ana");
        // The deep link is the profile link prefix with mosque id 2 appended. The assert below
        // checks that this VIEW intent resolves to the profile screen before the screen is started
        // with it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceConstants.MOSQUE_PROFILE_ACTIVITY_LINK + "2"));
        assertEquals(MosqueProfileActivity.class.getName(),
                context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Started from the link alone, with no mosque extra, so the name appearing below shows the
        // screen loaded mosque 2 from the id in the URI.
        MosqueProfileActivity profile = start(MosqueProfileActivity.class, link);
        View header = profile.getWindow().getDecorView();
        waitFor(() -> text(header, R.id.mosqueName).equals("Masjid Nurul Huda"));
        assertEquals("Active", text(header, R.id.activeButton));
        assertEquals("No follower", text(header, R.id.followerButton));

        // The count and the swap to the unfollow button are asserted with no wait, so they change
        // on the click itself; only the server's record of the follow is waited for.
        profile.findViewById(R.id.followButton).performClick();
        assertEquals("1 follower", text(header, R.id.followerButton));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.unfollowButton).getVisibility());
        waitFor(() -> following(user.token, "2"));

        // Unfollow asks for confirmation first. Cancel must leave both the count and the server's
        // follow as they were; a second attempt confirmed with OK brings back "No follower" and
        // the follow button.
        profile.findViewById(R.id.unfollowButton).performClick();
        press(dialog(), R.id.cancelButton);
        assertEquals("1 follower", text(header, R.id.followerButton));
        assertTrue(following(user.token, "2"));
        profile.findViewById(R.id.unfollowButton).performClick();
        press(dialog(), R.id.okButton);
        assertEquals("No follower", text(header, R.id.followerButton));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.followButton).getVisibility());
        waitFor(() -> !following(user.token, "2"));
    }

    @Test
    public void tabsShowTimelineInPagesLocationAndTheMosqueTexts() {
        user = signIn("ana@example.com", "Ana");
        // Nine posts against pages of eight: the first load shows the newest eight, newest first,
        // and scrolling to the end fetches the ninth, oldest one.
        for (int i = 1; i <= 9; i++) post(user.token, "2", "Kajian " + i);
        MosqueProfileActivity profile = openProfile("2");
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewPager);
        // The tab strip's first child holds one view per tab. Seven are expected: timeline,
        // location and five text pages.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(7, tabs.getChildCount());

        ListView timeline = page(profile, 0).findViewById(R.id.listView);
        waitFor(() -> rows(timeline) == 8);
        assertEquals("Kajian 9", text(row(timeline, 0), R.id.contentTextView).trim());
        scrollToEnd(timeline);
        waitFor(() -> rows(timeline) == 9);
        assertEquals("Kajian 1", text(row(timeline, 8), R.id.contentTextView).trim());
        // A tenth post made after loading appears only through pull-to-refresh. Refresh replaces
        // the list with a fresh first page, so the count drops from nine back to eight with the
        // new post on top.
        post(user.token, "2", "Kajian 10");
        pullToRefresh(page(profile, 0).findViewById(R.id.swipeLayout));
        waitFor(() -> rows(timeline) == 8);
        assertEquals("Kajian 10", text(row(timeline, 0), R.id.contentTextView).trim());

        // Each tab click is followed by settle so the pager has moved before getCurrentItem and
        // page are read.
        tabs.getChildAt(1).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        View location = page(profile, 1);
        assertEquals("Jl. Kenanga 12, Kebayoran Baru", text(location, R.id.addressTextView));
        // The map's info window is found as the TextView child of the map view and must name the
        // mosque.
        assertEquals("Masjid Nurul Huda", infoWindowOf(location.findViewById(R.id.mapview)).getText().toString());

        // Expected texts for tabs 2 to 6 in tab order; texts[tab - 2] maps tab 2 to the first
        // entry, and so on.
        String[] texts = {"Masjid Nurul Huda is a neighbourhood mosque in Kebayoran Baru.", "Open from Subuh until Isya.",
                "Daily prayers, wudu area, parking", "Quran study after Maghrib", "Friday prayer every week"};
        for (int tab = 2; tab < 7; tab++) {
            tabs.getChildAt(tab).performClick();
            settle();
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(texts[tab - 2], text(page(profile, tab), R.id.contentTextView));
        }
    }

    @Test
    public void aRecreatedProfileUpdatesTheInfoPageItRestored() {
        user = signIn("ana@example.com", "Ana");
        // Built with a controller rather than start, so the same screen can be recreated below.
        ActivityController<MosqueProfileActivity> controller = Robolectric.buildActivity(MosqueProfileActivity.class,
                new Intent(context(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque(user.token, "2"))).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2);
        settle();
        // The mosque's tentang field is edited on the server while the third tab (index 2) is
        // showing. After recreate, the restored page at that index must show the new text, not
        // what it held before.
        api("POST", "/api2/json/masjid/edit/2", user.token, "tentang", "Renovated in 2015");
        MosqueProfileActivity profile = controller.recreate().get();
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.mosqueName).equals("Masjid Nurul Huda"));
        assertEquals("Renovated in 2015", text(page(profile, 2), R.id.contentTextView));
    }

    @Test
    public void timelineComesBackFromSavedStateAndPagesOnTheSameMosque() {
        user = signIn("ana@example.com", "Ana");
        for (int i = 1; i <= 9; i++) post(user.token, "2", "Kajian " + i);
        Intent intent = new Intent(context(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque(user.token, "2"));
        // Eight rows means the first page has loaded before the state is saved.
        ActivityController<MosqueProfileActivity> first = Robolectric.buildActivity(MosqueProfileActivity.class, intent).setup();
        waitFor(() -> rows(page(first.get(), 0).findViewById(R.id.listView)) == 8);
        Bundle state = new Bundle();
        // The bundle filled here is the only state the next screen receives besides the intent.
        first.saveInstanceState(state);
        // A new screen from the saved state alone, as after the app's process was ended.
        MosqueProfileActivity again = Robolectric.buildActivity(MosqueProfileActivity.class, intent).setup(state).get();
        settle();
        ListView timeline = page(again, 0).findViewById(R.id.listView);
        // Checked after settle with no wait, so the eight rows must be back as soon as the
        // restored screen settles.
        assertEquals(8, rows(timeline));
        // Scrolling must still fetch the ninth post of mosque 2, so paging carries on from the
        // restored list for the same mosque.
        scrollToEnd(timeline);
        waitFor(() -> rows(timeline) == 9);
        assertEquals("Kajian 1", text(row(timeline, 8), R.id.contentTextView).trim());
    }

    @Test
    public void menuReportsAndShares() {
        user = signIn("ana@example.com", "Ana");
        MosqueProfileActivity profile = openProfile("2");

        // The report's text goes to the server. Success shows only as a toast, which is polled
        // for.
        shadowOf(profile).clickMenuItem(R.id.action_report);
        Dialog report = dialog();
        ((EditText) report.findViewById(R.id.inputEditText)).setText("Wrong address");
        press(report, R.id.okButton);
        waitFor(() -> "Report send".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(profile).clickMenuItem(R.id.action_share);
        Intent share = next(profile);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must end with the store URL constant.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(ServiceConstants.MASJEED_PLAYSTORE_URL));
    }

    /** The page the pager keeps for a tab, under the tag FragmentPagerAdapter gives it. */
    private static View page(MosqueProfileActivity profile, int tab) {
        // The tag joins the pager's id and the tab position. The pager must already have created
        // that tab's fragment, or the lookup finds nothing.
        return profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
    }
}
