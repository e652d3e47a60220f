/*
 * Checks whether Google Play services can be used and fetches a GCM registration token off the
 * main thread. The token reaches the caller only through the OnGCMIdFetched callback, which runs
 * from onPostExecute on the UI thread. registerInBackground does not check availability itself, so
 * callers run checkPlayServices first when they need that check.
 */
package com.bi.masjeed.services;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMService {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only for SUCCESS. A recoverable error shows Google's resolution dialog, whose
     * outcome comes back to the activity under request code 9000. Any other error finishes the
     * activity. Both failure paths return false.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode= GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode!= ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,activity,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GCM", "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public interface OnGCMIdFetched {
        public void onCGMIdFectched(String gcmId);
    }

    public static void registerInBackground(final Context context, final OnGCMIdFetched onGCMIdFectchedDelegate) {
        new AsyncTask<Void, Void, String>() {
            GoogleCloudMessaging gcm;
            String regid;
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // getToken does blocking network work, which is why it runs inside
                    // doInBackground and not on the UI thread.
                    regid = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    msg = "Device registered, registration ID=" + regid;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.i("GCM", msg);
                    // On error the registration is not retried here.
                }
                // After an IOException regid is still null, so the delegate is called with null
                // and must handle that case.
                return regid;
            }

            @Override
            protected void onPostExecute(String s) {
                // Uses the regid field rather than the parameter s; both hold the same value,
                // because doInBackground returns regid.
                onGCMIdFectchedDelegate.onCGMIdFectched(regid);
            }
        }.execute(null,null,null);
    }

}
