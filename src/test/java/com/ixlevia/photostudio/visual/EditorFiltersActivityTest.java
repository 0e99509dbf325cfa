/*
 * Robolectric tests for the filters screen run on a gradient photo opened before each test. They
 * tap filter miniatures in the strip or the grid and press Apply, using handler calls or simulated
 * fingers. Then they compare the preview with the saved bitmap and with a replay of the history
 * operation. Further checks cover the loading dialog when taps overlap, and the landscape layout
 * after switching between strip and grid.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFiltersActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void photo() throws Exception {
        openGradientPhoto(folder.getRoot());
    }

    @Test
    public void filterPreviewAndApplyRecordOperation0() throws Exception {
        // The original photo is kept so the recorded operation can be replayed on it later.
        Bitmap photo = PSApplication.getState().getBitmap();
        int[] before = pixels(photo);
        EditorFiltersActivity activity = Robolectric.setupActivity(EditorFiltersActivity.class);
        tapMiniature(activity, activity.listView, 2);
        int[] shown = pixels(activity.photoView.getResultBitmap());
        assertFalse(Arrays.equals(before, shown));

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        assertTrue(Arrays.equals(shown, pixels(PSApplication.getState().getBitmap())));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        // Type 0 marks a filter operation; its data holds the filter id and then the strength.
        assertEquals(0, op.getType());
        // the bar opens at its right end, full strength, and the save replays what was shown
        assertArrayEquals(new int[] { 2, 50 }, (int[]) op.getData());
        assertArrayEquals(shown, replay(op, photo));
    }

    /** A second filter tap before the first one's result leaves no loading dialog over the screen once the result is shown. */
    @Test
    public void secondTapBeforeTheFirstResultLeavesNoLoadingDialog() throws Exception {
        EditorFiltersActivity activity = Robolectric.setupActivity(EditorFiltersActivity.class);
        // The first filter is tapped with a direct handler call using the adapter's own item id,
        // and the second follows at once, before the first result arrives.
        activity.onItemClick(activity.listView, activity.listView.getAdapter().getView(1, null, activity.listView), 1,
                activity.listView.getAdapter().getItemId(1));
        tapMiniature(activity, activity.listView, 2);
        // Advancing the main looper by a second lets both results, and any dismissal they trigger,
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.editorMenuHelper.isShowing());
    }

    /** Landscape: strip, grid, a tile, strip again; the photo stays beside the strip and a finger on Apply keeps the filter. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeStripAfterGridLeavesPhotoAndApplyFree() throws Exception {
        EditorFiltersActivity activity = Robolectric.setupActivity(EditorFiltersActivity.class);
        // A finger at the centre of the toggle button opens the grid, and the second tap below
        // returns to the strip.
        finger(activity.toggleButton, 0.5f, 0.5f);
        tapMiniature(activity, activity.filtersGrid, 2);
        int[] shown = pixels(activity.photoView.getResultBitmap());
        finger(activity.toggleButton, 0.5f, 0.5f);
        assertFalse(activity.isFiltersGridShown());
        // After the grid closes, the photo view must be taller than 200 pixels and end left of the
        // miniatures, so the grid leaves no layout that squeezes or covers it.
        assertTrue(activity.photoView.getHeight() > 200);
        assertTrue(activity.photoView.getRight() <= activity.miniaturesLayout.getLeft());

        // Apply is pressed with a simulated finger, so touch dispatch on this layout must reach
        // the button.
        finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
        assertTrue(activity.isFinishing());
        assertArrayEquals(shown, pixels(PSApplication.getState().getBitmap()));
    }
}
