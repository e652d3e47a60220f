/*
 * Builds Volley POST requests for the popular hashtag list and for a hashtag's timeline, with or
 * without paging. Each method follows the same steps. It builds a StringRequest under
 * ServiceConstants.BASE_URL and attaches the X-API-Key header from Authentication when the request
 * is sent. It sets a 60-second timeout with one retry, then enqueues the request through a new
 * ServiceManager and returns that manager's queue. Raw response strings go to
 * OnRequestCompleted.onRequestSuccess, and Volley errors go to onRequestFail.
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

public class HashtagService {

    private static final String POPULAR_HASHTAG_ENDPOINT = "/api2/json/popular/tag";
    private static final String TIMELINE_HASHTAG_ENDPOINT = "/api2/json/timeline/tag/";

    public static RequestQueue fetchPopularHashtag(final Context context, final OnRequestCompleted requestDelegate) {

        // The request has no body; the server is selected by the fixed path alone.
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + POPULAR_HASHTAG_ENDPOINT, new Response.Listener<String>(){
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
                // Volley asks for headers when it performs the request, so a retry also rebuilds
                // the header from the user's current token.
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }
        };

        // The timeout starts at 60000 ms with one retry. Volley then grows it by the backoff
        // multiplier; with the default of 1, the second attempt waits 60000 + 60000 × 1 = 120000
        // ms.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ServiceManager manager = new ServiceManager(context);
        manager.addToRequestQueue(requestObject);
        // Returning the queue lets the caller keep hold of it, for example to cancel pending
        // requests.
        return manager.getRequestQueue();
    }

    public static RequestQueue fetchHashtagTimeline(final String hashtag, final Context context, final OnRequestCompleted requestDelegate) {

        // The hashtag is appended unencoded, so it must already be a valid path segment. For
        // example, "eid" gives BASE_URL + "/api2/json/timeline/tag/eid".
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + TIMELINE_HASHTAG_ENDPOINT + hashtag, new Response.Listener<String>(){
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

    public static RequestQueue fetchHashtagTimelineWithParams(final String hashtag, final int limit, final int offset, final Context context, final OnRequestCompleted requestDelegate) {

        // Paging values are written as plain decimal segments. For example, hashtag "eid" with
        // limit 20 and offset 40 gives ".../timeline/tag/eid/20/40".
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL + TIMELINE_HASHTAG_ENDPOINT + hashtag + "/" + limit + "/" + offset, new Response.Listener<String>(){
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
}
