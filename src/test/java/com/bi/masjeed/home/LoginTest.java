/*
 * Drives LoginActivity under Robolectric through its splash and the ways it can leave it. A user
 * already signed in goes to CurrentUserProfileActivity. A first sign-in with a Google account on
 * the device goes to MosqueSuggestionActivity. With no account, sign-in goes through the account
 * chooser, and a connection failure is fed in directly. Every test except the failure case builds
 * the activity through splash(), so it sees the state one second after setup. Sign-in state is
 * read back through User.getSharedUser.
 */
package com.bi.masjeed.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bi.masjeed.AppTestSupport;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.login.LoginActivity;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueSuggestion.MosqueSuggestionActivity;

import org.junit.Test;
import com.google.android.gms.common.ConnectionResult;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, a returning user, and the first sign-in. */
public class LoginTest extends AppTestSupport {

    /**
     * Builds and sets up the activity and checks that nothing has started while the progress bar
     * shows. Only then does it advance the main looper one second, so any navigation a caller sees
     * comes after that delay.
     */
    private LoginActivity splash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loadingProgressBar).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return login;
    }

    @Test
    public void returningUserGoesFromSplashToHome() {
        // The user is signed in before the activity is built, so the splash sees an existing user
        // and goes straight to home.
        signIn("ali@example.com", "Ali");
        LoginActivity login = splash();
        assertEquals(CurrentUserProfileActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself after starting the next screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void firstSignInSavesTheUserAndOpensSuggestions() {
        addGoogleAccount("budi@example.com");
        LoginActivity login = splash();
        // Unlike the returning-user case, the next screen here starts only after sign-in work that
        // is still running when splash() returns, hence the wait.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MosqueSuggestionActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        User saved = User.getSharedUser(login);
        assertEquals("budi@example.com", saved.userName);
        assertEquals("budi", saved.nickName);
        // The push token reached the server: a message to the new user is pushed to this device.
        User other = otherUser("cici@example.com", "Cici");
        // Without the push token on the server, takePushes for this device's token would return
        // nothing, so a count of 1 ties the token to the saved user.
        api("POST", "/api2/json/message/send/" + saved.idUser, other.token, "text", "salam");
        assertEquals(1, server.takePushes(pushToken()).size());
    }

    @Test
    public void withoutGoogleAccountTheChooserOpensAndTheChosenAccountSignsIn() {
        LoginActivity login = splash();
        // With no account on the device, sign-in goes through an intent-sender request whose
        // intent is the system account chooser, limited to the com.google type.
        waitFor(() -> shadowOf(login).getLastIntentSenderRequest() != null);
        assertEquals(0, shadowOf(login).getLastIntentSenderRequest().requestCode); // RC_SIGN_IN
        Intent chooser = next(login);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        assertArrayEquals(new String[]{"com.google"}, chooser.getStringArrayExtra("allowableAccountTypes"));
        // Until the chooser returns, no user is saved as logged in.
        assertFalse(User.getSharedUser(login).isLoggedIn());

        // The account is added before the chooser result is delivered, so the resumed sign-in
        // finds it and saves it as the user.
        addGoogleAccount("dewi@example.com");
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MosqueSuggestionActivity.class.getName(), started(login));
        assertEquals("dewi@example.com", User.getSharedUser(login).userName);
    }

    @Test
    public void signInFailureThatNothingResolvesSaysSoAndLeavesTheSplash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The failure carries nothing to resolve it, so the activity shows the connection-error
        // toast and finishes rather than staying on the splash.
        login.onConnectionFailed(new ConnectionResult(null));
        assertEquals("0: Failed to connect to server", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
