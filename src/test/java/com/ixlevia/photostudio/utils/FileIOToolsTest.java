/*
 * Checks that FileIOTools.getDataDir falls back to the device memory folder when the setting asks
 * for the SD card but the second external files folder is null, which is how Android reports a
 * volume that is not available.
 */
package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.ixlevia.photostudio.core.PSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileIOToolsTest {

    /** Saving on the SD card is chosen, but the card is out: the data stay in the device memory. */
    @Test
    public void removedSdCardLeavesTheDataInTheDeviceMemory() throws Exception {
        final Context app = PSApplication.getInstance();
        // The value 1 selects saving on the card.
        PSApplication.getInstance().getSettings().putInt("SAVE_ON_SDCARD", 1);
        Context cardOut = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {app.getExternalFilesDir(type), null};
            }
        };

        // The expected folder comes from the plain application context, so only the wrapper sees
        // the card as gone.
        assertEquals(FileIOTools.getDevcieMemoryDataDir(app), FileIOTools.getDataDir(cardOut));
    }
}
