/*
 * Starts AboutActivity and the two invite activities under Robolectric, clicks their views, and
 * reads back from the shadow activity the intents each click starts. The About test checks the
 * version label against the package's versionName, then the links on both pager pages. Last, it
 * registers a launcher activity for an app, so the click opens that app in place of a store link.
 */
package com.bi.masjeed.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.about.AboutActivity;
import com.bi.masjeed.inviteFriend.InviteEmailActivity;
import com.bi.masjeed.inviteFriend.inviteSMS.InviteSMSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About pages and the invite screens. */
public class AboutInviteTest extends AppTestSupport {

    @Test
    public void aboutShowsVersionAndOpensTheLinkedPages() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version comes from the package manager, so the label check follows whatever build is
        // under test.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("Ver. " + version, ((TextView) about.findViewById(R.id.versionNumberTextView)).getText().toString());
        about.findViewById(R.id.logoBadrImage).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // one started by the next click.
        assertEquals("http://studio.example", shadowOf(about).getNextStartedActivity().getDataString());

        ((ViewPager) about.findViewById(R.id.aboutViewPager)).setCurrentItem(1);
        // Idling the main looper lets the page change be processed before that page's logos are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        about.findViewById(R.id.duaInQuranLogo).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.bi.doainquran",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.quranPrizeLogo).performClick();
        assertEquals("http://contest.example/", shadowOf(about).getNextStartedActivity().getDataString());

        // An installed app is opened instead of its store page.
        ComponentName learnQuran = new ComponentName("com.bi.learnquran", "com.bi.learnquran.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shadow package manager gets an activity with a MAIN/LAUNCHER filter in that package,
        // so the click must start that component.
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(learnQuran);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(learnQuran, launcher);
        about.findViewById(R.id.learnQuranLogo).performClick();
        assertEquals(learnQuran, shadowOf(about).getNextStartedActivity().getComponent());
    }

    @Test
    public void invitesGoThroughTheMailAndSmsApps() {
        InviteEmailActivity email = Robolectric.buildActivity(InviteEmailActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.inviteEditText)).setText("friend@example.com");
        // The typed address must become the mailto data of an ACTION_SENDTO intent, with the
        // invite text in EXTRA_TEXT.
        email.findViewById(R.id.inviteSendButton).performClick();
        Intent mail = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:friend@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("bit.ly/example"));

        InviteSMSActivity sms = Robolectric.buildActivity(InviteSMSActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.inviteEditText)).setText("0812345678");
        sms.findViewById(R.id.inviteSendButton).performClick();
        Intent text = shadowOf(sms).getNextStartedActivity();
        assertEquals("smsto:0812345678", text.getDataString());
        // For SMS the invite text is in the sms_body extra, not EXTRA_TEXT.
        assertTrue(text.getStringExtra("sms_body").contains("bit.ly/example"));
    }
}
