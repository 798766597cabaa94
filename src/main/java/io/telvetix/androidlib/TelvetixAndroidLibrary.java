package io.telvetix.androidlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.androidlib.internal.VLog;
import io.telvetix.androidlib.misc.Account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The library's core: the account that a login fills, the app's identity on this device, and the
 * client of the account's server.
 */
public class TelvetixAndroidLibrary {
    private static final String TAG = "TelvetixAndroidLibrary";

    public static final TelvetixAndroidLibrary INSTANCE = new TelvetixAndroidLibrary();

    // The auth type that a login reports
    public static final String AT_OAUTH = "oauth";

    public interface ResponseListener {
        void resolve(Object result);

        void reject(JsonObject error);
    }

    public final Account account = new Account();

    private Context context;
    private String pushTargetDeviceToken;

    /**
     * The library's start: the app gives it its Context once, before it uses the library.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return context.getPackageName();
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPushTargetDeviceToken() {
        return pushTargetDeviceToken;
    }

    public void setPushTargetDeviceToken(String token) {
        pushTargetDeviceToken = token;
    }

    /**
     * Selects the rows of a type whose properties equal those of where, at most limit of them,
     * and resolves with them as a JsonArray. vargs (the properties to return) and params (the
     * query's other parameters) are sent only when given.
     */
    public void select(String type, JsonArray vargs, JsonObject where, JsonObject params,
                       double limit, ResponseListener listener) {
        Uri.Builder uri = resourceUri(type).appendQueryParameter("limit", String.valueOf((long) limit));
        if (where != null) uri.appendQueryParameter("where", where.toString());
        if (vargs != null) uri.appendQueryParameter("vargs", vargs.toString());
        if (params != null) uri.appendQueryParameter("params", params.toString());
        request("select", "GET", uri, null, listener);
    }

    /**
     * Writes object over the row of the type that matches it on the type's key, or adds it, and
     * resolves with the row that the server holds.
     */
    public void upsert(String type, JsonObject object, ResponseListener listener) {
        request("upsert", "POST", resourceUri(type).appendQueryParameter("upsert", "true"), object, listener);
    }

    /**
     * Sends the device's last known location to the server once; tracking tells an update of
     * location tracking (true) from a one-off location request (false).
     */
    @SuppressLint("MissingPermission")
    public void sendLocationTrackingUpdate(boolean tracking) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (loc == null || l.getTime() > loc.getTime())) loc = l;
        }
        if (loc == null) {
            VLog.e(TAG, "sendLocationTrackingUpdate: no location known, nothing sent");
            return;
        }
        JsonObject update = new JsonObject();
        update.addProperty("latitude", loc.getLatitude());
        update.addProperty("longitude", loc.getLongitude());
        update.addProperty("time", loc.getTime());
        Utilities.addExtendedLocationData(loc, update);
        update.addProperty("username", account.getUsername());
        update.addProperty("appId", getAppId());
        update.addProperty("deviceId", getDeviceId());
        update.addProperty("tracking", tracking);
        upsert("ArsLocationUpdate", update, new ResponseListener() {
            @Override
            public void resolve(Object result) {
                VLog.i(TAG, "sendLocationTrackingUpdate: sent");
            }

            @Override
            public void reject(JsonObject error) {
                VLog.e(TAG, "sendLocationTrackingUpdate: " + error);
            }
        });
    }

    private Uri.Builder resourceUri(String type) {
        String server = account.serverURL;
        if (server.startsWith("https://")) server = server.substring(8);
        return Uri.parse("https://" + server + "/api/v1/resources/" + type).buildUpon();
    }

    /**
     * One request, made on the caller's thread; the listener is settled before it returns.
     */
    private void request(String op, String method, Uri.Builder uri, JsonObject body, ResponseListener listener) {
        int status;
        String text;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + account.accessToken);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            status = conn.getResponseCode();
            text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (IOException e) {
            Utilities.rejectException(op, e, listener);
            return;
        }
        if (status == 401) {
            Utilities.reject401(op, listener);
        } else if (status >= 400) {
            Utilities.rejectErrorObj(op, Utilities.computeError("com.telvetix.server.error",
                    op + " failed", status, text), listener);
        } else {
            listener.resolve(JsonParser.parseString(text));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
        }
        return out.toString("UTF-8");
    }
}
