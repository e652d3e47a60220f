/*
 * Sends a multipart POST or a GET on an AsyncTask and reports the outcome to a RequestWatcher.
 * makePostRequest and makeGetRequest store the URL and watcher in fields of the manager (and, for
 * POST, the headers), then start a task that reads them while it runs. A later call on the same
 * manager can therefore change the URL or watcher an earlier task uses. Each task buffers the
 * response in doInBackground; onPostExecute sends status 200 to onSuccess and any other result to
 * onFailed. The returned task can be aborted through its cancel method.
 */
package com.bi.masjeed.services.manualService;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A class that handles http requests for a given URL.
 */
public class ManualServiceManager {
    private String URL;
    private Map<String, String> headers;
    private RequestWatcher requestWatcher;
    /**
     * Connection timeout in milliseconds: 120000, i.e. two minutes. Only connecting is bounded.
     */
    public static final int TIMEOUT=120000;
    public static final int POST_REQUEST=0X18;
    public static final int GET_REQUEST=0X1b;

    public ManualServiceManager () {}

    /**
     * The body arrives as the single execute argument. The public httpPost field is set only once
     * doInBackground runs.
     */
    public class PostRequest extends AsyncTask<MultipartEntity, Integer, HttpResponse> {

      public  HttpPost httpPost;

        /**
         * httpPost is assigned in doInBackground; before the task has started running, the task
         * itself is cancelled.
         */
        public void cancel() {
            if (httpPost == null) {
                cancel(false);
                return;
            }
            synchronized (httpPost) {
                httpPost.abort();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected HttpResponse doInBackground(MultipartEntity... params) {

            httpPost = new HttpPost(URL);
            // headers must be non-null here; makePostRequest sets it from its argument.
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.addHeader(entry.getKey(),entry.getValue());
            }
            // A missing or null entity leaves the POST without a body.
            if(params.length>0){
                MultipartEntity param=params[0];
                if (param != null)
                    httpPost.setEntity(param);
            }

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    TIMEOUT);

            HttpClient mHttpClient = new DefaultHttpClient(httpParameters);

            try {
                HttpResponse res=mHttpClient.execute(httpPost);
                // The body is read here, off the UI thread, so onPostExecute reads it from memory.
                if (res.getEntity() != null)
                    res.setEntity(new BufferedHttpEntity(res.getEntity()));

                return res;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after any exception, including one caused by cancel aborting the request.
            return null;
        }
        @Override
        protected void onPostExecute(HttpResponse response) {
            // When execution threw, response is null and the watcher gets onFailed with status 0,
            // unless the request was cancelled. Only status 200 counts as success; every other
            // code, including other 2xx codes, goes to onFailed. The entity was buffered in
            // doInBackground.
            if(response!=null&&requestWatcher!=null){
                String r_response = getResponseString(response);
                int status_code=response.getStatusLine().getStatusCode();
                if(status_code==200){
                    requestWatcher.onSuccess(status_code,r_response);
                }
                else {
                    requestWatcher.onFailed(status_code,r_response);
                }

            }
            else if (requestWatcher != null && !httpPost.isAborted()) {
                requestWatcher.onFailed(0, "");
            }
        }
    }

    /**
     * execute takes two maps, read through HEADER_INDEX and PARAM_INDEX. Unlike PostRequest, this
     * task takes its headers from that argument, not from the headers field.
     */
    public class GetRequest extends AsyncTask<HashMap<String, String>, Integer, HttpResponse> {

        public HttpGet httpGet;

        /**
         * httpGet is assigned only once doInBackground runs. Aborting makes the execute call fail,
         * so doInBackground returns null, and because isAborted is then true, onPostExecute does
         * not call onFailed.
         */
        public void cancel() {
            synchronized (httpGet) {
                httpGet.abort();
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected HttpResponse doInBackground(HashMap<String, String>... params) {

            String completeURL = URL+"?";
            // params[1] holds the query parameters and params[0] the headers, matching the
            // argument order in makeGetRequest. Each pair is appended as name=value& and the last
            // character is then cut: {a=1, b=2} gives URL?a=1&b=2&, then URL?a=1&b=2. An empty map
            // leaves URL?, and the cut gives plain URL. Names and values are URL-encoded.
            for(Map.Entry<String, String> entry : params[PARAM_INDEX].entrySet()) {
                completeURL+=Uri.encode(entry.getKey())+"="+Uri.encode(entry.getValue())+"&";
            }
            completeURL=completeURL.substring(0,completeURL.length()-1);
            httpGet = new HttpGet(completeURL);


            for(Map.Entry<String, String> entry : params[HEADER_INDEX].entrySet()) {
                httpGet.addHeader(entry.getKey(),entry.getValue());
            }

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    TIMEOUT);

            // A new client for each request, with the two-minute connect timeout.
            HttpClient mHttpClient = new DefaultHttpClient(httpParameters);

            try {


                HttpResponse res=mHttpClient.execute(httpGet);
                if (res.getEntity() != null)
                    res.setEntity(new BufferedHttpEntity(res.getEntity()));

                return res;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(HttpResponse response) {
            // A null response means execution threw; the isAborted check separates a cancel from a
            // network failure.
            if(response!=null&&requestWatcher!=null){
                String r_response = getResponseString(response);
                int status_code=response.getStatusLine().getStatusCode();
                if(status_code==200){
                    requestWatcher.onSuccess(status_code,r_response);
                }
                else {
                    requestWatcher.onFailed(status_code,r_response);
                }

            }
            else if (requestWatcher != null && !httpGet.isAborted()) {
                requestWatcher.onFailed(0, "");
            }
        }
    }

    /**
     * Reads the whole buffered body as text in the platform default charset. Any exception, such
     * as a null entity when the response had no body, is caught and gives an empty string.
     */
    private String getResponseString(HttpResponse response) {

        String responseString="";
        response.getStatusLine();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            response.getEntity().writeTo(out);
            out.close();
            responseString = out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }
    /**
     * headers and params go to execute in that order, which matches HEADER_INDEX 0 and PARAM_INDEX
     * 1. Neither map may be null, since doInBackground iterates both. The headers field is left
     * untouched.
     */
    public GetRequest makeGetRequest(String URL,HashMap<String,String> headers, HashMap<String,String> params,RequestWatcher requestWatcher)
    {
        this.requestWatcher=requestWatcher;
        this.URL=URL;
        GetRequest getRequest=new GetRequest();
        getRequest.execute(headers,params);
        return getRequest;
    }
    /**
     * The multipart body is built here on the calling thread before the task starts. params must
     * be non-null, because getEntityForUpload iterates it.
     */
    public PostRequest makePostRequest(String URL, Map<String, String> headers, Map<String,String> params,File file, String file_name, RequestWatcher requestWatcher) {
        this.requestWatcher=requestWatcher;
        this.URL=URL;
        PostRequest postRequest=new PostRequest();
        this.headers = headers;
        postRequest.execute(getEntityForUpload(file,file_name,params));
        return postRequest;
    }

    /**
     * Adds the file under file_tag first when one is given, then one UTF-8 text part for each
     * entry in params. With a null file the entity holds only the text parts. An
     * UnsupportedEncodingException stops adding parts, and the entity is returned with the parts
     * added so far.
     */
    public static MultipartEntity getEntityForUpload(File file, String file_tag, Map<String,String> params){
        MultipartEntity mEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        if(file!=null) {
            mEntity.addPart(file_tag, new FileBody(file));
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet())
                mEntity.addPart(entry.getKey(),new StringBody(entry.getValue(), Charset.forName("UTF-8")));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mEntity;
    }


    /**
     * onSuccess and onFailed are called from onPostExecute, so they run on the UI thread.
     */
    public interface RequestWatcher{
        void onSuccess(int status,String response);
        void onFailed(int status,String response);
        void onProgress(int progress);
    }


    /**
     * Positions in the GetRequest execute arguments: headers first, query parameters second.
     */
    private static final int HEADER_INDEX=0;
    private static final int PARAM_INDEX=1;

}
