package com.ixlevia.photostudio.init;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * Start-up work MainActivity runs once the application exists.
 */
public final class ApplicationInitializer {

    /**
     * Makes sure the settings are loaded.
     */
    public static void init() {
        PSApplication.getInstance().getSettings();
    }
}
