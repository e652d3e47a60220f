/*
 * Fetches the notification feed and passes the raw response string, or the Volley error, to an
 * OnRequestCompleted delegate. It follows the same pattern as the mosque calls: a POST with no
 * body, headers read from Authentication when the request is sent, a 60-second timeout with one
 * retry, and a new ServiceManager whose queue is returned.
 */
package com.bi.masjeed.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class NotificationService {
    private final static String NOTIFICATION_ENDPOINT = "/api2/json/notification";
    public static RequestQueue fetchNotification(final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +NOTIFICATION_ENDPOINT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // response
                        requestDelegate.onRequestSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Failure Callback
                        requestDelegate.onRequestFail(error);
                    }
                }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

        };
        // One retry means at most two attempts; with the default backoff of 1, the second waits up
        // to 120000 ms before onRequestFail runs.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }
}
