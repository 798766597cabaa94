package io.telvetix.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import io.telvetix.androidlib.internal.Utilities;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class MessagingTest extends LibraryTestBase {
    private TelvetixFirebaseMessagingService service;
    private LocationManager locationManager;

    @Before
    public void signInAndGrantLocation() throws Exception {
        login("alice");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        service = Robolectric.buildService(TelvetixFirebaseMessagingService.class).create().get();
    }

    private void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    @Test
    public void locationRequestSendsOneUpdateThenHandsOnThePayload() {
        JsonObject[] received = new JsonObject[1];
        int[] updatesWhenReceived = new int[1];
        Utilities.onMessageReceivedCallback = payload -> {
            received[0] = payload;
            updatesWhenReceived[0] = stub.rows("ArsLocationUpdate").size();
        };

        // No location known yet: nothing is sent
        deliver("type", "locationRequest");
        assertEquals(0, stub.rows("ArsLocationUpdate").size());
        assertTrue(ShadowLog.getLogsForTag("TelvetixAndroidLibrary").get(0).msg.contains("no location"));

        shadowOf(locationManager).simulateLocation(location(52.52, 13.405));
        deliver("type", "locationRequest", "object", "{\"a\":1}", "array", "[1,2]", "badObject", "{a:",
                "badArray", "[1,", "plain", "42", "empty", "");
        List<JsonObject> updates = stub.rows("ArsLocationUpdate");
        assertEquals(1, updates.size());
        assertEquals(1, updatesWhenReceived[0]);
        JsonObject update = updates.get(0);
        assertEquals(52.52, update.get("latitude").getAsDouble(), 1e-9);
        assertEquals(13.405, update.get("longitude").getAsDouble(), 1e-9);
        assertEquals(4, update.get("horizontalAccuracyMeters").getAsDouble(), 1e-9);
        assertEquals("alice", update.get("username").getAsString());
        assertEquals(false, update.get("tracking").getAsBoolean());

        JsonObject payload = received[0];
        assertEquals(1, payload.getAsJsonObject("object").get("a").getAsInt());
        assertEquals(2, payload.getAsJsonArray("array").size());
        assertEquals(0, payload.getAsJsonObject("badObject").size());
        assertEquals(0, payload.getAsJsonArray("badArray").size());
        assertEquals("42", payload.getAsJsonPrimitive("plain").getAsString());
        assertEquals("", payload.get("empty").getAsString());
    }

    @Test
    public void locationTrackingFollowsTheLevel() throws Exception {
        deliver("type", "locationTracking", "level", "high", "distanceFilter", "10", "desiredAccuracy", "5",
                "disclosure", "Your location is shared while you work.");
        assertEquals("high", TelvetixAndroidLibrary.INSTANCE.account.trackingLevel);
        assertEquals(10, TelvetixAndroidLibrary.INSTANCE.account.distanceFilter, 0);
        assertEquals(5, TelvetixAndroidLibrary.INSTANCE.account.desiredAccuracy, 0);
        assertEquals("Your location is shared while you work.", Utilities.locationTrackingDisclosureMsg);

        shadowOf(locationManager).simulateLocation(location(48.85, 2.35));
        idleUntil(() -> stub.rows("ArsLocationUpdate").size() == 1);
        JsonObject update = stub.rows("ArsLocationUpdate").get(0);
        assertEquals(48.85, update.get("latitude").getAsDouble(), 1e-9);
        assertEquals(true, update.get("tracking").getAsBoolean());

        deliver("type", "locationTracking", "level", "off");
        shadowOf(locationManager).simulateLocation(location(40.71, -74.0));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, stub.rows("ArsLocationUpdate").size());
    }

    @Test
    public void newTokenBecomesThePushTargetDeviceToken() {
        service.onNewToken("fcm-token-9");
        assertEquals("fcm-token-9", TelvetixAndroidLibrary.INSTANCE.getPushTargetDeviceToken());
    }
}
