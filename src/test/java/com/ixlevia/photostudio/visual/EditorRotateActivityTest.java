/*
 * Turns a 60x40 blue photo, with one red marker pixel at its top-right corner, through the
 * rotate-left menu item and applies. The test checks that width and height swap, that the marker
 * ends at the top-left, and that the record has type 8 with a list holding just 0.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRotateActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rotateLeftSwapsWidthAndHeight() throws Exception {
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The marker at (59,0) is the top-right corner, so a left turn brings it to (0,0).
        photo.setPixel(59, 0, Color.RED);
        openPhoto(folder.getRoot(), photo);

        EditorRotateActivity activity = Robolectric.setupActivity(EditorRotateActivity.class);
        // A plain View carrying the menu id is passed to onItemClick to select the left turn.
        View item = new View(activity);
        item.setId(R.id.menu_rotate_left);
        activity.onItemClick(null, item, 0, 0);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap turned = PSApplication.getState().getBitmap();
        // 60x40 turned a quarter becomes 40 wide and 60 high.
        assertEquals(40, turned.getWidth());
        assertEquals(60, turned.getHeight());
        // turned left, the top right corner comes to the top left
        assertEquals(Color.RED, turned.getPixel(0, 0));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(8, op.getType());
        // The data is compared as a list holding the single value 0.
        assertEquals(Arrays.asList(0), op.getData());
    }
}
