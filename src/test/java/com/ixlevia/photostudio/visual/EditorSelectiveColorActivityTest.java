/*
 * Opens a 200x150 strong red photo in the selective colour editor, waits for the preview, and
 * applies with the default circle. The centre must keep its exact colour and the corner must lose
 * saturation. The record has type 15 with element 6 of its int data at 1, where the lens boost
 * test expects 0 for that element.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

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
public class EditorSelectiveColorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsColourInsideTheCircleAndGreysTheRest() throws Exception {
        Bitmap red = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(220, 30, 30));
        openPhoto(folder.getRoot(), red);

        final EditorSelectiveColorActivity activity = Robolectric.setupActivity(EditorSelectiveColorActivity.class);
        // Drawing the view gives it the size that placing the circle and making the preview need.
        draw(activity.photoView);
        waitFor(() -> activity.photoView.isCompareEnabled());
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap result = PSApplication.getState().getBitmap();
        // The centre (100,75) lies inside the circle and must keep its exact colour.
        assertEquals(Color.rgb(220, 30, 30), result.getPixel(100, 75));
        int corner = result.getPixel(0, 0);
        // The photo's red-minus-blue gap is 190 (220 - 30) and a pure grey has 0; a gap below 120
        // means the corner was greyed.
        assertTrue(Color.red(corner) - Color.blue(corner) < 120);
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(15, op.getType());
        assertEquals(1, ((int[]) op.getData())[6]);
    }
}
