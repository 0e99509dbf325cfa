/*
 * Robolectric tests drive the clone-stamp screen from the hub to a saved file. openFromHub writes
 * a two-colour photo to a temporary folder and lets the hub load it. It then mirrors the photo and
 * records that in history as an editor would, and launches the clone tool from the hub's
 * magic-tools strip. paintAndMoveClone paints a stroke, enters correction and drags the clone;
 * some tests then change the background or texture. applyAndSave confirms, waits for the screen to
 * close, saves from the hub and decodes the file. Pixel checks map preview coordinates to the
 * screen through the view's private fields, read by reflection. openFromHub must run first, since
 * it sets the shared hub, activity and stamp fields.
 */
package com.ixlevia.cloningstamp.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixlevia.cloningstamp.visual.adapter.CloneItemAdapter;
import com.ixlevia.cloningstamp.visual.components.CloningStampView;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Vector;

/**
 * Native graphics mode makes Bitmap and Canvas produce real pixels for the colour checks. The
 * qualifiers fix a 320x640dp portrait screen, which the landscape test overrides.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp")
public class CloningStampActivityTest {
    /**
     * Each test gets a fresh folder holding the photo, the texture and the "saved" folder, so the
     * saved folder holds only that test's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by openFromHub; saving is finished from here after the clone screen closes.
     */
    private MainMenuActivity hub;
    private CloningStampActivity activity;
    private View stamp;

    /**
     * Opens a 640x320 photo (red left of x 384, blue right of it) in the hub, mirrors it there as
     * an editor would, and opens the clone tool from the hub's magic tools (preview 320x160).
     */
    private void openFromHub() throws Exception {
        // Red fills x 0..383 and blue x 384..639. At the 320x160 preview red ends at x 192; after
        // mirroring, blue spans preview x 0..127 and red 128..319.
        Bitmap photo = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 384, 320, red);
        File file = new File(folder.getRoot(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The hub is pointed at the photo and the save folder, and the clone help setting is
        // stored as "0".
        PSApplication.getInstance().getSettings().putString("SELECTED_PATH", file.getPath());
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", folder.newFolder("saved").getPath());
        PSApplication.getInstance().getSettings().putString("SHOW_CLONE_HELP", "0");
        PSApplication.obtainState(true);
        // History is emptied so the type check in applyAndSave sees only this test's operations.
        HistoryManager.getInstance().clear();
        hub = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The hub loads the photo off the main thread; this polls up to 500 rounds of idle and
        // sleep until the shared state holds a bitmap.
        for (int i = 0; i < 500 && PSApplication.getState().getBitmap() == null; i++) {
            idle(1);
        }

        Bitmap preview = PSApplication.getState().getBitmap();
        // A scale of -1 on x mirrors the preview horizontally.
        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1);
        Bitmap mirrored = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), mirror, false);
        Vector<Integer> flip = new Vector<Integer>();
        flip.add(3);
        // The mirror is recorded as action 8 with value 3 together with the new bitmap, and the
        // state bitmap is replaced. The clone tool therefore starts from the edited photo rather
        // than the file on disk.
        HistoryManager.getInstance().addOperation(new ActionOperation(8, flip), mirrored);
        PSApplication.getState().setBitmap(mirrored, null);

        hub.findViewById(R.id.menu_category_magic_tools).performClick();
        idle(1);
        ViewGroup tools = (ViewGroup) hub.findViewById(R.id.horizontal_list_view);
        // Dragging right to left scrolls the tools strip so the clone tool's tile is laid out and
        // can be found by id.
        drag(tools, tools.getWidth() - 10, 20, 10, 20);
        idle(5);
        View tool = tools.findViewById(R.id.main_menu_clone_tool);
        tap(tools, (tool.getLeft() + tool.getRight()) / 2f, tool.getHeight() / 2f);
        // Robolectric does not launch the hub's intent itself, so it is taken and replayed into a
        // new CloningStampActivity.
        Intent started = shadowOf(hub).getNextStartedActivity();
        activity = Robolectric.buildActivity(CloningStampActivity.class, started).setup().get();
        stamp = activity.findViewById(R.id.imager);
        idle(20);
    }

    /** Paints over the red at preview (240, 80), starts correction and moves the clone 180 px left. */
    private void paintAndMoveClone() throws Exception {
        // scale is read before the stroke and used to turn the 180 preview-pixel move into screen
        // pixels.
        float scale = field(stamp, "scale");
        float x = screenX(240), y = screenY(80);
        // An 8-pixel horizontal stroke at preview (240, 80), inside the red region (red starts at
        // preview x 128).
        drag(stamp, x - 4, y, x + 4, y);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        idle(20);
        // The drag starts on the view's rotation centre and moves left by 180*scale screen pixels.
        // That is 180 preview pixels, so the red at preview x 240 lands at x 60, inside the blue
        // region 0..127.
        float fx = field(stamp, "rotationCenterX"), fy = field(stamp, "rotationCenterY");
        drag(stamp, fx, fy, fx - 180 * scale, fy);
    }

    /** Applies the clone, saves from the hub at full size and returns the saved picture. */
    private Bitmap applyAndSave() throws Exception {
        finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
        // Pressing Apply during correction shows a confirmation; its positive button applies the
        // clone.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 1000 rounds for the clone screen to finish and hand its result back to the
        // hub.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            idle(1);
        }
        // History's last operation must have type 105, the one the applied clone records.
        assertEquals(105, HistoryManager.getInstance().getOperations().lastElement().getType());
        hub.findViewById(R.id.bottom_bar_apply_button).performClick();
        // a preview near the photo's size (landscape) is saved at maximum without the size list
        if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            // A new dialog here is the size list; item 3 is picked.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        }
        // the hub ends its save by closing; its file is then whole and the session reset
        for (int i = 0; i < 1000 && !hub.isFinishing(); i++) {
            idle(1);
        }
        // The saved folder is fresh per test, so its only file is the picture just written.
        return BitmapFactory.decodeFile(new File(folder.getRoot(), "saved").listFiles()[0].getPath());
    }

    @Test
    public void fromHubClonesEditedPhotoAndSavesCloneWhereShown() throws Exception {
        openFromHub();
        // The strip's adapter being a CloneItemAdapter shows the clone tool, not another tool, was
        // opened.
        assertTrue(((AdapterView) activity.findViewById(R.id.horizontal_list_view)).getAdapter() instanceof CloneItemAdapter);
        // the photo as edited (mirrored: blue left, red right) is on screen
        Bitmap screen = draw(stamp);
        assertEquals(Color.BLUE, screen.getPixel((int) screenX(40), (int) screenY(80)));
        assertEquals(Color.RED, screen.getPixel((int) screenX(240), (int) screenY(80)));

        paintAndMoveClone();
        // the red clone is shown over the blue at preview (60, 80)
        assertEquals(Color.RED, draw(stamp).getPixel((int) screenX(60), (int) screenY(80)));
        Bitmap saved = applyAndSave();
        // The saved width of 640 is twice the 320 preview width, so preview (x, y) maps to saved
        // (2x, 2y).
        assertEquals(640, saved.getWidth());
        // Preview (60, 80) doubles to (120, 160), where the moved red clone sits. Preview (60, 10)
        // is above the stroke and stays blue, and (300, 80) stays in the mirrored red. Thresholds
        // are used instead of exact colours.
        assertTrue(Color.red(saved.getPixel(120, 160)) > 200 && Color.blue(saved.getPixel(120, 160)) < 60);
        assertTrue(Color.blue(saved.getPixel(120, 20)) > 200 && Color.red(saved.getPixel(120, 20)) < 60);
        assertTrue(Color.red(saved.getPixel(600, 160)) > 200);
    }

    @Test
    public void gradientBackgroundIsSavedAsShown() throws Exception {
        openFromHub();
        paintAndMoveClone();
        // the panel slides in, then takes touches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.menu_category_gradient).performClick();
        idle(5);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        // The gradient tile is found by its view id 602 and tapped at its centre.
        View tile = list.findViewById(602);
        tap(list, (tile.getLeft() + tile.getRight()) / 2f, (tile.getTop() + tile.getBottom()) / 2f);
        idle(5);
        // the bottom of the photo shows the gradient's end colour, #0277BD
        int shown = draw(stamp).getPixel((int) screenX(300), (int) screenY(159));
        Bitmap saved = applyAndSave();
        // Saved (600, 318) is preview (300, 159) doubled, the pixel read from the screen above.
        // Both must match within 12 per channel.
        int kept = saved.getPixel(600, 318);
        for (int c : new int[] { shown, kept }) {
            assertEquals(0x02, Color.red(c), 12);
            assertEquals(0x77, Color.green(c), 12);
            assertEquals(0xBD, Color.blue(c), 12);
        }
    }

    /** A texture browsed from the panel's browse tile (blue left, red right) flipped horizontally is saved red on the left, as shown. */
    @Test
    public void flippedBrowsedTextureIsSavedAsShown() throws Exception {
        openFromHub();
        paintAndMoveClone();
        // The texture is blue on x 0..319 and red on x 320..639; a horizontal flip puts red on the
        // left.
        Bitmap texture = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        texture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(texture).drawRect(0, 0, 320, 320, blue);
        File file = folder.newFile("texture.png");
        FileOutputStream out = new FileOutputStream(file);
        texture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.menu_category_browse).performClick();
        idle(5);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        drag(list, 10, 20, list.getWidth() - 10, 20); // the strip opens on the photo's own texture
        idle(5);
        View tile = list.findViewById(R.id.import_texture);
        tap(list, (tile.getLeft() + tile.getRight()) / 2f, (tile.getTop() + tile.getBottom()) / 2f);
        // The browse tile starts a picker activity; the test answers it with RESULT_OK and the
        // texture file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(20);
        finger(activity.findViewById(R.id.menu_flip_horizontal), 0.5f, 0.5f);
        idle(20);
        // Preview (10, 10) is top-left, so red there shows the flip reached the screen.
        assertEquals(Color.RED, draw(stamp).getPixel((int) screenX(10), (int) screenY(10)));
        Bitmap saved = applyAndSave();
        // Saved x 20 and x 620 are near the left and right edges. Each assert message carries the
        // pixel in hex.
        int left = saved.getPixel(20, 20), right = saved.getPixel(620, 20);
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 60);
    }

    @Test
    public void backFromCorrectionPaintsAgainOnPhotoFittedToView() throws Exception {
        openFromHub();
        paintAndMoveClone();
        assertEquals(CloningStampView.State.CORRECTION, ((CloningStampView) stamp).getState());
        // Back during correction must return the view to CLONING rather than leave the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(5);
        assertEquals(CloningStampView.State.CLONING, ((CloningStampView) stamp).getState());
        // centred in the view's new size, drawn at its own scale: blue up to preview x 128
        float scale = field(stamp, "scale");
        // centerY must equal half the spare height, the view height minus 160 preview rows at
        // scale, within 1 pixel.
        assertEquals((stamp.getHeight() - 160 * scale) / 2, field(stamp, "centerY"), 1);
        Bitmap screen = draw(stamp);
        // Preview x 125 and x 131 straddle the mirrored boundary at 128, so blue then red proves
        // the photo is drawn at the mapped position.
        assertEquals(Color.BLUE, screen.getPixel((int) screenX(125), (int) screenY(150)));
        assertEquals(Color.RED, screen.getPixel((int) screenX(131), (int) screenY(150)));
    }

    /** In landscape correction leaves the photo beside the texture column, with the colour and gradient buttons, the gradient list and Apply under the finger. */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeCorrectionKeepsPhotoAndButtonsToTheFinger() throws Exception {
        openFromHub();
        paintAndMoveClone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect photo = new Rect(), column = new Rect();
        stamp.getGlobalVisibleRect(photo);
        activity.findViewById(R.id.page_relative).getGlobalVisibleRect(column);
        // The photo must be at least 200x150 and lie wholly left of the texture column.
        assertTrue(photo.toShortString(), photo.width() > 200 && photo.height() > 150 && photo.right <= column.left);
        // the colour panel opens (its bar has no Back), then the gradient list
        finger(activity.findViewById(R.id.menu_category_color), 0.5f, 0.5f);
        assertNull(activity.findViewById(R.id.bottom_bar_back));
        finger(activity.findViewById(R.id.menu_category_gradient), 0.5f, 0.5f);
        idle(5);
        finger(activity.findViewById(R.id.horizontal_list_view).findViewById(602), 0.5f, 0.5f);
        idle(5);
        // Only green and blue are checked on the saved gradient pixel, each within 12.
        int kept = applyAndSave().getPixel(600, 318);
        assertEquals(0x77, Color.green(kept), 12);
        assertEquals(0xBD, Color.blue(kept), 12);
    }

    /**
     * Converts a preview x to a view pixel: with scale 2 and offsetX 10, preview 40 gives 90.
     */
    private float screenX(float imageX) throws Exception {
        return imageX * field(stamp, "scale") + field(stamp, "offsetX");
    }

    private float screenY(float imageY) throws Exception {
        return imageY * field(stamp, "scale") + field(stamp, "offsetY");
    }

    /**
     * Renders the view's current state into a new bitmap of its size so single pixels can be read.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * getDeclaredField looks only at the view's own runtime class, not its superclasses. Renaming
     * the field makes it throw NoSuchFieldException; any Number is returned as a float.
     */
    private static float field(View view, String name) throws Exception {
        java.lang.reflect.Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(view)).floatValue();
    }

    /**
     * Each round runs pending main-looper work, then sleeps 20 ms so background loading can
     * progress.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A tap is a drag that starts and ends at one point, giving down, two moves and up at the same
     * spot.
     */
    private static void tap(View view, float x, float y) {
        drag(view, x, y, x, y);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        // Four events: down at the start, a move to the midpoint, a move to the end, and up at the
        // end.
        float[][] points = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 }, { x1, y1 } };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < points.length; i++) {
            // All events share the down time; event times step by 50 ms, and each event is
            // recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
