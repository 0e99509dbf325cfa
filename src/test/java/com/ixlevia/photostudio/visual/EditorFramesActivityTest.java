/*
 * Robolectric tests for the frames screen check colour and picture frames on a photo opened in the
 * temporary folder. They choose frames from the strip or the grid, set the frame width, and press
 * Apply. They then measure the frame's width with band() on the preview, the saved state bitmap
 * and a replay of the history operation. ClipartManager is reset around tests that depend on its
 * catalogue or its recent list, so each test reads it afresh from settings.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static com.ixlevia.photostudio.visual.EditorTestSupport.listed;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.tapMiniature;
import static com.ixlevia.photostudio.visual.EditorTestSupport.touch;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudiofd.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFramesActivityTest {
    /**
     * The red expected at position 8 of the colour list, matched by exact pixel value.
     */
    private static final int RED = 0xFFF44336;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Width of the band of this colour along the middle of the left edge. */
    private static int band(Bitmap bitmap, int color) {
        // The scan starts at x = 0 on the middle row and stops at the first pixel of another
        // colour, giving 0 when the edge pixel differs and the full width when the whole row
        // matches.
        int x = 0;
        while (x < bitmap.getWidth() && bitmap.getPixel(x, bitmap.getHeight() / 2) == color) {
            x++;
        }
        return x;
    }

    @Test
    public void colourFrameOnTheEditedPhotoIsAppliedAndSavedInItsColourAndWidth() throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        openPhoto(folder.getRoot(), photo);
        // an edit made before: the frames screen starts from it, not from the file
        Bitmap edited = PSApplication.getState().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        edited.eraseColor(Color.BLUE);
        // The state bitmap now differs from the gray file, so a blue pixel in the view proves the
        // screen starts from the state.
        PSApplication.getState().setBitmap(edited, null);

        final EditorFramesActivity activity = Robolectric.setupActivity(EditorFramesActivity.class);
        draw(activity.photoView);
        assertEquals(Color.BLUE, activity.photoView.getBitmap().getPixel(50, 50));

        AdapterView list = activity.horizontalList;
        int position = 0;
        // The colour frame's position is found by item id, so changes in the order of the list do
        // not affect the test.
        while (list.getAdapter().getItemId(position) != ClipartManager.COLOR_FRAME_ID) {
            position++;
        }
        activity.onItemClick(list, list.getAdapter().getView(position, null, list), position, ClipartManager.COLOR_FRAME_ID);
        AdapterView colors = (AdapterView) activity.findViewById(R.id.frame_colors_list_view);
        int red = 8;
        // This checks that position 8 really holds the red before it is tapped.
        assertEquals(RED, activity.colorsAdapter.getColor(red));
        activity.onItemClick(colors, activity.colorsAdapter.getView(red, null, colors), red, red);
        CustomScrollBar width = slider(activity.findViewById(R.id.configuration_component_layout));
        // the bar opens at the width drawn, 10 (its right end)
        assertEquals(50, width.getProgress());
        width.setProgress(0);
        activity.onScrollBarChanged(width);
        // The state photo is 800 by 600, so the shorter side is the height, 600, and a width of 5
        // gives 600 * 5 / 150 = 20 pixels of band.
        final int side = PSApplication.getState().getBitmap().getHeight();
        // width 5: 5/150 of the shorter side
        waitFor(() -> band(activity.photoView.getBitmap(), RED) == side * 5 / 150);
        // the swatches keep their size in the list
        draw(colors);
        // The first swatch must be as wide as the miniature_size dimension after layout.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size), ((ViewGroup) colors).getChildAt(0).getWidth());

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        assertTrue(activity.isFinishing());
        assertEquals(side * 5 / 150, band(PSApplication.getState().getBitmap(), RED));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        // The saved data are the colour frame's id 900, the colour and the width 5.
        assertArrayEquals(new int[] {900, RED, 5}, (int[]) op.getData());
        // after a restart the catalogue is read again: the frame is recent, frame 900 white again
        ClipartManager.reset();
        // After the reset, the frame used above must be the single recent entry.
        assertEquals(1, ClipartManager.getInstance().getRecentCount());
        // The replay yields 800 * 600 pixels; the red band must be 20 pixels wide and the gray
        // centre must be left untouched.
        Bitmap saved = Bitmap.createBitmap(replay(op, photo), 800, 600, Bitmap.Config.ARGB_8888);
        assertEquals(600 * 5 / 150, band(saved, RED));
        assertEquals(Color.GRAY, saved.getPixel(400, 300));
    }

    /** Effect 141 is remembered under LAST_USED:141, the key of frame 141 of pack 32, not on the device. */
    @Test
    public void framesEditorOpensOnFramesWhenOnlyAFrameNotOnTheDeviceCountsAsUsed() throws Exception {
        openPhoto(folder.getRoot(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        PSApplication.getInstance().getSettings().putString("LAST_USED:141", String.valueOf(System.currentTimeMillis()));
        // The reset makes the manager read the settings again, including the key just written.
        ClipartManager.reset();

        // Frame 1 must be listed, so the screen opens on the frames and not on the category of the
        // remembered key.
        assertTrue(listed(Robolectric.setupActivity(EditorFramesActivity.class), 1));
        ClipartManager.reset();
    }

    /** On a phone in landscape the photo lies beside the side panels, a frame taken from the side grid and Apply reach the hub and the file. */
    @Test
    public void landscapePhotoBesideTheSideGridWhichGivesAFrameToApply() throws Exception {
        // Each of the two landscape sizes goes through the whole flow, opening a fresh photo each
        // time.
        for (String screen : new String[] {"w640dp-h360dp-land", "w470dp-h320dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.GRAY);
            openPhoto(folder.getRoot(), photo);
            ClipartManager.reset();
            EditorFramesActivity activity = Robolectric.setupActivity(EditorFramesActivity.class);
            draw(activity.photoView);
            View categories = activity.findViewById(R.id.category_list_view_layout);
            // The photo must be more than half the height and the width of the panels' parent, so
            // the panels do not crowd it out.
            assertTrue(screen, activity.photoView.getHeight() * 2 > ((View) categories.getParent()).getHeight());
            assertTrue(screen, activity.photoView.getWidth() * 2 > ((View) categories.getParent()).getWidth());
            // From left to right come the photo, the category list and the page, with no overlap
            // between them.
            assertTrue(screen, activity.photoView.getRight() <= categories.getLeft() && categories.getRight() <= activity.findViewById(R.id.page_relative).getLeft());

            tapMiniature(activity, (AdapterView) activity.findViewById(R.id.grid_view), 1);
            // A white band along the left edge shows frame 1 has been drawn on the preview.
            waitFor(() -> band(activity.photoView.getBitmap(), Color.WHITE) > 0);
            // a finger on Apply, at its place on the screen
            int[] at = new int[2];
            activity.findViewById(R.id.bottom_bar_apply_button).getLocationInWindow(at);
            // Down and up go to the decor view at 24 pixels inside the button's window position,
            // so the touch has to find Apply through the view hierarchy.
            touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + 24, at[1] + 24);
            touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, at[0] + 24, at[1] + 24);
            draw(activity.photoView);

            assertTrue(screen, activity.isFinishing());
            assertEquals(PSApplication.getState().getBitmap().getHeight() * 5 / 150, band(PSApplication.getState().getBitmap(), Color.WHITE));
            ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
            // Replaying on the original 800 by 600 photo gives a white band of 600 * 5 / 150 = 20
            // pixels.
            assertEquals(600 * 5 / 150, band(Bitmap.createBitmap(replay(op, photo), 800, 600, Bitmap.Config.ARGB_8888), Color.WHITE));
        }
    }

    /** The frame picked by finger in the strip alone shows the mark round its cell, in the strip and then in the grid. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void frameInUseAloneIsMarkedInTheStripAndTheGrid() throws Exception {
        openPhoto(folder.getRoot(), Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        ClipartManager.reset();
        final EditorFramesActivity activity = Robolectric.setupActivity(EditorFramesActivity.class);
        // the strip takes the finger once its hint has scrolled to the free frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        // The second-to-last child is tapped, a frame the strip has scrolled into view after the
        // hint.
        finger(strip.getChildAt(strip.getChildCount() - 2), 0.5f, 0.5f);
        // The compare mode being enabled shows that the tapped frame has been applied to the
        // preview.
        waitFor(() -> activity.photoView.isCompareEnabled());
        // The same check runs first on the strip and then on the grid, which the change button
        // opens.
        for (int list : new int[] {R.id.horizontal_list_view, R.id.grid_view}) {
            if (list == R.id.grid_view) {
                finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The whole window is drawn into a bitmap so the test can read the cells' pixels as
            // they appear on screen.
            root.draw(new Canvas(screen));
            ViewGroup cells = (ViewGroup) activity.findViewById(list);
            int marked = 0;
            for (int i = 0; i < cells.getChildCount(); i++) {
                Rect cell = onScreen(cells.getChildAt(i));
                // the ring round the miniature, just inside the cell's margin
                if (cell.left + 3 < screen.getWidth() && screen.getPixel(cell.left + 3, cell.top + 5) == 0xFF4FC3F7) {
                    // A cell with the ring must also show its view with the current category's id.
                    assertTrue(cells.getChildAt(i).findViewById(activity.currentCategory).isShown());
                    marked++;
                }
            }
            // Exactly one cell may carry the ring, in the strip and in the grid alike.
            assertEquals(1, marked);
        }
    }
}
