/*
 * Drives the collage screen in a simulated Android runtime with native drawing, so views and saved
 * files hold real pixels. Each test builds a CollageActivity from solid-colour JPEGs written to
 * the cache, then works it with menu clicks, finger MotionEvents and faked activity results. After
 * every input it idles the main looper so posted work runs. Results are checked by measuring where
 * colours lie in a drawing of the window and in the file the save writes, as fractions of the
 * collage. Saving and photo loading finish on other threads, so waits poll real time. Tests that
 * loop over screen qualifiers set them before each open, because open builds a fresh activity.
 */
package com.ixlevia.photostudio.collage;

import static com.ixlevia.photostudio.visual.EditorTestSupport.assertStyleAtStripMiddle;
import static com.ixlevia.photostudio.visual.EditorTestSupport.dragStylesToLaterRow;
import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixlevia.cliparts.visual.ClipartSwipeyTabsActivity;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.FinalAction;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.EditorTestSupport;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.StickersViewComponent;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameDimensions;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.stubs.packserver.PackServer;
import com.ixlevia.svgrender.SvgCookies;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which every colour check below
 * (isRed, near, where, count) depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {
    /**
     * Runs after every test, including failing ones, so windows left open by one test do not carry
     * over into the next.
     */
    @After
    public void closeWindows() {
        EditorTestSupport.closeWindows();
    }

    /**
     * The photo is written as JPEG at quality 95. JPEG is lossy, so decoded colours only come
     * close to the colour asked for, which is why isRed and near compare with margins. Reusing a
     * name such as "a.jpg" overwrites the earlier file in the cache directory, so each open sees
     * the newest colour and size.
     */
    private static String photo(String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getAbsolutePath();
    }

    /**
     * Runs the main-looper tasks that are due at the current simulated time without moving the
     * clock, so delayed tasks stay queued; tests that need those use idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 800 times with a 50 ms real sleep each, about 40 s at most, idling between polls
     * so results that background threads post to the main looper get handled. The final assertTrue
     * evaluates the condition once more, so a timeout fails as an assertion.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The paths travel as a String[] extra under "SELECTED_IMAGES". setup() runs the create, start
     * and resume steps, and visible() attaches the window so views are measured and laid out; the
     * trailing idle runs the layout work that was posted. Without visible(), draw() would get zero
     * sizes.
     */
    private static CollageActivity open(String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class);
        intent.putExtra("SELECTED_IMAGES", paths);
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Clicks the item of the collage's menu as a tap on it does. */
    private static void menu(CollageActivity activity, int id) {
        // Items are matched by adapter item id, and every position with that id is clicked, not
        // only the first. getView with a null convertView builds a fresh item view, so
        // performClick fires the listener the adapter installed without going through touch
        // dispatch; tapStrip, tapAt and dragStrip are the helpers that go through real touches.
        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                adapter.getView(i, null, list).performClick();
            }
        }
        idle();
    }

    /** A finger tap on the n-th item shown in the strip. */
    private static View tapStrip(CollageActivity activity, int index) {
        // The index counts the children that are laid out now, not adapter positions, so the idle
        // first lets pending layout place them. The tap lands at the child's horizontal centre and
        // 10 px from the top of the list. DOWN and UP share one down time and are 50 ms apart, so
        // the list's own touch handling sees a short tap.
        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
        idle();
        View child = list.getChildAt(index);
        float x = (child.getLeft() + child.getRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
        return child;
    }

    /**
     * The bitmap takes the view's current size. Bitmap.createBitmap rejects a zero width or
     * height, so the view must already be laid out.
     */
    private static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Saves the collage (Apply → OK) and returns the saved file. */
    private static Bitmap save(CollageActivity activity) throws Exception {
        // Apply opens a dialog whose positive button starts the save. The helper waits until the
        // activity is finishing, which it takes as the sign the file is written. It then decodes
        // the path held by the application's final action, so the result is null if that file
        // cannot be decoded.
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        return BitmapFactory.decodeFile(((FinalAction) PSApplication.getInstance().getFinalAction()).getPath());
    }

    /**
     * Each RGB channel may differ by at most 11, and alpha is ignored. For example 0xFF9C27B0
     * against 0xFF9A2AB3 differs by 2, 3 and 3, so they count as near.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    /**
     * Loose thresholds (red above 200, green and blue below 60) accept the JPEG noise around pure
     * red while still rejecting blue, white and texture pixels.
     */
    private static boolean isRed(int c) {
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    /** Bounds of the red pixels. */
    private static Rect red(Bitmap b) {
        // The rectangle starts inverted, with left and top at the bitmap size and right and bottom
        // at 0. Rect.union(x, y) only moves the edge that the point lies beyond, so the red pixels
        // pull the edges in. right and bottom end as the largest red x and y, so the width is the
        // red span minus one. With no red pixel the rectangle stays inverted, with a negative
        // width.
        Rect r = new Rect(b.getWidth(), b.getHeight(), 0, 0);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (isRed(b.getPixel(x, y))) {
                    r.union(x, y);
                }
            }
        }
        return r;
    }

    /**
     * The inner border width is stored as "0" before open, so the activity is created with no
     * inner border.
     */
    @Test
    public void twoPhotosAreLaidOutAndSavedCollageOpensFinalActions() throws Exception {
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.INTERNAL_BORDER, "0");
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        activity.layoutTemplates.setSelectedId(3); // two cells side by side, not tilted

        DraggableLayout layout = (DraggableLayout) activity.findViewById(R.id.draggable_layout);
        assertEquals(2, layout.getPhotoCount());
        // Child 0's drawable holds the decoded photo, and a red pixel at its centre shows that the
        // first cell got a.jpg.
        Bitmap first = ((BitmapDrawable) ((ImageDraggableView) layout.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(isRed(first.getPixel(first.getWidth() / 2, first.getHeight() / 2)));

        ImageDraggableView second = (ImageDraggableView) layout.getChildAt(1);
        // The two cells differ in x or y, which shows that the template put the photos side by
        // side rather than on top of each other.
        assertTrue(layout.getChildAt(0).getX() != second.getX() || layout.getChildAt(0).getY() != second.getY());

        // Apply followed by the dialog's positive button starts the save, the same steps save()
        // takes. Here the intent the save starts is checked instead of waiting for the activity to
        // finish.
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = null;
        // The FinalActionsActivity intent is started only once saving ends off the main thread, so
        // this polls up to 800 × 50 ms. getNextStartedActivity removes the intent it returns, so
        // each poll sees a new one.
        for (int i = 0; i < 800 && next == null; i++) {
            Thread.sleep(50);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals("com.ixlevia.photostudio.visual.FinalActionsActivity", next.getComponent().getClassName());
        String saved = ((FinalAction) PSApplication.getInstance().getFinalAction()).getPath();
        Bitmap collage = BitmapFactory.decodeFile(saved);
        // Sampling every 4th pixel in both directions is enough to find blue, because the blue
        // photo covers a whole cell.
        boolean blue = false;
        for (int y = 0; y < collage.getHeight(); y += 4) {
            for (int x = 0; x < collage.getWidth(); x += 4) {
                int c = collage.getPixel(x, y);
                blue |= Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
            }
        }
        assertTrue(blue);
        // a cell without a shape keeps the photo's aspect (300x200) in the file
        Rect red = red(collage);
        // 300 / 200 gives 1.5. The measured span is one pixel short on each axis (see red()),
        // which for a cell hundreds of pixels across moves the ratio by far less than the 0.05
        // allowed.
        assertEquals(1.5, (double) red.width() / red.height(), 0.05);
    }

    /**
     * Without any selected images, the collage starts the multi-select picker during setup and
     * flags the request as coming from the collage, with a count of 0.
     */
    @Test
    public void collageWithoutPhotosOpensPickerWhosePhotosFillCells() throws Exception {
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class).setup().visible().get();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixlevia.multiselection.visual.SelectionPhotosActivity", picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("IS_FROM_COLLAGE", false));
        assertTrue(picker.getBooleanExtra("IS_MULTI_SELECT", false));
        assertEquals(0, picker.getIntExtra("PICTURES_COUNT", -1));

        // Three paths are returned, but the third names no file. The photo count of 2 asserted
        // below shows that unreadable paths are dropped instead of making an empty cell.
        Intent result = new Intent().putExtra("SELECTED_PHOTOS_URL_LIST_KEY", new ArrayList<>(Arrays.asList(
                photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300), "/nowhere/c.jpg")));
        // receiveResult delivers the picker's reply to the activity's onActivityResult, as if the
        // picker had finished with RESULT_OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
        DraggableLayout layout = (DraggableLayout) activity.findViewById(R.id.draggable_layout);
        assertEquals(2, layout.getPhotoCount());
        assertTrue(layout.getChildAt(0).getX() != layout.getChildAt(1).getX() || layout.getChildAt(0).getY() != layout.getChildAt(1).getY());
        // the shapes (templates) item is offered once there are photos
        assertEquals(8, ((HorizontalListView) activity.findViewById(R.id.horizontal_list_view)).getAdapter().getCount());

        // a picker left without photos leaves no empty collage behind
        CollageActivity empty = Robolectric.buildActivity(CollageActivity.class).setup().get();
        // The request being answered is the picker intent that setup started. RESULT_CANCELED with
        // null data must make the collage finish, as the next line checks.
        shadowOf(empty).receiveResult(shadowOf(empty).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void layoutRatioAndTextureTapsChangeTheScreenAndTheSavedFile() throws Exception {
        // With the outer border stored as 0, pixel (1, 1) of both the layout and the saved file is
        // expected to show the chosen texture.
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        DraggableLayout layout = (DraggableLayout) activity.findViewById(R.id.draggable_layout);

        // Layout 5 is selected before the Layouts strip opens, and x records the first cell's
        // position under it. Tapping another miniature must then move that cell.
        activity.layoutTemplates.setSelectedId(5);
        menu(activity, R.id.main_menu_layouts);
        float x = layout.getChildAt(0).getX();
        // The fourth laid-out child of the Layouts strip is tapped, and the assertion that follows
        // shows that a miniature's view id is the layout id it selects.
        View miniature = tapStrip(activity, 3);
        assertEquals(miniature.getId(), activity.layoutTemplates.getSelectedId());
        assertTrue(x != layout.getChildAt(0).getX());
        layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));

        menu(activity, R.id.main_menu_ratio);
        // The fourth child of the ratio strip reads "2:3". Its measured width must equal the width
        // in its layout params, so the label is neither stretched nor squeezed. The layout then
        // has to be 2/3 as wide as it is high, within 0.02.
        View label = tapStrip(activity, 3);
        assertEquals("2:3", ((TextView) label).getText().toString());
        assertEquals(label.getLayoutParams().width, label.getWidth());
        assertEquals(2.0 / 3, (double) layout.getWidth() / layout.getHeight(), 0.02);
        // A second tap on the same label is not checked directly. The saved file's 2:3 ratio
        // further down shows that the ratio stayed.
        tapStrip(activity, 3);

        TextureManager.markAsUsed(5);
        menu(activity, R.id.main_menu_background);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // The grid position whose item id is 5 is looked for, and the last match wins. If there is
        // none, position stays -1 and getView(-1) fails the test.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == 5) {
                position = i;
            }
        }
        // performItemClick calls the grid's item click listener with id 5, as a tap on that tile
        // would. The grid is then expected to hide.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 5);
        idle();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(5, layout.getTextureId());
        // The top-left pixel of the tex5 resource serves as the expected colour. Pixel (1, 1) of
        // the drawn layout must be within 11 per channel of it.
        int texture = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tex5).getPixel(0, 0);
        assertTrue(near(texture, draw(layout).getPixel(1, 1)));

        // The file must keep the 2:3 ratio within 0.01 and show the same texture at its corner.
        Bitmap saved = save(activity);
        assertEquals(2.0 / 3, (double) saved.getWidth() / saved.getHeight(), 0.01);
        assertTrue(near(texture, saved.getPixel(1, 1)));
    }

    @Test
    public void shapeCutsThePhotoOnScreenAndInTheSavedFile() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
        DraggableLayout layout = (DraggableLayout) activity.findViewById(R.id.draggable_layout);
        ImageDraggableView cell = (ImageDraggableView) layout.getChildAt(0);
        // A DOWN and an UP at (30, 30) in the cell's own coordinates select the cell. The mask
        // chosen next is then read from this cell with getMaskId.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 30, 0));

        menu(activity, R.id.main_menu_templates);
        tapStrip(activity, 2); // after "no shape": template 0, then template 1, a circle
        assertEquals(1, cell.getMaskId());
        idle();
        // the cell takes the circle's square, the corner outside the circle is no photo
        assertEquals(cell.getWidth(), cell.getHeight());
        Bitmap shown = draw(cell);
        // (p + 2, p + 2) lies just inside the view's padding at its top-left corner. That spot
        // falls outside a circle inscribed in the square cell, so it must not be red, while the
        // centre must be.
        int p = ImageDraggableView.PADDING;
        assertTrue(isRed(shown.getPixel(cell.getWidth() / 2, cell.getHeight() / 2)));
        assertFalse(isRed(shown.getPixel(p + 2, p + 2)));

        // The red bounds of the saved file must be about square (1.0 within 0.1). The point one
        // tenth in from their top-left lies, for a circle of diameter 1, at (0.4, 0.4) from the
        // centre, about 0.57 away, which is beyond the radius of 0.5. So that point must not be
        // red.
        Rect red = red(save(activity));
        assertEquals(1.0, (double) red.width() / red.height(), 0.1);
        // The file is decoded again because save's bitmap was only passed to red() above, and the
        // corner pixel check needs its pixels.
        Bitmap saved = BitmapFactory.decodeFile(((FinalAction) PSApplication.getInstance().getFinalAction()).getPath());
        assertFalse(isRed(saved.getPixel(red.left + red.width() / 10, red.top + red.height() / 10)));
    }

    /**
     * Builds one MotionEvent with several pointers from x, y pairs. Pointer ids run 0 to n - 1 in
     * pair order, each is a finger with pressure and size 1, and the down time is 0. For a
     * POINTER_DOWN or POINTER_UP, the caller ORs in the index of the moving pointer shifted by
     * ACTION_POINTER_INDEX_SHIFT. For example, touch(10, POINTER_DOWN | 1 << shift, 0, 50, 200,
     * 50) puts pointer 1 down at (200, 50) while pointer 0 stays at (0, 50).
     */
    private static MotionEvent touch(long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device id 0, edge flags 0, a touchscreen source and flags 0.
        return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchGrowsTheCellFromItsSize() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        activity.layoutTemplates.setSelectedId(3);
        ImageDraggableView cell = (ImageDraggableView) ((DraggableLayout) activity.findViewById(R.id.draggable_layout)).getChildAt(1);
        float before = cell.getScaleX();
        // The photo starts shrunk to fit its cell, with a scale between 0.5 and 0.8, so growing it
        // can be measured from that value.
        assertTrue(before > 0.5f && before < 0.8f);

        // Index 1 shifted into the action's pointer-index bits marks the second finger as the one
        // going down or up.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        cell.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0, 50));
        cell.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | pointer, 0, 50, 200, 50));
        // For i = 0 to 3 the fingers sit at -20 and 220 up to -50 and 250, so 240 to 300 apart.
        // The expected scale counts from the first MOVE, not from the 200 px gap at POINTER_DOWN,
        // which gives before × 1.25.
        for (int i = 0; i <= 3; i++) {
            cell.dispatchTouchEvent(touch(20 + 10 * i, MotionEvent.ACTION_MOVE, -20 - 10 * i, 50, 220 + 10 * i, 50));
        }
        // The second finger lifts first and the first finger last, so the gesture ends the way a
        // real pinch does.
        cell.dispatchTouchEvent(touch(70, MotionEvent.ACTION_POINTER_UP | pointer, -50, 50, 250, 50));
        cell.dispatchTouchEvent(touch(80, MotionEvent.ACTION_UP, -50, 50));
        // fingers 240 apart when the pinch starts, 300 at its end
        assertEquals(before * 300 / 240, cell.getScaleX(), 0.02);
    }

    @Test
    public void palettesCloseOnASecondTapOrBack() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
        menu(activity, R.id.main_menu_colors);
        // find returns the ColorPicker the window shows, meaning that view and all its ancestors
        // are visible.
        ColorPicker picker = find(activity.getWindow().getDecorView(), ColorPicker.class);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // all four rows show
        Rect shown = new Rect();
        // getGlobalVisibleRect gives only the part that is not clipped. A visible height equal to
        // getPickerHeight means no row is cut off.
        picker.getGlobalVisibleRect(shown);
        assertEquals(picker.getPickerHeight(), shown.height());
        // The same spot is hit twice by bare UP events with no DOWN. After the second one the
        // picker must be hidden, and the strip must be back to the 8 main-menu items.
        for (int i = 0; i < 2; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(8, list.getAdapter().getCount());

        menu(activity, R.id.main_menu_borders);
        assertEquals(View.VISIBLE, picker.getVisibility());
        AlertDialog borders = ShadowAlertDialog.getLatestAlertDialog();
        // Back must hide the borders palette. The dialog that Borders opened must still be the
        // newest one, so Back opened no other alert dialog.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, picker.getVisibility());
        assertTrue(borders == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changePhotoEditsItInTheHubAndBringsItBackToItsCell() throws Exception {
        // SAVE_FILE_PATH is pointed at a fresh cache subfolder, and the check further down that
        // the edited photo's parent is this folder shows where the hub saved it.
        File saveDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved");
        saveDir.mkdirs();
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", saveDir.getPath());
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                        .putExtra("SELECTED_IMAGES", new String[]{photo("a.jpg", Color.rgb(120, 30, 30), 800, 600)}));
        CollageActivity activity = controller.setup().visible().get();
        idle();
        ImageDraggableView cell = (ImageDraggableView) activity.draggableLayout.getChildAt(0);
        // Selecting the cell makes Change offer the photo, and the popup's first item is then
        // triggered through its listener.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 30, 0));

        activity.findViewById(R.id.change_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent hub = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), hub.getComponent().getClassName());
        // Starting the hub must not finish the collage, because the same instance has to get the
        // edited photo back.
        assertFalse(activity.isFinishing());

        // the hub brightens the photo and saves it
        MainMenuActivity editor = Robolectric.buildActivity(MainMenuActivity.class, hub).setup().get();
        // The hub loads the photo on its own thread, so this polls until the application state
        // holds a bitmap.
        waitFor(() -> PSApplication.getState().getBitmap() != null);
        HistoryManager.getInstance().addOperation(new ActionOperation(3, 50), PSApplication.getState().getBitmap());
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> editor.isFinishing());
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), back.getComponent().getClassName());
        // With both CLEAR_TOP and SINGLE_TOP set, Android hands the intent to the existing collage
        // through onNewIntent instead of creating a new instance. controller.newIntent stands for
        // that delivery here.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        controller.newIntent(back);
        idle();
        // Still one photo after the return, so the edited picture replaced the cell's photo
        // instead of being added.
        assertEquals(1, activity.draggableLayout.getPhotoCount());
        assertEquals(saveDir.getPath(), new File(cell.getPhotoPath().getPath()).getParent());
        Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(10, 10)) > 140);
    }

    @Test
    public void storedBorderWidthsApplyAndTheDownloadReceiverEndsWithTheScreen() throws Exception {
        FrameSettings settings = new FrameSettings(RuntimeEnvironment.getApplication());
        // Outer border 0 and inner border 6 are stored before the activity is built, so it must
        // read them when it starts. The first cell's border stroke is then 6 px wide.
        settings.put(FrameSettings.EXTERNAL_BORDER, "0");
        settings.put(FrameSettings.INTERNAL_BORDER, "6");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class)
                .putExtra("SELECTED_IMAGES", new String[]{photo("a.jpg", Color.RED, 300, 200)});
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class, intent).setup().visible();
        idle();
        DraggableLayout layout = controller.get().draggableLayout;
        assertEquals(6f, ((ImageDraggableView) layout.getChildAt(0)).getBorder().getStrokeWidth(), 0);
        // With a blue background and no outer border, every pixel of column x = 1 must be exactly
        // blue.
        layout.setColorBackground(Color.BLUE);
        Bitmap shown = draw(layout);
        for (int y = 0; y < shown.getHeight(); y++) {
            assertEquals(Color.BLUE, shown.getPixel(1, y));
        }

        // One download receiver is registered while the screen lives. Pausing, stopping and
        // destroying the activity must unregister it.
        assertEquals(1, receivers());
        controller.pause().stop().destroy();
        assertEquals(0, receivers());
    }

    /** The first view of the type shown in the window. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, parent before children in child order. isShown requires the view
        // and every ancestor to be visible, so views under a hidden parent are never returned.
        // Returns null when no shown view of the type exists.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger tap on the item of the strip with this id. */
    private static void tapStripItem(CollageActivity activity, int id) {
        // Only children laid out at the moment are searched, so an item scrolled out of the strip
        // fails with an AssertionError. Callers bring it into sight first with dragStrip and
        // inSight.
        HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == id) {
                tapStrip(activity, i);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    /** Bounds of the pixels near the colour, as fractions of the area (left, top, right, bottom) of the bitmap. */
    private static float[] where(Bitmap b, int color, Rect area) {
        // Uses the same inverted start as red(), limited to the area, and then turns the edges
        // into fractions of the area. For an area 400 px wide with matches from x = 100 to 300,
        // left is 0.25 and right is 0.75. The assertTrue fails when fewer than two distinct
        // columns match, which includes the case of no match at all.
        Rect r = new Rect(area.right, area.bottom, area.left, area.top);
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (near(b.getPixel(x, y), color)) {
                    r.union(x, y);
                }
            }
        }
        assertTrue(r.width() > 0);
        return new float[]{(float) (r.left - area.left) / area.width(), (float) (r.top - area.top) / area.height(),
                (float) (r.right - area.left) / area.width(), (float) (r.bottom - area.top) / area.height()};
    }

    @Test
    public void textAndStickerAreLayersOverThePhotosAndDrawnWhereShown() throws Exception {
        // Outer border 0 means the collage's edges in the window match the edges of the saved
        // file, so fractions of each can be compared.
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        activity.layoutTemplates.setSelectedId(3);
        idle();

        // Text: typed, moved to the top left, coloured purple, applied
        menu(activity, R.id.main_menu_textEditor);
        EditText field = find(activity.getWindow().getDecorView(), EditText.class);
        TextEditorComponent text =
                (TextEditorComponent) ((ViewGroup) activity.findViewById(R.id.text_editor_layout)).getChildAt(0);
        // left aligned, as the alignment menu sets it, the keyboard commits whole words
        text.setAlignment(0);
        // The text is typed in two appends, and the editor must still read "HELLO".
        field.append("HE");
        field.append("LLO");
        idle();
        assertEquals("HELLO", text.getText());
        // The drag starts at the centre of the text's edges and moves 20 px up and left in each of
        // five moves. It lifts at 100 px up and left of where it started.
        float x = (text.getLeftEdge() + text.getRightEdge()) / 2f;
        float y = (text.getTopEdge() + text.getBottomEdge()) / 2f;
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            text.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x - 20 * i, y - 20 * i, 0));
        }
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x - 100, y - 100, 0));
        idle();
        tapStripItem(activity, R.id.text_editor_color);
        ColorPicker palette = find(activity.getWindow().getDecorView(), ColorPicker.class);
        int purple = 0xFF9C27B0; // swatch 14: column 4, row 1
        // A swatch is a tenth of the palette's width. The y coordinate uses the same size, taking
        // the rows to be as tall as the columns are wide, and 4.5 and 1.5 swatches hit the centre
        // of that swatch.
        float swatch = palette.getWidth() / 10f;
        palette.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 4.5f * swatch, 1.5f * swatch, 0));
        // Forcing alpha to opaque compares only the RGB of the fill colour with the swatch.
        assertEquals(purple, text.getFillColor() | 0xFF000000);
        // Two Apply clicks are needed here: the text menu must be closed after the second.
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        idle();
        assertFalse(activity.textMenu.isMenuOpen());

        // Sticker: picked in the clipart screen
        menu(activity, R.id.main_menu_stickers);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipartSwipeyTabsActivity.class.getName(), picker.getComponent().getClassName());
        // The clipart picker's reply carries "id" 3, which places sticker 3 on the collage.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", 3));
        idle();

        // the layers panel lists the text, the sticker and the two photos
        activity.findViewById(R.id.layers_button).performClick();
        idle();
        ListAdapter layers = ((GridView) activity.findViewById(R.id.layers_list)).getAdapter();
        assertEquals(4, layers.getCount());
        assertTrue(((LayerInfo) layers.getItem(0)).isText());
        assertTrue(((LayerInfo) layers.getItem(1)).isSticker());
        assertTrue(((LayerInfo) layers.getItem(2)).isPhoto());
        assertTrue(((LayerInfo) layers.getItem(3)).isPhoto());
        View panel = (View) activity.findViewById(R.id.layers_list).getParent();
        // A click on the panel closes it. idleFor moves the clock 600 ms so its delayed hiding
        // runs.
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // screen and file show the text and the sticker at the same places of the collage
        View root = activity.getWindow().getDecorView();
        // The window is drawn whole, and page is the draggable layout's rectangle within it, taken
        // from getLocationInWindow. The on-screen fractions are measured inside that rectangle.
        Bitmap screen = draw(root);
        int[] at = new int[2];
        activity.draggableLayout.getLocationInWindow(at);
        Rect page = new Rect(at[0], at[1], at[0] + activity.draggableLayout.getWidth(), at[1] + activity.draggableLayout.getHeight());
        int green = 0xFFD2E539;
        float[] textShown = where(screen, purple, page);
        // Index 3 is the bottom edge. Below 0.4 means the drag moved the text above the middle of
        // the collage.
        assertTrue(textShown[3] < 0.4); // moved up from the middle
        float[] stickerShown = where(screen, green, page);
        Bitmap saved = save(activity);
        Rect all = new Rect(0, 0, saved.getWidth(), saved.getHeight());
        float[] textSaved = where(saved, purple, all);
        float[] stickerSaved = where(saved, green, all);
        // Each edge of the text and of the sticker must sit at the same fraction of the collage in
        // the window and in the file, within 0.03.
        for (int i = 0; i < 4; i++) {
            assertEquals(textShown[i], textSaved[i], 0.03);
            assertEquals(stickerShown[i], stickerSaved[i], 0.03);
        }
        // The collage's text and sticker work leaves the shared history manager with no
        // operations.
        assertEquals(0, HistoryManager.getInstance().getCount());
    }

    /** Two photos' collage at this screen, with sticker 3 (green) if asked, and then a purple text "AB", applied. */
    private static CollageActivity openWithText(String screen, boolean sticker) throws Exception {
        // Qualifiers are set before open, so the activity is built and laid out for that screen.
        RuntimeEnvironment.setQualifiers(screen);
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        if (sticker) {
            menu(activity, R.id.main_menu_stickers);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", 3));
            idle();
        }
        menu(activity, R.id.main_menu_textEditor);
        find(activity.getWindow().getDecorView(), EditText.class).append("AB");
        tapStripItem(activity, R.id.text_editor_color);
        ColorPicker palette = find(activity.getWindow().getDecorView(), ColorPicker.class);
        // 0.45 and 0.15 of the width are 4.5 and 1.5 tenths, which is the same column 4, row 1
        // swatch as the purple picked in the layer test.
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.45f * palette.getWidth(), 0.15f * palette.getWidth(), 0));
        // Two Apply clicks leave text editing, as in the layer test, so the text sits as a layer
        // when the method returns.
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        idle();
        return activity;
    }

    @Test
    public void aTextAndAStickerFollowTheCollageThroughRatioChangesAndAreSavedWhereShown() throws Exception {
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        int purple = 0xFF9C27B0;
        int green = 0xFFD2E539;
        // Each screen gets its own collage, and the collage opens in a square by default before
        // the first ratio is tapped.
        for (String screen : new String[] { "w360dp-h640dp-port", "w640dp-h360dp-land" }) {
            CollageActivity activity = openWithText(screen, true);
            menu(activity, R.id.main_menu_ratio);
            float[][] shown = null;
            for (int ratio : new int[] { 4, 2, 3 }) { // 3:2, square, 2:3
                // A ratio item's view id is the value passed here, so tapStripItem finds it among
                // the laid-out cells.
                tapStripItem(activity, ratio);
                Bitmap window = draw(activity.getWindow().getDecorView());
                shown = new float[][] { where(window, purple, onScreen(activity.draggableLayout)), where(window, green, onScreen(activity.draggableLayout)) };
                for (float[] box : shown) {
                    // Every edge must lie strictly inside the collage (0 to 1), so the text and
                    // the sticker stay whole after each ratio change.
                    assertTrue(screen + " " + ratio, box[0] > 0 && box[1] > 0 && box[2] < 1 && box[3] < 1);
                }
            }
            Bitmap saved = save(activity);
            Rect all = new Rect(0, 0, saved.getWidth(), saved.getHeight());
            float[][] kept = { where(saved, purple, all), where(saved, green, all) };
            // i / 4 picks the text (0) or the sticker (1), and i % 4 picks the edge. For example,
            // i = 5 compares the sticker's top edge on screen and in the file, within 0.02.
            for (int i = 0; i < 8; i++) {
                assertEquals(screen, shown[i / 4][i % 4], kept[i / 4][i % 4], 0.02);
            }
        }
    }


    @Test
    public void aTextMovedByFingerToTheCollagesCornerStaysWholeThroughRatioChangesAndIsSavedWhereShown() throws Exception {
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        int purple = 0xFF9C27B0;
        for (String screen : new String[] { "w360dp-h640dp-port", "w640dp-h360dp-land" }) {
            CollageActivity activity = openWithText(screen, false);
            // a finger drags the text from its middle to the collage's lower right part
            float[] box = where(draw(activity.getWindow().getDecorView()), purple, onScreen(activity.draggableLayout));
            // The finger moves from the text's centre to 85 % of the layout's width and height, in
            // the layout's on-screen rectangle.
            slide(activity.draggableLayout, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 0.85f, 0.85f);
            activity.findViewById(R.id.bottom_bar_apply_button).performClick(); // the touch opened the text's menu
            menu(activity, R.id.main_menu_ratio);
            ViewGroup strip = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
            for (int ratio : new int[] { 4, 2, 3, 5 }) { // 3:2, back to square, 2:3, 3:4
                // The strip is dragged 80 px to the left, up to four times, until the ratio item
                // is fully in sight, because items near the strip's end may start off screen.
                for (int i = 0; i < 4 && !inSight(strip, ratio); i++) {
                    dragStrip(strip, strip.getWidth() - 10, strip.getWidth() - 90);
                }
                tapStripItem(activity, ratio);
                box = where(draw(activity.getWindow().getDecorView()), purple, onScreen(activity.draggableLayout));
                // Left and top above 0.5 keep the text in the lower right quarter. Right and
                // bottom below 1 keep it whole.
                assertTrue(screen + " " + ratio + " " + Arrays.toString(box), box[0] > 0.5 && box[1] > 0.5 && box[2] < 1 && box[3] < 1);
            }
            Bitmap saved = save(activity);
            float[] kept = where(saved, purple, new Rect(0, 0, saved.getWidth(), saved.getHeight()));
            // box holds the bounds after the last ratio (3:4), so the file must match what was
            // shown last.
            for (int i = 0; i < 4; i++) {
                assertEquals(screen, box[i], kept[i], 0.02);
            }
        }
    }

    /** The collage lies whole in its room, with equal gaps each way within 1 px. */
    private static void assertCentred(CollageActivity activity, String screen) {
        // room is the container's rectangle on screen and page is the collage's. For example, a
        // room from 0 to 1000 with a page from 100 to 898 leaves gaps of 100 and 102, which differ
        // by 2 and fail.
        Rect room = onScreen(activity.findViewById(R.id.collage_container));
        Rect page = onScreen(activity.draggableLayout);
        String message = screen + " " + page + " in " + room;
        assertTrue(message, room.contains(page));
        assertTrue(message, Math.abs(page.left - room.left - (room.right - page.right)) <= 1);
        assertTrue(message, Math.abs(page.top - room.top - (room.bottom - page.bottom)) <= 1);
    }

    @Test
    public void theCollageWithItsTextAndStickerFollowsItsRoomAsTheBackgroundGridOpensAndClosesAfterADialog() throws Exception {
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        int purple = 0xFF9C27B0;
        int green = 0xFFD2E539;
        for (String screen : SCREENS) {
            CollageActivity activity = openWithText(screen, true);
            Bitmap window = draw(activity.getWindow().getDecorView());
            // The text's and sticker's bounds before the grid opens are kept for comparison with
            // those after both rounds.
            float[][] before = { where(window, purple, onScreen(activity.draggableLayout)), where(window, green, onScreen(activity.draggableLayout)) };

            // the grid raises the room's bottom; the first time, the pack offer over it takes the window's focus and gives it back
            for (int round = 0; round < 2; round++) {
                menu(activity, R.id.main_menu_background);
                AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
                // The pack offer must show only in the first round. Its focus loss and return is
                // played out around pressing the negative button.
                assertEquals(screen, round == 0, offer.isShowing());
                if (offer.isShowing()) {
                    activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
                    offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
                    idle();
                }
                assertCentred(activity, screen);
                GridView grid = (GridView) activity.findViewById(R.id.grid_view);
                int at = 0;
                // Looks for the texture tile with item id 30 by adapter position.
                while (grid.getAdapter().getItemId(at) != 30) {
                    at++;
                }
                grid.setSelection(at); // scrolled to, when other packs' textures come first
                idle();
                // A real finger tap on the tile for texture 30 must hide the grid and leave the
                // collage centred in its room again.
                tapAt(shown(grid, 30));
                assertFalse(screen, grid.isShown());
                assertCentred(activity, screen);
            }

            window = draw(activity.getWindow().getDecorView());
            float[][] shown = { where(window, purple, onScreen(activity.draggableLayout)), where(window, green, onScreen(activity.draggableLayout)) };
            Bitmap saved = save(activity);
            Rect all = new Rect(0, 0, saved.getWidth(), saved.getHeight());
            float[][] kept = { where(saved, purple, all), where(saved, green, all) };
            // Each of the 8 values is checked twice: before against after the two rounds, and the
            // screen against the file.
            for (int i = 0; i < 8; i++) {
                assertEquals(screen, before[i / 4][i % 4], shown[i / 4][i % 4], 0.02);
                assertEquals(screen, shown[i / 4][i % 4], kept[i / 4][i % 4], 0.02);
            }
        }
    }

    @Test
    public void backLeavesTextModeOnePanelAtATimeAndAChosenLayerIsSelected() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        menu(activity, R.id.main_menu_textEditor);
        find(activity.getWindow().getDecorView(), EditText.class).append("A");
        tapStripItem(activity, R.id.text_editor_color);
        assertTrue(find(activity.getWindow().getDecorView(), ColorPicker.class) != null);
        // The first Back closes only the colour picker and keeps the text menu open. The second
        // Back closes the text menu, and the layers button is there afterwards.
        activity.onBackPressed();
        assertTrue(find(activity.getWindow().getDecorView(), ColorPicker.class) == null);
        assertTrue(activity.textMenu.isMenuOpen());
        activity.onBackPressed();
        assertFalse(activity.textMenu.isMenuOpen());
        assertNotNull(activity.findViewById(R.id.layers_button));

        // text, then the photos top first: the last row is the first photo
        activity.findViewById(R.id.layers_button).performClick();
        GridView layers = (GridView) activity.findViewById(R.id.layers_list);
        assertEquals(3, layers.getAdapter().getCount());
        // Row 2 of the three rows is the bottom photo, which is child 0 of the draggable layout.
        layers.performItemClick(layers.getAdapter().getView(2, null, layers), 2, 0);
        assertTrue(activity.draggableLayout.getSelectedView() == activity.draggableLayout.getChildAt(0));
        idle();
    }

    /** A finger on the middle of the view where the window shows it, and the time a list takes to click. */
    private static void tapAt(View view) {
        finger(view, 0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view with this id that the list shows. */
    private static View shown(ViewGroup list, int id) {
        // Only children laid out now are searched. An item scrolled out fails with an
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == id) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + id);
    }

    /**
     * Counts every pixel near the colour, by the same 11-per-channel margin as near. Tests compare
     * the count with 500 to tell a filled text or background from stray pixels.
     */
    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += near(b.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Screen qualifiers in width and height dp: a tall portrait, a small portrait and a landscape.
     */
    private static final String[] SCREENS = { "w360dp-h640dp-port", "w320dp-h480dp-port", "w640dp-h360dp-land" };

    /** A finger dragged along the strip from x0 to x1 in small moves, one a frame, and lifted. */
    private static void dragStrip(View strip, float x0, float x1) {
        // Sends 12 events 16 ms apart: DOWN at i = 0, MOVE for i = 1 to 10, and UP at i = 11, at
        // the same x as the last move. x0 and x1 are measured from the strip's left edge on
        // screen, and y is the strip's vertical centre. For x0 = 350 and x1 = 270, each move is 8
        // px. Events go through the root view, so the strip receives them through normal dispatch.
        // The final 2 s idle lets any fling settle.
        Rect at = onScreen(strip);
        View root = strip.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at.left + x0 + (x1 - x0) * Math.min(i, 10) / 10;
            MotionEvent event = MotionEvent.obtain(now, now + 16 * i, action, x, at.centerY(), 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Whether the strip shows its item with this id whole. */
    private static boolean inSight(ViewGroup strip, int id) {
        // A cell counts only if it is laid out and lies within 0 and the strip's width. Cells
        // scrolled partly out count as not in sight.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            if (cell.getId() == id && cell.getLeft() >= 0 && cell.getRight() <= strip.getWidth()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDragOnTheStripOpensNothingAndLayoutsIsReachedByFingerAndSaved() throws Exception {
        FrameSettings settings = new FrameSettings(RuntimeEnvironment.getApplication());
        settings.put(FrameSettings.EXTERNAL_BORDER, "0");
        settings.put(FrameSettings.INTERNAL_BORDER, "0");
        // Two densities of one size, and a smaller screen, change how far the strip must scroll to
        // reach Layouts.
        for (String screen : new String[] { "w360dp-h640dp-port-mdpi", "w360dp-h640dp-port-xhdpi", "w320dp-h480dp-port-mdpi" }) {
            RuntimeEnvironment.setQualifiers(screen);
            CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
            activity.layoutTemplates.setSelectedId(20); // the last layout: Layouts opens at the strip's end
            HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
            Adapter menu = strip.getAdapter();
            Dialog before = ShadowDialog.getLatestDialog();
            // Each drag starts 10 px inside the right edge of the Colors item, but never past 2 px
            // from the strip's right end, and moves to half that x. After each drag, nothing may
            // have opened: same adapter, no started activity, no palette, no grid and no new
            // dialog.
            for (int i = 0; i < 4 && !inSight(strip, R.id.main_menu_layouts); i++) {
                float start = Math.min(strip.getWidth() - 2, shown(strip, R.id.main_menu_colors).getRight() - 10);
                dragStrip(strip, start, start / 2);
                assertSame(screen, menu, strip.getAdapter());
                assertNull(screen, shadowOf(activity).getNextStartedActivity());
                assertNull(screen, find(activity.getWindow().getDecorView(), ColorPicker.class));
                assertFalse(screen, activity.findViewById(R.id.grid_view).isShown());
                assertSame(screen, before, ShadowDialog.getLatestDialog());
            }
            tapAt(shown(strip, R.id.main_menu_layouts));
            assertTrue(screen, activity.layoutTemplates.isOpened());
            assertTrue(screen, inSight(strip, 20));
            View layout = null;
            // Walks from the last child to the first and overwrites layout each time, so it ends
            // as the leftmost cell in sight that is not the selected layout.
            for (int i = strip.getChildCount() - 1; i >= 0; i--) {
                View cell = strip.getChildAt(i);
                if (inSight(strip, cell.getId()) && cell.getId() != activity.layoutTemplates.getSelectedId()) {
                    layout = cell;
                }
            }
            tapAt(layout);
            assertEquals(screen, layout.getId(), activity.layoutTemplates.getSelectedId());
            Rect page = onScreen(activity.draggableLayout);
            float[] shown = where(draw(activity.getWindow().getDecorView()), Color.RED, page);
            Bitmap saved = save(activity);
            // Clears the intents the save started before the next screen's drags assert that none
            // was started.
            shadowOf(activity).clearNextStartedActivities();
            float[] kept = where(saved, Color.RED, new Rect(0, 0, saved.getWidth(), saved.getHeight()));
            for (int i = 0; i < 4; i++) {
                assertEquals(screen, shown[i], kept[i], 0.03);
            }
        }
    }

    @Test
    public void aFingerHeldStillOnAStripCellThrowsNothingAndItsLiftOpensTheItemAsATapDoes() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);
        Rect at = onScreen(shown(strip, R.id.main_menu_colors));
        View root = strip.getRootView();
        long now = SystemClock.uptimeMillis();
        // The finger is held on the Colors item for a simulated second before it lifts at the same
        // point.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        idle();
        assertNotNull(find(activity.getWindow().getDecorView(), ColorPicker.class));
    }

    @Test
    public void textColorPanelLeavesTheTextureTabAndCellsToTheFingerAndTheTextureIsSaved() throws Exception {
        for (String screen : SCREENS) {
            RuntimeEnvironment.setQualifiers(screen);
            CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
            menu(activity, R.id.main_menu_textEditor);
            find(activity.getWindow().getDecorView(), EditText.class).append("HELLO");
            tapStripItem(activity, R.id.text_editor_color);
            // The texture tab and the texture with item id 0 are tapped by finger; the text's
            // texture id must then be 0.
            tapAt(activity.findViewById(R.id.text_menu_category_texture));
            tapAt(shown((GridView) activity.findViewById(R.id.grid_view), 0));
            View text = ((ViewGroup) activity.findViewById(R.id.text_editor_layout)).getChildAt(0);
            assertEquals(screen, 0, ((TextEditorComponent) text).getTextureId());
            tapAt(activity.findViewById(R.id.bottom_bar_apply_button));
            tapAt(activity.findViewById(R.id.bottom_bar_apply_button));
            // the saved text is drawn with the texture's checks
            int check = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tex0).getPixel(0, 0);
            assertTrue(screen, count(save(activity), check) > 500);
        }
    }

    @Test
    public void textTemplateCellsTakeTheFingerOverTheTextAndTheTemplateIsSaved() throws Exception {
        int purple = 0xFF9C27B0;
        // The stored fill colour is set before the collages open, so the kept text, and the
        // template made from it, are drawn purple.
        PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(purple));
        for (String screen : SCREENS) {
            RuntimeEnvironment.setQualifiers(screen);
            // a text done in one collage is kept as a template, which the next collage's empty text takes
            CollageActivity first = open(photo("a.jpg", Color.RED, 300, 200));
            menu(first, R.id.main_menu_textEditor);
            find(first.getWindow().getDecorView(), EditText.class).append("HELLO");
            // One Apply finishes the first collage's text, and the second collage's template grid
            // then offers it as the first cell.
            tapAt(first.findViewById(R.id.bottom_bar_apply_button));
            CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
            menu(activity, R.id.main_menu_textEditor);
            tapAt(activity.findViewById(R.id.bottom_bar_text_templates));
            tapAt(((GridView) activity.findViewById(R.id.text_tamplate_grid_view)).getChildAt(0));
            View text = ((ViewGroup) activity.findViewById(R.id.text_editor_layout)).getChildAt(0);
            assertEquals(screen, "HELLO", ((TextEditorComponent) text).getText());
            tapAt(activity.findViewById(R.id.bottom_bar_apply_button));
            // More than 500 purple pixels in the file show the template's text was saved with its
            // colour.
            assertTrue(screen, count(save(activity), purple) > 500);
        }
    }

    @Test
    public void landscapeColourPanelsLeaveTheCollageAndItsTextInSightAndThePicksAreSaved() throws Exception {
        for (String screen : new String[] { "w640dp-h360dp-land", "w470dp-h320dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            CollageActivity activity = open(photo("a.jpg", Color.BLUE, 300, 200));
            View decor = activity.getWindow().getDecorView();
            // Colors: the panel stays below the collage; grey (swatch 3 of the first row) becomes the
            // background, a second tap closes the panel
            menu(activity, R.id.main_menu_colors);
            ColorPicker picker = find(decor, ColorPicker.class);
            // The collage's bottom must not reach below the top of the palette's parent.
            assertTrue(screen, onScreen(activity.draggableLayout).bottom <= onScreen((View) picker.getParent()).top);
            finger(picker, 0.35f, 0.1f);
            finger(picker, 0.35f, 0.1f);
            // Text: the Color/Texture bar is a finger high, and the text above it and the panel
            menu(activity, R.id.main_menu_textEditor);
            find(decor, EditText.class).append("HELLO");
            tapStripItem(activity, R.id.text_editor_color);
            TextEditorComponent text =
                    (TextEditorComponent) ((ViewGroup) activity.findViewById(R.id.text_editor_layout)).getChildAt(0);
            Rect bar = new Rect();
            activity.findViewById(R.id.text_categories_frame).getGlobalVisibleRect(bar);
            // The Color/Texture bar must be at least 40 dp high, converted to pixels with the
            // screen density.
            assertTrue(screen, bar.height() >= 40 * activity.getResources().getDisplayMetrics().density);
            Rect shown = new Rect();
            text.getGlobalVisibleRect(shown);
            // getTopEdge and getBottomEdge are in the text view's own coordinates, so its screen
            // top is added. The text must start within the visible part and end above the bar.
            int top = onScreen(text).top;
            assertTrue(screen, shown.top <= top + text.getTopEdge() && top + text.getBottomEdge() <= bar.top);
            // dark red, swatch 9 of the first row, fills the text
            finger(find(decor, ColorPicker.class), 0.95f, 0.1f);
            tapAt(activity.findViewById(R.id.text_menu_category_texture));
            // After the texture tab opens, the text's bottom must still be above the grid.
            assertTrue(screen, top + text.getBottomEdge() <= onScreen(activity.findViewById(R.id.grid_view)).top);
            tapAt(activity.findViewById(R.id.bottom_bar_apply_button));
            tapAt(activity.findViewById(R.id.bottom_bar_apply_button));
            Bitmap saved = save(activity);
            // Grey and dark red, the two swatches picked above, must each fill more than 500
            // pixels of the file.
            assertTrue(screen, count(saved, 0xFF616161) > 500);
            assertTrue(screen, count(saved, 0xFFB71C1C) > 500);
        }
    }

    @Test
    public void landscapeStylesLeaveTheCollageAndItsTextInSightAndOpenOnTheChosenStyle() throws Exception {
        // four texts of four colours done in collages are kept as styles: two rows
        for (float x : new float[] { 0.05f, 0.35f, 0.65f, 0.95f }) {
            CollageActivity done = open(photo("a.jpg", Color.RED, 300, 200));
            menu(done, R.id.main_menu_textEditor);
            find(done.getWindow().getDecorView(), EditText.class).append("HELLO");
            tapStripItem(done, R.id.text_editor_color);
            finger(find(done.getWindow().getDecorView(), ColorPicker.class), x, 0.1f);
            tapAt(done.findViewById(R.id.bottom_bar_apply_button));
            tapAt(done.findViewById(R.id.bottom_bar_apply_button));
        }
        for (String screen : new String[] { "w640dp-h360dp-land", "w470dp-h320dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            CollageActivity activity = open(photo("a.jpg", Color.BLUE, 300, 200));
            menu(activity, R.id.main_menu_textEditor);
            find(activity.getWindow().getDecorView(), EditText.class).append("HELLO");
            tapStripItem(activity, R.id.text_editor_styles);
            GridView grid = (GridView) activity.findViewById(R.id.text_tamplate_grid_view);
            TextEditorComponent text =
                    (TextEditorComponent) ((ViewGroup) activity.findViewById(R.id.text_editor_layout)).getChildAt(0);
            // dragged to the later row, a style there is previewed by finger above the grid, then taken
            Rect at = onScreen(grid);
            // The index returned by dragStylesToLaterRow is taken as the style to expect, and it
            // is checked against the text's primary index afterwards.
            int chosen = dragStylesToLaterRow(screen, grid);
            // On each of the two taps, the collage and the text's bottom must stay above the
            // grid's top. A simulated second passes after each tap.
            for (int tap = 0; tap < 2; tap++) {
                assertTrue(screen, onScreen(activity.draggableLayout).bottom <= at.top && onScreen(text).top + text.getBottomEdge() <= at.top);
                finger(grid, 0.25f, 0.5f);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals(screen, View.GONE, grid.getVisibility());
            assertEquals(screen, chosen, text.getPrimaryIndex());
            tapStripItem(activity, R.id.text_editor_styles);
            // Opening the styles again must show the chosen style in the middle of the strip.
            assertStyleAtStripMiddle(screen, grid, chosen);
        }
    }

    @Test
    public void touchingAPhotoEndsStickerModeAndTemplatesGiveTheChangeButtonBack() throws Exception {
        CollageActivity activity = openWithSticker();
        StickersViewComponent sticker = find(activity.getWindow().getDecorView(), StickersViewComponent.class);
        // After a sticker is picked, its menu is open and its border shown.
        assertTrue(activity.stickerMenu.isMenuOpen() && sticker.isShowBorder());
        menu(activity, R.id.main_menu_templates);

        View cell = activity.draggableLayout.getChildAt(0);
        // A tap on a photo, with templates open, must close the sticker menu, drop the sticker's
        // border and show Change again.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 30, 0));
        assertFalse(activity.stickerMenu.isMenuOpen() || sticker.isShowBorder());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_button).getVisibility());
    }

    /** A collage of a red and a blue photo with sticker 3 from the sticker picker on it. */
    private static CollageActivity openWithSticker() throws Exception {
        // The started intent answered here is the clipart picker that the stickers item opened.
        // Its reply carries "id" 3.
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        menu(activity, R.id.main_menu_stickers);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", 3));
        idle();
        return activity;
    }

    /** Two fingers turning a sticker by a quarter turn in small steps turn it by all of them, not by the last step. */
    @Test
    public void twoFingersTurnAStickerByTheWholeTurn() throws Exception {
        // The sticker's centre in window pixels is found from the green bounds, given as fractions
        // of the layout's on-screen rectangle.
        CollageActivity activity = openWithSticker();
        StickersViewComponent sticker = find(activity.getWindow().getDecorView(), StickersViewComponent.class);
        Rect area = onScreen(activity.draggableLayout);
        float[] box = where(draw(activity.getWindow().getDecorView()), 0xFFD2E539, area);
        float cx = area.left + area.width() * (box[0] + box[2]) / 2;
        float cy = area.top + area.height() * (box[1] + box[3]) / 2;
        // Both fingers start 10 px either side of the centre on a horizontal line.
        float r = 10;
        View root = sticker.getRootView();
        root.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, cx - r, cy));
        root.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - r, cy, cx + r, cy));
        // Steps go from 0° to 90° in 10° steps. For example, i = 3 gives 30°, with dx about 8.66
        // and dy 5. The fingers always stay opposite each other, so only the angle changes, and at
        // i = 9 they are vertical.
        for (int i = 0; i <= 9; i++) {
            double a = Math.toRadians(10 * i);
            float dx = (float) (r * Math.cos(a));
            float dy = (float) (r * Math.sin(a));
            root.dispatchTouchEvent(touch(20 + 10 * i, MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy));
        }
        root.dispatchTouchEvent(touch(200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - r, cx, cy + r));
        root.dispatchTouchEvent(touch(210, MotionEvent.ACTION_UP, cx, cy - r));
        // The turn must add up to about a quarter turn (90° within 10), not the single 10° step of
        // the last move.
        float angle = ((SvgCookies) sticker.getCookie()).getAngle();
        assertEquals(90, Math.abs(angle), 10);
    }

    @Test
    public void layersPanelChoosesTheSelectedRowAndBackClosesItFirst() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
        // no photo selected: the top row selects the top photo; Back closes the panel, not the collage
        activity.findViewById(R.id.layers_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        GridView layers = (GridView) activity.findViewById(R.id.layers_list);
        View panel = (View) layers.getParent();
        // With no photo selected, row 0 is the top photo, child 1. The panel stays open after this
        // choice.
        layers.performItemClick(layers.getAdapter().getView(0, null, layers), 0, 0);
        assertTrue(activity.draggableLayout.getSelectedView() == activity.draggableLayout.getChildAt(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back must close the panel without any alert dialog appearing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

        // the row of the photo touched is the chosen one: a tap on it closes the panel
        View bottom = activity.draggableLayout.getChildAt(0);
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 30, 0));
        activity.findViewById(R.id.layers_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        layers.performItemClick(layers.getAdapter().getView(1, null, layers), 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(activity.draggableLayout.getSelectedView() == bottom);
    }

    @Test
    public void backgroundPromotesItsPackOnceAndItsDownloadTilesKeepTheBackgroundGrid() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
        menu(activity, R.id.main_menu_background);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's text must be the backgrounds pack description. Its positive button must open
        // the add-ons screen at the category position of texture pack 41.
        assertEquals(activity.getString(R.string.backgrounds_2_pack_description), shadowOf(promo).getMessage().toString());
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddOnsSwipeyTabsActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(PackManager.indexOfTexturePack(41), store.getIntExtra("CATEGORY_POSITION", -1));

        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // Opening Background a second time must not create a new offer dialog.
        menu(activity, R.id.main_menu_background);
        assertTrue(promo == ShadowAlertDialog.getLatestAlertDialog());
        // a Download tile downloads its pack
        PackServer server = PackServerSupport.serve(activity.getCacheDir(), 22);
        try {
            int tile = 0;
            // Looks for the Download tile that belongs to pack 22, since several Download tiles
            // can be in the grid.
            while (grid.getAdapter().getItemId(tile) != R.id.download_addon || ((AdapterItem) grid.getAdapter().getItem(tile)).getPackId() != 22) {
                tile++;
            }
            grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, R.id.download_addon);
            PackServerSupport.waitFor(() -> PackManager.getInstance().getPack(22).isInstalled());
            // the grid stays the Background grid: its first tile, the pack's textures, the other Download tiles
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                ids.add(grid.getAdapter().getItemId(i));
            }
            assertEquals(R.id.import_texture, (long) ids.get(0));
            assertTrue(ids.contains(235L) && ids.contains((long) R.id.download_addon));
        } finally {
            // Stopping the server and marking pack 22 not installed keep later tests from seeing
            // this install.
            server.stop();
            PackManager.getInstance().getPack(22).setInstalled(false);
        }
    }

    @Test
    public void firstBackgroundTileLeavesTheCollageWithoutTextureAsAFreshOne() throws Exception {
        CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
        DraggableLayout layout = activity.draggableLayout;
        // above the photo: the background
        int x = layout.getWidth() / 2;
        int y = layout.getHeight() / 4;
        int fresh = draw(layout).getPixel(x, y);
        menu(activity, R.id.main_menu_background);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        int position = 0;
        while (grid.getAdapter().getItemId(position) != 30) {
            position++;
        }
        // Picking texture 30 must change that pixel.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 30);
        idle();
        assertFalse(near(fresh, draw(layout).getPixel(x, y)));

        menu(activity, R.id.main_menu_background);
        // Position 0 is the import_texture tile. Clicking it must hide the grid and bring back the
        // fresh collage's exact pixel.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, R.id.import_texture);
        idle();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(fresh, draw(layout).getPixel(x, y));
        // Change offers no Background (and no photo: none is selected)
        activity.findViewById(R.id.change_button).performClick();
        // With the texture gone and no photo selected, Change's popup has no items.
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        // the file has the fresh collage's white there
        Bitmap saved = save(activity);
        assertTrue(near(Color.WHITE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4)));
    }

    /** A finger pressed at the fractions (fx0, fy0) of the view, moved in steps to (fx1, fy1) and lifted, through its window. */
    private static void slide(View view, float fx0, float fy0, float fx1, float fy1) {
        // Sends 11 events 30 ms apart: DOWN at i = 0, MOVE for i = 1 to 9, and UP at i = 10. f =
        // min(i, 9) / 9, so the UP lands where the last move ended. Fractions are of the view's
        // on-screen rectangle and may lie outside 0 to 1, such as -0.2. Events go through the root
        // view.
        Rect at = onScreen(view);
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 9) / 9f;
            view.getRootView().dispatchTouchEvent(touch(i * 30, action, at.left + at.width() * (fx0 + (fx1 - fx0) * f),
                    at.top + at.height() * (fy0 + (fy1 - fy0) * f)));
        }
        idle();
    }

    /** The slider of the Borders dialog's bar with this id. */
    private static View slider(AlertDialog borders, int id) {
        // The slider is the first child of the first child of the bar view with this id.
        return ((ViewGroup) ((ViewGroup) borders.findViewById(id)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void landscapeBordersDialogShowsBothBarsToTheFingerAndTheInnerWidthIsSaved() throws Exception {
        for (String screen : new String[] { "w640dp-h360dp-land", "w470dp-h320dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            // The inner border starts at 0, so the maximum width asserted later can only come from
            // the slide.
            new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.INTERNAL_BORDER, "0");
            CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200));
            activity.draggableLayout.setColorBackground(Color.BLUE);
            menu(activity, R.id.main_menu_borders);
            AlertDialog borders = ShadowAlertDialog.getLatestAlertDialog();
            // The top of the dialog's button bar is the line the sliders must stay above.
            int buttons = onScreen((View) borders.getButton(DialogInterface.BUTTON_POSITIVE).getParent()).top;
            Rect shown = new Rect();
            // the outer bar in sight, slid to its left end (no outer border); a finger moving the
            // dialog's content up brings the inner bar in sight, slid to its right end
            View outer = slider(borders, R.id.scroll_bar_resize_external);
            // The outer slider must be fully visible, with its visible rectangle equal to its full
            // on-screen rectangle, and must end above the buttons.
            assertTrue(screen, outer.getGlobalVisibleRect(shown) && shown.equals(onScreen(outer)) && shown.bottom <= buttons);
            slide(outer, 0.5f, 0.5f, 0f, 0.5f);
            // The swipe goes from 90 % of the dialog content's height up to -20 %, scrolling the
            // content so that the inner bar comes into sight.
            slide(borders.findViewById(android.R.id.custom), 0.5f, 0.9f, 0.5f, -0.2f);
            View inner = slider(borders, R.id.scroll_bar_resize_internal);
            assertTrue(screen, inner.getGlobalVisibleRect(shown) && shown.equals(onScreen(inner)) && shown.bottom <= buttons);
            slide(inner, 0.5f, 0.5f, 1f, 0.5f);
            finger(borders.getButton(DialogInterface.BUTTON_POSITIVE), 0.5f, 0.5f);
            // Sliding to the right end must set the inner border to FrameDimensions.maxBorderSize.
            assertEquals(screen, FrameDimensions.maxBorderSize, ((ImageDraggableView) activity.draggableLayout.getChildAt(0)).getBorder().getStrokeWidth(), 0);
            // the file: no outer border at the corner, the inner border in the frames colour beside the photo
            Bitmap saved = save(activity);
            Rect red = red(saved);
            // The corner must be blue, so there is no outer border. Points 5 px outside the red
            // bounds, left and right, must be in the activity's frames colour.
            assertTrue(screen, near(saved.getPixel(1, 1), Color.BLUE) && near(saved.getPixel(red.left - 5, red.centerY()), activity.framesColor)
                    && near(saved.getPixel(red.right + 5, red.centerY()), activity.framesColor));
        }
    }

    @Test
    public void aLargeTextureCoversTheCollageOnScreenAndInTheFileAndAColourPickedAfterItReplacesIt() throws Exception {
        new FrameSettings(RuntimeEnvironment.getApplication()).put(FrameSettings.EXTERNAL_BORDER, "0");
        int texture = 0xFFD8B777; // the light checks of texture 30, a background layer
        int darkRed = 0xFFB71C1C; // swatch 9 of the palette's first row
        for (String screen : new String[] { "w360dp-h640dp-port", "w640dp-h360dp-land" }) {
            RuntimeEnvironment.setQualifiers(screen);
            // Each screen runs twice: once with texture 30 alone, and once with texture 30
            // followed by dark red from Colors.
            for (int color : new int[] { texture, darkRed }) {
                CollageActivity activity = open(photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300));
                activity.layoutTemplates.setSelectedId(3); // two cells side by side, not tilted
                menu(activity, R.id.main_menu_background);
                tapAt(shown((GridView) activity.findViewById(R.id.grid_view), 30));
                if (color == darkRed) {
                    menu(activity, R.id.main_menu_colors);
                    finger(find(activity.getWindow().getDecorView(), ColorPicker.class), 0.95f, 0.1f);
                }
                Rect page = onScreen(activity.draggableLayout);
                // The window drawing is cropped to the collage's rectangle, so both bitmaps cover
                // only the collage.
                Bitmap shown = Bitmap.createBitmap(draw(activity.getWindow().getDecorView()), page.left, page.top, page.width(), page.height());
                Bitmap saved = save(activity);
                float[] onScreen = where(shown, color, new Rect(0, 0, shown.getWidth(), shown.getHeight()));
                float[] inFile = where(saved, color, new Rect(0, 0, saved.getWidth(), saved.getHeight()));
                for (int i = 0; i < 4; i++) {
                    // the whole collage [0 0 1 1], and the file as the screen
                    assertEquals(screen, i / 2, onScreen[i], 0.02);
                    assertEquals(screen, onScreen[i], inFile[i], 0.02);
                }
                // The share of pixels in the colour must match between screen and file within
                // 0.02.
                assertEquals(screen, (float) count(shown, color) / shown.getWidth() / shown.getHeight(),
                        (float) count(saved, color) / saved.getWidth() / saved.getHeight(), 0.02);
                // When dark red is the case, no texture pixel may remain on screen or in the file.
                assertTrue(screen, color == texture || count(shown, texture) + count(saved, texture) == 0);
            }
        }
    }

    /** The texture panel's download receivers still registered. */
    private static int receivers() {
        // Counts receivers registered for the download-service action whose class is the collage's
        // DownloadReceiver, matched by name.
        int count = 0;
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(
                "com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"))) {
            count += receiver.getClass().getName().equals("com.ixlevia.photostudio.collage.components.DownloadReceiver") ? 1 : 0;
        }
        return count;
    }
}
