/*
 * Tests the sketch editor under Robolectric with native graphics. Each test picks a miniature,
 * moves the angle or blur bars, and applies. It then checks that the operation saved in history,
 * replayed on the photo through the algorithm factory, gives the pixels the preview showed,
 * including at a larger size than the preview. Every test begins with the session photo opened and
 * the history cleared.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.meanLuminance;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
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

/**
 * Native graphics mode makes bitmaps hold real pixels, so the pixel comparisons below mean
 * something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSketchActivityTest {
    /**
     * Holds the photo.png that each opened photo is written to; it is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void photo() throws Exception {
        // Opens the 80x60 gradient and empties history, so the last operation read later is the
        // one the test made.
        openGradientPhoto(folder.getRoot());
    }

    /** Lets the bar go at the value and returns the new preview. */
    private static int[] slide(final EditorSketchActivity activity, int barId, int value) throws Exception {
        // Snapshot taken before the bar moves, so the wait below can tell when the new preview has
        // arrived.
        final int[] before = pixels(activity.photoView.getResultBitmap());
        CustomScrollBar bar = slider(activity.findViewById(barId));
        bar.setProgress(value);
        // The test calls the change handler itself after setting the progress.
        activity.onScrollBarChanged(bar);
        // Waits until the preview differs from the snapshot, and fails if it never does, so the
        // value must change the picture.
        waitFor(() -> !Arrays.equals(before, pixels(activity.photoView.getResultBitmap())));
        return pixels(activity.photoView.getResultBitmap());
    }

    @Test
    public void angleAndBlurBarsChangeTheSketchAndTheSaveReplaysIt() throws Exception {
        // The photo is kept from before editing so it can be replayed against later.
        Bitmap photo = PSApplication.getState().getBitmap();
        EditorSketchActivity activity = Robolectric.setupActivity(EditorSketchActivity.class);
        // Picks the list item whose adapter id is 1797 and waits for its preview.
        tapMiniature(activity, activity.horizontalList, 1797);
        assertFalse(Arrays.equals(pixels(photo), pixels(activity.photoView.getResultBitmap())));
        slide(activity, R.id.sketch_angle_scroll_bar, 25);
        int[] shown = slide(activity, R.id.sketch_blur_scroll_bar, 50);

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(0, op.getType());
        // Angle 25 is stored as given, bar value 50 is stored as 100 (value + 50), and the
        // miniature id comes last.
        assertArrayEquals(new int[] { 25, 100, 1797 }, (int[]) op.getData());
        assertArrayEquals(shown, pixels(PSApplication.getState().getBitmap()));
        // Replaying the stored operation on the untouched photo must match the preview exactly.
        assertArrayEquals(shown, replay(op, photo));
    }

    @Test
    public void hatchedTonesAreTheSameAtPreviewAndFileSize() throws Exception {
        // Angle 25, stored blur 0, miniature 1797, built directly without the screen.
        ActionOperation op = new ActionOperation(0, new int[] { 25, 0, 1797 });
        // a dark photo at preview size and four times as big
        int[] scales = { 1, 4 };
        float[] tones = new float[2];
        for (int i = 0; i < 2; i++) {
            Bitmap dark = Bitmap.createBitmap(300 * scales[i], 400 * scales[i], Bitmap.Config.ARGB_8888);
            dark.eraseColor(Color.rgb(60, 60, 60));
            // The replayed pixels are turned back into a bitmap to measure their mean tone.
            tones[i] = meanLuminance(Bitmap.createBitmap(replay(op, dark), dark.getWidth(), dark.getHeight(), Bitmap.Config.ARGB_8888));
        }
        // The mean tones of the 300x400 and 1200x1600 replays may differ by at most 3 levels.
        assertEquals(tones[0], tones[1], 3);
    }

    @Test
    public void outlineOfTheSavedPhotoIsAsDarkAsOnThePreview() throws Exception {
        // a light left half beside a darker right half, 600x800, the edge a ramp over 2% of the width
        int[] halves = new int[600 * 800];
        for (int i = 0; i < halves.length; i++) {
            // Columns up to 294 are 220 and columns from 306 on are 150. For example, at column
            // 300 the clamp gives 6 and v = 220 - 35 = 185.
            int v = 220 - 70 * Math.max(0, Math.min(12, i % 600 - 294)) / 12;
            halves[i] = Color.rgb(v, v, v);
        }
        Bitmap photo = Bitmap.createBitmap(halves, 600, 800, Bitmap.Config.ARGB_8888);
        // at the opening blur and at blur 40
        for (int blur : new int[] { -50, -10 }) {
            // Reopening clears history before each pass.
            openPhoto(folder.getRoot(), photo);
            EditorSketchActivity activity = Robolectric.setupActivity(EditorSketchActivity.class);
            tapMiniature(activity, activity.horizontalList, 1809);
            // At -50 the preview is read as is, since slide waits for a change.
            int[] shown = blur == -50 ? pixels(activity.photoView.getResultBitmap()) : slide(activity, R.id.sketch_blur_scroll_bar, blur);
            // The preview width is read from the preview, not assumed to be 600.
            int width = activity.photoView.getResultBitmap().getWidth();
            activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

            ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
            // Angle is never moved here, so it is stored as 0.
            assertArrayEquals(new int[] { 0, blur + 50, 1809 }, (int[]) op.getData());
            // The darkest middle-row value of the preview and of the full-size replay may differ
            // by at most 4.
            assertEquals(darkest(shown, width), darkest(replay(op, photo), 600), 4);
        }
    }

    /** Red of the darkest pixel in the middle row. */
    private static int darkest(int[] px, int w) {
        // First index of the middle row. For 600x800: 480000 / 600 / 2 * 600 = 240000. Only red is
        // read.
        int row = px.length / w / 2 * w, min = 255;
        for (int x = 0; x < w; x++) {
            min = Math.min(min, Color.red(px[row + x]));
        }
        return min;
    }
}
