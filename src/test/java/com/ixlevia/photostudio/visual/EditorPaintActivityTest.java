/*
 * Paints two strokes in two palette colours on a grey photo in the paint editor, then checks the
 * overlay on screen, the applied bitmap and a replay of the saved history record. pick opens a
 * colour button's picker and taps a swatch by palette index; stroke sends eleven touch events
 * across the middle half of the photo at a given height. Order matters: colour two is picked last,
 * so the first stroke is blue; colour one is then picked again, so the second stroke is red.
 * assertColor allows 10 levels per channel.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPaintActivityTest {
    /**
     * Palette indices, not colours; the colour values come from ColorPicker.getPalette() in the
     * test.
     */
    private static final int RED = 8;
    private static final int BLUE = 20;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by the test before pick and stroke, both of which read it.
     */
    private EditorPaintActivity activity;

    /** Opens the picker of the colour button and taps the swatch with this palette index. */
    private void pick(int button, int index) {
        activity.findViewById(button).performClick();
        // Swatches are taken as 10 per row, each a tenth of the screen width; index 20 gives
        // column 0, row 2, so the touch lands at (0.5, 2.5) swatch widths, and index 8 gives
        // column 8, row 0.
        int swatch = activity.screenSize[0] / 10;
        float x = (index % 10 + 0.5f) * swatch;
        float y = (index / 10 + 0.5f) * swatch;
        // Only an ACTION_UP is sent to the picker at the swatch centre, with no ACTION_DOWN before
        // it.
        MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        activity.colorPanel.getFramesView().dispatchTouchEvent(up);
        // If the panel is still showing after the tap, its Apply button is clicked to confirm the
        // choice and close it.
        if (activity.colorPanel.isPanelVisible()) {
            activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        }
    }

    /** A finger drawn across the middle half of the photo at this share of its height. */
    private void stroke(float height) {
        Rect image = activity.photoView.getImageRect();
        float y = image.top + image.height() * height;
        long now = SystemClock.uptimeMillis();
        // i runs from 0 to 10, giving a down, nine moves and an up, 20 ms apart; x runs from 0.25
        // to 0.75 of the image width (0.25 + 10/20).
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, action, image.left + image.width() * (0.25f + i / 20f), y, 0);
            activity.drawView.dispatchTouchEvent(event);
            // Each event comes from MotionEvent.obtain, so it is recycled once dispatched.
            event.recycle();
        }
    }

    /** The colour at the middle of the picture, at this share of its height. */
    private static void assertPainted(Bitmap bitmap, int color, float height) {
        // Samples the horizontal centre; the row is the height share truncated, so 1/3 of 80 gives
        // row 26.
        assertColor(color, bitmap.getPixel(bitmap.getWidth() / 2, (int) (bitmap.getHeight() * height)));
    }

    /** Near the colour: the brush has alpha 254, and the screen smooths the scaled strokes. */
    private static void assertColor(int color, int c) {
        // Alpha is not compared; each colour channel may differ by up to 10.
        assertEquals(Color.red(color), Color.red(c), 10);
        assertEquals(Color.green(color), Color.green(c), 10);
        assertEquals(Color.blue(color), Color.blue(c), 10);
    }

    @Test
    public void twoStrokesInTwoColoursLandWhereTheyWereDrawnAndAreSaved() throws Exception {
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        openPhoto(folder.getRoot(), photo);
        activity = Robolectric.setupActivity(EditorPaintActivity.class);
        // Both views are drawn so they have sizes and an image rect before the strokes are mapped
        // onto them.
        draw(activity.photoView);
        draw(activity.drawView);
        int red = ColorPicker.getPalette()[RED];
        int blue = ColorPicker.getPalette()[BLUE];

        pick(R.id.brush_color_one, RED);
        pick(R.id.brush_color_two, BLUE);
        stroke(1 / 3f);
        // on screen it stays under the finger
        Bitmap screen = Bitmap.createBitmap(activity.drawView.getWidth(), activity.drawView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.drawView.draw(new Canvas(screen));
        Rect image = activity.photoView.getImageRect();
        assertColor(blue, screen.getPixel(image.centerX(), image.top + image.height() / 3));
        // colour one's button, then its swatch (marked already) confirms it
        pick(R.id.brush_color_one, RED);
        stroke(2 / 3f);
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();

        // Apply must finish the activity.
        assertTrue(activity.isFinishing());
        Bitmap result = PSApplication.getState().getBitmap();
        assertPainted(result, blue, 1 / 3f);
        assertPainted(result, red, 2 / 3f);
        // Row 40, halfway between the two strokes, must still be the photo's grey.
        assertPainted(result, Color.GRAY, 1 / 2f);
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(28, op.getType());
        // The record is replayed on a 240x160 copy, twice the 120x80 photo, so the strokes must
        // scale with the picture; replay's result is turned into a bitmap 240 pixels wide.
        Bitmap saved = Bitmap.createBitmap(replay(op, Bitmap.createScaledBitmap(photo, 240, 160, false)), 240, 160, Bitmap.Config.ARGB_8888);
        assertPainted(saved, blue, 1 / 3f);
        assertPainted(saved, red, 2 / 3f);
        // Row 16 (a tenth of 160) lies above both strokes and must stay grey.
        assertPainted(saved, Color.GRAY, 1 / 10f);
    }
}
