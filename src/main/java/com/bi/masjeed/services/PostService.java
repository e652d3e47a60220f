/*
 * Builds and sends the post-related server calls: creating, editing, deleting and reporting posts,
 * liking and unliking them, and fetching and adding comments. Create and edit go as multipart
 * uploads through ManualServiceManager and return its PostRequest. The other six methods each
 * build a Volley StringRequest with an authentication header, one shared retry policy and a fresh
 * ServiceManager, and return that manager's RequestQueue. The response string or the VolleyError
 * reaches the caller only through the OnRequestCompleted delegate.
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
import com.bi.masjeed.services.manualService.ManualServiceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PostService{

    /**
     * Values for the "type" form field of a post, kept as strings because the parameter map holds
     * only strings.
     */
    public static final String POST_TYPE_TEXT = "0";
    public static final String POST_TYPE_IMAGE = "1";
    public static final String POST_TYPE_VIDEO = "2";

    /**
     * Paths appended to BASE_URL. Several share "/api2/json/post/" and differ only after the post
     * ID: post "42" gives ".../post/42" to edit, ".../post/42/del" to delete and
     * ".../post/42/report/" to report.
     */
    private static final String NEW_POST_ENDPOINT = "/api2/json/post";
    private static final String POST_COMMENT_ENDPOINT = "/api2/json/comment/";
    private static final String GET_COMMENT_ENDPOINT = "/api2/json/getcomment/";
    private static final String LIKE_POST_ENDPOINT = "/api2/json/like/";
    private static final String UNLIKE_POST_ENDPOINT = "/api2/json/unlike/";
    private static final String DELETE_POST_PREFIX_ENDPOINT = "/api2/json/post/";
    private static final String DELETE_POST_POSTFIX_ENDPOINT = "/del";
    private static final String EDIT_POST_ENDPOINT = "/api2/json/post/";
    private static final String REPORT_POST_PREFIX_ENDPOINT = "/api2/json/post/";
    private static final String REPORT_POST_POSTFIX_ENDPOINT = "/report/";

    /**
     * Sends text, type and masjid as form fields and hands file over under the part name
     * "attachment". Results arrive through ManualServiceManager's RequestWatcher, not through
     * OnRequestCompleted.
     */
    public static ManualServiceManager.PostRequest requestNewPost(String postDescription ,File file,String mosqueID,String postType,Activity context,ManualServiceManager.RequestWatcher requestDelegate){

        Map<String,String> params = new HashMap<>();
        params.put("text",postDescription);
        params.put("type",postType);
        params.put("masjid",mosqueID);

        // The header is read once here, at call time, unlike the Volley methods below, which read
        // it when the request is dispatched.
        Map<String,String> header = Authentication.sharedAuthentication(context).getAuthenticationHeader();

        ManualServiceManager manualServiceManager = new ManualServiceManager();
        return manualServiceManager.makePostRequest(ServiceConstants.BASE_URL+NEW_POST_ENDPOINT,header,params,file,"attachment",requestDelegate);
    }

    /**
     * Sends a GET to GET_COMMENT_ENDPOINT plus postID, appended as given without encoding, so "42"
     * gives BASE_URL + "/api2/json/getcomment/42". The raw response string goes to
     * onRequestSuccess unparsed.
     */
    public static RequestQueue fetchCommentOfPost(String postID,final Context context, final OnRequestCompleted requestDelegate) {

        StringRequest requestObject = new StringRequest(Request.Method.GET,ServiceConstants.BASE_URL+GET_COMMENT_ENDPOINT+postID, new Response.Listener<String> () {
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

            // Volley calls this on each attempt, the retry included, so the header reflects the
            // authentication state at send time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }
        };

        // The first timeout is 60000 ms, with one retry and a backoff multiplier of 1. Volley adds
        // timeout × multiplier on retry, so the retry waits 120000 ms and an unresponsive server
        // can take about 180 s to reach onRequestFail.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Sends message as the form field "text" in a POST to POST_COMMENT_ENDPOINT plus postID.
     */
    public static RequestQueue requestCommentPost(String postID,final String message, final Context context, final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.POST,ServiceConstants.BASE_URL+POST_COMMENT_ENDPOINT+postID, new Response.Listener<String> () {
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

            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("text",message);
                return params;
            }
        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Sends a GET with no body, so the post ID in the path and the header make up the whole
     * request.
     */
    public static RequestQueue requestLikePost(String postID,final Context context,final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.GET,ServiceConstants.BASE_URL+LIKE_POST_ENDPOINT+postID, new Response.Listener<String> () {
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
     * Differs from requestLikePost only in the path. Nothing here tracks whether a post is already
     * liked, so two calls send two requests.
     */
    public static RequestQueue requestUnlikePost(String postID,final Context context,final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.GET,ServiceConstants.BASE_URL+UNLIKE_POST_ENDPOINT+postID, new Response.Listener<String> () {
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
     * The post ID goes between the prefix and "/del", so "42" gives BASE_URL +
     * "/api2/json/post/42/del".
     */
    public static RequestQueue requestDeletePost(String postID,final Context context,final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.GET,ServiceConstants.BASE_URL+DELETE_POST_PREFIX_ENDPOINT+postID+DELETE_POST_POSTFIX_ENDPOINT, new Response.Listener<String> () {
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
     * Uploads the same way as requestNewPost, but to EDIT_POST_ENDPOINT plus postID, and
     * isPictureEdited decides what happens to the attachment.
     */
    public static ManualServiceManager.PostRequest requestEditPost(String postID,String postDescription ,File file,boolean isPictureEdited,String mosqueID,String postType,Activity context,ManualServiceManager.RequestWatcher requestDelegate){

        Map<String,String> params = new HashMap<>();
        params.put("text",postDescription);
        params.put("type",postType);
        params.put("masjid",mosqueID);

        // There are three cases. Edited with no file sends an empty "attachment" form field.
        // Edited with a file passes that file on as "attachment". Not edited nulls file, so no
        // file reaches makePostRequest.
        if(isPictureEdited && file == null){
            params.put("attachment","");
        }
        else if(!isPictureEdited) {
            file = null;
        }

        Map<String,String> header = Authentication.sharedAuthentication(context).getAuthenticationHeader();

        ManualServiceManager manualServiceManager = new ManualServiceManager();
        return manualServiceManager.makePostRequest(ServiceConstants.BASE_URL+EDIT_POST_ENDPOINT+postID,header,params,file,"attachment",requestDelegate);
    }

    /**
     * Sends the reason in message as the form field "alasan" in a POST to ".../post/" + postID +
     * "/report/".
     */
    public static RequestQueue requestReportPost(String postID,final String message, final Context context, final OnRequestCompleted requestDelegate){

        StringRequest requestObject = new StringRequest(Request.Method.POST,ServiceConstants.BASE_URL+REPORT_POST_PREFIX_ENDPOINT+postID+REPORT_POST_POSTFIX_ENDPOINT, new Response.Listener<String> () {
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

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("alasan",message);
                return params;
            }
        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1, 1));
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

}
