/*
 * Checks the whole-photo auto-levels editor, started with operation code 100, on a synthetic grey
 * ramp. A single Apply tap right after setup must finish the activity and leave a stretched photo
 * in the shared state. The result is judged on the middle row and on the history, which must hold
 * exactly one entry of type 100, with the state marked modified.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAutoLevelsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stretchesALowContrastPhoto() throws Exception {
        // Tones are 100 + x / 2, so the ramp spans only 100 to 149 across the 100 columns.
        Bitmap dull = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 80; y++) {
                dull.setPixel(x, y, Color.rgb(100 + x / 2, 100 + x / 2, 100 + x / 2));
            }
        }
        openPhoto(folder.getRoot(), dull);

        final EditorAutoLevelsActivity activity = Robolectric.buildActivity(EditorAutoLevelsActivity.class,
                new Intent().putExtra("operation", 100)).setup().get();
        // Apply as soon as the screen is up: the levels are kept once their result is shown
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // The activity is polled until it finishes, so the assertions below read the state only
        // after the editor has ended.
        waitFor(() -> activity.isFinishing());

        Bitmap result = PSApplication.getState().getBitmap();
        // The darkest column, 100, must fall below 20 and the lightest, 149, must rise above 235,
        // which only a stretch towards the full 0 to 255 range satisfies.
        assertTrue(Color.red(result.getPixel(0, 40)) < 20);
        assertTrue(Color.red(result.getPixel(99, 40)) > 235);
        assertEquals(1, HistoryManager.getInstance().getCount());
        assertEquals(100, HistoryManager.getInstance().getOperations().lastElement().getType());
        assertTrue(PSApplication.getState().isModified());
    }
}
