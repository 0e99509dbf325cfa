/*
 * Robolectric tests that drive the sticker editor end to end: each opens a plain green photo,
 * starts ClipartsActivity with a sticker id, feeds it taps and drags, presses Apply and checks
 * what was saved. Results are read from shared singletons: the last HistoryManager operation must
 * be type 25 and carry a Vector whose first element is the sticker's SvgCookies, while
 * PSApplication's state holds the stamped bitmap. The pack test serves and downloads a sticker
 * pack first and undoes its install state at the end.
 */
package com.ixlevia.cliparts.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.EditorTestSupport;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.stubs.packserver.PackServer;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

/**
 * Native graphics mode renders real pixels, so the pixel checks on drawn and saved bitmaps see
 * actual sticker output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipartsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeWindows() {
        // Runs after every test, passed or failed.
        EditorTestSupport.closeWindows();
    }

    /** A green photo with sticker 0, a built-in one, handed back by the picker. */
    private ClipartsActivity openSticker() throws Exception {
        // A photo of one colour means any pixel that is not green afterwards was put there by the
        // sticker.
        Bitmap green = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        openPhoto(folder.getRoot(), green);
        ClipartsActivity activity = Robolectric.buildActivity(ClipartsActivity.class,
                new Intent().putExtra("id", Integer.valueOf(0))).setup().get();
        // Runs the tasks queued on the main looper before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void stickerOnThePhotoIsTurnedOutlinedAndApplied() throws Exception {
        // the sticker is placed at the middle of the photo
        ClipartsActivity activity = openSticker();
        View stickerView = activity.findViewById(R.id.dataImageView);
        Bitmap shown = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        stickerView.draw(new Canvas(shown));
        // The point 85 px left of the view's centre still shows the photo's green before the
        // sticker is turned.
        assertEquals(Color.GREEN, shown.getPixel(stickerView.getWidth() / 2 - 85, stickerView.getHeight() / 2));

        turn(stickerView, 60);
        // a black outline from the colour panel, then Apply closes the panel and Apply again saves
        activity.findViewById(R.id.menu_stickers_border).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = activity.stickerPanel.getFramesView();
        // A single ACTION_UP at 55% of the picker's width and 5 px from its top is the tap that
        // picks the outline colour.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, picker.getWidth() * 0.55f, 5, 0));
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();

        assertEquals(25, HistoryManager.getInstance().getOperations().lastElement().getType());
        // The history entry's data is a Vector of cookies; its first element belongs to the only
        // sticker.
        SvgCookies cookies = (SvgCookies) ((Vector) HistoryManager.getInstance().getOperations().lastElement().getData()).elementAt(0);
        // Turning ends exactly at 60 degrees, so the saved angle must be within 1 degree of it.
        assertEquals(60f, cookies.getAngle(), 1f);
        Bitmap result = PSApplication.getState().getBitmap();
        int outline = 0;
        int changed = 0;
        // Walks every pixel of the saved bitmap, counting black outline pixels and all pixels that
        // differ from the photo's green.
        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                outline += result.getPixel(x, y) == Color.BLACK ? 1 : 0;
                changed += result.getPixel(x, y) != Color.GREEN ? 1 : 0;
            }
        }
        assertTrue("outline pixels: " + outline, outline > 500);
        assertTrue(changed > 5000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cornerHandleTurnsStickerByItsAngleAndKeepsItsSize() throws Exception {
        SvgImageView view = (SvgImageView) openSticker().findViewById(R.id.dataImageView);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The drag starts on the sticker's bottom-right corner, expressed as an offset from the
        // view's centre.
        float dx = view.getRightEdge() - cx, dy = view.getBottomEdge() - cy;
        touch(view, MotionEvent.ACTION_DOWN, cx + dx, cy + dy);
        // Rotates that offset about the centre by 0, -5, ... -30 degrees; with dx 100 and dy 0,
        // the -30 step lands at cx + 86.6, cy - 50.
        for (int angle = 0; angle >= -30; angle -= 5) {
            double a = Math.toRadians(angle);
            touch(view, MotionEvent.ACTION_MOVE, cx + dx * (float) Math.cos(a) - dy * (float) Math.sin(a),
                    cy + dx * (float) Math.sin(a) + dy * (float) Math.cos(a));
        }
        touch(view, MotionEvent.ACTION_UP, cx, cy);
        SvgCookies cookies = (SvgCookies) ((Vector) view.getCookies()).elementAt(0);
        assertEquals(-30f, cookies.getAngle(), 1f);
        // Rotation keeps the corner's distance from the centre, so the scale has to stay 1.
        assertEquals(1f, cookies.getScaleX(), 0.005f);
    }

    /** Two fingers on the sticker's middle turn clockwise by the angle, in steps of 5 degrees. */
    private static void turn(View view, int degrees) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, cx + 30, cy);
        // The pointer index shifted into the action marks the second finger, at index 1, going
        // down 60 px from the first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 30, cy, cx - 30, cy);
        // Both fingers stay 30 px from the centre on opposite sides; the loop includes the last
        // angle only when degrees is a multiple of 5, so 60 gives 13 moves.
        for (int angle = 0; angle <= degrees; angle += 5) {
            float dx = 30 * (float) Math.cos(Math.toRadians(angle));
            float dy = 30 * (float) Math.sin(Math.toRadians(angle));
            touch(view, MotionEvent.ACTION_MOVE, cx + dx, cy + dy, cx - dx, cy - dy);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx, cy);
        touch(view, MotionEvent.ACTION_UP, cx, cy);
    }

    /** In landscape the menu column and the colour panel stand beside the photo, clear of Apply; a finger closes the panel with Apply, and Apply saves the coloured sticker. */
    @Test
    public void landscapeColourPanelLeavesPhotoAndApplyToTheFinger() throws Exception {
        // Each pass sets another landscape screen size and reopens the photo and the activity
        // under it.
        for (String screen : new String[]{"w640dp-h360dp-land", "w470dp-h320dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            ClipartsActivity activity = openSticker();
            finger(activity.findViewById(R.id.menu_stickers_color), 0.5f, 0.5f);
            View picker = activity.stickerPanel.getFramesView();
            Rect photo = new Rect(), panel = new Rect();
            activity.findViewById(R.id.dataImageView).getGlobalVisibleRect(photo);
            picker.getGlobalVisibleRect(panel);
            // The photo must be larger than 200 px each way and end at or before the panel's left
            // edge, so the panel does not cover it.
            assertTrue(screen + " " + photo, photo.width() > 200 && photo.height() > 200 && photo.right <= panel.left);
            // A touch at 85% across and 10% down the picker chooses the colour checked at the end.
            finger(picker, 0.85f, 0.1f);
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
            // The first Apply only closes the colour panel; nothing is saved yet.
            assertFalse(screen, activity.stickerPanel.isPanelVisible());
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
            assertEquals(25, HistoryManager.getInstance().getOperations().lastElement().getType());
            assertTrue(screen, activity.isFinishing());
            // the sticker in the picked red, 0xFFF44336, is stamped on the photo
            assertEquals(0xFFF44336, PSApplication.getState().getBitmap().getPixel(100, 75));
        }
    }

    @Test
    public void stickerPackGivesItsStickersOnceDownloadedUntilUninstalled() throws Exception {
        final int pack = 14; // stickers 600..1070
        // The server serves the pack from the temporary folder; the finally block stops it even
        // when an assertion fails.
        PackServer server = PackServerSupport.serve(folder.getRoot(), pack);
        try {
            PackServerSupport.download(pack);
            Bitmap green = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            openPhoto(folder.getRoot(), green);
            ClipartsActivity activity = Robolectric.buildActivity(ClipartsActivity.class,
                    new Intent().putExtra("id", Integer.valueOf(600))).setup().get();
            // About two seconds of idling and sleeping, letting the downloaded sticker finish
            // loading and post its result to the main thread before Apply.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            activity.findViewById(R.id.bottom_bar_apply_button).performClick();
            assertEquals(25, HistoryManager.getInstance().getOperations().lastElement().getType());
            // Reads all 30000 pixels of the 200 by 150 result in one call.
            int[] pixels = new int[200 * 150];
            PSApplication.getState().getBitmap().getPixels(pixels, 0, 200, 0, 0, 200, 150);
            int changed = 0;
            for (int pixel : pixels) {
                changed += pixel != Color.GREEN ? 1 : 0;
            }
            assertTrue(changed > 100);
            assertTrue(activity.isFinishing());

            PackServerSupport.uninstall(pack);
            // Once the pack is uninstalled, the manager no longer returns sticker 600.
            assertNull(ClipartManager.getInstance().getClipart(600));
        } finally {
            server.stop();
            // Clears the pack's installed flag so later tests do not find its stickers.
            PackManager.getInstance().getPack(pack).setInstalled(false);
        }
    }
}
