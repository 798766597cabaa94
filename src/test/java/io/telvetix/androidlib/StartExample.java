package io.telvetix.androidlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.firebase.messaging.RemoteMessage;

import io.telvetix.androidlib.internal.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the library in its host as an app uses it, against the stand-in server.
 * Not part of the test run. Arguments: -Dstart.user, -Dstart.latitude, -Dstart.longitude.
 */
public class StartExample extends LibraryTestBase {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("start.user", "alice");
        Utilities.onMessageReceivedCallback = payload -> System.out.println("Message received: " + payload);

        login(user);
        System.out.println("Login result: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode) + ", user "
                + TelvetixAndroidLibrary.INSTANCE.account.getUsername() + " on " + stub.host);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(
                Double.parseDouble(System.getProperty("start.latitude", "52.52")),
                Double.parseDouble(System.getProperty("start.longitude", "13.405"))));

        TelvetixFirebaseMessagingService service = Robolectric.buildService(TelvetixFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-token-" + user);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "locationRequest").addData("request", "{\"from\":\"dispatch\"}").build());

        System.out.println("updatePushTarget: " + updatePushTarget());
        System.out.println("Server's ArsPushTarget rows: " + stub.rows("ArsPushTarget"));
        System.out.println("Server's ArsLocationUpdate rows: " + stub.rows("ArsLocationUpdate"));
    }
}
