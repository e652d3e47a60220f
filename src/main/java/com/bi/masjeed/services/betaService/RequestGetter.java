/*
 * Runs an HTTP POST, an HTTP GET or an asset read on an AsyncTask and hands the result to an
 * OnRequestResultListener on the UI thread. The constructors store the URL, request type, headers
 * and either form parameters or a multipart body. execute starts a LoadListViewTask whose
 * doInBackground picks the path by request type. The POST and GET helpers share the task's
 * HttpClient, response and statusLine fields, and the readers set statusLine from the response, or
 * to NO_RESPONSE on failure, before onPostExecute turns it into a status code. A GET saves its
 * body to a cache file instead of a string when setFileRequest(true) was called before execute.
 */
package com.bi.masjeed.services.betaService;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RequestGetter {
    /**
     * Values for requestType, which doInBackground switches on; any other value leaves the result
     * empty with status 200.
     */
    public static final int POST_TYPE = 1;
    public static final int GET_TYPE = 2;
    public static final int ASSETS_TYPE = 3;
    /**
     * Connection timeout in milliseconds: 20 * 1000 = 20000, i.e. 20 seconds. doInBackground sets
     * no socket timeout, so only connecting is bounded.
     */
    public static final int TIMEOUT=20*1000;
    /**
     * Status reported when no response arrived, as after a network error or timeout.
     */
    private static final StatusLine NO_RESPONSE = new BasicStatusLine(HttpVersion.HTTP_1_1, 0, "No response");
    /**
     * Passed back unchanged to the listener so a caller can tell requests apart; stays 0 when the
     * five-argument constructor is used.
     */
    private int requestCode;
    String urlRequest;
    private int requestType;
    List<NameValuePair> params;
    Map<String, String> headerParams;
    Context context;
    private boolean isShowLoadingDialog;
    OnRequestResultListener onRequestResult;
    /**
     * Read only on the GET path; POST and asset requests ignore it.
     */
    private boolean isFileRequest;
    /**
     * Set only when getResponseFile returns; a non-null value makes onPostExecute call the file
     * callback instead of the view callback.
     */
    private File responseFile;
    /**
     * Sent as the POST body only when params is null, which the multipart constructor ensures by
     * passing null params.
     */
    MultipartEntity multipartEntity;

    public void setFileRequest(boolean isFileRequest) {
        this.isFileRequest = isFileRequest;
    }

    public RequestGetter(String urlRequest, int requestType, Map<String, String> headerParams,
                         List<NameValuePair> params, Context context
    ) {
        this.urlRequest = urlRequest;
        this.requestType = requestType;
        this.headerParams = headerParams;
        this.params = params;
        this.context = context;
       isShowLoadingDialog=true;
    }
    public RequestGetter(String urlRequest, int requestType, Map<String, String> headerParams,
                         List<NameValuePair> params, Context context, int requestCode) {
        this(urlRequest,requestType,headerParams,params,context);
        this.requestCode=requestCode;
    }
    public RequestGetter(String urlRequest, int requestType, Map<String, String> headerParams,
                         List<NameValuePair> params,MultipartEntity multipartEntity, Context context, int requestCode) {
        // The params argument is not stored; null goes on instead so that postRequest sends
        // multipartEntity rather than a form body.
        this(urlRequest,requestType,headerParams,null,context,requestCode);
        this.multipartEntity=multipartEntity;
    }

    public void showLoadingDialog(boolean is_show) {
        this.isShowLoadingDialog = is_show;
    }

    /**
     * Each call starts a new task and replaces the listener. AsyncTask.execute has to be called on
     * the UI thread, and onPostExecute calls back on it.
     */
    public void execute(OnRequestResultListener resultListener) {
        this.onRequestResult = resultListener;
        LoadListViewTask task = new LoadListViewTask();
        task.execute();

    }

    /**
     * Its fields carry the client, the last response and the status line between the helper
     * methods of one run.
     */
    private class LoadListViewTask extends AsyncTask<Integer, Integer, String> {

        private HttpClient httpClient;
        private HttpResponse response;
        private StatusLine statusLine;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isShowLoadingDialog)
            {
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            // A new client for each run, with the 20-second connect timeout; postRequest and
            // getRequest reach it through the httpClient field.
            HttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            httpClient = new DefaultHttpClient(httpParameters);
            String responseString = "";
            switch (requestType) {

                case POST_TYPE:
                    responseString = postRequest();
                    break;

                case GET_TYPE:
                    responseString = getRequest();
                    break;
                case ASSETS_TYPE:

                    // readLine strips line endings and nothing adds them back, so an asset holding
                    // "a\nb" yields "ab". On a read error the text read so far is kept, and
                    // statusLine stays null, so the listener still gets status 200.
                    StringBuilder builder = new StringBuilder();
                    BufferedReader in = null;
                    try {

                        // For this type urlRequest is a path inside the app's assets, not a URL.
                        InputStream inputStream = context.getAssets().open(urlRequest);
                        in = new BufferedReader(
                                new InputStreamReader(inputStream));
                        String line = "";
                        while ((line = in.readLine()) != null) {
                            builder.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // in is still null when open failed, so there is nothing to close.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    responseString = builder.toString();
                    break;

            }
            int status=200;
            if (statusLine != null) {
                status=statusLine.getStatusCode();
            }

            return  responseString;
        }

        /**
         * Headers are added first, then the body: either the params as a UTF-8
         * application/x-www-form-urlencoded form, or the multipart entity. With neither, the POST
         * has no body.
         */
        private String postRequest() {
            String responseString = "";
            HttpPost post = new HttpPost(urlRequest);
            HttpContext httpContext = new BasicHttpContext();

            if (headerParams != null) {
                for (String key : headerParams.keySet()) {
                    post.addHeader(key, headerParams.get(key));
                }
            }


            try {
                if (params!=null) {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    Log.i("com.badr.waiter", "URI: " + post.getURI());
                    for (int i = 0; i < params.size(); i++) {
                        Log.i("com.badr.waiter", params.get(i).getName() + ": " + post.getParams().getParameter(params.get(i).getName()));
                    }
                }

                // When params is non-null, the form entity set above stays and the multipart
                // entity is not used.
                if ((multipartEntity) != null && params==null)
                {
                    post.setEntity(multipartEntity);
                }

                // getResponseString sets statusLine from the response before it reads the body; if
                // reading then fails, the catch below overwrites it with NO_RESPONSE.
                this.response = httpClient.execute(post, httpContext);
                responseString = getResponseString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                statusLine = NO_RESPONSE;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                statusLine = NO_RESPONSE;
            } catch (IOException e) {
                e.printStackTrace();
                statusLine = NO_RESPONSE;
            }
            return responseString;
        }

        /**
         * Builds URL?query from params, so a=1 and b=2 give url?a=1&b=2. With null params the URL
         * ends in a bare '?'.
         */
        private String getRequest() {
            String responseString = "";

            String paramString = "";
            if (params!=null) {
                paramString = URLEncodedUtils.format(params, "utf-8");
            }
            // The field itself is extended, so after the run urlRequest holds the query string,
            // and another execute on the same object appends a further '?' and query.
            urlRequest += "?" + paramString;
                Log.i("com.badr.waiter", "url: " + urlRequest);
            HttpGet request = new HttpGet(urlRequest);
            if (headerParams != null) {
                for (String key : headerParams.keySet()) {
                    request.addHeader(key, headerParams.get(key));
                }
            }

            // dont delete this code its for logger
            Header[] headers = request.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                Log.i("com.badr.waiter", "Header Name " + (i + 1) + " : " + headers[i].getName());
                Log.i("com.badr.waiter", "Header Value " + (i + 1) + " : " + headers[i].getValue());
            }

            try {
                response = httpClient.execute(request);
                // In file mode responseString stays empty and the listener gets the file instead
                // of the text.
                if (isFileRequest) {
                    responseFile = getResponseFile();
                }
                else {
                    responseString = getResponseString();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                statusLine = NO_RESPONSE;
            } catch (IOException e) {
                e.printStackTrace();
                statusLine = NO_RESPONSE;
            }
            return responseString;
        }

        /**
         * Writes the whole body, whatever the status code, to one fixed name in the app cache
         * directory, so each download replaces the last. If it throws, the exception reaches
         * getRequest, which sets NO_RESPONSE and leaves responseFile null.
         */
        private File getResponseFile() throws IOException {
            statusLine = response.getStatusLine();
            File file = new File(context.getCacheDir(), "download_file");
            OutputStream output = new FileOutputStream(file);

            InputStream inputStream = response.getEntity().getContent();
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1)
                output.write(buffer, 0, length);

            output.flush();
            output.close();
            inputStream.close();
            return file;
        }

        /**
         * Both branches read the body the same way, so error responses also arrive as text with
         * their status code. ByteArrayOutputStream.toString decodes with the platform default
         * charset.
         */
        private String getResponseString() throws IOException {
            statusLine = response.getStatusLine();
            String responseString = "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (statusLine.getStatusCode() == 200) {
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
            } else {
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
            }
            Log.i("com.badr.waiter", "response: " + responseString);
            return responseString;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Stays 200 for an asset read, which has no status line. A request that got no
            // response is reported with status 0.
            int status=200;
            if (statusLine != null) {
                status=statusLine.getStatusCode();
            }

            // A downloaded file goes to fileRequestResultDataListener, any other result to
            // requestResultViewListener, and only while the listener reports itself active.
            if (onRequestResult.isActive()) {
                if (responseFile != null) {
                    onRequestResult.fileRequestResultDataListener(responseFile, status, requestCode);
                } else {
                    onRequestResult.requestResultViewListener(s, status, requestCode);
                }
            }
        }

    }
}
