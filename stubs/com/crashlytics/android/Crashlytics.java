// Stand-in for the Crashlytics crash-reporting SDK, which no package registry serves.
// It reports nothing: every call only writes to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.d(TAG, "start");
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + "=" + value);
    }
}
