/*
 * Sends user-account calls: email login, profile edit with an avatar upload, and two paged
 * timeline fetches. Login and the timelines are Volley StringRequests that report to an
 * OnRequestCompleted delegate and return the RequestQueue of a new ServiceManager. Only the
 * timelines attach the authentication header. Profile editing builds a multipart entity through
 * MosqueService, runs it with RequestGetter and turns the status code into the same success or
 * failure callbacks.
 */
package com.bi.masjeed.services;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.User;
import com.bi.masjeed.services.betaService.OnRequestResultListener;
import com.bi.masjeed.services.betaService.RequestGetter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

public class UserService {

    private static final String LOGIN_ENDPOINT = "/api2/json/login";
    private static final String EDIT_PROFILE_ENDPOINT = "/api2/json/profile/edit";
    private static final String PRIVATE_TIMELINE_ENDPOINT = "/api2/json/timeline/user/";
    private static final String USER_TIME_LINE_ENDPOINT = "/api2/json/timeline/follows/";

    /**
     * POSTs email as "user", profileName as "nickname" and gcmKey as "gcm_key". With no getHeaders
     * override, no authentication header is attached, and the reply string goes to
     * onRequestSuccess untouched.
     */
    public static RequestQueue loginWithEmail(final String email,final String profileName,final String gcmKey,final Context context, final OnRequestCompleted requestDelegate) {

        StringRequest requestObject = new StringRequest(Request.Method.POST,ServiceConstants.BASE_URL+LOGIN_ENDPOINT, new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestDelegate.onRequestFail(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("user",email);
                params.put("nickname",profileName);
                params.put("gcm_key",gcmKey);
                return params;
            }
        };

        // One retry, timing out at 60 s and then at 120 s.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Sends nickname and email with file under the part name "avatar". A null profile builds the
     * entity from an empty map. The method returns nothing, so the outcome reaches requestDelegate
     * only through the listener below. On failure onRequestFail receives null rather than a
     * VolleyError, so delegates must accept null.
     */
    public static void requestEditProfile(User profile, final File file, final Activity context, final OnRequestCompleted requestDelegate) {

        Map<String,String> params = new HashMap<>();
        if (profile != null){
            params.put("nickname",profile.nickName);
            params.put("email",profile.email);
        }

        Map<String,String> header = Authentication.sharedAuthentication(context).getAuthenticationHeader();

        MultipartEntity entityForUpload = MosqueService.getEntityForUpload(file,"avatar",params);
        // last argument is the request code
        RequestGetter requestGetter = new RequestGetter(ServiceConstants.BASE_URL+EDIT_PROFILE_ENDPOINT, RequestGetter.POST_TYPE, header, null,entityForUpload, context, 0);
        // All three result methods below apply the same 200 rule, so whichever one RequestGetter
        // calls for a file request, the delegate sees the same outcome.
        requestGetter.setFileRequest(true);
        requestGetter.execute(new OnRequestResultListener() {
            @Override
            public void requestResultDataListener(String result, int statusCode,int requesCode) {
                // Only 200 counts as success, and any other code, 201 included, shows an error and
                // fails.
                if(statusCode==200){
                    requestDelegate.onRequestSuccess(result);
                }
                else{
                    // The error for that code is shown through context before the delegate fails.
                    RequestErrorHandler.showErrorOfStatusCode(statusCode,context);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public void requestResultViewListener(String result, int statusCode,int requesCode) {
                if(statusCode==200){
                    requestDelegate.onRequestSuccess(result);
                }
                else{
                    RequestErrorHandler.showErrorOfStatusCode(statusCode,context);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public void fileRequestResultDataListener(File result, int statusCode,int requesCode) {
                if(statusCode==200){
                    // The File result is dropped, and the delegate gets the fixed string "success"
                    // instead of a body.
                    requestDelegate.onRequestSuccess("success");
                }
                else{
                    RequestErrorHandler.showErrorOfStatusCode(statusCode,context);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public boolean isActive() {
                // Returns true on every call without consulting context.
                return true;
            }
        });
    }

    /**
     * Puts the paging values in the path: userID "7", limitCount 10 and offset 20 give BASE_URL +
     * "/api2/json/timeline/follows/7/10/20". The request is a POST with no getParams override, so
     * Volley sends no body.
     */
    public static RequestQueue fetchUserTimeline(String userID,int limitCount,int offset, final Context context, final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.POST,ServiceConstants.BASE_URL+USER_TIME_LINE_ENDPOINT+userID+"/"+limitCount+"/"+offset, new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener() {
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
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Same shape as fetchUserTimeline, against PRIVATE_TIMELINE_ENDPOINT, giving BASE_URL +
     * "/api2/json/timeline/user/7/10/20" for the same values. Zero or negative numbers go into the
     * path unchecked.
     */
    public static RequestQueue fetchPrivateTimeline(String userID,int limitCount,int offset, final Context context, final OnRequestCompleted requestDelegate) {

        StringRequest requestObject = new StringRequest(Request.Method.POST,ServiceConstants.BASE_URL+PRIVATE_TIMELINE_ENDPOINT+userID+"/"+limitCount+"/"+offset, new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                requestDelegate.onRequestSuccess(response);
            }
        }, new Response.ErrorListener() {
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
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

}
