/*
 * Robolectric tests drive the crop screen on a photo opened into the application state, then check
 * the bitmap that Apply leaves in that state and the history entry it records. Each test opens a
 * photo in the temporary folder and builds the activity. It draws the selection view and then
 * calls the activity's click and item handlers directly instead of sending touches. The
 * application state and the history manager are process-wide, so each check reads whatever the
 * last Apply wrote. This is also why the photo is opened again before every activity the tests
 * build.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.drag;
import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;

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
public class EditorCropActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The photo is 200 by 150, so its shorter side is 150 and no square crop of it can be wider
     * than 150 pixels.
     */
    private void openPhoto200x150() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        openPhoto(folder.getRoot(), photo);
    }

    @Test
    public void fastCropGivesASquarePhoto() throws Exception {
        openPhoto200x150();
        // The "fast_crop" extra opens the screen in its square mode, as the width-equals-height
        // assertion below shows.
        EditorCropActivity activity = Robolectric.buildActivity(EditorCropActivity.class,
                new Intent().putExtra("fast_crop", true)).setup().get();
        draw(activity.selectionView);

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap cropped = PSApplication.getState().getBitmap();
        // A square at least 140 wide on a 150-high photo means the fast crop takes nearly the full
        // shorter side, not a small square.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(cropped.getWidth() >= 140);
        // Type 9 is the history type a crop records; isModified shows the state now differs from
        // the opened file.
        assertEquals(9, HistoryManager.getInstance().getOperations().lastElement().getType());
        assertTrue(PSApplication.getState().isModified());
    }

    /** Taps the item of this crop mode in the list of modes (its position and view id). */
    private static void tapMode(EditorCropActivity activity, int mode) {
        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        // The mode number serves as position and id, and the adapter builds a fresh view for that
        // position so the handler receives a view of the tapped item.
        activity.onItemClick(list, list.getAdapter().getView(mode, null, list), mode, mode);
    }

    /** Opens the crop screen and chooses custom size: the size its dialog offers. */
    private static String customSize() {
        // No photo is opened here, so the dialog's size comes from whatever picture the state
        // holds after the preceding edits.
        EditorCropActivity activity = Robolectric.setupActivity(EditorCropActivity.class);
        draw(activity.selectionView);
        tapMode(activity, 1);
        // The dialog's width and height fields are joined as "WxH", for example "600x800".
        return activity.widthEdit.getText() + "x" + activity.heightEdit.getText();
    }

    @Test
    public void customSizeOffersTheTurnedAndCroppedPictureSize() throws Exception {
        openPhoto(folder.getRoot(), Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        EditorRotateActivity rotate = Robolectric.setupActivity(EditorRotateActivity.class);
        View left = new View(rotate);
        left.setId(R.id.menu_rotate_left);
        rotate.onItemClick(null, left, 0, 0);
        rotate.onClick(rotate.findViewById(R.id.bottom_bar_apply_button));
        // Turning the 800 by 600 photo left swaps its sides, so custom size must offer 600x800
        // rather than the file's size.
        assertEquals("600x800", customSize());

        EditorCropActivity square = Robolectric.buildActivity(EditorCropActivity.class,
                new Intent().putExtra("fast_crop", true)).setup().get();
        draw(square.selectionView);
        square.onClick(square.findViewById(R.id.bottom_bar_apply_button));
        // A square crop of the 600 by 800 picture keeps the full shorter side, so the next offer
        // is 600x600.
        assertEquals("600x600", customSize());
    }

    @Test
    public void fixedRatiosCropTheirProportions() throws Exception {
        // 2:3, 4:3 and 16:9 are crop modes 3, 6 and 12
        int[][] ratios = { { 3, 2, 3 }, { 6, 4, 3 }, { 12, 16, 9 } };
        for (int[] ratio : ratios) {
            openPhoto200x150();
            EditorCropActivity activity = Robolectric.setupActivity(EditorCropActivity.class);
            draw(activity.selectionView);
            tapMode(activity, ratio[0]);
            activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

            Bitmap cropped = PSApplication.getState().getBitmap();
            // The crop's width over height must match the ratio to within 0.02; for 4:3 on the 200
            // by 150 photo the expected value is 4 / 3 = 1.333.
            assertEquals(ratio[1] / (float) ratio[2], cropped.getWidth() / (float) cropped.getHeight(), 0.02);
        }
    }

    @Test
    public void frameDraggedOutsideThePhotoStaysInside() throws Exception {
        openPhoto200x150();
        EditorCropActivity activity = Robolectric.setupActivity(EditorCropActivity.class);
        draw(activity.selectionView);
        // The rectangle is copied, so the drag coordinates below come from the view's image area
        // as it stood before any drag.
        RectF image = new RectF(activity.selectionView.getImageRect());

        // the bottom right corner to the middle: the frame is the top left quarter
        drag(activity.selectionView, image.right, image.bottom, image.centerX(), image.centerY());
        // The crop rectangle is in photo pixels: after the first drag it is about 0..100 by 0..75,
        // the top left quarter of 200 by 150.
        RectF quarter = activity.selectionView.getCropRectF();
        // then the frame dragged far beyond the bottom right of the photo
        drag(activity.selectionView, image.left + image.width() / 4, image.top + image.height() / 4,
                image.right + 1000, image.bottom + 1000);

        // The second drag grabs the frame a quarter of the way into the image, inside the quarter
        // frame, and pulls it 1000 past the corner; the frame keeps its size and stops at the
        // photo's right and bottom edges, 200 and 150.
        RectF moved = activity.selectionView.getCropRectF();
        assertEquals(quarter.width(), moved.width(), 1);
        assertEquals(quarter.height(), moved.height(), 1);
        assertEquals(200, moved.right, 1);
        assertEquals(150, moved.bottom, 1);
        // The quarter frame started at left 0, so a left above 50 shows that the frame moved as a
        // whole, about to 100, and was not stretched.
        assertTrue(moved.left > 50);
    }
}
