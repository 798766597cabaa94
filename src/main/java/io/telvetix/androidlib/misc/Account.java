package io.telvetix.androidlib.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.telvetix.androidlib.TelvetixAndroidLibrary;

/**
 * The signed-in user: what a login returns, and the location tracking that the server asks for.
 */
public class Account {
    public String serverURL;
    public String username;
    public String accessToken;

    public String trackingLevel = "off";
    public double distanceFilter;
    public double desiredAccuracy;

    // Locations arrive on the main looper; the update goes to the server from a thread of its own.
    private final LocationListener trackingListener = location ->
            new Thread(() -> TelvetixAndroidLibrary.INSTANCE.sendLocationTrackingUpdate(true)).start();

    public String getUsername() {
        return username;
    }

    /**
     * Level "off" stops the library's location updates; any other level requests them, each new
     * location at least distanceFilter metres from the last going to the server.
     */
    @SuppressLint("MissingPermission")
    public void updateTrackingState(String level, double distanceFilter, double desiredAccuracy) {
        this.trackingLevel = level;
        this.distanceFilter = distanceFilter;
        this.desiredAccuracy = desiredAccuracy;

        LocationManager lm = (LocationManager) TelvetixAndroidLibrary.INSTANCE.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (level.equals("off")) {
            lm.removeUpdates(trackingListener);
        } else {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) distanceFilter,
                    trackingListener, Looper.getMainLooper());
        }
    }
}
