package com.ixlevia.cloningstamp.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloningStampActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void strokeCopiesPixelsAndApplyRecordsClone() throws Exception {
        // red on the left 60 %, blue on the right
        Bitmap photo = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 80; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(folder.getRoot(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(PSApplication.loadPhoto(new ColorSplashState(file.getPath(), null)));
        HistoryManager.getInstance().clear();
        PSApplication.getInstance().getSettings().putString("SHOW_CLONE_HELP", "0");
        int redBefore = countRed(PSApplication.getState().getBitmap());

        CloningStampActivity activity = Robolectric.buildActivity(CloningStampActivity.class).setup().get();
        View stamp = activity.findViewById(R.id.imager);
        idle(50);

        // paint over image point (30, 40) in the red part: view = image * scale + centre - scroll
        float scale = field(stamp, "scale");
        float x = 30 * scale + field(stamp, "centerX") - field(stamp, "scrollX");
        float y = 40 * scale + field(stamp, "centerY") - field(stamp, "scrollY");
        drag(stamp, x - 4, y, x + 4, y);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        idle(20);
        // in correction, drag the clone by its middle 50 image pixels to the right, over the blue
        float fx = field(stamp, "rotationCenterX"), fy = field(stamp, "rotationCenterY");
        drag(stamp, fx, fy, fx + 50 * scale, fy);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            idle(1);
        }

        assertTrue(activity.isFinishing());
        assertEquals(105, HistoryManager.getInstance().getOperations().lastElement().getType());
        assertTrue(countRed(PSApplication.getState().getBitmap()) > redBefore);
    }

    private static float field(View view, String name) throws Exception {
        java.lang.reflect.Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(view)).floatValue();
    }

    private static int countRed(Bitmap bitmap) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                n += Color.red(c) > 200 && Color.blue(c) < 60 ? 1 : 0;
            }
        }
        return n;
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        float[][] points = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 }, { x1, y1 } };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < points.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
