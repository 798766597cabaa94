package io.telvetix.androidlib;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.androidlib.internal.VLog;
import io.telvetix.androidlib.misc.Account;

import java.util.Map;

/**
 * Receives FCM messages, turns their string data map into one JSON object and acts on its "type"
 * field.
 */
public class TelvetixFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "TelvetixFirebaseMsgService";

    @Override
    public void onDestroy() {
        super.onDestroy();
        VLog.e(TAG, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        VLog.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VLog.e(TAG, "onCreate");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Access library singletons
        TelvetixAndroidLibrary library = TelvetixAndroidLibrary.INSTANCE;
        Account account = library.account;

        Map<String, String> data = remoteMessage.getData();

        JsonObject parsedPayload = buildPayloadFromRemoteMessageData(data);

        VLog.i(TAG, "onMessageReceived: " + parsedPayload.toString());
        VLog.i(TAG, "onMessageReceived: " + Thread.currentThread().getName());

        // A missing or unrecognised type matches no case, so the message is only logged.
        String type = Utilities.getString(parsedPayload, "type", "UNKNOWN");
        switch (type) {
            case "locationRequest":
                // Send a one-off location update, then hand the payload to the registered callback.
                TelvetixAndroidLibrary.INSTANCE.sendLocationTrackingUpdate(false);

                // The callback is optional and only location requests reach it.
                if (Utilities.onMessageReceivedCallback != null) {
                    Utilities.onMessageReceivedCallback.invoke(parsedPayload);
                }
                break;

            case "locationTracking":
                // Overwritten on every tracking message, becoming null when the payload has no
                // disclosure.
                Utilities.locationTrackingDisclosureMsg = Utilities.getString(parsedPayload, "disclosure", null);
                // Absent fields fall back to level "off" and a distance filter and accuracy of 0.
                String trackingState = Utilities.getString(parsedPayload, "level", "off");
                double distanceFilter = Utilities.getDouble(parsedPayload, "distanceFilter", 0);
                double desiredAccuracy = Utilities.getDouble(parsedPayload, "desiredAccuracy", 0);

                account.updateTrackingState(trackingState, distanceFilter, desiredAccuracy);
                break;
        }
    }

    private JsonObject buildPayloadFromRemoteMessageData(Map<String, String> data) {
        JsonObject parsedPayload = new JsonObject();
        JsonParser parser = new JsonParser();

        // parse json string values into objects
        for (Map.Entry<String, String> entry: data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // An empty value has no first character to inspect, so it goes straight in as an empty
            // string property.
            if (value.length() > 0) {
                char firstChar = value.charAt(0);
                // Only values starting with '{' or '[' are parsed as JSON; anything else, such as
                // "42" or "true", stays a JSON string.
                if (firstChar == '{' || firstChar == '[') {
                    JsonElement je;
                    try {
                        je = parser.parse(value);
                    }
                    catch (Exception ex) {
                        // if parsing fails, substitute an empty object or array
                        VLog.e(TAG, "Exception parsing '" + value + "': " + ex.getMessage());
                        // On a parse failure the key is kept, holding an empty value of the kind
                        // its first character promised, so readers still find an object or array.
                        if (firstChar == '{') {
                            je = new JsonObject();
                        } else {
                            je = new JsonArray();
                        }
                    }
                    parsedPayload.add(key, je);
                } else {
                    parsedPayload.addProperty(key, value);
                }
            }
            else {
                // empty string, pass through
                parsedPayload.addProperty(key, value);
            }
        }
        return parsedPayload;
    }

    /**
     * Called whenever a new FCM token is generated.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        VLog.e(TAG, "onNewToken");

        // Runs on every new token, so the stored target always follows the latest one.
        Utilities.setPushTargetDeviceToken(token);
    }
}
