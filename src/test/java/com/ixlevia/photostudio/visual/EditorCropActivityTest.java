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

    private void openPhoto200x150() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        openPhoto(folder.getRoot(), photo);
    }

    @Test
    public void fastCropGivesASquarePhoto() throws Exception {
        openPhoto200x150();
        EditorCropActivity activity = Robolectric.buildActivity(EditorCropActivity.class,
                new Intent().putExtra("fast_crop", true)).setup().get();
        draw(activity.selectionView);

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        Bitmap cropped = PSApplication.getState().getBitmap();
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(cropped.getWidth() >= 140);
        assertEquals(9, HistoryManager.getInstance().getOperations().lastElement().getType());
        assertTrue(PSApplication.getState().isModified());
    }

    @Test
    public void frameDraggedOutsideThePhotoStaysInside() throws Exception {
        openPhoto200x150();
        EditorCropActivity activity = Robolectric.setupActivity(EditorCropActivity.class);
        draw(activity.selectionView);
        RectF image = new RectF(activity.selectionView.getImageRect());

        // the bottom right corner to the middle: the frame is the top left quarter
        drag(activity.selectionView, image.right, image.bottom, image.centerX(), image.centerY());
        RectF quarter = activity.selectionView.getCropRectF();
        // then the frame dragged far beyond the bottom right of the photo
        drag(activity.selectionView, image.left + image.width() / 4, image.top + image.height() / 4,
                image.right + 1000, image.bottom + 1000);

        RectF moved = activity.selectionView.getCropRectF();
        assertEquals(quarter.width(), moved.width(), 1);
        assertEquals(quarter.height(), moved.height(), 1);
        assertEquals(200, moved.right, 1);
        assertEquals(150, moved.bottom, 1);
        assertTrue(moved.left > 50);
    }
}
