/*
 * Exercises the shapes editor end to end: picking, turning and pinch-zooming shape templates,
 * filling them with a colour, texture, gradient or imported picture, and applying. Helpers drive
 * the activity either as a finger would, through the decor view (tap, pinch), or directly through
 * onItemClick (tapItem). After Apply, tests read the last CollageParams from the shared
 * HistoryManager and the bitmap from PSApplication.getState(). applyShape also rebuilds the screen
 * preview from the applied bitmap and re-renders the saved record through CollageRenderTask to
 * check both match. Layout tests loop over screen qualifiers and check where the photo and
 * controls sit on screen, and remembered checks that a saved texture id lasts only while its pack
 * is installed.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.touch;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.CollageRenderTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.CollageTemplate;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.visual.PicframesEditorActivity;
import com.ixlevia.stubs.packserver.PackServer;
import com.larvalabs.svgandroid.SVGParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorShapesActivityTest {
    /**
     * The root for opened photos, pack server files and the imported picture.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeWindows() {
        // Runs after each test, so windows a test leaves open are closed before the next one
        // starts.
        EditorTestSupport.closeWindows();
    }

    @Test
    public void turnedAndZoomedShapesAreAppliedWithColourAndTextureAsShown() throws Exception {
        // Covers a simple shape filled with a colour and an extended template filled with a
        // texture.
        applyShape(0, false);
        applyShape(CollageTemplateStore.firstExtendedId, true);
    }

    @Test
    public void everyTemplateLayerHasItsShape() throws Exception {
        // Every id from 0 up to firstExtendedId + 21 is loaded and each of its layers parsed; the
        // test fails only if a lookup or a parse throws.
        for (int id = 0; id <= CollageTemplateStore.firstExtendedId + 21; id++) {
            CollageTemplate template = CollageTemplateStore.getInstance().getTemplate(id);
            for (int layer = 0; layer < template.getLayerCount(); layer++) {
                SVGParser.getSVGFromResource(PSApplication.getInstance().getResources(), template.getResourceId(layer));
            }
        }
    }

    @Test
    public void pictureImportedAfterBlurFillsAroundTheShape() throws Exception {
        openGradientPhoto(folder.getRoot());
        EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
        // Idles the main looper so work the activity posted while opening has run before the
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_category_fill).performClick();
        activity.findViewById(R.id.menu_category_blur).performClick();
        // Blur mode is entered asynchronously, so this waits for it before browsing.
        waitFor(() -> activity.shapesView.isBlurMode());
        activity.findViewById(R.id.menu_category_browse).performClick();
        // The import tile starts a picker activity, which the test answers below with a file.
        tapItem(activity, (GridView) activity.findViewById(R.id.grid_view), R.id.import_texture);

        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = folder.newFile("picture.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Takes the intent the import started and returns it RESULT_OK with a file Uri to the
        // 64x64 blue PNG.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // the blue picture at the shape's half alpha over the photo (blue 120), blurred or not
        assertTrue(Color.blue(activity.shapesView.getResult().getPixel(0, 0)) > 180);
    }

    @Test
    public void rememberedPackTextureStaysWhileItsPackIsOnTheDevice() throws Exception {
        openGradientPhoto(folder.getRoot());
        PackServer server = PackServerSupport.serve(folder.getRoot(), 15); // textures 119..169
        try {
            PackServerSupport.download(15);
            PackManager.getInstance().getPack(15).setEnabled(false); // as each start of the app leaves it
            // While the pack is installed, all three editors keep texture 120.
            assertArrayEquals(new int[]{120, 120, 120}, remembered(120));
            PackServerSupport.uninstall(15);
            // Once the pack is uninstalled, each editor reports -1.
            assertArrayEquals(new int[]{-1, -1, -1}, remembered(120));
        } finally {
            server.stop();
        }
    }

    @Test
    public void rememberedTextureFillsTheShapeOnOpeningAndIsApplied() throws Exception {
        openGradientPhoto(folder.getRoot());
        // The editor reads this settings key when it opens; the apply must record texture 5 with
        // no texture tapped.
        PSApplication.getInstance().getSettings().putString("SHAPES_TEXTURE_ID", "5");
        EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        assertEquals(5, ((CollageParams) HistoryManager.getInstance().getOperations().lastElement().getData()).getTextureId());
    }

    /** On a phone in landscape the photo sits beside the controls column, each tab, cell and swatch is reached by a touch at its place, and Apply applies. */
    @Test
    public void landscapeShowsThePhotoBesideTappableControlsAndApplies() throws Exception {
        // Two landscape phone sizes; the qualifiers are set before each setup so the activity lays
        // out for that screen.
        for (String screen : new String[]{"w640dp-h360dp-land", "w470dp-h320dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            // The photo is scaled to 800x450, and its pixels are saved first so the applied bitmap
            // can be shown to differ.
            int[] before = pixels(openPhoto(folder.getRoot(), Bitmap.createScaledBitmap(openGradientPhoto(folder.getRoot()).getBitmap(), 800, 450, true)).getBitmap());
            EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            Rect photo = onScreen(activity.shapesView);
            // The photo must be on screen, wider than a third of the screen, left of the category
            // column and above the configuration panel.
            assertTrue(screen + photo, photo.left >= 0 && photo.top >= 0 && photo.width() * 3 > activity.screenSize[0]
                    && photo.right <= onScreen(activity.findViewById(R.id.category_chooser_layout)).left
                    && photo.bottom <= onScreen(activity.findViewById(R.id.configuration_component_layout)).top);
            tap(activity, activity.findViewById(R.id.menu_category_shapes));
            tap(activity, activity.findViewById(R.id.menu_complex_shapes));
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            // Child 1 is the grid's second cell; the selected id must equal the adapter's id for
            // that position.
            tap(activity, grid.getChildAt(1));
            assertEquals(grid.getItemIdAtPosition(1), activity.shapeTemplateManager.getSelectedId());
            tap(activity, activity.findViewById(R.id.menu_simple_shapes));
            // The id is read before the tap from the simple shapes grid; Apply must record this
            // one.
            int shape = (int) grid.getItemIdAtPosition(1);
            tap(activity, grid.getChildAt(1));
            tap(activity, activity.findViewById(R.id.menu_category_fill));
            View picker = activity.framePanel.getFramesView();
            Bitmap drawn = Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888);
            picker.draw(new Canvas(drawn));
            // The loop runs backward, so red ends at the lowest index holding exactly 0xFFF44336,
            // the red swatch's first pixel in row-major order; swatch counts the white pixels in
            // row 2, taken as the first swatch's width.
            int red = -1, swatch = 0; // the red swatch's first pixel; the white (first) swatch's width
            for (int i = drawn.getWidth() * drawn.getHeight() - 1; i >= 0; i--) {
                red = drawn.getPixel(i % drawn.getWidth(), i / drawn.getWidth()) == 0xFFF44336 ? i : red;
                swatch += i / drawn.getWidth() == 2 && drawn.getPixel(i % drawn.getWidth(), 2) == Color.WHITE ? 1 : 0;
            }
            // The swatch must measure at least 20 dp, with 4 px of slack; at density 2 that needs
            // 36 or more counted pixels.
            assertTrue(screen + " swatch " + swatch, swatch + 4 >= 20 * picker.getResources().getDisplayMetrics().density);
            // Taps at the red swatch's first pixel plus half a swatch width in each direction,
            // near its centre, moved to screen coordinates.
            tap(activity, onScreen(picker).left + red % drawn.getWidth() + swatch / 2f, onScreen(picker).top + red / drawn.getWidth() + swatch / 2f);
            assertEquals(0xFFF44336, activity.color);
            tap(activity, activity.findViewById(R.id.menu_category_texture));
            // The texture tab must show at least one cell.
            assertTrue(grid.getChildCount() > 0);
            tap(activity, activity.findViewById(R.id.menu_category_gradient));
            // The id of the first visible gradient is what Apply must record as the texture id.
            int gradient = (int) grid.getItemIdAtPosition(grid.getFirstVisiblePosition());
            tap(activity, grid.getChildAt(0));
            tap(activity, activity.findViewById(R.id.bottom_bar_apply_button));
            assertTrue(screen, activity.isFinishing());
            CollageParams params = (CollageParams) HistoryManager.getInstance().getOperations().lastElement().getData();
            assertEquals(shape, params.getTemplateId());
            assertEquals(gradient, params.getTextureId());
            // The applied bitmap must differ from the photo's pixels taken before opening.
            assertFalse(Arrays.equals(before, pixels(PSApplication.getState().getBitmap())));
        }
    }

    /** On a phone in portrait the shape cell, the Fill tab, a texture and a swatch each take a finger at their place, and Apply applies the shape and colour. */
    @Test
    public void portraitControlsTakeTheFingerAndApply() throws Exception {
        for (String screen : new String[]{"w360dp-h640dp-port", "w320dp-h480dp-port"}) {
            RuntimeEnvironment.setQualifiers(screen);
            openPhoto(folder.getRoot(), Bitmap.createScaledBitmap(openGradientPhoto(folder.getRoot()).getBitmap(), 800, 600, true));
            EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            tap(activity, activity.findViewById(R.id.menu_category_shapes));
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            int shape = (int) grid.getItemIdAtPosition(1);
            tap(activity, grid.getChildAt(1));
            assertEquals(screen, shape, activity.shapeTemplateManager.getSelectedId());
            tap(activity, activity.findViewById(R.id.menu_category_fill));
            tap(activity, activity.findViewById(R.id.menu_category_texture));
            int texture = 0; // the first texture, after the packs' download tiles
            while (grid.getItemIdAtPosition(texture) == R.id.download_addon) {
                texture++;
            }
            // setSelection scrolls the texture into view and the idle lets layout run; the child
            // index is the position minus the first visible position.
            grid.setSelection(texture);
            shadowOf(Looper.getMainLooper()).idle();
            tap(activity, grid.getChildAt(texture - grid.getFirstVisiblePosition()));
            // The tapped cell's id must be the texture the activity now holds.
            assertEquals(screen, grid.getItemIdAtPosition(texture), activity.textureId);
            tap(activity, activity.findViewById(R.id.menu_category_color));
            finger(activity.framePanel.getFramesView(), 0.85f, 0.1f); // the red swatch
            tap(activity, activity.findViewById(R.id.bottom_bar_apply_button));
            CollageParams params = (CollageParams) HistoryManager.getInstance().getOperations().lastElement().getData();
            assertEquals(screen, shape, params.getTemplateId());
            // The colour tapped at 85% across must be stored as 0xFFF44336.
            assertEquals(screen, 0xFFF44336, params.getColor());
        }
    }

    /** The shaped square fills the room above the controls (left of them in landscape) and is centred in it, for tall and wide photos, on opening and when opened again after a shape is applied; a pinch on it zooms. */
    @Test
    public void shapedSquareFillsTheRoomBesideTheControlsAndIsCentred() throws Exception {
        for (String screen : new String[]{"w360dp-h640dp-port", "w320dp-h480dp-port", "w640dp-h360dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            for (int[] photo : new int[][]{{600, 900}, {800, 600}}) {
                // A tall 600x900 and a wide 800x600 photo are tried on each of the three screens.
                openPhoto(folder.getRoot(), Bitmap.createScaledBitmap(openGradientPhoto(folder.getRoot()).getBitmap(), photo[0], photo[1], true));
                // Round 0 is the first opening; round 1 opens the editor again after round 0
                // applied a shape.
                for (int round = 0; round < 2; round++) {
                    String at = screen + " " + photo[0] + "x" + photo[1] + " round " + round;
                    EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
                    shadowOf(Looper.getMainLooper()).idle();
                    Bitmap drawn = Bitmap.createBitmap(activity.shapesView.getWidth(), activity.shapesView.getHeight(), Bitmap.Config.ARGB_8888);
                    activity.shapesView.draw(new Canvas(drawn));
                    // The rect starts inverted (left at the full width, right at 0), so the first
                    // opaque pixel sets it; it then grows to the bounding box of every pixel with
                    // alpha above 0.
                    Rect square = new Rect(drawn.getWidth(), drawn.getHeight(), 0, 0); // where the picture is drawn
                    int[] shown = pixels(drawn);
                    for (int i = 0; i < shown.length; i++) {
                        if (Color.alpha(shown[i]) > 0) {
                            int x = i % drawn.getWidth(), y = i / drawn.getWidth();
                            square.set(Math.min(square.left, x), Math.min(square.top, y), Math.max(square.right, x + 1), Math.max(square.bottom, y + 1));
                        }
                    }
                    // Moves the box from view coordinates to screen coordinates, where the room is
                    // measured.
                    square.offset(onScreen(activity.shapesView).left, onScreen(activity.shapesView).top);
                    Rect room = onScreen(activity.findViewById(R.id.root_layout));
                    // The room is the root layout, cut on the right at the controls column in
                    // landscape and at the bottom by the configuration panel (landscape) or the
                    // shape categories (portrait).
                    room.right = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? onScreen(activity.findViewById(R.id.category_chooser_layout)).left : room.right;
                    room.bottom = onScreen(activity.findViewById(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.configuration_component_layout : R.id.shapes_categories)).top;
                    // The box must lie in the room, be square, be within 2 px of the room's
                    // shorter side and be centred within 1 px.
                    assertTrue(at + ": " + square + " in " + room, room.contains(square) && square.width() == square.height()
                            && Math.min(room.width(), room.height()) - square.width() <= 2
                            && Math.abs(room.centerX() - square.centerX()) <= 1 && Math.abs(room.centerY() - square.centerY()) <= 1);
                    // both fingers on the picture
                    pinch(activity.getWindow().getDecorView(), square.exactCenterX(), square.exactCenterY(), square.width() * 0.3f, square.width() * 0.95f);
                    tap(activity, activity.findViewById(R.id.menu_category_shapes));
                    tap(activity, ((GridView) activity.findViewById(R.id.grid_view)).getChildAt(1));
                    tap(activity, activity.findViewById(R.id.bottom_bar_apply_button));
                    // A scale above 1 shows that the pinch from 30% to 95% of the square zoomed
                    // the picture.
                    assertTrue(at + ": zoom", ((CollageParams) HistoryManager.getInstance().getOperations().lastElement().getData()).getScale() > 1f);
                }
            }
        }
    }

    /** A finger on the middle of the view, through the window as the screen gives it. */
    private static void tap(Activity activity, View view) {
        // Fails at once if the view is hidden or has no size, instead of tapping empty space.
        Rect rect = onScreen(view);
        assertTrue(view + " " + rect, rect.width() > 0 && rect.height() > 0 && view.isShown());
        tap(activity, rect.exactCenterX(), rect.exactCenterY());
    }

    /**
     * A down and an up at the same point through the decor view, then the main looper runs one
     * second ahead so click handlers and delayed posts complete.
     */
    private static void tap(Activity activity, float x, float y) {
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texture the shapes fill, the text substrate and the picture frames hold once opened with it remembered. */
    private static int[] remembered(int textureId) {
        // Writes the same id under all three keys, opens each editor, and reads back what each one
        // kept.
        PSApplication.getInstance().getSettings().putString("SHAPES_TEXTURE_ID", String.valueOf(textureId));
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(textureId));
        new FrameSettings(PSApplication.getInstance()).put(FrameSettings.TEXTURE_ID, String.valueOf(textureId));
        int shapes = Robolectric.setupActivity(EditorShapesActivity.class).textureId;
        int text = Robolectric.setupActivity(TextEditorActivity.class).substrateTextureId;
        // The frames editor's result is not read from the activity but from FrameSettings, read
        // again after it opens.
        Robolectric.setupActivity(PicframesEditorActivity.class);
        return new int[]{shapes, text, new FrameSettings(PSApplication.getInstance()).getInt(FrameSettings.TEXTURE_ID)};
    }

    /** Picks the template, turns it right, pinches the photo larger, fills the shape and applies. */
    private void applyShape(int templateId, boolean texture) throws Exception {
        Bitmap gradient = openGradientPhoto(folder.getRoot()).getBitmap();
        ColorSplashState state = openPhoto(folder.getRoot(), Bitmap.createScaledBitmap(gradient, 320, 240, true));
        // A copy of the photo's pixels before editing, which render replays the record on.
        int[] photo = pixels(state.getBitmap());
        EditorShapesActivity activity = Robolectric.setupActivity(EditorShapesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_category_shapes).performClick();
        activity.findViewById(texture ? R.id.menu_complex_shapes : R.id.menu_simple_shapes).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        tapItem(activity, grid, templateId);
        activity.findViewById(R.id.menu_rotate_right).performClick();
        // Two fingers spread from 100 to 300 px about the view's centre, giving the scale above
        // 1.5 asserted below.
        pinch(activity.shapesView, activity.shapesView.getWidth() / 2f, activity.shapesView.getHeight() / 2f, 100, 300);

        activity.findViewById(R.id.menu_shapes_background).performClick();
        if (texture) {
            activity.findViewById(R.id.menu_category_texture).performClick();
            tapItem(activity, grid, 5);
        } else {
            // the red swatch of the colour panel
            View picker = activity.framePanel.getFramesView();
            // A single ACTION_UP at 85% of the picker's width, 5 px down.
            picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, picker.getWidth() * 0.85f, 5, 0));
        }
        // The view is captured before Apply so it can be compared with the applied result.
        Bitmap shown = Bitmap.createBitmap(activity.shapesView.getWidth(), activity.shapesView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.shapesView.draw(new Canvas(shown));
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();

        CollageParams params = (CollageParams) HistoryManager.getInstance().getOperations().lastElement().getData();
        assertEquals(templateId, params.getTemplateId());
        assertEquals(90f, params.getRotation(), 0f);
        assertTrue(params.getScale() > 1.5f);
        assertTrue(params.getOffsetXPercent() < 0 && params.getOffsetYPercent() < 0);
        assertEquals(texture ? 5 : 0xFFF44336, texture ? params.getTextureId() : params.getColor());
        Bitmap result = PSApplication.getState().getBitmap();
        assertTrue(activity.isFinishing());

        // the screen showed the result, fitted as the photo is
        Bitmap expected = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix fit = new Matrix();
        // The result is scaled by getSize()[0]/240, fitting a 240 px wide result to the view, the
        // same 240 that render's 240*240 copy uses.
        fit.setScale(activity.shapesView.getSize()[0] / 240f, activity.shapesView.getSize()[0] / 240f);
        new Canvas(expected).drawBitmap(result, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Exact pixel equality: the screen must show the applied result, scaled with bitmap
        // filtering.
        assertArrayEquals(pixels(expected), pixels(shown));

        // the save replays the record on the photo the same way, and the turn shows in it
        assertArrayEquals(pixels(result), render(photo, params));
        // With the rotation set to 0 the render must differ, so the turn really is stored in the
        // record.
        params.setRotation(0);
        assertFalse(Arrays.equals(pixels(result), render(photo, params)));
    }

    private static int[] render(int[] photo, CollageParams params) {
        // The task writes into the array it is given, so it works on a copy and the shared photo
        // pixels stay unchanged for the second render.
        int[] pixels = photo.clone();
        new CollageRenderTask(new AlgorithmCallback() {
            public void onTextChanged(String text) {
            }

            public void onSizesChanged(int[] pixels) {
            }
        }, pixels, params, 320, 240, new ColorSplashState(null, null)).run();
        // Only the first 240*240 entries of the 320x240 buffer are kept, the part that matches the
        // applied result.
        return Arrays.copyOf(pixels, 240 * 240);
    }

    private static void tapItem(EditorShapesActivity activity, GridView grid, int id) {
        // Calls onItemClick for each position whose id matches, with a view newly built by the
        // adapter; if no id matches, nothing is called.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == id) {
                activity.onItemClick(grid, grid.getAdapter().getView(i, null, grid), i, id);
            }
        }
    }

    /** Two fingers spread apart across (cx, cy) in the view, from span0 to span1 pixels. */
    private static void pinch(View view, float cx, float cy, float span0, float span1) {
        touch(view, MotionEvent.ACTION_DOWN, cx - span0 / 2, cy);
        // The second finger goes down with pointer index 1 encoded through
        // ACTION_POINTER_INDEX_SHIFT, so the view sees two pointers.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span0 / 2, cy, cx + span0 / 2, cy);
        for (int step = 1; step <= 10; step++) {
            // The span grows linearly over 10 moves; with span0 100 and span1 300, step 5 gives
            // half = (100 + 100) / 2 = 100, so the fingers sit at cx ± 100.
            float half = (span0 + (span1 - span0) * step / 10) / 2;
            touch(view, MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy);
        }
        // The second finger lifts first and then the first, both at the final span, ending the
        // gesture.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span1 / 2, cy, cx + span1 / 2, cy);
        touch(view, MotionEvent.ACTION_UP, cx - span1 / 2, cy);
    }
}
