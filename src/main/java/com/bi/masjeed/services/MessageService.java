/*
 * Sends Volley POST requests to read the inbox, to read messages exchanged with one user page by
 * page, and to send a text message to a user. Every method builds a StringRequest under
 * ServiceConstants.BASE_URL and sets a 60-second timeout with one retry. It adds the request
 * through a new ServiceManager and returns that manager's queue. Each request takes its X-API-Key
 * header from Authentication when it is sent. Responses reach the OnRequestCompleted delegate as
 * raw strings, and failures reach it as VolleyError.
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

import java.util.HashMap;
import java.util.Map;

public class MessageService {

    /**
     * This has the same path as USER_MESSAGE_ENDPOINT. The inbox call differs only in adding no
     * user, limit or offset segments after the trailing slash.
     */
    private static final String INBOX_ENDPOINT = "/api2/json/message/get/";
    private static final String USER_MESSAGE_ENDPOINT = "/api2/json/message/get/";
    private static final String SEND_MESSAGE_ENDPOINT = "/api2/json/message/send/";

    public static RequestQueue fetchMessageOfUser(final String userID, final int limit, final int offset, final Context context, final OnRequestCompleted requestDelegate) {

        // The user ID and paging values are appended unencoded. For example, userID "42", limit 10
        // and offset 0 give ".../message/get/42/10/0".
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + USER_MESSAGE_ENDPOINT + userID + "/" + limit + "/" + offset, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                requestDelegate.onRequestFail(error);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ServiceManager manager = new ServiceManager(context);
        manager.addToRequestQueue(requestObject);
        return manager.getRequestQueue();
    }

    public static RequestQueue sendMessageToUser(final String userID, final String message, final Context context, final OnRequestCompleted requestDelegate) {

        // Only the recipient goes in the URL; the message text travels in the POST body built by
        // getParams.
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + SEND_MESSAGE_ENDPOINT + userID, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                requestDelegate.onRequestFail(error);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("text", message);
                return params;
            }

        };

        // If the first attempt reaches the server but times out before the reply arrives, the
        // single retry posts the same text a second time.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ServiceManager manager = new ServiceManager(context);
        manager.addToRequestQueue(requestObject);
        return manager.getRequestQueue();
    }

    public static RequestQueue fetchInbox(final Context context, final OnRequestCompleted requestDelegate) {

        // The URL ends at the trailing slash of the shared get path, with no further segments.
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + INBOX_ENDPOINT, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                requestDelegate.onRequestFail(error);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built at send time from the stored user, like the header in the other requests
                // in this class.
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ServiceManager manager = new ServiceManager(context);
        manager.addToRequestQueue(requestObject);
        return manager.getRequestQueue();
    }
}
