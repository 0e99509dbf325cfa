package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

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
        assertEquals(0, op.getType());
        // the bar opens at its right end, full strength, and the save replays what was shown
        assertArrayEquals(new int[] { 2, 50 }, (int[]) op.getData());
        assertArrayEquals(shown, replay(op, photo));
    }

    /** Landscape: strip, grid, a tile, strip again; the photo stays beside the strip and a finger on Apply keeps the filter. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeStripAfterGridLeavesPhotoAndApplyFree() throws Exception {
        EditorFiltersActivity activity = Robolectric.setupActivity(EditorFiltersActivity.class);
        tap(activity.toggleButton);
        tapMiniature(activity, activity.filtersGrid, 2);
        int[] shown = pixels(activity.photoView.getResultBitmap());
        tap(activity.toggleButton);
        assertFalse(activity.isFiltersGridShown());
        assertTrue(activity.photoView.getHeight() > 200);
        assertTrue(activity.photoView.getRight() <= activity.miniaturesLayout.getLeft());

        tap(activity.findViewById(R.id.bottom_bar_apply_button));
        assertTrue(activity.isFinishing());
        assertArrayEquals(shown, pixels(PSApplication.getState().getBitmap()));
    }

    /** A finger down and up where the view is drawn. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
