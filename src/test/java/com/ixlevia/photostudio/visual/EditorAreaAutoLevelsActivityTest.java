/*
 * Checks the area auto-levels editor end to end under native graphics. A synthetic low-contrast
 * photo is opened and its top left quarter is framed by dragging in the selection view. Apply is
 * tapped twice, with a wait for the preview in between. The kept photo and the last HistoryManager
 * entry are then read back, so the editor must write both the state's bitmap and a history
 * operation.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.drag;
import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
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
public class EditorAreaAutoLevelsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void levelsOfTheFramedAreaStretchTheWholePhoto() throws Exception {
        // Each column is one grey, 100 + x / 3 with integer division, so tones run from 100 at x =
        // 0 to 139 at x = 119, and the framed left half holds only 100 to 119.
        Bitmap dull = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 80; y++) {
                dull.setPixel(x, y, Color.rgb(100 + x / 3, 100 + x / 3, 100 + x / 3));
            }
        }
        openPhoto(folder.getRoot(), dull);

        final EditorAreaAutoLevelsActivity activity = Robolectric.setupActivity(EditorAreaAutoLevelsActivity.class);
        draw(activity.selectionView);
        // The rect is copied once the view has been drawn, so the drag below uses fixed screen
        // points for the photo's corners and centre.
        RectF image = new RectF(activity.selectionView.getImageRect());
        // frame the top left quarter (tones 100..120)
        drag(activity.selectionView, image.right, image.bottom, image.centerX(), image.centerY());
        // The first Apply is followed by a wait until the preview darkens the corner pixel, and
        // only then is Apply tapped again, so the second tap acts on a result already shown.
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> Color.red(activity.selectionView.getImageBitmap().getPixel(0, 0)) < 20);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap result = PSApplication.getState().getBitmap();
        // Column 0 holds tone 100, the darkest in the framed area, so the stretch must take it
        // near black.
        assertTrue(Color.red(result.getPixel(0, 79)) < 20);
        // outside the area, brighter than its tones: white
        assertEquals(255, Color.red(result.getPixel(119, 79)));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(104, op.getType());
        // The recorded data must match the framed quarter, 0,0 to 60,40 in photo pixels, followed
        // by the photo's 120 by 80 size, with an error of up to 1 in each entry.
        assertArrayEquals(new float[] { 0, 0, 60, 40, 120, 80 }, (float[]) op.getData(), 1);
    }
}
