/*
 * Robolectric tests for the colour-splash screen, each starting from a flat red 100x80 photo
 * loaded through PSApplication. open writes the photo, loads it into the shared state, clears
 * history, stores the help setting and builds the activity. The tests paint strokes, use the
 * filter strip, the grid toggle, Back and the apply dialog. They check the recorded history type,
 * pixels of the drawn view and of the hub's bitmap, grid and strip selection marks, and layout
 * rectangles. Several tests repeat under more than one screen configuration, set before the
 * activity is built. paintsUnderFinger, shared by two landscape tests, finds the drawn photo by
 * its fully opaque pixels.
 */
package com.ixlevia.colorsplash.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Native graphics mode makes drawing produce real pixels for the colour and alpha checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSplashActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens a red 100x80 photo and the colour-splash screen on it, help shown or not. */
    private ActivityController<ColorSplashActivity> open(String showHelp) throws Exception {
        Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(220, 30, 30));
        File file = new File(folder.getRoot(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // loadPhoto must report success, so a failed load stops the test here instead of at a
        // later pixel check.
        assertTrue(PSApplication.loadPhoto(new ColorSplashState(file.getPath(), null)));
        HistoryManager.getInstance().clear();
        PSApplication.getInstance().getSettings().putString("SHOW_COLOR_SPLASH_HELP", showHelp);
        return Robolectric.buildActivity(ColorSplashActivity.class).setup();
    }

    @Test
    public void paintedStrokeKeepsColourAndApplyRecordsSplash() throws Exception {
        ColorSplashActivity activity = open("0").get();
        View imager = activity.findViewById(R.id.imager);
        // Up to 250 rounds of idle and 20 ms sleep give the screen time to prepare the photo
        // before it is touched.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // one finger across the middle of the photo paints the colour back there
        float cx = imager.getWidth() / 2f, cy = imager.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            // The three events run at x = cx-5, cx and cx+5 on the centre row, a 10-pixel stroke.
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], cx - 5 + i * 5, cy, 0);
            imager.dispatchTouchEvent(event);
            event.recycle();
        }
        // Apply shows a confirmation dialog; its positive button commits the splash.
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Type 11 must be the last history operation after the splash is applied.
        assertEquals(11, HistoryManager.getInstance().getOperations().lastElement().getType());
        Bitmap result = PSApplication.getState().getBitmap();
        // Photo (50, 40) is the centre, under the stroke, and must keep its red. Corner (2, 2) was
        // not painted, so its red and green must be within 10 of each other, i.e. grey.
        int centre = result.getPixel(50, 40);
        int corner = result.getPixel(2, 2);
        assertTrue(Color.red(centre) > 180 && Color.green(centre) < 80);
        assertTrue(Math.abs(Color.red(corner) - Color.green(corner)) < 10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filtersToggleOpensGridByTap() throws Exception {
        ColorSplashActivity activity = open("0").get();
        activity.findViewById(R.id.bottom_bar_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // change_button toggles between the filters strip and the full grid.
        finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
        assertTrue(activity.isFiltersGridShown());
    }

    @Test
    public void gridToggleClosesGridAndPhotoShowsWithGridFilter() throws Exception {
        ColorSplashActivity activity = open("0").get();
        activity.findViewById(R.id.bottom_bar_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // The third grid cell (position 2) is picked before the toggle closes the grid again.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
        assertFalse(activity.isFiltersGridShown());

        View imager = activity.findViewById(R.id.imager);
        Bitmap shown = Bitmap.createBitmap(imager.getWidth(), imager.getHeight(), Bitmap.Config.ARGB_8888);
        imager.draw(new Canvas(shown));
        // Full alpha at the view's centre shows the filtered photo is drawn there after the grid
        // closes.
        assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    /** The toggle's panel leaves the grid's first tile free; in landscape the toggle takes a finger, and after the grid and Apply the photo is beside the list. */
    @Test
    public void gridToggleAndPhotoStayFreeOfEachOther() throws Exception {
        for (String screen : new String[] { "w360dp-h640dp-port", "w470dp-h320dp-land" }) {
            // Qualifiers are set before open, so each pass builds the activity under that screen.
            RuntimeEnvironment.setQualifiers(screen);
            ColorSplashActivity activity = open("0").get();
            activity.findViewById(R.id.bottom_bar_filters).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            assertTrue(screen, activity.isFiltersGridShown());
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            // The filters panel's left edge must be at or right of the first grid tile's right
            // edge, leaving that tile uncovered.
            assertTrue(screen, activity.findViewById(R.id.filters_layout).getLeft() >= grid.getChildAt(0).getRight());
            grid.performItemClick(grid.getChildAt(2), 2, 0);
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
            assertFalse(screen, activity.isFiltersPanelShown());

            Rect photo = new Rect(), panel = new Rect();
            activity.findViewById(R.id.imager).getGlobalVisibleRect(photo);
            activity.findViewById(R.id.page_relative).getGlobalVisibleRect(panel);
            // The photo must be at least 150x150 and must not overlap page_relative.
            assertTrue(screen + " " + photo, photo.width() > 150 && photo.height() > 150 && !Rect.intersects(photo, panel));
        }
    }

    /** In landscape the photo opens whole in its proportions and a finger paints under itself, on the screen and in the hub. */
    @Test
    public void landscapePhotoFitsAndPaintsUnderFinger() throws Exception {
        // The three landscape screens include an hdpi variant, so the check also runs at a
        // different density.
        for (String screen : new String[] { "w640dp-h360dp-land", "w640dp-h360dp-land-hdpi", "w470dp-h320dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            paintsUnderFinger(open("0").get(), screen);
        }
    }

    /** In landscape a filter picked in the grid leaves the photo shown whole, and a finger paints under itself. */
    @Test
    public void landscapeGridPickKeepsPhotoShown() throws Exception {
        for (String screen : new String[] { "w640dp-h360dp-land", "w640dp-h360dp-land-hdpi", "w470dp-h320dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            ColorSplashActivity activity = open("0").get();
            // Each step uses a finger press rather than performClick, going through touch
            // handling.
            finger(activity.findViewById(R.id.bottom_bar_filters), 0.5f, 0.5f);
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            grid.performItemClick(grid.getChildAt(4), 4, 0);
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
            paintsUnderFinger(activity, screen);
        }
    }

    /** Waits for the filtered (no longer red) photo, checks it is drawn whole at 100:80, taps at (0.3, 0.5) of it and applies. */
    private static void paintsUnderFinger(ColorSplashActivity activity, String screen) throws Exception {
        View imager = activity.findViewById(R.id.imager);
        Bitmap shown = Bitmap.createBitmap(imager.getWidth(), imager.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        Rect photo = new Rect();
        // Loops up to 250 rounds until opaque pixels are found and the centre is no longer
        // strongly red (red at most 150), meaning the filter is shown. Each round clears to
        // transparent before redrawing, so no stale pixels remain.
        for (int i = 0; i < 250 && (photo.isEmpty() || Color.red(shown.getPixel(photo.centerX(), photo.centerY())) > 150); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shown.eraseColor(0);
            imager.draw(new Canvas(shown));
            shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
            photo.setEmpty();
            for (int p = 0; p < pixels.length; p++) {
                if (Color.alpha(pixels[p]) == 255) {
                    // Pixel index p maps to x = p % width and y = p / width; width 400, p 1205
                    // gives (5, 3). Each opaque pixel widens the bounding rectangle by one cell.
                    photo.union(p % shown.getWidth(), p / shown.getWidth(), p % shown.getWidth() + 1, p / shown.getWidth() + 1);
                }
            }
        }
        // 100 / 80 = 1.25, so a ratio within 0.05 shows the photo is drawn whole in its
        // proportions.
        assertEquals(screen + " " + photo, 1.25f, photo.width() / (float) photo.height(), 0.05f);
        // The touch point is 30% across the photo at its vertical centre. finger takes fractions
        // of the view, hence the division by its size.
        float x = photo.left + photo.width() * 0.3f, y = photo.exactCenterY();
        finger(imager, x / imager.getWidth(), y / imager.getHeight());
        imager.draw(new Canvas(shown));
        // The redrawn pixel under the finger must be red again (red above 180, green below 80).
        assertTrue(screen, Color.red(shown.getPixel((int) x, (int) y)) > 180 && Color.green(shown.getPixel((int) x, (int) y)) < 80);
        finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap hub = PSApplication.getState().getBitmap();
        // The hub's bitmap is read at 3/10 of its width and half its height, the same relative
        // point, so the paint must land there too.
        int painted = hub.getPixel(hub.getWidth() * 3 / 10, hub.getHeight() / 2);
        assertTrue(screen, Color.red(painted) > 180 && Color.green(painted) < 80);
    }

    @Test
    public void gridHasColumnsAndStripMarksTheFilterPickedInIt() throws Exception {
        ColorSplashActivity activity = open("0").get();
        activity.findViewById(R.id.bottom_bar_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        // A strip pick goes straight to onItemClick before the grid is opened and a different cell
        // picked.
        activity.onItemClick((AdapterView) strip, strip.getChildAt(1), 1, 0);
        finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertTrue(grid.getNumColumns() > 1);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);

        int selection = activity.getResources().getColor(R.color.selection_color);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View image = ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
            // Each strip image must carry the selection colour exactly when its id equals the id
            // of the grid cell picked at position 2.
            boolean marked = image.getBackground() instanceof ColorDrawable && ((ColorDrawable) image.getBackground()).getColor() == selection;
            assertEquals(image.getId() == grid.getChildAt(2).getId(), marked);
        }
    }

    /** The screen opens with Grey in use; after a finger picks Cool in the portrait grid, only Cool's cell is marked. */
    @Test
    public void gridMarksOnlyTheFingerPickedFilter() throws Exception {
        for (String screen : new String[] { "w320dp-h480dp-port", "w360dp-h640dp-port" }) {
            RuntimeEnvironment.setQualifiers(screen);
            ColorSplashActivity activity = open("0").get();
            activity.findViewById(R.id.bottom_bar_filters).performClick();
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            for (int i = 0; i < 50; i++) {
                // the miniatures come in and the screen is laid out again
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // After the miniatures settle, the fourth cell (index 3) is pressed and 500 ms of
            // posted work is run.
            finger(grid.getChildAt(3), 0.5f, 0.5f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            int selection = activity.getResources().getColor(R.color.selection_color);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View image = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
                boolean marked = image.getBackground() instanceof ColorDrawable && ((ColorDrawable) image.getBackground()).getColor() == selection;
                // Every cell is checked, so a mark left on the filter in use at start also fails.
                assertEquals(screen + " cell " + i, i == 3, marked);
            }
        }
    }

    @Test
    public void backLeavesOnceFiltersWereClosed() throws Exception {
        ColorSplashActivity activity = open("0").get();
        activity.findViewById(R.id.bottom_bar_filters).performClick();
        // Apply here closes the filters panel, so the following Back leaves the screen.
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingBeforeHelpIsLaidOutLeavesQuietly() throws Exception {
        // Help is set to "1" and the activity is torn down right after setup, before the help is
        // laid out.
        ActivityController<ColorSplashActivity> controller = open("1");
        controller.pause().stop().destroy();
        // Pending main-looper work for 500 ms is run after destroy; the test passes if none of it
        // throws and the activity reports destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(controller.get().isDestroyed());
    }
}
