package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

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
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSketchActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void photo() throws Exception {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                picture.setPixel(x, y, Color.rgb(x * 3, y * 4, 120));
            }
        }
        openPhoto(folder.getRoot(), picture);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Taps the miniature with this id in the list and waits for the preview. */
    private static void tap(final EditorBaseActivity activity, AdapterView list, int id) throws Exception {
        Adapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                position = i;
            }
        }
        View row = adapter.getView(position, null, list);
        activity.onItemClick(list, row, position, id);
        waitFor(() -> activity.photoView.isCompareEnabled());
    }

    @Test
    public void sketchApplyRecordsOperation0WithAngleBlurAndStyle() throws Exception {
        int[] before = pixels(PSApplication.getState().getBitmap());
        EditorSketchActivity activity = Robolectric.setupActivity(EditorSketchActivity.class);
        tap(activity, activity.horizontalList, 1797);
        assertFalse(Arrays.equals(before, pixels(activity.photoView.getResultBitmap())));

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(0, op.getType());
        int[] data = (int[]) op.getData();
        assertEquals(3, data.length);
        assertEquals(1797, data[2]);
        assertFalse(Arrays.equals(before, pixels(PSApplication.getState().getBitmap())));
    }
}
