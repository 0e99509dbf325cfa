/*
 * Robolectric tests for the effects screen run on a gradient photo that is opened before each
 * test. They tap miniatures, move the strength bar and press Apply through the activity's own
 * handlers. Then they compare pixel arrays of the preview, the state bitmap and a replay of the
 * recorded history operation. Pack tests serve packs from a local pack server rooted in the
 * temporary folder and download or uninstall them through support helpers. They stop the server
 * and mark the pack not installed in a finally block. The pack manager, frame manager and history
 * are shared singletons, so what one test installs would otherwise be seen by later ones.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.listed;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapDownloadTile;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.DownloadTaskBase;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.stubs.packserver.PackServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEffectsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void photo() throws Exception {
        openGradientPhoto(folder.getRoot());
    }

    /** Taps the miniature of the effect as the strip hands it out and returns the preview. */
    private static int[] preview(final EditorEffectsActivity activity, int effectId) throws Exception {
        // The returned pixels come from the photo view's result bitmap, which is what the screen
        // shows before Apply, not what is saved.
        tapMiniature(activity, activity.horizontalList, effectId);
        return pixels(activity.photoView.getResultBitmap());
    }

    @Test
    public void effectChangesThePhotoAndApplyRecordsOperation13() throws Exception {
        int[] before = pixels(PSApplication.getState().getBitmap());
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        int[] shown = preview(activity, 2);
        // The preview has to differ from the opened photo, or the checks after Apply could pass
        // without any effect being drawn.
        assertFalse(Arrays.equals(before, shown));

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        // Apply must save exactly the previewed pixels, with no second render that could differ.
        assertTrue(Arrays.equals(shown, pixels(PSApplication.getState().getBitmap())));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        // Type 13 marks an effect operation; element 1 of its int data is the effect id, and the
        // effect also goes first in the recent category.
        assertEquals(13, op.getType());
        assertEquals(2, ((int[]) op.getData())[1]);
        assertEquals(2, FrameManager.getInstance().getEffectsByCategory(FrameManager.CATEGORY_RECENT).get(0).getId());
    }

    /** The strip under a miniature carries the effect's name, not its number. */
    @Test
    public void miniatureIsLabelledWithTheEffectName() throws Exception {
        Robolectric.setupActivity(EditorEffectsActivity.class);
        // The miniature is not ready right after setup, so the test waits until effect 1 reports
        // one.
        waitFor(() -> FrameManager.getInstance().getEffect(1).hasMiniature());
        Bitmap miniature = FrameManager.getInstance().getEffect(1).getMiniature();
        int strip = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_name_background_height);
        // left starts past the last column and right at -1, so if no light pixel is found, right -
        // left is negative and the assertion fails.
        int left = miniature.getWidth(), right = -1;
        // Only the bottom rows, as many as the name background is high, are scanned, since the
        // name strip sits there.
        for (int y = miniature.getHeight() - strip; y < miniature.getHeight(); y++) {
            for (int x = 0; x < miniature.getWidth(); x++) {
                int c = miniature.getPixel(x, y);
                // A pixel counts as part of the label only when all three channels exceed 200,
                // that is, when it is near white.
                if (Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) > 200) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // "1" is a few pixels wide, "Effect 1" more than the strip is high
        assertTrue(left + ".." + right, right - left > strip);
    }

    @Test
    public void twoEffectsGiveDifferentPictures() throws Exception {
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        int[] first = preview(activity, 1);
        int[] second = preview(activity, 6);
        // Effects 1 and 6 must give different previews, so a tap that leaves the previous picture
        // in place would fail here.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void favouriteSurvivesARestart() throws Exception {
        // The controller is kept so the same activity can be paused, stopped and destroyed, which
        // makes the favourite live outside that activity.
        ActivityController<EditorEffectsActivity> controller = Robolectric.buildActivity(EditorEffectsActivity.class).setup();
        EditorEffectsActivity activity = controller.get();
        preview(activity, 5);
        activity.onClick(activity.findViewById(R.id.bottom_bar_favorite_button));
        controller.pause().stop().destroy();

        EditorEffectsActivity again = Robolectric.setupActivity(EditorEffectsActivity.class);
        View favorites = new View(again);
        favorites.setId(R.id.category_favorite);
        // The category id is passed both as the view's id and as the item id, so the handler finds
        // it by either one.
        again.onItemClick(null, favorites, 0, R.id.category_favorite);
        Adapter list = again.miniatureAdapter;
        boolean found = false;
        for (int i = 0; i < list.getCount(); i++) {
            // The loop ORs over every item, so the favourite may sit at any position in the list.
            found |= list.getItemId(i) == 5;
        }
        assertTrue(found);
        // A non-empty list also rules out a favourites category that never filled in.
        assertNotEquals(0, list.getCount());
    }

    /** Lets the strength bar go at the value and returns the new preview. */
    private static int[] strength(final EditorEffectsActivity activity, int value) throws Exception {
        // The current preview is kept so that the wait below can tell when the new strength has
        // been rendered.
        final int[] before = pixels(activity.photoView.getResultBitmap());
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(value);
        // The change handler is called by hand right after the value is set, so the preview
        // updates without any touch on the bar.
        activity.onScrollBarChanged(bar);
        waitFor(() -> !Arrays.equals(before, pixels(activity.photoView.getResultBitmap())));
        return pixels(activity.photoView.getResultBitmap());
    }

    @Test
    public void strengthRunsFromNothingAtTheLeftToFullAtTheRightAndTheSaveReplaysIt() throws Exception {
        Bitmap photo = PSApplication.getState().getBitmap();
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        int[] full = preview(activity, 2);
        // The bar opens at 50, its right end, with the effect at full strength; -50 at the left
        // end must give back the photo unchanged.
        assertEquals(50, slider(activity.findViewById(R.id.configuration_component_layout)).getProgress());
        assertArrayEquals(pixels(photo), strength(activity, -50));
        int[] half = strength(activity, 0);
        int p = photo.getPixel(70, 10);
        // Index 10 * 80 + 70 is pixel (70, 10) in a row-major array, because the gradient photo is
        // 80 pixels wide.
        int c = half[10 * 80 + 70];
        int f = full[10 * 80 + 70];
        // At 0, midway along the bar, each channel is the average of photo and full effect; for
        // example, red 100 and 200 must give 150 give or take 1.
        assertEquals((Color.red(p) + Color.red(f)) / 2f, Color.red(c), 1);
        assertEquals((Color.blue(p) + Color.blue(f)) / 2f, Color.blue(c), 1);

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        // Element 0 of the saved data is the strength, 0 here, and replaying the operation on the
        // original photo must reproduce the half-strength preview.
        assertEquals(0, ((int[]) op.getData())[0]);
        assertArrayEquals(half, replay(op, photo));
    }

    @Test
    public void packEffectsAreOfferedOnceDownloadedAndGoneOnceUninstalled() throws Exception {
        final int pack = 38; // a paid pack: effects 181..200
        PackServer server = PackServerSupport.serve(folder.getRoot(), pack);
        try {
            final EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
            // Before the download, no effect id from 41 to 200 may be offered.
            for (int id = 41; id <= 200; id++) {
                assertFalse(listed(activity, id));
            }
            tapDownloadTile(activity, pack);
            // The download runs in the background, so the test waits until effect 181 appears in
            // the list.
            PackServerSupport.waitFor(() -> listed(activity, 181));

            int[] before = pixels(PSApplication.getState().getBitmap());
            assertFalse(Arrays.equals(before, preview(activity, 181)));
            activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
            // The recorded operation carries effect 181, so a pack effect is saved like a built-in
            // one.
            assertEquals(181, ((int[]) HistoryManager.getInstance().getOperations().lastElement().getData())[1]);

            PackServerSupport.uninstall(pack);
            // A fresh activity after the uninstall must not list effect 181 any more.
            assertFalse(listed(Robolectric.setupActivity(EditorEffectsActivity.class), 181));
        } finally {
            server.stop();
            // The pack flag is reset even when an assertion fails, so later tests start with pack
            // 38 not installed.
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }

    @Test
    public void tileOfAFailedDownloadOffersTheDownloadAgain() throws Exception {
        final int pack = 38;
        PackServer server = PackServerSupport.serve(folder.getRoot()); // no body yet: 404
        try {
            // The pack is marked not installed, so its tile offers a download rather than the
            // effects.
            PackManager.getInstance().getPack(pack).setInstalled(false);
            CustomAddOnElementView tile = tapDownloadTile(Robolectric.setupActivity(EditorEffectsActivity.class), pack);
            // The test waits until the failed request has shown its error dialog.
            PackServerSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null); // the error
            // Child 3 of the tile is its label, which must read the download string again after
            // the failure.
            assertEquals(tile.getContext().getString(R.string.download), ((TextView) tile.getChildAt(3)).getText().toString());

            // back in the editor, the tile's tap gets the pack, now on the server
            PackServer.writeBody(new File(folder.getRoot(), PackManager.getInstance().getPack(pack).getUrl()),
                    DownloadTaskBase.getPackFileNames(pack), DownloadTaskBase.getPackFileSizes(pack));
            // A new activity on the now-served pack must let the same tile fetch it, so the
            // failure leaves no state that blocks a retry.
            final EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
            tapDownloadTile(activity, pack);
            PackServerSupport.waitFor(() -> listed(activity, 181));
        } finally {
            server.stop();
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }

    @Test
    public void effectsPackGotInTheStoreIsListedOnReturn() throws Exception {
        final int pack = 7; // Special pack 1, effects 41..60, with no download tile of its own
        PackServer server = PackServerSupport.serve(folder.getRoot(), pack);
        try {
            ActivityController<EditorEffectsActivity> controller = Robolectric.buildActivity(EditorEffectsActivity.class).setup();
            View special = new View(controller.get());
            special.setId(R.id.effects_special_pack1);
            // Choosing the special pack 1 category, whose effects start at 41, before the pack is
            // on the device lists none of them.
            controller.get().onItemClick(null, special, 0, R.id.effects_special_pack1);
            assertFalse(listed(controller.get(), 41));

            controller.pause().stop(); // the store, opened from the "more" tile, gets the pack
            PackServerSupport.download(pack);
            controller.restart().resume();
            // The pack arrives while the activity is stopped, and after restart and resume effect
            // 41 is listed, so the list is rebuilt on return.
            assertTrue(listed(controller.get(), 41));
        } finally {
            server.stop();
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }

    @Test
    public void packGatesRefusePacksNotOnTheDevice() {
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        // The pack is marked not installed after setup, so the gate checks the pack as it is now.
        PackManager.getInstance().getPack(38).setInstalled(false); // enabled, never downloaded
        final boolean[] ran = new boolean[1];
        // The gate must not run the action for a pack that is not on the device; the flag records
        // whether it ran.
        PSApplication.runWithPackAccess(activity, 38, "effects", () -> ran[0] = true);
        assertFalse(ran[0]);
        // In place of the action, the gate shows a dialog whose message is the locked content
        // string.
        assertEquals(activity.getString(R.string.locked_content),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(PSApplication.isAddOnAvailable(activity, 38, "effects"));
    }
}
