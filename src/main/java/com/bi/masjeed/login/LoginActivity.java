/*
 * Acts as a splash screen that, after a one-second delay, either opens the stored user's profile
 * or signs in through Google Play services. Sign-in runs connect, then onConnectionFailed (which
 * may launch a resolution flow), then onActivityResult, which connects again, then onConnected.
 * onConnected reads the account email and display name, waits for a GCM id and posts all three to
 * the login service. A successful login saves the returned user and opens mosque suggestions, and
 * a failed one shows an error. The activity finishes itself after a stored login, after either
 * login result, and when a connection failure has no resolution.
 */
package com.bi.masjeed.login;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.currentUser.CurrentUserProfileActivity;
import com.bi.masjeed.helper.BitmapHelper;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.mosqueSuggestion.MosqueSuggestionActivity;
import com.bi.masjeed.services.GCMService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.UserService;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;

public class LoginActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Track whether the sign-in flow is currently in progress.
     */
    private static boolean loginIntentInProgress = false;

    /**
     * Milliseconds the splash stays up before the stored login is checked.
     */
    private static int SPLASH_DISPLAY_LENGTH = 1000;

    private GoogleApiClient googleApiClient;
    /**
     * Display name from the Google+ profile. It stays null when no current person is available,
     * and it is read only when the GCM callback fires.
     */
    private String profileName;
    private ProgressBarCircularIndeterminate progressBar;

    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Built here but connected only from loginUsingGoogle, so a user who is already logged in
        // never connects to Google Play services.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.loadingProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate();
        BitmapHelper.cleanCache(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkExistingLogin();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * A stored login skips Google sign-in entirely, and finish() keeps the splash off the back
     * stack.
     */
    private void checkExistingLogin() {
        User user = User.getSharedUser(this);
        if (user.isLoggedIn()) {
            launchCurrentUserProfile();
            finish();
        } else {
            loginUsingGoogle();
        }
    }

    private void launchCurrentUserProfile() {
        Intent currentUserProfile = new Intent(this, CurrentUserProfileActivity.class);
        startActivity(currentUserProfile);
    }

    private void loginUsingGoogle() {
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        progressBar.clearAnimation();
        // The Plus account name is what gets sent as the login email.
        final String email = Plus.AccountApi.getAccountName(googleApiClient);
        // When getCurrentPerson returns null, profileName is left unchanged, which is null on a
        // fresh activity.
        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null){
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            profileName = currentPerson.getDisplayName();
        }

        // Login waits for the GCM id, so the server receives it together with the email and name.
        GCMService.registerInBackground(this, new GCMService.OnGCMIdFetched() {
            @Override
            public void onCGMIdFectched(String gcmId) {
                loginWithEmail(email, profileName, gcmId);
            }
        });

    }


    private void loginWithEmail(String email, String name, String gcmKey) {
        UserService.loginWithEmail(email, name, gcmKey, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // The response is parsed as a User and saved before the next screen starts.
                User user = new Gson().fromJson(response, User.class);
                user.saveUserInformationWithContext(LoginActivity.this);
                launchMosqueSuggestion();
                finish();
            }

            @Override
            public void onRequestFail(VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, LoginActivity.this);
                finish();
            }
        });
    }

    private void launchMosqueProfile() {
        Intent mosqueProfileIntent = new Intent(this, MosqueProfileActivity.class);
        startActivity(mosqueProfileIntent);
    }

    private void launchMosqueSuggestion() {
        Intent mosqueSuggestionIntent = new Intent(this, MosqueSuggestionActivity.class);
        startActivity(mosqueSuggestionIntent);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!loginIntentInProgress) {
            if (result.hasResolution()) {
                try {
                    loginIntentInProgress = true;
                    // RC_SIGN_IN lets onActivityResult pick out this request's result.
                    startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    loginIntentInProgress = false;
                    googleApiClient.connect();
                }
            } else {
                // Nothing can resolve it: say so and leave the splash, as a failed login does.
                RequestErrorHandler.showErrorWithVolleyError(null, this);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Any response code, including a cancelled resolution, clears the flag and retries the
        // connection. The isConnecting check avoids a second connect while one is pending.
        if (requestCode == RC_SIGN_IN) {
            loginIntentInProgress = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reopened, and onConnected then runs the login again.
        googleApiClient.connect();
    }


}
