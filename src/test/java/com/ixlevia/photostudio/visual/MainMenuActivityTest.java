/*
 * Tests the editing hub, MainMenuActivity, on real image files. setUp writes an 800x600 green JPEG
 * into a temporary folder; choosePhoto points the settings at it and at a save folder, reloads
 * application state and clears history. Loading and saving run on other threads that post to the
 * main looper, so waitFor alternates idling that looper with short sleeps. Tests record operations
 * into the shared HistoryManager either through the UI or directly, then save and decode the
 * written file to check its size, turn and colours against what the hub shows.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import android.graphics.PointF;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {
    /**
     * A fresh folder per test, removed afterwards, so files saved by one test never reach
     * another's count.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives saved pictures. Its file count going to 1 signals that a save finished.
     */
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The colour rgb(40, 160, 90) lets tests check green near 160 after JPEG loss, scaling or
        // undo.
        picture.eraseColor(Color.rgb(40, 160, 90));
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        saveDir = tmp.newFolder("saved");
        choosePhoto(photo.getPath());
    }

    /**
     * The path keys are written before the state is obtained, so it loads the new photo. History
     * is cleared so operations from earlier steps are not replayed.
     */
    private void choosePhoto(String path) {
        PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", saveDir.getPath());
        PSApplication.obtainState(true);
        HistoryManager.getInstance().clear();
    }

    /** Idles the main looper (the loading and saving threads post to it) until the condition holds. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 20 ms, about twenty seconds. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Returns only after the hub's photo view has a bitmap, which the loader thread supplies.
     */
    private MainMenuActivity open() throws Exception {
        final MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitFor(() -> activity.photoView.getBitmap() != null);
        return activity;
    }

    /**
     * A down and an up at the same point, 50 ms apart and in the view's own coordinates, make a
     * tap. The idle runs click handlers the view posts.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the n-th tool of the tool list shown. */
    private static void tapTool(MainMenuActivity activity, int index) {
        // Idling first lets the list lay out its children before one is read. The tap then lands
        // at the child's horizontal centre and half its height.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        View child = list.getChildAt(index);
        tap(list, (child.getLeft() + child.getRight()) / 2f, child.getHeight() / 2f);
    }

    /**
     * Depth-first, returning the first match in child order. contentEquals also matches styled
     * text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Like an editor: the state and the history take the edited picture. */
    private static Bitmap applyRed() {
        // The red bitmap matches the preview's size, so undo, redo and save treat it as that
        // preview edited.
        Bitmap preview = PSApplication.getState().getBitmap();
        Bitmap red = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        HistoryManager.getInstance().addOperation(new ActionOperation(0, 16), red);
        PSApplication.getState().setBitmap(red, null);
        return red;
    }

    @Test
    public void opensPhotoScaledIntoPhotoView() throws Exception {
        MainMenuActivity activity = open();
        Bitmap shown = activity.photoView.getBitmap();
        // Shown smaller than 800 wide but still 4:3. The delta 800 allows rounding: at 533x400,
        // 533*600 = 319800 against 400*800 = 320000, a gap of 200.
        assertTrue(shown.getWidth() < 800);
        assertEquals(shown.getWidth() * 600, shown.getHeight() * 800, 800);
        int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(160, Color.green(c), 6);
    }

    @Test
    public void unreadablePhotoFinishesWithToast() throws Exception {
        // A path to a file that was never written.
        choosePhoto(new File(tmp.getRoot(), "missing.jpg").getPath());
        final MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.cant_open_file), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryTabSwitchesToolsAndToolTapStartsItsEditor() throws Exception {
        MainMenuActivity activity = open();
        activity.findViewById(R.id.menu_category_tune).performClick();
        tapTool(activity, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorBaseOperationsActivity.class.getName(), started.getComponent().getClassName());
        // The extra's default is 0, so reading 3 shows the tool really set it.
        assertEquals(3, started.getIntExtra("operation", 0));
    }

    @Test
    public void resizeToHalfAndSaveWritesSmallerJpegAndOpensFinalScreen() throws Exception {
        final MainMenuActivity activity = open();
        activity.findViewById(R.id.menu_category_transform).performClick();
        // The transform category's second tool opens a dialog of size choices. Choosing "/2" and
        // confirming records the 400x300 target as the first history entry.
        tapTool(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), "/2").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[] resize = (int[]) HistoryManager.getInstance().getOperations().elementAt(0).getData();
        assertEquals(400, resize[0]);
        assertEquals(300, resize[1]);

        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        // Both conditions are awaited: the file is written and the hub finishes on its way to the
        // final screen.
        waitFor(() -> saveDir.list().length == 1 && activity.isFinishing());
        File saved = saveDir.listFiles()[0];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, giving type and size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(400, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        // the save time in EXIF's own format, which readers parse
        String time = new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_DATETIME);
        assertTrue(time, time != null && time.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(FinalActionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A completed save empties the history.
        assertEquals(0, HistoryManager.getInstance().getCount());
    }

    @Test
    public void undoThenRedo() throws Exception {
        MainMenuActivity activity = open();
        applyRed();
        // Undo must show the original green again and leave no operation; redo must bring back the
        // red and one operation.
        activity.findViewById(R.id.bottom_bar_undo).performClick();
        Bitmap shown = activity.photoView.getBitmap();
        assertEquals(160, Color.green(shown.getPixel(5, 5)), 6);
        assertEquals(0, HistoryManager.getInstance().getCount());

        activity.findViewById(R.id.bottom_bar_redo).performClick();
        assertEquals(Color.RED, activity.photoView.getBitmap().getPixel(5, 5));
        assertEquals(1, HistoryManager.getInstance().getCount());
    }

    @Test
    public void backWithChangesAsksAndNoDiscards() throws Exception {
        MainMenuActivity activity = open();
        applyRed();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back with a recorded change asks first. The negative button discards: the hub finishes,
        // returns to MainActivity and writes nothing.
        assertEquals(activity.getString(R.string.alert_process_now), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(saveDir.list().length > 0);
    }

    @Test
    public void restoreGoesBackToOriginal() throws Exception {
        MainMenuActivity activity = open();
        applyRed();
        // The restore item is confirmed with the positive button; the original then shows and the
        // history is empty.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.restore));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, HistoryManager.getInstance().getCount());
        Bitmap shown = activity.photoView.getBitmap();
        assertNotNull(shown);
        assertEquals(160, Color.green(shown.getPixel(5, 5)), 6);
    }

    /** Records the operations as editors do, saves at maximum size and returns the saved picture. */
    private Bitmap saveReplaying(ActionOperation... operations) throws Exception {
        // Each operation is recorded with the state bitmap at that moment, as editors do after
        // applying.
        final MainMenuActivity activity = open();
        for (ActionOperation operation : operations) {
            HistoryManager.getInstance().addOperation(operation, PSApplication.getState().getBitmap());
        }
        return saveAtMaximum(activity);
    }

    private Bitmap saveAtMaximum(final MainMenuActivity activity) throws Exception {
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        // Picks item 3 of the dialog the apply button opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> saveDir.list().length == 1 && activity.isFinishing());
        File saved = saveDir.listFiles()[0];
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // Deleting the file leaves the folder empty again, so the next save in a looped test can
        // wait for a count of 1.
        saved.delete();
        return picture;
    }

    /**
     * Chooses an 800x600 JPEG of four quarters, red, green, blue and yellow from the top left (or
     * the picture in the colour given), stored turned the other way than its EXIF orientation
     * (1, 3, 6 or 8) turns it.
     */
    private void chooseQuarters(int colour, int orientation) throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        int[] quarters = colour != 0 ? new int[] { colour, colour, colour, colour }
                : new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(quarters[i]);
            // Quarter i takes column i % 2 and row i / 2: red spans (0,0)-(400,300), green
            // (400,0)-(800,300), blue (0,300)-(400,600), yellow (400,300)-(800,600).
            new Canvas(picture).drawRect(i % 2 * 400, i / 2 * 300, i % 2 * 400 + 400, i / 2 * 300 + 300, paint);
        }
        Matrix back = new Matrix();
        // Orientation 6 stores the picture turned -90 degrees, so the bitmap becomes 600x800; 3
        // turns it 180 and 8 turns it 90, while 1 leaves it as drawn.
        back.postRotate(orientation == 6 ? -90 : orientation == 3 ? 180 : orientation == 8 ? 90 : 0);
        picture = Bitmap.createBitmap(picture, 0, 0, 800, 600, back, true);
        choosePhoto(EditorTestSupport.writeJpeg(tmp.newFile(), picture, orientation).getPath());
    }

    /** The saved picture has the proportions of the picture shown and, near its corners, its colours. */
    private static void assertSavedAsShown(Bitmap shown, Bitmap saved) {
        assertEquals(shown.getWidth() / (float) shown.getHeight(), saved.getWidth() / (float) saved.getHeight(), 0.02);
        // fx and fy take 0.15 and then 0.85, stopping at 1.55, giving four sample points near the
        // corners. Each channel may differ by up to 40.
        for (float fx = 0.15f; fx < 1; fx += 0.7f) {
            for (float fy = 0.15f; fy < 1; fy += 0.7f) {
                int a = shown.getPixel((int) (fx * shown.getWidth()), (int) (fy * shown.getHeight()));
                int b = saved.getPixel((int) (fx * saved.getWidth()), (int) (fy * saved.getHeight()));
                assertEquals(Color.red(a), Color.red(b), 40);
                assertEquals(Color.green(a), Color.green(b), 40);
                assertEquals(Color.blue(a), Color.blue(b), 40);
            }
        }
    }

    @Test
    public void cropSavesItsRatioAndRegionWithAndWithoutExifTurn() throws Exception {
        // Runs once upright and once with the EXIF turn, so the save must reproduce the same crop
        // both ways.
        for (int orientation : new int[] { 1, 6 }) {
            chooseQuarters(0, orientation);
            MainMenuActivity activity = open();
            EditorCropActivity crop = Robolectric.setupActivity(EditorCropActivity.class);
            EditorTestSupport.draw(crop.selectionView);
            AdapterView modes = (AdapterView) crop.findViewById(R.id.horizontal_list_view);
            // 16:9 is the last crop mode
            crop.onItemClick(modes, modes.getAdapter().getView(12, null, modes), 12, 12);
            // Applying in the crop editor updates the shared state, whose bitmap must then have a
            // 16:9 ratio.
            crop.onClick(crop.findViewById(R.id.bottom_bar_apply_button));

            Bitmap shown = PSApplication.getState().getBitmap();
            assertEquals(16 / 9f, shown.getWidth() / (float) shown.getHeight(), 0.02);
            assertSavedAsShown(shown, saveAtMaximum(activity));
        }
    }

    @Test
    public void redEyesOfATurnedPhotoSaveWhereFramed() throws Exception {
        // One reddish colour fills the picture, stored with orientation 6.
        chooseQuarters(Color.rgb(200, 40, 40), 6);
        MainMenuActivity activity = open();
        final EditorRedEyesActivity eyes = Robolectric.setupActivity(EditorRedEyesActivity.class);
        EditorTestSupport.draw(eyes.selectionView);
        // A copy, so the drag below works from the image area as it was before dragging.
        RectF image = new RectF(eyes.selectionView.getImageRect());
        // frame the top left quarter
        EditorTestSupport.drag(eyes.selectionView, image.right, image.bottom, image.centerX(), image.centerY());
        eyes.onClick(eyes.findViewById(R.id.bottom_bar_apply_button));
        // The first apply is followed by waiting until the editor's bitmap at (5,5), inside the
        // framed quarter, has red below 100. Only then does the second apply run.
        EditorTestSupport.waitFor(() -> Color.red(eyes.selectionView.getImageBitmap().getPixel(5, 5)) < 100);
        eyes.onClick(eyes.findViewById(R.id.bottom_bar_apply_button));

        Bitmap shown = PSApplication.getState().getBitmap();
        assertTrue(Color.red(shown.getPixel(5, 5)) < 100);
        assertSavedAsShown(shown, saveAtMaximum(activity));
    }

    @Test
    public void saveReplaysBrightnessAtFullSize() throws Exception {
        // The save must keep the full 800 width and lift the centre's green above 190 from about
        // 160.
        Bitmap saved = saveReplaying(new ActionOperation(3, 50));
        assertEquals(800, saved.getWidth());
        assertTrue(Color.green(saved.getPixel(400, 300)) > 190);
    }

    @Test
    public void saveReplaysRotationAndCropAtFullSize() throws Exception {
        Vector<Integer> left = new Vector<Integer>();
        left.add(0);
        Hashtable<String, Object> crop = new Hashtable<String, Object>();
        crop.put("p1", new PointF(0f, 0f));
        crop.put("p2", new PointF(0.5f, 1f));
        // The picture is turned, then cropped from x 0 to 0.5 over the full height. 800x600 turned
        // is 600x800, and half its width gives 300x800.
        Bitmap saved = saveReplaying(new ActionOperation(8, left), new ActionOperation(9, crop));
        assertEquals(300, saved.getWidth());
        assertEquals(800, saved.getHeight());
    }

    @Test
    public void saveReplaysEffectAtFullSize() throws Exception {
        // At the centre, red and green, 40 and 160 in the original, must end within 8 of each
        // other.
        Bitmap saved = saveReplaying(new ActionOperation(13, new int[]{50, 1, 0}));
        int c = saved.getPixel(400, 300);
        assertEquals(800, saved.getWidth());
        assertEquals(Color.red(c), Color.green(c), 8);
    }

    @Test
    public void areasOfTurnedPhotosSaveInTheirUprightPlace() throws Exception {
        // Orientations 3 and 8 each turn the stored picture differently, yet both areas must land
        // in the same upright place.
        for (int orientation : new int[] { 3, 8 }) {
            chooseQuarters(Color.rgb(200, 40, 40), orientation);
            MainMenuActivity activity = open();
            int pw = PSApplication.getState().getBitmap().getWidth();
            int ph = PSApplication.getState().getBitmap().getHeight();
            // selective colour keeps the colour of a circle in the top left quarter only
            HistoryManager.getInstance().addOperation(new ActionOperation(15,
                    new int[] { pw / 8, ph / 8, pw / 4, ph / 4, pw, ph, 1, 0, 0 }), PSApplication.getState().getBitmap());
            // and the bottom right quarter's circle is brightened
            HistoryManager.getInstance().addOperation(new ActionOperation(3,
                    new int[] { pw * 5 / 8, ph * 5 / 8, pw / 4, ph / 4, pw, ph, 0, 20, 50 }), PSApplication.getState().getBitmap());
            Bitmap saved = saveAtMaximum(activity);

            // Samples at the centres of the saved picture's quarters. Top left keeps its red (200
            // minus 40 = 160 before the operations), top right loses it, and bottom right is
            // greener than top right.
            int topLeft = saved.getPixel(200, 150);
            int topRight = saved.getPixel(600, 150);
            int bottomRight = saved.getPixel(600, 450);
            assertTrue(Color.red(topLeft) - Color.green(topLeft) > 100);
            assertEquals(Color.red(topRight), Color.green(topRight), 20);
            assertTrue(Color.green(bottomRight) - Color.green(topRight) > 20);
        }
    }

    @Test
    public void hubShowsTheEditorsResultAfterApply() throws Exception {
        // The controller is kept so the hub can be paused while the editor runs and resumed
        // afterwards, as when returning from an editor.
        ActivityController<MainMenuActivity> hub = Robolectric.buildActivity(MainMenuActivity.class).setup();
        waitFor(() -> hub.get().photoView.getBitmap() != null);
        tapTool(hub.get(), 1);
        Intent started = shadowOf(hub.get()).getNextStartedActivity();
        hub.pause();
        EditorEffectsActivity effects = Robolectric.buildActivity(EditorEffectsActivity.class, started).setup().get();
        // The pixels of the editor's result are taken before apply; once the hub resumes, its
        // result bitmap must match them exactly.
        EditorTestSupport.tapMiniature(effects, effects.horizontalList, 2);
        int[] result = EditorTestSupport.pixels(effects.photoView.getResultBitmap());
        effects.onClick(effects.findViewById(R.id.bottom_bar_apply_button));
        hub.resume();

        assertArrayEquals(result, EditorTestSupport.pixels(hub.get().photoView.getResultBitmap()));
    }

    @Test
    public void smallPhotoResizedToASixthSavesAtASixth() throws Exception {
        // A 120x90 PNG. A sixth of it is 20x15, a size small enough that any rounding in the save
        // would show.
        File small = tmp.newFile("small.png");
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 160, 90));
        FileOutputStream out = new FileOutputStream(small);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        choosePhoto(small.getPath());
        final MainMenuActivity activity = open();
        activity.findViewById(R.id.menu_category_transform).performClick();
        tapTool(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView sixth = (TextView) findText(dialog.getWindow().getDecorView(), "/6");
        // dark words on the light dialog
        assertTrue(Color.red(sixth.getCurrentTextColor()) < 128);
        // Choosing "/6" and confirming records {20, 15, 6} as the first history entry, and the
        // saved file must then be 20x15.
        sixth.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] { 20, 15, 6 }, (int[]) HistoryManager.getInstance().getOperations().elementAt(0).getData());

        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        waitFor(() -> saveDir.list().length == 1 && activity.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(saveDir.listFiles()[0].getPath());
        assertEquals(20, saved.getWidth());
        assertEquals(15, saved.getHeight());
    }
}
