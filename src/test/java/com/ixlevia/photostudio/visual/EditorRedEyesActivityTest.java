/*
 * Checks the red-eye editor on a flat (200,40,40) photo of 120x80. A drag frames the top-left
 * quarter, the first Apply runs the correction, a wait confirms the preview changed, and the
 * second Apply commits it. The result must lower red only inside the framed rectangle, and the
 * record of type 102 must hold the rectangle's size and the photo's width.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.drag;
import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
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
public class EditorRedEyesActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lowersRedInsideTheFramedRectangleOnly() throws Exception {
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        openPhoto(folder.getRoot(), photo);

        final EditorRedEyesActivity activity = Robolectric.setupActivity(EditorRedEyesActivity.class);
        // Drawing the selection view gives it a size and an image rect, which the drag coordinates
        // are taken from.
        draw(activity.selectionView);
        // Copied into a RectF so its float edges and centre can be passed to drag.
        RectF image = new RectF(activity.selectionView.getImageRect());
        // frame the top left quarter
        drag(activity.selectionView, image.right, image.bottom, image.centerX(), image.centerY());
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // The first Apply only starts the correction; this waits until red at (5,5) in the preview
        // drops below 100 before the second Apply.
        waitFor(() -> Color.red(activity.selectionView.getImageBitmap().getPixel(5, 5)) < 100);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap result = PSApplication.getState().getBitmap();
        // Inside the frame, red goes from 200 to 40; the pixel (115,75) lies outside and keeps
        // 200.
        assertEquals(40, Color.red(result.getPixel(5, 5)));
        assertEquals(200, Color.red(result.getPixel(115, 75)));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(102, op.getType());
        float[] rect = (float[]) op.getData();
        // x, y, width, height of the rectangle, then the photo size
        assertEquals(60, rect[2], 2);
        assertEquals(40, rect[3], 2);
        assertEquals(120, rect[4], 0);
        assertTrue(activity.isFinishing());
    }
}
