package io.telvetix.androidlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;

import io.telvetix.androidlib.activities.OauthLoginActivity;
import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.stubs.StubServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app and the host: starts the stand-in server, gives the device an id and the library
 * its Context, and registers the login callback, as an app does at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    protected StubServer stub;
    protected Application app;
    protected Integer resultCode;
    protected Intent resultData;

    @Before
    public void startHost() throws Exception {
        stub = new StubServer();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        TelvetixAndroidLibrary.INSTANCE.init(app);
        Utilities.onOauthLoginCompleteCallback = (code, data) -> {
            resultCode = code;
            resultData = data;
        };
    }

    @After
    public void stopHost() {
        stub.stop();
    }

    /** The stand-in's authorization URL for a token response to the web view's callback. */
    protected String authUrl(String user) {
        return "https://" + stub.host + "/auth/realms/" + stub.host + "/protocol/openid-connect/auth"
                + "?client_id=mobile&response_type=id_token%20token&nonce=n1&login_hint=" + user
                + "&redirect_uri=https://" + stub.host + Utilities.CALLBACKURI;
    }

    protected Intent loginIntent(String oauthUrl) {
        return new Intent(app, OauthLoginActivity.class)
                .putExtra(OauthLoginActivity.OAUTH_URL, oauthUrl)
                .putExtra(OauthLoginActivity.SERVERURL, "https://" + stub.host);
    }

    protected OauthLoginActivity start(Intent intent) {
        return Robolectric.buildActivity(OauthLoginActivity.class, intent).setup().get();
    }

    /** What the web view tells the activity when it starts loading a page. */
    protected void pageStarted(OauthLoginActivity activity, String url) {
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    }

    /** A web view login as the user; the test plays the browser at the page that the activity loads. */
    protected OauthLoginActivity login(String user) throws Exception {
        OauthLoginActivity activity = start(loginIntent(authUrl(user)));
        pageStarted(activity, StubServer.browse(shadowOf(activity.webView).getLastLoadedUrl()));
        return activity;
    }

    /** Utilities.updatePushTarget's outcome: true, or the error map that it rejects with. */
    protected static Object updatePushTarget() throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        Utilities.updatePushTarget(new TelvetixAndroidLibrary.ResponseListener() {
            @Override
            public void resolve(Object result) {
                outcome.complete(result);
            }

            @Override
            public void reject(JsonObject error) {
                outcome.complete(error);
            }
        });
        return outcome.get(20, TimeUnit.SECONDS);
    }

    /** A fix as the device's GPS gives it, now. */
    protected static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(4);
        return location;
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
