/*
 * Writes a string, an int and a boolean through the application's SettingsStore, then reads them
 * from a second store built on the same application. This shows the values are kept in storage and
 * not only in the first instance.
 */
package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlevia.photostudio.core.PSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void aSettingSurvivesANewStore() {
        SettingsStore settings = PSApplication.getInstance().getSettings();
        settings.putString("SHOW_START_SCREEN_HELP", "0");
        settings.putInt("OUTPUT_QUALITY", 1);
        settings.putBoolean("USE_FLURRY", true);

        SettingsStore reopened = new SettingsStore(PSApplication.getInstance());

        assertEquals("0", reopened.getCached("SHOW_START_SCREEN_HELP"));
        assertEquals(1, reopened.getInt("OUTPUT_QUALITY"));
        assertTrue(reopened.isFlagSet("USE_FLURRY"));
    }
}
