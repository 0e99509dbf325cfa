package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.AlgorithmFactory;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Photo, waiting and touch plumbing shared by the editor tests. */
public final class EditorTestSupport {

    /** Saves the picture as a PNG file and opens it as the photo of the session, history empty. */
    public static ColorSplashState openPhoto(File dir, Bitmap picture) throws Exception {
        File file = new File(dir, "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ColorSplashState state = new ColorSplashState(file.getPath(), null);
        assertTrue(PSApplication.loadPhoto(state));
        HistoryManager.getInstance().clear();
        return PSApplication.getState();
    }

    /**
     * Removes the windows that the test left open. Robolectric keeps them from test to test, and a
     * picture that a thread of the test hands on late would lay them out while the next test sets
     * up, before its application exists: the screens' layout listeners then fail in that test.
     */
    public static void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /** Saves the picture as a JPEG file stored with the EXIF orientation given. */
    public static File writeJpeg(File file, Bitmap picture, int orientation) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Opens an 80x60 colour gradient as the photo of the session. */
    static ColorSplashState openGradientPhoto(File dir) throws Exception {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                picture.setPixel(x, y, Color.rgb(x * 3, y * 4, 120));
            }
        }
        return openPhoto(dir, picture);
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The pixels the save makes of the photo when it replays the operation. */
    static int[] replay(ActionOperation op, Bitmap photo) throws Exception {
        final int[][] result = new int[1][];
        AlgorithmFactory.create(op, pixels(photo), new AlgorithmCallback() {
            public void onTextChanged(String text) {
            }

            public void onSizesChanged(int[] pixels) {
                result[0] = pixels;
            }
        }, photo.getWidth(), photo.getHeight());
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Taps the miniature with this id in the list and waits for the preview. */
    static void tapMiniature(final EditorBaseActivity activity, AdapterView list, int id) throws Exception {
        Adapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                position = i;
            }
        }
        View row = adapter.getView(position, null, list);
        activity.photoView.setCompareEnabled(false);
        activity.onItemClick(list, row, position, id);
        waitFor(() -> activity.photoView.isCompareEnabled());
    }

    /** Whether the editor's miniature strip lists the item. */
    static boolean listed(EditorBaseActivity activity, int id) {
        for (int i = 0; i < activity.miniatureAdapter.getCount(); i++) {
            if (activity.miniatureAdapter.getItemId(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Taps the strip's download tile of the pack and returns the tile. */
    static CustomAddOnElementView tapDownloadTile(EditorBaseActivity activity, int packId) {
        int tile = 0;
        while (activity.miniatureAdapter.getItemId(tile) != R.id.download_addon
                || ((AdapterItem) activity.miniatureAdapter.getItem(tile)).getPackId() != packId) {
            tile++;
        }
        View view = activity.miniatureAdapter.getView(tile, null, activity.horizontalList);
        activity.onItemClick(activity.horizontalList, view, tile, R.id.download_addon);
        return (CustomAddOnElementView) ((ViewGroup) view).getChildAt(1);
    }

    /** Idles the main looper (worker results post to it) until the condition holds, at most ~5 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /** Lays the view out (idle) and draws it once, as the screen would. */
    static void draw(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap canvas = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(canvas));
    }

    /** A finger pressed at (x0, y0), moved to (x1, y1) and lifted. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        float[][] points = { { x0, y0 }, { x1, y1 }, { x1, y1 } };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A finger drags the one-row Styles strip to a later row: the style at the strip's middle there. */
    public static int dragStylesToLaterRow(String screen, AbsListView grid) {
        Rect at = onScreen(grid);
        drag(grid.getRootView(), at.left + 20, at.bottom - 2, at.left + 20, at.top - 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int chosen = grid.pointToPosition(grid.getWidth() / 4, grid.getHeight() / 2);
        assertTrue(screen + " chosen " + chosen, chosen >= 2);
        return chosen;
    }

    /** The chosen style's middle, where its sample is drawn, is the Styles strip's middle. */
    public static void assertStyleAtStripMiddle(String screen, AbsListView grid, int chosen) {
        assertEquals(screen, chosen, grid.pointToPosition(grid.getWidth() / 4, grid.getHeight() / 2));
        View shown = grid.getChildAt(chosen - grid.getFirstVisiblePosition());
        assertTrue(screen + " shown at " + shown.getTop(), Math.abs(shown.getTop() + shown.getBottom() - grid.getHeight()) <= 2);
    }

    /** One touch event with a finger at each (x, y) pair; finger i has pointer id i. */
    public static void touch(View view, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Where the window shows the view. */
    public static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A finger down and up at the fractions (fx, fy) of the view's size, where the window shows the view. */
    public static void finger(View view, float fx, float fy) {
        shadowOf(Looper.getMainLooper()).idle();
        Rect at = onScreen(view);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            touch(view.getRootView(), action, at.left + at.width() * fx, at.top + at.height() * fy);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The slider of the bottom bar. */
    static CustomScrollBar slider(View bar) {
        if (bar instanceof CustomScrollBar) {
            return (CustomScrollBar) bar;
        }
        if (bar instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++) {
                CustomScrollBar found = slider(((ViewGroup) bar).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static float meanLuminance(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                sum += ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF);
            }
        }
        return sum / (3f * bitmap.getWidth() * bitmap.getHeight());
    }
}
