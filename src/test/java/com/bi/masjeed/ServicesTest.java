/*
 * Calls the request classes directly, with no screen in between. Each test builds a RequestGetter
 * or ManualServiceManager against ServiceConstants.BASE_URL with the shared Authentication header.
 * It then blocks in waitFor until a listener callback fills a holder array, and compares that
 * result with what the api helper gets from the server for the same path and token. One test stops
 * the server first; one compares the request queue held by two image loaders.
 */
package com.bi.masjeed;

import com.android.volley.toolbox.ImageLoader;
import com.bi.masjeed.models.User;
import com.bi.masjeed.services.Authentication;
import com.bi.masjeed.services.ServiceConstants;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.services.betaService.OnRequestResultListener;
import com.bi.masjeed.services.betaService.RequestGetter;
import com.bi.masjeed.services.manualService.ManualServiceManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The request paths that no screen takes yet (RequestGetter's GET and form POST, ManualServiceManager's
 * GET) and the image loader that the inbox asks for on every row.
 */
public class ServicesTest extends AppTestSupport {

    private static final String FEATURED = "/masjid/featured/10/0";

    /**
     * Builds a getter for BASE_URL plus path with the header Authentication holds for the
     * signed-in user; params is null for a plain GET.
     */
    private RequestGetter getter(String path, int type, List<NameValuePair> params) {
        return new RequestGetter(ServiceConstants.BASE_URL + path, type,
                Authentication.sharedAuthentication(context()).getAuthenticationHeader(), params, context());
    }

    /** The text or file that the getter hands over, then its status. */
    private Object[] run(RequestGetter getter) {
        // Slot 0 takes the text or File and slot 1 the status; slot 1 stays null until a view or
        // file callback runs, and that is what waitFor polls.
        Object[] result = new Object[2];
        getter.execute(new OnRequestResultListener() {
            // Only the view and file callbacks record anything, so an answer through
            // requestResultDataListener alone would never fill slot 1.
            @Override public void requestResultDataListener(String text, int status, int code) { }
            @Override public void requestResultViewListener(String text, int status, int code) { result[0] = text; result[1] = status; }
            @Override public void fileRequestResultDataListener(File file, int status, int code) { result[0] = file; result[1] = status; }
            @Override public boolean isActive() { return true; }
        });
        waitFor(() -> result[1] != null);
        return result;
    }

    @Test
    public void aFileRequestHandsOverTheDownloadedFile() throws IOException {
        User user = signIn("ana@example.com", "Ana");
        RequestGetter getter = getter(FEATURED, RequestGetter.GET_TYPE, null);
        // The test expects the answer through the file callback, so result[0] is cast to File and
        // its bytes are read as UTF-8 to compare with the server's answer.
        getter.setFileRequest(true);
        Object[] result = run(getter);
        assertEquals(200, result[1]);
        assertEquals(api("GET", FEATURED, user.token), new String(Files.readAllBytes(((File) result[0]).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFormPostSendsArabicIntact() {
        User user = signIn("ana@example.com", "Ana");
        // The form field holds Arabic text; reading the mosque back through the mosque helper must
        // give the same string, so any charset loss in the form encoding fails here.
        run(getter("/api2/json/masjid/edit/2", RequestGetter.POST_TYPE,
                Collections.<NameValuePair>singletonList(new BasicNameValuePair("name", "مسجد النور"))));
        assertEquals("مسجد النور", mosque(user.token, "2").name);
    }

    @Test
    public void aGetThatReachesNoServerIsNotReportedAsSuccess() {
        // With the server stopped the GET cannot connect, yet the listener must still be called,
        // with status 0 rather than 200.
        server.stop();
        assertEquals(0, run(getter(FEATURED, RequestGetter.GET_TYPE, null))[1]);
    }

    @Test
    public void getParametersWithSpacesAndAmpersandsAreSent() {
        User user = signIn("ana@example.com", "Ana");
        String[] answer = new String[1];
        HashMap<String, String> params = new HashMap<>();
        // A space and an ampersand: sent unescaped, the ampersand would split the value into a
        // second parameter.
        params.put("search", "nur & huda");
        new ManualServiceManager().makeGetRequest(ServiceConstants.BASE_URL + FEATURED,
                new HashMap<>(Authentication.sharedAuthentication(context()).getAuthenticationHeader()), params,
                new ManualServiceManager.RequestWatcher() {
                    // Both callbacks store the status followed by the body, so a failure shows as
                    // a different string in the assert instead of a timeout.
                    @Override public void onSuccess(int status, String response) { answer[0] = status + response; }
                    @Override public void onFailed(int status, String response) { answer[0] = status + response; }
                    @Override public void onProgress(int progress) { }
                });
        waitFor(() -> answer[0] != null);
        assertEquals("200" + api("GET", FEATURED, user.token), answer[0]);
    }

    @Test
    public void imageLoadersShareTheAppsOneRequestQueue() {
        ImageLoader first = VolleyImageManager.getImageLoaderWithContext(context());
        ImageLoader second = VolleyImageManager.getImageLoaderWithContext(context());
        // The private mRequestQueue is read by reflection, and assertSame checks identity: two
        // loaders from the same context must share one queue object.
        assertSame(ReflectionHelpers.getField(first, "mRequestQueue"), ReflectionHelpers.getField(second, "mRequestQueue"));
    }
}
