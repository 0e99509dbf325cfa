package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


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
        openGradientPhoto(folder.getRoot());
    }

    @Test
    public void sketchApplyRecordsOperation0WithAngleBlurAndStyle() throws Exception {
        int[] before = pixels(PSApplication.getState().getBitmap());
        EditorSketchActivity activity = Robolectric.setupActivity(EditorSketchActivity.class);
        tapMiniature(activity, activity.horizontalList, 1797);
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
