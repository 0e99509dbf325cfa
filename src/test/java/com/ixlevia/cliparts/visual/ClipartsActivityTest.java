package com.ixlevia.cliparts.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.stubs.packserver.PackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipartsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens a white photo, adds the sticker the picker hands back and applies; returns the screen. */
    private ClipartsActivity applySticker(int id) throws Exception {
        Bitmap white = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File file = new File(folder.getRoot(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(PSApplication.loadPhoto(new ColorSplashState(file.getPath(), null)));
        HistoryManager.getInstance().clear();

        ClipartsActivity activity = Robolectric.buildActivity(ClipartsActivity.class,
                new Intent().putExtra("id", Integer.valueOf(id))).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        return activity;
    }

    /** Pixels of the photo that are no longer white. */
    private static int changedPixels() {
        Bitmap result = PSApplication.getState().getBitmap();
        int changed = 0;
        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                changed += result.getPixel(x, y) != Color.WHITE ? 1 : 0;
            }
        }
        return changed;
    }

    @Test
    public void addedStickerIsDrawnAndApplyRecordsIt() throws Exception {
        // the picker hands back sticker 0, a built-in one
        ClipartsActivity activity = applySticker(0);

        assertEquals(25, HistoryManager.getInstance().getOperations().lastElement().getType());
        assertTrue(changedPixels() > 100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stickerPackGivesItsStickersOnceDownloadedUntilUninstalled() throws Exception {
        final int pack = 14; // stickers 600..1070
        PackServer server = PackServerSupport.serve(folder.getRoot(), pack);
        try {
            PackServerSupport.download(pack);
            ClipartsActivity activity = applySticker(600);
            assertEquals(25, HistoryManager.getInstance().getOperations().lastElement().getType());
            assertTrue(changedPixels() > 100);
            assertTrue(activity.isFinishing());

            PackServerSupport.uninstall(pack);
            assertNull(ClipartManager.getInstance().getClipart(600));
        } finally {
            server.stop();
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }
}
