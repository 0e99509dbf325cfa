// Stand-in for the Flurry analytics SDK, which no package registry serves.
// It sends nothing: every call only writes to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, errorId + ": " + message + " " + errorClass);
    }
}
