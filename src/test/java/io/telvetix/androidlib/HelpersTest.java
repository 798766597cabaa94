package io.telvetix.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.androidlib.misc.NamespaceObject;
import io.telvetix.client.TelvetixError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void namespaceObjectsSortByDisplayNameAndSurviveAParcel() {
        List<NamespaceObject> list = new ArrayList<>(Arrays.asList(new NamespaceObject("n1", "alpha"),
                new NamespaceObject("n2", null), new NamespaceObject("n3", "Zeta")));
        Collections.sort(list);
        assertEquals("[Zeta, alpha, n2]", list.toString());

        Parcel parcel = Parcel.obtain();
        list.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NamespaceObject copy = NamespaceObject.CREATOR.createFromParcel(parcel);
        assertEquals("n3", copy.namespace);
        assertEquals("Zeta", copy.displayName);
    }

    @Test
    public void readersFallBackOnlyWhereTheyShould() {
        JsonObject from = JsonParser.parseString(
                "{\"n\":\"12\",\"word\":\"abc\",\"nul\":null,\"arr\":[1],\"obj\":{\"k\":true}}").getAsJsonObject();
        assertEquals(12, Utilities.getInt(from, "n", -1));
        assertEquals(-1, Utilities.getInt(from, "word", -1));
        assertEquals(-1, Utilities.getInt(new JsonArray(), "n", -1));
        assertEquals(12L, Utilities.getLong(from, "n", -1));
        assertThrows(NumberFormatException.class, () -> Utilities.getLong(from, "word", -1));
        assertEquals(-1L, Utilities.getLong(from, "missing", -1));
        assertEquals(12.0, Utilities.getDouble(from, "n", -1), 0);
        assertEquals(-1.0, Utilities.getDouble(from, "word", -1), 0);
        assertEquals("12", Utilities.getString(from, "n", "d"));
        assertNull(Utilities.getString(from, "nul", "d"));
        assertEquals("d", Utilities.getString(from, "arr", "d"));
        assertEquals("d", Utilities.getString(from, "missing", "d"));
        JsonObject fallback = new JsonObject();
        assertTrue(Utilities.getJsonObject(from, "obj", fallback).get("k").getAsBoolean());
        assertNull(Utilities.getJsonObject(from, "nul", fallback));
        assertSame(fallback, Utilities.getJsonObject(from, "arr", fallback));
    }

    @Test
    public void errorMapsTakeTheServersErrorAndNeverHoldNulls() {
        JsonObject error = Utilities.computeError("c", "Request failed", 500, "[{\"code\":\"a.b\",\"message\":\"bad\"}]");
        assertEquals("a.b", error.get("errorCode").getAsString());
        assertEquals("Request failed - bad", error.get("errorMsg").getAsString());
        assertEquals(500, error.get("httpStatus").getAsInt());
        error = Utilities.computeError("c", "m", 404, "{\"code\":\"x\"}");
        assertEquals("c", error.get("errorCode").getAsString());
        assertEquals("m", error.get("errorMsg").getAsString());
        assertThrows(RuntimeException.class, () -> Utilities.computeError("c", "m", 500, "[{"));

        JsonObject[] rejected = new JsonObject[1];
        TelvetixAndroidLibrary.ResponseListener promise = new TelvetixAndroidLibrary.ResponseListener() {
            @Override
            public void resolve(Object result) {
            }

            @Override
            public void reject(JsonObject e) {
                rejected[0] = e;
            }
        };
        Utilities.reject("op", null, null, promise);
        assertEquals("telvetix.null.code", rejected[0].get("errorCode").getAsString());
        assertEquals("telvetix.null.message", rejected[0].get("errorMsg").getAsString());
        Utilities.rejectException("op", new IllegalStateException(), promise);
        assertEquals("java.lang.IllegalStateException", rejected[0].get("errorMsg").getAsString());
        Utilities.rejectParse("op", "where", new IllegalArgumentException("eof"), promise);
        assertEquals("Invalid JSON in 'where': eof", rejected[0].get("errorMsg").getAsString());
        Utilities.rejectTelvetixError("op", new TelvetixError("e.c", null), 409, promise);
        assertEquals("e.c", rejected[0].get("errorCode").getAsString());
        assertEquals(409, rejected[0].get("httpStatus").getAsInt());
        Utilities.reject401("op", promise);
        assertEquals("com.telvetix.auth.invalid", rejected[0].get("errorCode").getAsString());
        assertEquals(401, rejected[0].get("httpStatus").getAsInt());
    }

    @Test
    public void streamingResultsPutErrorsBeforeDataAndAlwaysRawData() {
        Utilities.StreamingResults results = new Utilities.StreamingResults();
        results.data = new JsonArray();
        JsonObject json = results.getAsJsonObject();
        assertTrue(json.has("data"));
        assertTrue(json.get("rawData").isJsonNull());

        results.errors = new JsonObject();
        results.rawData = "raw";
        json = results.getAsJsonObject();
        assertTrue(json.has("errors"));
        assertFalse(json.has("data"));
        assertEquals("raw", json.get("rawData").getAsString());
    }

    @Test
    public void extendedLocationDataHasOnlyWhatTheLocationHas() {
        Location location = new Location("gps");
        location.setAccuracy(3);
        location.setSpeed(1.5f);
        JsonObject json = new JsonObject();
        Utilities.addExtendedLocationData(location, json);
        assertEquals("[provider, horizontalAccuracyMeters, speedMetersPerSecond]", json.keySet().toString());
    }
}
