/*
 * Drives the base operations editor with synthetic photos. The operation is chosen by the intent
 * extra: 3, which brightens, or 103, which lowers stripe contrast. Each test moves the slider and
 * taps Apply, then checks what lands in the shared state and in HistoryManager. The photo view's
 * compare flag is the sign that a preview has been drawn, so helpers wait on it. Several tests
 * apply or move the bar before a preview arrives, then compare the kept photo with a replay of the
 * last recorded operation on the original pixels.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.meanLuminance;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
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
public class EditorBaseOperationsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared path for the brightness tests: draws the photo view, picks a selection mode by
     * clicking its menu view, sets the bar, reports the change and waits for the preview. Apply is
     * then expected to finish the activity within onClick.
     */
    private EditorBaseOperationsActivity brighten(int progress, int modeViewId) throws Exception {
        final EditorBaseOperationsActivity activity = Robolectric.buildActivity(EditorBaseOperationsActivity.class,
                new Intent().putExtra("operation", 3)).setup().get();
        draw(activity.photoView);
        activity.onClick(activity.findViewById(modeViewId));
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(progress);
        activity.onScrollBarChanged(bar);
        waitFor(() -> activity.photoView.isCompareEnabled());
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static ActionOperation lastOperation() {
        return HistoryManager.getInstance().getOperations().lastElement();
    }

    @Test
    public void brightnessUpMakesThePhotoBrighter() throws Exception {
        // Tones 40 + x / 2 span 40 to 139, leaving headroom below 255 for the mean to rise by more
        // than 30.
        Bitmap gradient = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                gradient.setPixel(x, y, Color.rgb(40 + x / 2, 40 + x / 2, 40 + x / 2));
            }
        }
        ColorSplashState state = openPhoto(folder.getRoot(), gradient);
        float before = meanLuminance(state.getBitmap());

        brighten(40, R.id.menu_item_base_selection);

        assertTrue(PSApplication.getState().isModified());
        assertTrue(meanLuminance(PSApplication.getState().getBitmap()) > before + 30);
        assertEquals(3, lastOperation().getType());
        // For brightness, the raw bar value is what gets recorded.
        assertEquals(40, lastOperation().getData());
    }

    @Test
    public void circleAreaChangesOnlyPixelsInsideTheArea() throws Exception {
        Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);

        brighten(40, R.id.menu_item_round_selection);

        Bitmap result = PSApplication.getState().getBitmap();
        // The area data is read with left and top in entries 0 and 1 and width and height in 2 and
        // 3, so the centre is left plus half the width.
        int[] area = (int[]) lastOperation().getData();
        assertEquals(0, area[6]);
        int cx = area[0] + area[2] / 2;
        int cy = area[1] + area[3] / 2;
        assertTrue(Color.red(result.getPixel(cx, cy)) > 150);
        // the corners lie beyond the outer circle (three times the radius)
        assertTrue(Math.hypot(cx, cy) > 1.5 * area[2]);
        // Each checked corner must keep exactly the original grey.
        assertEquals(Color.rgb(100, 100, 100), result.getPixel(0, 0));
        assertEquals(Color.rgb(100, 100, 100), result.getPixel(199, 149));
        assertEquals(Color.rgb(100, 100, 100), result.getPixel(0, 149));
    }

    /** Red of the lightest minus the darkest pixel in the middle half of the middle row. */
    private static int contrast(int[] px, int w) {
        // row is the offset of the middle row: for an 800 by 600 image, 480000 / 800 / 2 * 800 =
        // 240000, the start of row 300, and x then runs from 200 to 599.
        int row = px.length / w / 2 * w, min = 255, max = 0;
        for (int x = w / 4; x < w * 3 / 4; x++) {
            min = Math.min(min, Color.red(px[row + x]));
            max = Math.max(max, Color.red(px[row + x]));
        }
        return max - min;
    }

    @Test
    public void blurOfTheSavedPhotoIsTheBlurOfThePreview() throws Exception {
        // Vertical stripes 10 pixels wide alternate red 100 and 160, so the unblurred contrast on
        // any row is 60.
        int[] stripes = new int[800 * 600];
        for (int i = 0; i < stripes.length; i++) {
            stripes[i] = i % 800 / 10 % 2 == 0 ? Color.rgb(100, 100, 100) : Color.rgb(160, 160, 160);
        }
        Bitmap photo = Bitmap.createBitmap(stripes, 800, 600, Bitmap.Config.ARGB_8888);
        openPhoto(folder.getRoot(), photo);
        final EditorBaseOperationsActivity activity = open(103);
        // Level 100 is previewed first, so the later move happens while an earlier preview is
        // already shown.
        slide(activity, 50);
        // to 35 and Apply before its preview arrives: the hub gets the preview of 35
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        // Bar values start at -50 and the recorded blur level is the value plus 50, so -15 gives
        // 35 and -49 gives 1.
        bar.setProgress(-15);
        activity.onScrollBarChanged(bar);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // Finishing is waited for rather than asserted right after onClick, because the level-35
        // preview is still pending when Apply is tapped.
        waitFor(() -> activity.isFinishing());

        assertEquals(35, lastOperation().getData());
        Bitmap shown = PSApplication.getState().getBitmap();
        int preview = contrast(pixels(shown), shown.getWidth());
        // Below 45 means the shown photo is blurred, against 60 for the bare stripes.
        assertTrue(preview < 45);
        // Replaying the recorded operation on the full 800 by 600 original must give the same
        // contrast within 6.
        assertEquals(preview, contrast(replay(lastOperation(), photo), 800), 6);
    }

    @Test
    public void levelAppliedBeforeItsFirstPreviewAndTappedAgainIsRecordedOnce() throws Exception {
        Bitmap photo = openGradientPhoto(folder.getRoot()).getBitmap();
        final EditorBaseOperationsActivity activity = open(103);
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(-15);
        activity.onScrollBarChanged(bar);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> activity.isFinishing());
        // The second tap comes after finishing and must not add a second history entry.
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertEquals(1, HistoryManager.getInstance().getCount());
        assertEquals(35, lastOperation().getData());
        // The state's photo must be exactly the replay of level 35 on the original.
        assertArrayEquals(replay(lastOperation(), photo), pixels(PSApplication.getState().getBitmap()));
    }

    private static EditorBaseOperationsActivity open(int operation) {
        return Robolectric.buildActivity(EditorBaseOperationsActivity.class, new Intent().putExtra("operation", operation)).setup().get();
    }

    /** Lets the bar go at the value and waits for the preview. */
    private static void slide(final EditorBaseOperationsActivity activity, int value) throws Exception {
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(value);
        // Clearing the compare flag first makes the wait below hold only once this value's preview
        // is drawn, not an earlier one.
        activity.photoView.setCompareEnabled(false);
        activity.onScrollBarChanged(bar);
        waitFor(() -> activity.photoView.isCompareEnabled());
    }

    @Test
    public void brightnessBackAtTheCentreShowsThePhotoAndRecordsNothing() throws Exception {
        int[] photo = pixels(openGradientPhoto(folder.getRoot()).getBitmap());
        EditorBaseOperationsActivity activity = open(3);
        // A change is shown first, so that going back to 0 has something to undo.
        slide(activity, -50);
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(0);
        activity.onScrollBarChanged(bar);

        // There is no wait here: at the centre value the original photo must already be shown,
        // pixel for pixel.
        assertArrayEquals(photo, pixels(activity.photoView.getResultBitmap()));
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        assertTrue(activity.isFinishing());
        assertEquals(0, HistoryManager.getInstance().getCount());
    }

    @Test
    public void previewArrivingWhenTheBarIsBackAtNoBlurIsNotShownNorRecorded() throws Exception {
        int[] photo = pixels(openGradientPhoto(folder.getRoot()).getBitmap());
        EditorBaseOperationsActivity activity = open(103);
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        // Level 100 is requested and at once taken back to -50, no blur, so its result can only
        // arrive after the bar is back.
        bar.setProgress(50);
        activity.onScrollBarChanged(bar);
        bar.setProgress(-50);
        activity.onScrollBarChanged(bar);
        // The sleep gives the level-100 work time to end, and the idle runs whatever it posted to
        // the main looper before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(photo, pixels(activity.photoView.getResultBitmap()));
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        assertEquals(0, HistoryManager.getInstance().getCount());
    }

    @Test
    public void blurOpensAtNoBlurAndOneStepRecordsLevelOneAsPreviewed() throws Exception {
        Bitmap photo = openGradientPhoto(folder.getRoot()).getBitmap();
        EditorBaseOperationsActivity activity = open(103);
        assertEquals(-50, slider(activity.findViewById(R.id.configuration_component_layout)).getProgress());
        slide(activity, -49);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertEquals(1, lastOperation().getData());
        int[] result = pixels(PSApplication.getState().getBitmap());
        // Exact equality ties the level-one preview to the recorded level.
        assertArrayEquals(replay(lastOperation(), photo), result);
    }

    @Test
    public void lateResultOfALeftLevelIsNotShownNorPutInTheHub() throws Exception {
        Bitmap photo = openGradientPhoto(folder.getRoot()).getBitmap();
        EditorBaseOperationsActivity activity = open(3);
        slide(activity, 50);
        // Keeps the task that served value 50 before the bar moves on.
        ImageTask left = activity.algorithm;
        slide(activity, 20);
        // Handing that task's source pixels to onSizesChanged after the move to 20 acts as a late
        // result of the abandoned value, and idling the main looper lets anything it posts run
        // before Apply.
        activity.onSizesChanged(left.getSourcePixels());
        shadowOf(Looper.getMainLooper()).idle();
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertEquals(20, lastOperation().getData());
        assertArrayEquals(replay(lastOperation(), photo), pixels(PSApplication.getState().getBitmap()));
    }
}
