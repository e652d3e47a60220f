/*
 * Builds the app's mosque-related HTTP calls and hands each result back through an
 * OnRequestCompleted callback. Most methods share one pattern. Each forms a URL from
 * ServiceConstants.BASE_URL, an endpoint constant and any path values, and wraps it in a Volley
 * StringRequest whose headers come from Authentication when the request is sent. It then sets a
 * 60-second timeout with one retry and enqueues the request through a new ServiceManager, whose
 * queue it returns. Adding and editing a mosque differ: requestUpdateMosqueData packs fields and
 * an optional image into a multipart entity with getEntityForUpload and sends it through
 * RequestGetter, returning nothing.
 */
package com.bi.masjeed.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.services.betaService.OnRequestResultListener;
import com.bi.masjeed.services.betaService.RequestGetter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MosqueService {
    /**
     * Endpoint paths are appended to ServiceConstants.BASE_URL. Those ending in a slash expect an
     * id or paging values to follow directly, and those without one are used as they are. The all
     * and featured paths sit outside the /api2/json prefix the others share.
     */
    private final static String ALL_MOSQUE_ENDPOINT = "/masjid/all/";
    private final static String NEARBY_MOSQUE_ENDPOINT = "/api2/json/masjid/nearby";
    private final static String SEARCH_MOSQUE_ENDPOINT = "/api2/json/popular/masjid/";
    private final static String FOLLOWERD_MOSQUE_ENDPOINT = "/api2/json/masjid/following";
    private final static String MOSQUE_PROFILE_ENDPOINT = "/api2/json/masjid/get/";
    private final static String MOSQUE_FOLLOW_ENDPOINT = "/api2/json/masjid/follow/";
    private final static String MOSQUE_UNFOLLOW_ENDPOINT ="/api2/json/masjid/unfollow/";
    private final static String MOSQUE_REPORT_ENDPOINT = "/api2/json/masjid/report/";
    private final static String MOSQUE_EDIT_MOSQUE_ENDPOINT = "/api2/json/masjid/edit/";
    private final static String MOSQUE_TIMELINE_ENDPOINT = "/api2/json/timeline/masjid/";
    /**
     * The featured path fixes its trailing values at 10 and 0 in the string itself, so
     * fetchPopularMosque has no parameters to change them.
     */
    private final static String POPULAR_MOSQUE_ENDPOINT = "/masjid/featured/10/0";
    private final static String ADD_MOSQUE_ENDPOINT = "/api2/json/masjid/add";

    /**
     * Requests one mosque's timeline by id with nothing after the id. For example, id 42 gives
     * BASE_URL + /api2/json/timeline/masjid/42. fetchMosqueTimelineWithParams targets the same
     * endpoint with limit and offset added.
     */
    public static RequestQueue fetchMosqueTimeline(final String mosqueID, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_TIMELINE_ENDPOINT+mosqueID,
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


            // Volley asks for headers when it sends the request, so the authentication header is
            // read at send time rather than when this method runs.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

        };

        // 60000 ms is the first timeout and 1 the retry count. With Volley's default backoff
        // multiplier of 1, the retry's timeout grows to 120000 ms, so a call can take about three
        // minutes in all before onRequestFail runs. Every Volley method in this class repeats this
        // policy.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new ServiceManager is built for each call from the given context. The request goes
        // onto its queue, and that same queue is what the method returns.
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Same pattern as the timeline call, but against the profile endpoint. The response string
     * reaches the delegate unparsed.
     */
    public static RequestQueue fetchMosqueProfile(final String mosqueID, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_PROFILE_ENDPOINT+mosqueID,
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

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Follow and unfollow differ only in endpoint. Both POST with the mosque id in the path and no
     * getParams override, so no form body is sent.
     */
    public static RequestQueue followMosqueRequest(final String mosqueID, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_FOLLOW_ENDPOINT+mosqueID,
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

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }


    /**
     * Mirrors followMosqueRequest against the unfollow path, and reports success and failure to
     * the delegate the same way.
     */
    public static RequestQueue unfollowMosqueRequest(final String mosqueID, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_UNFOLLOW_ENDPOINT+mosqueID,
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

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }


    /**
     * Sends a mosque's fields and an optional image as one multipart POST to BASE_URL +
     * URL_ENDPOINT, for both the add and edit wrappers below. Unlike the Volley methods, it reads
     * headers at once and leaves the transfer to RequestGetter. Only status 200 counts as success.
     * Any other status shows an error on the activity through RequestErrorHandler and calls
     * onRequestFail with null, so delegates must accept a null VolleyError.
     */
    public static void requestUpdateMosqueData(final String URL_ENDPOINT, final Mosque mosque, final File imageData, final Activity activity, final OnRequestCompleted requestDelegate){
        final Map<String, String> params = new HashMap<>();
        List<File> fileArrayList = new ArrayList<>();


        // With a null mosque no text fields are added, and the entity carries at most the image
        // part.
        if(mosque != null){
            params.put("name",mosque.name);
            params.put("lat",mosque.latitude);
            params.put("lng",mosque.longitude);
            params.put("tentang",mosque.about);
            params.put("layanan",mosque.service);
            params.put("info",mosque.info);
            params.put("event",mosque.event);
            params.put("program",mosque.program);
        }

        Map<String,String> headers = Authentication.sharedAuthentication(activity).getAuthenticationHeader();

        // The image, when present, is sent under the part name image, ahead of the text fields.
        MultipartEntity entityForUpload = getEntityForUpload(imageData,"image",params);

        RequestGetter requestGetter = new RequestGetter(ServiceConstants.BASE_URL +URL_ENDPOINT,RequestGetter.POST_TYPE,
                headers,
                null,
                entityForUpload,
                activity,0);

        // Marks the call as a file request. The listener below has separate callbacks for string,
        // file and view results, and each one applies the same 200 check.
        requestGetter.setFileRequest(true);

        requestGetter.execute(new OnRequestResultListener() {
            @Override
            public void requestResultDataListener(String data, int statusCode, int requestCode) {
                // The check is exact, so a 201 or 204 response also takes the failure branch.
                if(statusCode == 200){
                    requestDelegate.onRequestSuccess(data);
                }else {
                    RequestErrorHandler.showErrorOfStatusCode(requestCode,activity);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public void fileRequestResultDataListener(File data, int statusCode, int requestCode) {
                if(statusCode == 200){

                    // On a file result the delegate gets the literal string success rather than
                    // the returned File, so callers have no response body on this path.
                    requestDelegate.onRequestSuccess("success");
                }else{
                    RequestErrorHandler.showErrorOfStatusCode(requestCode,activity);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public void requestResultViewListener(String data, int statusCode, int requestCode) {
                if(statusCode == 200){

                    requestDelegate.onRequestSuccess(data);
                }else{
                    RequestErrorHandler.showErrorOfStatusCode(statusCode,activity);
                    requestDelegate.onRequestFail(null);
                }
            }

            @Override
            public boolean isActive() {
                return true;
            }
        });
    }

    /**
     * Appends the mosque's id to the edit path; for example, id 7 gives /api2/json/masjid/edit/7.
     * The id is read here before requestUpdateMosqueData's null check, so the mosque must be
     * non-null.
     */
    public static void requestEditMosque(final Mosque mosque,  final File imageData, final Activity activity, final OnRequestCompleted completed) {
        requestUpdateMosqueData(MOSQUE_EDIT_MOSQUE_ENDPOINT + mosque.mosqueID,mosque,imageData,activity,completed);
    }

    /**
     * Adding posts to the fixed add path with no id. Otherwise it sends the same multipart upload
     * as editing.
     */
    public static void requestAddMosque(final Mosque mosque,  final File imageData, final Activity activity, final OnRequestCompleted completed) {
        requestUpdateMosqueData(ADD_MOSQUE_ENDPOINT,mosque,imageData,activity,completed);
    }

    /**
     * Builds a browser-compatible multipart body: the file part first when the file is non-null,
     * then one UTF-8 text part per map entry, in the unspecified order of the map. The values map
     * must be non-null, since its entries are iterated directly. If StringBody throws its declared
     * UnsupportedEncodingException, the trace is printed and the entity is returned with whatever
     * parts were already added.
     */
    public static MultipartEntity getEntityForUpload(final File file, final String dataName, final Map<String, String> values) {
        final MultipartEntity result = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            if (file != null)
                result.addPart(dataName, new FileBody(file));
            for (Map.Entry<String, String> entry : values.entrySet()) {
                result.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
            }
        } catch (final UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Reports a mosque with the message in the form body as field alasan. Because getParams is
     * overridden on a POST, Volley sends the body form-url-encoded.
     */
    public static RequestQueue requestReportMosque(final String mosqueID, final String message, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_REPORT_ENDPOINT+mosqueID,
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

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("alasan",message);
                return params;
            }
        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }


    /**
     * The only GET in this class. It sends no body and uses the fixed featured path.
     */
    public static RequestQueue fetchPopularMosque(final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.GET, ServiceConstants.BASE_URL +POPULAR_MOSQUE_ENDPOINT,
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
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Sends no id and no body; only the fixed path and the authentication headers go with this
     * POST.
     */
    public static RequestQueue fetchFollowedMosque(final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +FOLLOWERD_MOSQUE_ENDPOINT,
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
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Puts id, limit and offset into the path as given. For example, id 42, limit 10 and offset 20
     * give /api2/json/timeline/masjid/42/10/20, and negative numbers would appear in the path
     * unchanged.
     */
    public static RequestQueue fetchMosqueTimelineWithParams(final String mosqueID, final int limit,final int offset, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +MOSQUE_TIMELINE_ENDPOINT+mosqueID+"/"+limit+"/"+offset,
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

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Limit and offset go in the path and the text in a search query parameter. For example, limit
     * 10, offset 0 and "al noor" give /api2/json/popular/masjid/10/0?search=al%20noor.
     */
    public static RequestQueue searchMosque(final String queryText,final int limit, final int offset,  final Context context, final OnRequestCompleted requestDelegate){
        // the search text is encoded so it cannot alter the query string
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +SEARCH_MOSQUE_ENDPOINT+limit+"/"+offset+"?search="+Uri.encode(queryText),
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
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }


    /**
     * Sends the coordinates in the form body as lat and lng, with the map built once before the
     * request. Appending to an empty string uses Double's text form, so -6.2 becomes "-6.2".
     */
    public static RequestQueue fetchNearbyMosque(final double latitude, final double longitude,final Context context, final OnRequestCompleted requestDelegate){

        final Map<String, String> params = new HashMap<>();
        params.put("lat",latitude+"");
        params.put("lng",longitude+"");

        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +NEARBY_MOSQUE_ENDPOINT,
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
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }

        };

        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

    /**
     * Puts paging values in the path and coordinates in the form body; limit 20 and offset 40 give
     * /masjid/all/20/40. getParams builds a fresh map from the same captured doubles each time it
     * is called, so a retry sends identical values.
     */
    public static RequestQueue fetchAllMosque( final double latitude, final double longitude, final int limit, final int offset, final Context context, final OnRequestCompleted requestDelegate){
        StringRequest requestObject = new StringRequest(Request.Method.POST, ServiceConstants.BASE_URL +ALL_MOSQUE_ENDPOINT+limit+"/"+offset,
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
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("lat",String.valueOf(latitude));
                params.put("lng",String.valueOf(longitude));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Authentication.sharedAuthentication(context).getAuthenticationHeader();
            }
        };
        requestObject.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.addToRequestQueue(requestObject);

        return serviceManager.getRequestQueue();
    }

}
