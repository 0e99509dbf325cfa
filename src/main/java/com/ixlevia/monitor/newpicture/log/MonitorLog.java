/*
 * Sends picture-monitor messages to the Android log under one tag, at debug level for log and
 * verbose level for trace.
 */
package com.ixlevia.monitor.newpicture.log;

import android.util.Log;

/**
 * Log of the picture watching.
 */
public final class MonitorLog {
  private static final String TAG = "PictureMonitor";

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void trace(String message) {
    Log.v(TAG, message);
  }
}
