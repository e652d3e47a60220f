/*
 * Turns a failed Volley request into a short toast. Errors with no HTTP response, and any status
 * other than 400, 401 or 500, get the generic message. 400 and 500 each get their own message, and
 * 401 also signs the user out and opens the login screen.
 */
package com.bi.masjeed.helper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bi.masjeed.login.LoginActivity;
import com.bi.masjeed.models.User;

public class RequestErrorHandler {

    private static final int ERROR_CODE_BAD_ACCESS = 400;
    private static final int ERROR_CODE_SERVER_ERROR = 500;
    private static final int ERROR_CODE_UNAUTHORIZE = 401;

    public static void showErrorWithVolleyError(VolleyError error, Activity activity){

        // Volley gives no networkResponse for failures such as timeouts or no connection, so these
        // cannot be told apart by status.
        if(error == null || error.networkResponse == null){

            RequestErrorHandler.showGeneralErrorCode(activity);
        }else{
            RequestErrorHandler.showErrorOfStatusCode(error.networkResponse.statusCode, activity);
        }
    }

    public static void showErrorOfStatusCode(int errorCode, Activity activity){

        if(errorCode == ERROR_CODE_BAD_ACCESS){

            Toast.makeText(activity, "400: Failed to connect to server", Toast.LENGTH_SHORT).show();
        }else if(errorCode == ERROR_CODE_SERVER_ERROR){

            Toast.makeText(activity, "500: Failed to connect to server", Toast.LENGTH_SHORT).show();
        }else if(errorCode == ERROR_CODE_UNAUTHORIZE){

            Toast.makeText(activity, "401: Authentication failure, new authentication process will be performed", Toast.LENGTH_SHORT).show();

            // The toast is shown first, then the user is signed out.
            logoutAndLaunchLogin(activity);

        }else {
            // Any other status, such as 404 or 503, gets the generic message.
            RequestErrorHandler.showGeneralErrorCode(activity);
        }
    }

    private static void showGeneralErrorCode(Activity activity){

        Toast.makeText(activity, "0: Failed to connect to server", Toast.LENGTH_SHORT).show();
    }


    /***************************************/
    /*   LOG OUT ON ERROR
    /***************************************/
    private static void logoutAndLaunchLogin(Activity activity){

        // The stored user is deleted, login is started and the current screen is finished, so Back
        // does not return to it.
        User user = User.getSharedUser(activity);
        user.deleteUser(activity);

        Intent loginIntent = new Intent(activity,LoginActivity.class);
        activity.startActivity(loginIntent);
        activity.finish();
    }
}
