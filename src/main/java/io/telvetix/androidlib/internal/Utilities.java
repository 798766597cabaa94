/*
 * Static helpers and shared state for the library: default-tolerant readers for Gson objects,
 * builders that turn failures into one error-object shape and pass it to a ResponseListener's
 * reject, copying of Location fields into JSON, a holder for streamed query results, and two flows
 * that touch the library singleton. onOauthLoginComplete writes login results into
 * TelvetixAndroidLibrary.INSTANCE.account and then hands them to the app-registered static
 * callback. updatePushTarget first moves itself off the main thread, selects the device's
 * ArsPushTarget row, and upserts a new row only when the stored token differs from the current
 * device token.
 */
package io.telvetix.androidlib.internal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import io.telvetix.androidlib.TelvetixAndroidLibrary;
import io.telvetix.androidlib.misc.Account;
import io.telvetix.client.TelvetixError;

public class Utilities {

    private static final String TAG = "Utilities";

    public static String locationTrackingDisclosureMsg = null;

    /**
     * Registered by the app: gets the payload of each location request that FCM delivers.
     */
    public interface MessageCallback {
        void invoke(JsonObject payload);
    }

    public static MessageCallback onMessageReceivedCallback = null;

    /**
     * Registered by the app: gets the result code and data with which OauthLoginActivity ends.
     */
    public interface LoginCallback {
        void invoke(int resultCode, Intent data);
    }

    /**
     * Read by onOauthLoginComplete after it updates the account; while null, login results reach
     * only the account.
     */
    public static LoginCallback onOauthLoginCompleteCallback = null;

    public static final String ALIAS = "keyTelvetix";

    public static final int AES_KEY_SIZE_BYTES = 16;
    /**
     * Derived from the byte size: 16 bytes times 8 gives 128 bits, so changing AES_KEY_SIZE_BYTES
     * keeps both values in step.
     */
    public static final int AES_KEY_SIZE_BITS = AES_KEY_SIZE_BYTES * 8;
    public static final String KEY_PROVIDER = "AndroidKeyStore";

    public static final String DIRECTORY_NAME = "TelvetixAndroidLibrary";
    public static final String KEY_FILE_NAME = "keys.json";
    public static final String ENCRYPTED_ACCOUNT_FILE_NAME = "encryptedAccount.json";

    /**
     * These codes start at 1001, so they never equal Activity.RESULT_OK (-1) or RESULT_CANCELED
     * (0), which onOauthLoginComplete tests.
     */
    public static final int RESULT_BADNS = 1001;
    public static final int RESULT_SERVER_ERROR = 1002;
    public static final int RESULT_STATUS403 = 1003;
    public static final int RESULT_RESTART_DRP = 1004;
    public static final int RESULT_ALREADY_REGISTERED = 1005;
    public static final int RESULT_DRP_FAILURE = 1006;
    public static final int RESULT_TOKEN_ERROR = 1007;

    public static final String ERRORMESSAGE = "errorMessage";
    public static final String CALLBACKURI = "/ANDROID/SIGNATURE";

    /**
     * SERVERURL, USERNAME and ACCESSTOKEN are read as Intent extras in onOauthLoginComplete.
     */
    public static final String SERVERURL = "serverURL";
    public static final String USERNAME = "username";
    public static final String HRUSERNAME = "HRusername";
    public static final String ACCESSTOKEN = "accessToken";
    public static final String IDTOKEN = "idToken";
    public static final String CURRENTNAMESPACE = "currentNamespace";
    public static final String CURRENTNAMESPACEDISPLAYNAME = "currentNamespaceDisplayName";
    public static final String TOKENRESPONSESTRING = "tokenResponseString";
    public static final String CLIENTID = "clientId";
    public static final String REDIRECTURL = "redirectUrl";
    /**
     * Holds the same string as ERRORMESSAGE, so either constant reads or writes the same key.
     */
    public static final String ERRORMSG = "errorMessage";
    public static final String REFRESHTOKEN = "refreshToken";
    public static final String AUTHTYPE = "authtype";
    public static final String EXPIRESAT = "expiresAt";
    public static final String HOMENAMESPACE = "homeNamespace";
    public static final String NAMESPACES = "namespaces";

    public static final int BGT_UNKNOWN     = 0;
    public static final int BGT_DENIED      = 1;
    public static final int BGT_GRANTED     = 2;
    public static final int BGT_ASKING      = 4;

    public static final int TRACKING_NONE    = 0;
    public static final int TRACKING_FG      = 1;
    public static final int TRACKING_BG_COARSE  = 2;
    public static final int TRACKING_BG_FINE    = 3;


    /**
     * Returns the fallback when from is null or not an object, when the key is absent, or when the
     * value cannot be parsed as a number: {"n":"12"} gives 12, {"n":"x"} gives useIfNothing.
     */
    public static int getInt(JsonElement from, String mapKey, int useIfNothing) {
        if (from != null && from.isJsonObject()) {
            JsonObject jo = (JsonObject) from;
            if (jo.has(mapKey)) {
                JsonElement value = jo.get(mapKey);
                // Only NumberFormatException is caught; a JSON null, array or object value makes
                // Gson throw a different exception, which reaches the caller.
                try {
                    return value.getAsInt();
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return useIfNothing;
    }

    /**
     * Unlike getInt and getDouble, there is no catch here, so {"n":"x"} throws
     * NumberFormatException to the caller instead of returning useIfNothing.
     */
    public static long getLong(JsonElement from, String mapKey, long useIfNothing) {
        if (from != null && from.isJsonObject()) {
            JsonObject jo = (JsonObject) from;
            if (jo.has(mapKey)) {
                JsonElement value = jo.get(mapKey);
                return value.getAsLong();
            }
        }
        return useIfNothing;
    }

    /**
     * Same fallbacks as getInt, with the value read as a double: {"d":"2.5"} gives 2.5.
     */
    public static double getDouble(JsonElement from, String mapKey, double useIfNothing) {
        if (from != null && from.isJsonObject()) {
            JsonObject jo = (JsonObject) from;
            if (jo.has(mapKey)) {
                JsonElement value = jo.get(mapKey);
                try {
                    return value.getAsDouble();
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return useIfNothing;
    }

    /**
     * An explicit JSON null yields null rather than the fallback, and an array yields the
     * fallback. A primitive is converted with getAsString, so {"n":5} gives "5".
     */
    public static String getString(JsonElement from, String mapKey, String useIfNothing) {
        if (from != null && from.isJsonObject()) {
            JsonObject jo = (JsonObject) from;
            if (jo.has(mapKey)) {
                JsonElement value = jo.get(mapKey);
                // Checked first because callers must be able to tell a key stored as null from a
                // missing key, which returns useIfNothing.
                if (value.isJsonNull()) {
                    return null;
                } else if (!(value instanceof JsonArray)) {
                    return value.getAsString();
                }
            }
        }
        return useIfNothing;
    }

    /**
     * A JSON null gives null, a nested object gives itself, and any other value type gives
     * useIfNothing.
     */
    public static JsonObject getJsonObject(JsonElement from, String mapKey, JsonObject useIfNothing) {
        if (from != null && from.isJsonObject()) {
            JsonObject jo = (JsonObject) from;
            if (jo.has(mapKey)) {
                JsonElement value = jo.get(mapKey);
                if (value.isJsonNull()) {
                    return null;
                } else if (value.isJsonObject()) {
                    return value.getAsJsonObject();
                }
            }
        }
        return useIfNothing;
    }

    /**
     * Builds the error object every reject helper sends. When errBody is a JSON array whose first
     * element is an object, that element's code replaces code and its message is appended.
     * Example: message "Query failed" with body [{"code":"a.b","message":"bad"}] gives errorCode
     * "a.b" and errorMsg "Query failed - bad".
     */
    public static JsonObject computeError(String code, String message, int status, String errBody) {
        if (errBody != null) {
            try {
                JsonElement elem = (new JsonParser()).parse(errBody);
                // A body that parses to anything but an array, or to an empty array, leaves code
                // and message as passed.
                if (elem.isJsonArray()) {
                    JsonArray arr = (JsonArray) elem;
                    if (arr.size() > 0) {
                        JsonElement info = arr.get(0);
                        if (info.isJsonObject()) {
                            JsonObject err = info.getAsJsonObject();
                            code = err.get("code").getAsString();
                            message = message + " - " + err.get("message").getAsString();
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // A body that is not valid JSON is rethrown unchecked, so the caller's promise is
                // not rejected here.
                throw new RuntimeException(e);
            }
        }
        // The result always has the three keys errorCode, errorMsg and httpStatus, which listeners
        // can rely on.
        JsonObject map = new JsonObject();
        map.addProperty("errorCode", code);
        map.addProperty("errorMsg", message);
        map.addProperty("httpStatus", status);
        return map;
    }


    /**
     * Null code or msg is replaced by placeholder strings so the error object never carries nulls;
     * the status is 0.
     */
    public static void reject(String op, String code, String msg, TelvetixAndroidLibrary.ResponseListener promise) {
        code = code != null ? code: "telvetix.null.code";
        msg = msg != null ? msg: "telvetix.null.message";

        VLog.e(TAG, "REJECT: " + op + " code=" + code + " msg=" + msg);
        JsonObject map = computeError(code, msg, 0, null);
        promise.reject(map);
    }

    /**
     * Passes the object through unchanged, keeping whatever shape the failing call produced; only
     * the log line is added.
     */
    public static void rejectErrorObj(String op, JsonObject errorObj, TelvetixAndroidLibrary.ResponseListener promise) {
        VLog.e(TAG, "REJECTERROR: " + op);
        promise.reject(errorObj);
    }

    /**
     * The message falls back to toString when the exception has no localized message, and the code
     * is fixed to com.telvetix.exception.
     */
    public static void rejectException(String op, Throwable e, TelvetixAndroidLibrary.ResponseListener promise) {
        String msg = e.getLocalizedMessage();
        msg = msg != null ? msg: e.toString();

        VLog.e(TAG, "REJECTEXCEPTION: " + op + " " + " msg=" + msg);

        JsonObject map = computeError("com.telvetix.exception", msg, 0, null);
        promise.reject(map);
    }

    /**
     * The message names the bad argument: argName "where" with message "Unexpected token" becomes
     * "Invalid JSON in 'where': Unexpected token".
     */
    public static void rejectParse(String op, String argName, Exception e, TelvetixAndroidLibrary.ResponseListener promise) {
        String msg = e.getLocalizedMessage();
        msg = msg != null ? msg: e.toString();
        msg = "Invalid JSON in '" + argName + "': " + msg;

        VLog.e(TAG, "REJECTPARSE: " + "op=" + op + " msg=" + msg);

        JsonObject map = computeError("com.telvetix.exception", msg, 0, null);
        promise.reject(map);
    }

    /**
     * Like reject, but the code and message come from the TelvetixError and the caller supplies
     * the HTTP status.
     */
    public static void rejectTelvetixError(String op, TelvetixError e, int status, TelvetixAndroidLibrary.ResponseListener promise) {
        String code = e.getCode();
        String msg = e.getMessage();

        code = code != null ? code: "telvetix.null.code";
        msg = msg != null ? msg: "telvetix.null.message";

        VLog.e(TAG, "REJECTVANTIQERROR: " + "op=" + op + " code=" + code + " msg=" + msg);

        JsonObject map = computeError(code, msg, status, null);
        promise.reject(map);
    }

    /**
     * Always rejects with the fixed code com.telvetix.auth.invalid and status 401.
     */
    public static void reject401(String op, TelvetixAndroidLibrary.ResponseListener promise) {
        VLog.e(TAG, "REJECT401: " + "op=" + op);

        String msg = "Access Token Invalid";
        JsonObject map = computeError("com.telvetix.auth.invalid", msg, 401, null);
        promise.reject(map);
    }

    /**
     * Adds provider unconditionally and each optional measurement only when the Location reports
     * having it, so absent keys mean no data rather than zero.
     */
    public static void addExtendedLocationData(Location loc, JsonObject jo) {
        jo.addProperty("provider", loc.getProvider());
        if (loc.hasAccuracy()) {
            jo.addProperty("horizontalAccuracyMeters", loc.getAccuracy());
        }
        if (loc.hasAltitude()) {
            jo.addProperty("altitudeMeters", loc.getAltitude());
        }
        if (loc.hasBearing()) {
            jo.addProperty("bearingDegrees", loc.getBearing());
        }
        // The SDK_INT test comes first so that, by short-circuit evaluation, the accuracy methods
        // added in API 26 are never called on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasBearingAccuracy()) {
            jo.addProperty("bearingAccuracyDegrees", loc.getBearingAccuracyDegrees());
        }
        if (loc.hasSpeed()) {
            jo.addProperty("speedMetersPerSecond", loc.getSpeed());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasSpeedAccuracy()) {
            jo.addProperty("speedAccuracyMetersPerSecond", loc.getSpeedAccuracyMetersPerSecond());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) {
            jo.addProperty("verticalAccuracyMeters", loc.getVerticalAccuracyMeters());
        }
    }

    /**
     * Mutable holder that streaming code fills chunk by chunk; getAsJsonObject snapshots the
     * current counters and payload.
     */
    static public class StreamingResults {
        public JsonElement data = null;
        public String rawData = null;
        public boolean isComplete = false;
        public JsonElement errors = null;
        public long chunksReceived = 0;
        public long totalRowsReceived = 0;
        public long newRowsReceived = 0;
        public long firstNewRowIndex = 0;

        public JsonObject getAsJsonObject() {
            JsonObject results = new JsonObject();
            results.addProperty("isComplete", isComplete);
            // Errors take precedence: when errors is set, data is left out even if present.
            if (errors !=null) {
                results.add("errors", errors);
            } else if (data != null) {
                results.add("data", data);
            }
            // A null rawData is still added, stored by Gson as a JSON null rather than omitted.
            results.addProperty("rawData", rawData);
            results.addProperty("chunksReceived", chunksReceived);
            results.addProperty("totalRowsReceived", totalRowsReceived);
            results.addProperty("newRowsReceived", newRowsReceived);
            results.addProperty("firstNewRowIndex", firstNewRowIndex);
            return results;
        }
    }

    /**
     * A successful login fills the library's account; every result then goes to the app's
     * callback unchanged.
     */
    public static void onOauthLoginComplete(int resultCode, Intent data) {
        // Only RESULT_OK copies the extras, and data must be non-null in that case; other result
        // codes leave the account as it was.
        if (resultCode == Activity.RESULT_OK) {
            Account account = TelvetixAndroidLibrary.INSTANCE.account;
            account.serverURL = data.getStringExtra(SERVERURL);
            account.username = data.getStringExtra(USERNAME);
            account.accessToken = data.getStringExtra(ACCESSTOKEN);
        }
        // The callback receives every result code, not just successful ones.
        if (onOauthLoginCompleteCallback != null) {
            onOauthLoginCompleteCallback.invoke(resultCode, data);
        }
    }

    /**
     * Stores the token on the singleton; updatePushTarget later reads it back to compare with the
     * server row.
     */
    public static void setPushTargetDeviceToken(String token) {
        TelvetixAndroidLibrary.INSTANCE.setPushTargetDeviceToken(token);
    }

    /**
     * Resolves the promise with true when the row is already current or after a successful upsert,
     * and passes through the server's error object on failure.
     */
    public static void updatePushTarget(TelvetixAndroidLibrary.ResponseListener promise) {
        VLog.i(TAG, "updatePushTarget: Start Thread=" + Thread.currentThread().getName());
        TelvetixAndroidLibrary library = TelvetixAndroidLibrary.INSTANCE;

        // On the main thread the method restarts itself on a new thread and returns, so the select
        // and upsert below run off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            VLog.i(TAG, "updatePushTarget: Move to Worker Thread");
            new Thread(() -> {
                updatePushTarget(promise);
            }).start();
            return;
        }

        // Query for a matching ArsPushTarget
        JsonObject where = new JsonObject();
        where.addProperty("username", library.account.getUsername().toLowerCase());
        where.addProperty("appId", library.getAppId());
        where.addProperty("platform", 1);
        where.addProperty("deviceId", library.getDeviceId());
        // The where clause uses the same lowercased username, appId, platform and deviceId that
        // the upsert writes, so the query finds the row an earlier upsert created.
        library.select("ArsPushTarget", null /* vargs */, where /* where */,
                null /* params */, 10.0, new TelvetixAndroidLibrary.ResponseListener() {
            @Override
            public void resolve(Object result) {
                // The select's result is cast to JsonArray without a check, so it must resolve
                // with an array.
                JsonArray results = (JsonArray) result;
                VLog.i(TAG, "updatePushTarget: select successful");

                boolean updateRequired = true;
                String arsId = null;
                String pushTargetDeviceToken = library.getPushTargetDeviceToken();

                // Only the first matching row is examined. With no rows, or with no local token,
                // updateRequired stays true and an upsert follows.
                if (results.size() > 0) {
                    JsonObject pushTarget = results.get(0).getAsJsonObject();
                    if (pushTargetDeviceToken != null) {
                        String token = getString(pushTarget, "token", null);
                        // Already have the latest token...
                        if (token != null && pushTargetDeviceToken.equals(token)) {
                            updateRequired = false;
                        } else {
                            arsId = pushTarget.get("_id").getAsString();
                        }
                    }
                }

                if (updateRequired) {
                    VLog.i(TAG, "updatePushTarget: upserting  arsPushTargetObject");
                    JsonObject arsPushTargetObject = new JsonObject();
                    arsPushTargetObject.addProperty("username", library.account.getUsername().toLowerCase());
                    arsPushTargetObject.addProperty("appId", library.getAppId());

                    // The current local token is written even when it is null.
                    arsPushTargetObject.addProperty("token", pushTargetDeviceToken);
                    arsPushTargetObject.addProperty("platform", 1);
                    arsPushTargetObject.addProperty("appName", library.getAppName());
                    arsPushTargetObject.addProperty("deviceName", library.getDeviceName());
                    arsPushTargetObject.addProperty("deviceId", library.getDeviceId());
                    VLog.i(TAG, "Updating ArsPushTarget: " + arsPushTargetObject.toString());
                    // update the ArsPushTarget
                    library.upsert("ArsPushTarget", arsPushTargetObject,
                            new TelvetixAndroidLibrary.ResponseListener() {
                        @Override
                        public void resolve(Object result) {
                            // Resolves with true rather than the upsert's result, matching the
                            // no-update branch.
                            promise.resolve(true);
                        }

                        @Override
                        public void reject(JsonObject error) {
                            rejectErrorObj("updatePushTarget", error, promise);
                        }
                    });
                } else {
                    VLog.i(TAG, "updatePushTarget: No update required");
                    promise.resolve(true);
                }
            }

            @Override
            public void reject(JsonObject error) {
                // A failed select rejects without attempting the upsert.
                rejectErrorObj("updatePushTarget", error, promise);
            }
        });
    }
}
