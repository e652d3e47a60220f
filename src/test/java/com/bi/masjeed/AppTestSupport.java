package com.bi.masjeed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bi.masjeed.gcm.NotificationListener;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.User;
import com.bi.masjeed.services.ServiceConstants;
import com.bi.masjeed.services.ServiceManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh API server replacement per test, and the device's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowDrawableInflater.class)
public abstract class AppTestSupport {

    /**
     * AppCompat's TintResources comes from the old Resources constructor, which takes the JVM's
     * class loader, which on the host holds android-all outside Robolectric's sandbox: drawables
     * named by class (a ProgressBar's spinner) then fail to cast, so they are loaded in the sandbox.
     */
    @Implements(value = DrawableInflater.class, isInAndroidSdk = false)
    public static class ShadowDrawableInflater {
        @Implementation
        protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
            return Drawable.class.getClassLoader().loadClass(className).asSubclass(Drawable.class).getConstructor().newInstance();
        }
    }

    /**
     * The device's media scanner, which Robolectric lacks: with the app's target SDK, Android turns
     * the picker's camera file into a content Uri through it.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    protected ApiServer server;
    private int startId;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(0);
        ServiceConstants.BASE_URL = server.baseUrl();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopServer() {
        // The app's Volley queue and signed-in user are static and outlive the test: end both.
        RequestQueue queue = ReflectionHelpers.getStaticField(ServiceManager.class, "requestQueue");
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        ReflectionHelpers.setStaticField(User.class, "user", null);
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected User signIn(String email, String nickname) {
        User user = login(email, nickname, pushToken());
        user.saveUserInformationWithContext(context());
        return user;
    }

    protected User otherUser(String email, String nickname) {
        return login(email, nickname, "other-device-" + email);
    }

    private User login(String email, String nickname, String gcmKey) {
        return new Gson().fromJson(api("POST", "/api2/json/login", null, "user", email, "nickname", nickname, "gcm_key", gcmKey), User.class);
    }

    protected String api(String method, String path, String token, String... formPairs) {
        try {
            return call(method, path, token, formPairs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String call(String method, String path, String token, String... formPairs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("X-API-Key", token);
        if (formPairs.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < formPairs.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(formPairs[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(formPairs[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends a picture to the server as the app sends one: multipart, the form pairs, then the file under fileField. */
    protected void upload(String path, String token, String fileField, String... formPairs) throws IOException {
        String boundary = "picture-boundary";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-API-Key", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < formPairs.length; i += 2) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + formPairs[i] + "\"\r\n\r\n"
                        + formPairs[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"picture.jpg\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(new File(pictureFile().getPath()).toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new AssertionError("upload refused: " + connection.getResponseCode());
    }

    protected boolean following(String token, String mosqueId) {
        return api("POST", "/api2/json/masjid/following", token).contains("\"id\":\"" + mosqueId + "\"");
    }

    protected void follow(String token, String... mosqueIds) {
        for (String id : mosqueIds) api("POST", "/api2/json/masjid/follow/" + id, token);
    }

    /** Makes a post as the given user in a mosque that user then follows; returns its id. */
    protected String post(String token, String mosqueId, String text) {
        follow(token, mosqueId);
        String answer = api("POST", "/api2/json/post", token, "text", text, "type", "0", "masjid", mosqueId);
        return JsonParser.parseString(answer).getAsJsonObject().get("id").getAsString();
    }

    protected Mosque mosque(String token, String id) {
        return new Gson().fromJson(api("POST", "/api2/json/masjid/get/" + id, token), Mosque.class);
    }

    /** A picture file as a gallery would hand it over. */
    protected Uri pictureFile() throws IOException {
        File file = File.createTempFile("picked", ".jpg", context().getCacheDir());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /** Moves the clock on a little: Picasso, for one, hands its pictures over after a delay. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of the next activity started from there, or the action of an implicit intent. */
    protected String started(Activity from) {
        Intent intent = next(from);
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at position as laid out on screen, scrolled into view. */
    protected View row(ListView list, int position) {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row the list's adapter makes for the item at this position (headers counted). */
    protected View adapterRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Rows of the list's own adapter, footer left out. */
    protected int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls the list to its end and lets it come to rest, as the end of a fling tells its scroll listener. */
    protected void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * What a pull on a list does once SwipeRefreshLayout's spinner lets go: it calls the screen's
     * refresh listener. The spinner's animation doesn't run under Robolectric, so it is called here.
     */
    protected void pullToRefresh(View swipeLayout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeLayout, "mListener")).onRefresh();
    }

    protected void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    protected void locationOff() {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    protected void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(context())).addAccount(new Account(email, "com.google"));
    }

    /** The push token of this install, as GCMService asks for it. */
    protected String pushToken() {
        try {
            return InstanceID.getInstance(context()).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected void deliverPushes() {
        for (Map<String, String> push : server.takePushes(pushToken())) {
            Intent intent = new Intent(context(), NotificationListener.class).putExtra("from", SENDER_ID);
            for (Map.Entry<String, String> entry : push.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
            Robolectric.buildService(NotificationListener.class, intent).create().startCommand(0, ++startId);
        }
    }
}
