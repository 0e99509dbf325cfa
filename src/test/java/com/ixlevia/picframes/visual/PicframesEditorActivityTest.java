/*
 * Robolectric tests walk the picture-frames flow from the start screen. They bind the picture
 * watching service, choose the first template in the chooser and open the frame editor, then drive
 * it with taps, picker results and dialog buttons. One test fills the two areas from a picker
 * result, swaps them with Replace, accepts the save dialog and checks the saved file and the final
 * screen's preview. Another checks the area outline drawn after the save is declined, and a third
 * checks the vertical order of the landscape background panel. Settings are written before the
 * editor opens so it reads them on start.
 */
package com.ixlevia.picframes.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.monitor.newpicture.service.PictureWatchingService;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FinalAction;
import com.ixlevia.photostudio.visual.FinalActionsActivity;
import com.ixlevia.photostudio.visual.MainActivity;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.visual.components.PicframeEditorView;
import com.ixlevia.picframes.visual.components.frames.CArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicframesEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A solid 60x80 PNG is written into the temporary folder; PNG is lossless, so its pixels read
     * back as exactly the given colour.
     */
    private File photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * DOWN and then UP 50 ms later at the centre of the area, in the view's coordinates; idle then
     * runs the work the tap posted.
     */
    private static void tap(android.view.View view, android.graphics.RectF area) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = area.centerX();
        float y = area.centerY();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start screen -> picture frames -> template 0: two areas side by side. */
    private static ActivityController<PicframesEditorActivity> openEditor() {
        // The service's binder is registered for bindService, so the start screen's bind to the
        // picture watching service gets this instance.
        PictureWatchingService service = Robolectric.setupService(PictureWatchingService.class);
        shadowOf(PSApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(PSApplication.getInstance(), PictureWatchingService.class), service.onBind(null));
        PSApplication.getInstance().getSettings().putString("SHOW_START_SCREEN_HELP", "0");
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        start.findViewById(R.id.main_picframes_view).performClick();
        Intent chooserIntent = shadowOf(start).getNextStartedActivity();
        PicframesChooserActivity chooser = Robolectric.buildActivity(PicframesChooserActivity.class, chooserIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser view with id 0 is clicked, and the intent it starts must name the frame
        // editor.
        chooser.findViewById(0).performClick();
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(PicframesEditorActivity.class.getName(), open.getComponent().getClassName());

        // The controller is returned so callers can pause and resume the editor around a result.
        ActivityController<PicframesEditorActivity> controller = Robolectric.buildActivity(PicframesEditorActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void fillsFrameFromPickerSwapsAreasAndSavesWithKeptCornersWithoutOutline() throws Exception {
        File red = photo("red.png", Color.RED);
        File blue = photo("blue.png", Color.BLUE);
        File saveDir = folder.newFolder("saved");
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", saveDir.getPath());
        PSApplication.getInstance().getSettings().putInt("EDITOR_OUTPUT_FORMAT", 1);
        // the corners dialog of an earlier session left its radius
        new FrameSettings(PSApplication.getInstance()).put(FrameSettings.CORNER_RADIUS, "8");

        ActivityController<PicframesEditorActivity> controller = openEditor();
        PicframesEditorActivity editor = controller.get();
        PicframeEditorView view = (PicframeEditorView) editor.findViewById(R.id.templateEditorView);
        // Template 0 has two areas.
        assertEquals(2, view.getAreas().size());

        // the multi-select picker gives red and blue back; they fill the areas in turn
        editor.findViewById(R.id.bottom_bar_open_file_button).performClick();
        // The pick request is captured and cleared, then its result is delivered between pause and
        // resume, the order an activity goes through when it gets a result back.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).clearNextStartedActivities();
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(red.getPath(), blue.getPath()));
        controller.pause();
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PHOTOS_URL_LIST_KEY", picked));
        controller.resume();
        CArea left = (CArea) view.getAreas().get(0), right = (CArea) view.getAreas().get(1);
        // Polls up to 100 times, advancing the looper 100 ms and sleeping 100 ms each time, until
        // the right area has a bitmap: about 20 seconds at most.
        for (int i = 0; i < 100 && right.getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The first picked path, red, fills the left area.
        assertEquals(Color.RED, left.getBitmap().getPixel(5, 5));

        // replace: the left area's photo swaps with the right one's
        tap(view, left.getBounds());
        editor.findViewById(R.id.button_replace).performClick();
        tap(view, right.getBounds());
        assertEquals(Color.BLUE, left.getBitmap().getPixel(5, 5));
        assertEquals(Color.RED, right.getBitmap().getPixel(5, 5));

        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        // The positive button of the dialog shown after Apply goes on with the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = null;
        // Polls up to 1000 times at 20 ms until the editor starts its next activity.
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(editor).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(FinalActionsActivity.class.getName(), next.getComponent().getClassName());

        File[] files = saveDir.listFiles();
        // The save folder was new, so it must now hold exactly one file.
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        int h = saved.getHeight() / 2;
        // At mid height the left quarter must show blue and the right quarter red, matching the
        // swap.
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 4, h));
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() * 3 / 4, h));
        // rounded: the very corner of the left area shows the background, not the photo
        RectF corner = left.getBounds();
        // View coordinates map to saved pixels by subtracting the frame's offset and multiplying
        // by saved width over frame width. For example, with a frame width of 300 and a saved
        // width of 600 the scale is 2, and a corner at 50 with the frame left at 20 gives (50 -
        // 20) * 2 + 1 = 61.
        float scale = saved.getWidth() / (float) view.getFrameManager().getFrameWidth();
        int x = (int) ((corner.left - view.getFrameManager().getLeft()) * scale) + 1;
        int y = (int) ((corner.top - view.getFrameManager().getTop()) * scale) + 1;
        assertTrue(saved.getPixel(x, y) != Color.BLUE);
        assertEquals(Color.BLUE, saved.getPixel(x + 10, y + 10));
        // the final screen's preview carries no selection outline
        Bitmap preview = ((FinalAction) PSApplication.getInstance().getFinalAction()).getPreview();
        // No preview pixel may equal 0xFF33B5E5, the same value the next test counts as outline.
        for (int px : pixels(preview)) {
            assertTrue(px != 0xFF33B5E5);
        }
    }

    @Test
    public void tappedAreaIsOutlinedAfterTheSaveWasDeclined() throws Exception {
        PicframesEditorActivity editor = openEditor().get();
        PicframeEditorView view = (PicframeEditorView) editor.findViewById(R.id.templateEditorView);
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        // The negative button declines the save, and the editor stays open for the tap that
        // follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(view, ((CArea) view.getAreas().get(0)).getBounds());

        // Drawing the view into a bitmap of its own size captures what is shown; more than 500
        // pixels of the outline value must appear.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int outline = 0;
        for (int px : pixels(shown)) {
            outline += px == 0xFF33B5E5 ? 1 : 0;
        }
        assertTrue("outline pixels: " + outline, outline > 500);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeBackgroundPanelLeavesTheTemplateAboveIt() throws Exception {
        PicframesEditorActivity editor = openEditor().get();
        ViewGroup list = (ViewGroup) editor.findViewById(R.id.horizontal_list_view);
        // Every list child with the background id is touched; the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == R.id.picframes_background) {
                finger(list.getChildAt(i), 0.5f, 0.5f);
            }
        }
        finger(editor.findViewById(R.id.menu_category_color), 0.5f, 0.5f);
        ViewGroup root = (ViewGroup) editor.findViewById(R.id.root_layout);
        // The colour picker is taken as the root layout's last child.
        View picker = root.getChildAt(root.getChildCount() - 1);
        // Resetting the colour to 0 makes any non-zero value afterwards show that the touch
        // reached the picker.
        editor.backgroundColor = 0;
        finger(picker, 0.5f, 0.5f);
        assertTrue(editor.backgroundColor != 0);

        Rect template = onScreen(editor.findViewById(R.id.templateEditorView));
        Rect tabs = onScreen(editor.findViewById(R.id.background_categories_frame));
        Rect panel = onScreen(picker);
        // From top to bottom: the template, at least 100 px high, then the category tabs, the
        // picker panel and the configuration layout, with no overlap between them.
        assertTrue(template + " " + tabs + " " + panel, template.height() >= 100 && template.bottom <= tabs.top
                && tabs.bottom <= panel.top && panel.bottom <= onScreen(editor.findViewById(R.id.configuration_component_layout)).top);
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major copy of all pixels with a stride equal to the width, so a 60x80 bitmap gives
        // 4800 ints.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
