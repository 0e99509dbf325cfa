package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEffectsActivityTest {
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

    /** Taps the miniature of the effect as the strip hands it out and waits for the preview. */
    private static int[] preview(final EditorEffectsActivity activity, int effectId) throws Exception {
        Adapter adapter = activity.miniatureAdapter;
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == effectId) {
                position = i;
            }
        }
        View row = adapter.getView(position, null, activity.horizontalList);
        activity.photoView.setCompareEnabled(false);
        activity.onItemClick(activity.horizontalList, row, position, effectId);
        waitFor(() -> activity.photoView.isCompareEnabled());
        Bitmap shown = activity.photoView.getResultBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return pixels;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void effectChangesThePhotoAndApplyRecordsOperation13() throws Exception {
        int[] before = pixels(PSApplication.getState().getBitmap());
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        int[] shown = preview(activity, 2);
        assertFalse(Arrays.equals(before, shown));

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        assertTrue(Arrays.equals(shown, pixels(PSApplication.getState().getBitmap())));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(13, op.getType());
        assertEquals(2, ((int[]) op.getData())[1]);
        assertEquals(2, FrameManager.getInstance().getEffectsByCategory(FrameManager.CATEGORY_RECENT).get(0).getId());
    }

    @Test
    public void twoEffectsGiveDifferentPictures() throws Exception {
        EditorEffectsActivity activity = Robolectric.setupActivity(EditorEffectsActivity.class);
        int[] first = preview(activity, 1);
        int[] second = preview(activity, 6);
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void favouriteSurvivesARestart() throws Exception {
        ActivityController<EditorEffectsActivity> controller = Robolectric.buildActivity(EditorEffectsActivity.class).setup();
        EditorEffectsActivity activity = controller.get();
        preview(activity, 5);
        activity.onClick(activity.findViewById(R.id.bottom_bar_favorite_button));
        controller.pause().stop().destroy();

        EditorEffectsActivity again = Robolectric.setupActivity(EditorEffectsActivity.class);
        View favorites = new View(again);
        favorites.setId(R.id.category_favorite);
        again.onItemClick(null, favorites, 0, R.id.category_favorite);
        Adapter list = again.miniatureAdapter;
        boolean found = false;
        for (int i = 0; i < list.getCount(); i++) {
            found |= list.getItemId(i) == 5;
        }
        assertTrue(found);
        assertNotEquals(0, list.getCount());
    }
}
