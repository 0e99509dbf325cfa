/*
 * Checks the lens boost editor on a photo of one-pixel black and white stripes, where any blur
 * averages the columns toward grey and unblurred pixels stay pure white or black. The test waits
 * for the compare preview, sets the slider to 40, waits until the preview's corner has darkened,
 * then applies. The result must keep pure white at the centre and a dark grey corner, and the
 * history must end with two operations whose types and data are asserted.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLensBoostActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void blursOutsideTheCircleAndDarkensTheCorners() throws Exception {
        // Even columns are white and odd ones black, so the centre (100,75), with x = 100 even, is
        // white only if it stayed sharp.
        Bitmap stripes = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
        }
        openPhoto(folder.getRoot(), stripes);

        final EditorLensBoostActivity activity = Robolectric.setupActivity(EditorLensBoostActivity.class);
        // Drawing the view gives it a size, which the circle placement and preview need before
        // anything is waited for.
        draw(activity.photoView);
        // the focus alone is previewed once the circle is placed; then the corners
        waitFor(() -> activity.photoView.isCompareEnabled());
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        // The scroll bar's progress is set, then the activity is told directly through
        // onScrollBarChanged so it reads the new value.
        bar.setProgress(40);
        activity.onScrollBarChanged(bar);
        // A corner red below 110 shows that the darkening from the slider has reached the preview
        // before Apply is clicked.
        waitFor(() -> Color.red(activity.photoView.getValidBitmap().getPixel(0, 0)) < 110);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap result = PSApplication.getState().getBitmap();
        // sharp in the circle, blurred grey (and darkened) in the corner
        assertEquals(Color.WHITE, result.getPixel(100, 75));
        // The corner red must lie strictly between 0 and 128: above 0 because the blur mixed in
        // white, below 128 because the corners were also darkened.
        int corner = Color.red(result.getPixel(0, 0));
        assertTrue(corner > 0 && corner < 128);
        Vector<ActionOperation> ops = HistoryManager.getInstance().getOperations();
        // The second-to-last record has type 15 with element 6 of its int data at 0; the selective
        // colour test expects type 15 with element 6 at 1.
        assertEquals(15, ops.get(ops.size() - 2).getType());
        assertEquals(0, ((int[]) ops.get(ops.size() - 2).getData())[6]);
        // The last record has type 26 and holds the slider value 40 as its data.
        assertEquals(26, ops.lastElement().getType());
        assertEquals(40, ops.lastElement().getData());
    }
}
