// Stand-in for the Crashlytics crash-report kit (not served by any registry): the keys set on it
// are kept in memory and logged. Nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static Crashlytics instance;

    private final Map<String, String> keys = new LinkedHashMap<>();

    public Crashlytics() {
        synchronized (Crashlytics.class) {
            instance = this;
        }
    }

    /**
     * The most recently created kit (the one handed to Fabric.with), or a new one if none exists.
     */
    public static synchronized Crashlytics getInstance() {
        if (instance == null)
            instance = new Crashlytics();
        return instance;
    }

    public static void setString(String key, String value) {
        getInstance().putKey(key, value);
    }

    public static void setInt(String key, int value) {
        getInstance().putKey(key, String.valueOf(value));
    }

    private void putKey(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i(TAG, "key " + key + " = " + value);
    }
}
