package io.telvetix.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import io.telvetix.androidlib.internal.Utilities;

import java.util.List;

import org.junit.Test;

public class PushTargetTest extends LibraryTestBase {

    @Test
    public void updatePushTargetKeepsOneRowWithTheLatestToken() throws Exception {
        login("Alice");
        // Before FCM gave a token, the row holds a null token
        Utilities.setPushTargetDeviceToken(null);
        assertEquals(true, updatePushTarget());
        assertTrue(stub.rows("ArsPushTarget").get(0).get("token").isJsonNull());

        Utilities.setPushTargetDeviceToken("token-1");
        assertEquals(true, updatePushTarget());
        List<JsonObject> rows = stub.rows("ArsPushTarget");
        assertEquals(1, rows.size());
        JsonObject row = rows.get(0);
        assertEquals("alice", row.get("username").getAsString());
        assertEquals(app.getPackageName(), row.get("appId").getAsString());
        assertEquals(TelvetixAndroidLibrary.INSTANCE.getDeviceId(), row.get("deviceId").getAsString());
        assertEquals("token-1", row.get("token").getAsString());

        // The same token: nothing is written
        assertEquals(true, updatePushTarget());
        assertSame(row, stub.rows("ArsPushTarget").get(0));

        // A new token replaces the token of the same row
        Utilities.setPushTargetDeviceToken("token-2");
        assertEquals(true, updatePushTarget());
        rows = stub.rows("ArsPushTarget");
        assertEquals(1, rows.size());
        assertEquals(row.get("_id"), rows.get(0).get("_id"));
        assertEquals("token-2", rows.get(0).get("token").getAsString());

        // A token that the server refuses
        TelvetixAndroidLibrary.INSTANCE.account.accessToken = "refused";
        JsonObject error = (JsonObject) updatePushTarget();
        assertEquals("com.telvetix.auth.invalid", error.get("errorCode").getAsString());
        assertEquals(401, error.get("httpStatus").getAsInt());
    }
}
