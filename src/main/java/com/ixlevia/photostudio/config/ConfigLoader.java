package com.ixlevia.photostudio.config;

import android.content.Context;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * Hourly configuration check of the start screen. The configuration host is not part of the app,
 * so the check only records its time under LAST_TIME_CHECK_CONFIG, which the start screen reads
 * to run it at most once an hour.
 */
public class ConfigLoader {
    private final Context context;

    public ConfigLoader(Context context) {
        this.context = context;
    }

    public void load() {
        PSApplication.getInstance().getSettings().putLong("LAST_TIME_CHECK_CONFIG", System.currentTimeMillis());
    }
}
