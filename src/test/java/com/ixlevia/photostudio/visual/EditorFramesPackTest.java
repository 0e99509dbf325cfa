/*
 * Drives the frames editor under Robolectric against a local pack server to check the life of a
 * frames pack: a pack frame is absent before download, appears once the pack's download tile is
 * tapped, and its band colour shows in the preview once that frame is picked. The first test then
 * checks that the destroyed editor leaves no EditorFramesReceiver registered, and that after
 * uninstalling, a freshly set up editor no longer lists the frame. The second test checks that a
 * pack downloaded while the editor is stopped is listed once the editor is restarted and resumed.
 * Both tests change shared singletons (ClipartManager, PackManager), so each finally block stops
 * the server and marks the pack uninstalled.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.listed;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapDownloadTile;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.stubs.packserver.PackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** A frames pack downloaded from the frames editor gives its frames there, until it is uninstalled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFramesPackTest {
    /**
     * Pack id given to the server and to the download tile; frame 157 and the band colour are what
     * the assertions look for.
     */
    private static final int PACK = 34; // frames 157..164, outer band 0xFFAD1457

    /**
     * A fresh temporary directory for each test, used as the root for the opened photo and for the
     * files the pack server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Whether the preview's left border, at mid height, shows the pack's band colour. */
    private static boolean framedByPack(EditorFramesActivity activity) {
        // Checks the first 20 columns of the middle row, since the band lies along the outer edge;
        // the match is exact, so only a pixel of exactly this colour counts.
        Bitmap shown = activity.photoView.getResultBitmap();
        for (int x = 0; x < 20; x++) {
            if (shown.getPixel(x, shown.getHeight() / 2) == 0xFFAD1457) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void framesPackGivesItsFramesOnceDownloadedAndTakesThemAway() throws Exception {
        // On a flat grey photo, the only way the left strip can hold the band colour is through
        // the frame.
        Bitmap grey = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        openPhoto(folder.getRoot(), grey);
        ClipartManager.reset(); // no frame used yet: the editor opens on All
        // Started before the editor is built, so the tile's download has a server to reach; it is
        // stopped in finally whatever the outcome.
        PackServer server = PackServerSupport.serve(folder.getRoot(), PACK);
        try {
            ActivityController<EditorFramesActivity> controller = Robolectric.buildActivity(EditorFramesActivity.class).setup();
            final EditorFramesActivity activity = controller.get();
            // Precondition: frame 157 is not listed yet, so its later listing can only come from
            // the download.
            assertFalse(listed(activity, 157));
            tapDownloadTile(activity, PACK);
            // The download completes asynchronously, so this polls until the frame is listed
            // instead of asserting at once.
            PackServerSupport.waitFor(() -> listed(activity, 157));

            // Picks frame 157 from the horizontal list; the preview is rendered asynchronously,
            // hence the wait for the band colour.
            tapMiniature(activity, activity.horizontalList, 157);
            PackServerSupport.waitFor(() -> framedByPack(activity));

            // once left, the editor hears no more downloads
            controller.pause().stop().destroy();
            // After destroy, this walks every receiver still registered on the application and
            // fails if any one of them is the editor's receiver.
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                assertFalse(registered.getBroadcastReceiver() instanceof EditorFramesReceiver);
            }

            // After the uninstall, a newly set up editor is checked, so the result does not depend
            // on the destroyed instance's list.
            PackServerSupport.uninstall(PACK);
            assertFalse(listed(Robolectric.setupActivity(EditorFramesActivity.class), 157));
        } finally {
            server.stop();
            // Resets the shared PackManager entry, so an installed pack cannot leak into later
            // tests.
            PackManager.getInstance().getPack(PACK).setInstalled(false);
        }
    }

    @Test
    public void framesPackGotInTheStoreIsListedOnReturn() throws Exception {
        // The pack's first frame id is read from ClipartManager rather than fixed, so the test
        // follows whatever frames the pack holds.
        final int pack = 9; // Romantic, with no download tile of its own
        openPhoto(folder.getRoot(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        PackServer server = PackServerSupport.serve(folder.getRoot(), pack);
        try {
            ActivityController<EditorFramesActivity> controller = Robolectric.buildActivity(EditorFramesActivity.class).setup();
            View romantic = new View(controller.get());
            romantic.setId(R.id.category_romantic);
            // Opens the Romantic category through onItemClick, using a plain View that carries the
            // category id.
            controller.get().onItemClick(null, romantic, 0, R.id.category_romantic);
            int first = ClipartManager.getInstance().getPackFrameIds(pack)[0];
            assertFalse(listed(controller.get(), first));

            // Stopping and then restarting the same controller runs the editor's restart and
            // resume path, which must pick up the pack that was downloaded in between.
            controller.pause().stop(); // the store, opened from the "more" tile, gets the pack
            PackServerSupport.download(pack);
            controller.restart().resume();
            assertTrue(listed(controller.get(), first));
        } finally {
            server.stop();
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }
}
