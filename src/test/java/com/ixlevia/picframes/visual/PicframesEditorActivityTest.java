package com.ixlevia.picframes.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.FinalActionsActivity;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.PicframeEditorView;
import com.ixlevia.picframes.visual.components.frames.CArea;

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
public class PicframesEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Taps open-file and hands the photo back as the gallery would. */
    private void openPhoto(PicframesEditorActivity editor, File file) {
        editor.findViewById(R.id.bottom_bar_open_file_button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void tap(android.view.View view, android.graphics.RectF area) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = area.centerX();
        float y = area.centerY();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesFramePutsPhotosInAndSaves() throws Exception {
        File red = photo("red.png", Color.RED);
        File blue = photo("blue.png", Color.BLUE);
        File saveDir = folder.newFolder("saved");
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", saveDir.getPath());
        PSApplication.getInstance().getSettings().putInt("EDITOR_OUTPUT_FORMAT", 1);

        // Template 0: two areas side by side.
        PicframesChooserActivity chooser = Robolectric.setupActivity(PicframesChooserActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(0).performClick();
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(PicframesEditorActivity.class.getName(), open.getComponent().getClassName());

        PicframesEditorActivity editor = Robolectric.buildActivity(PicframesEditorActivity.class, open).setup().get();
        PicframeEditorView view = (PicframeEditorView) editor.findViewById(R.id.templateEditorView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getAreas().size());

        openPhoto(editor, red);
        tap(view, ((CArea) view.getAreas().get(1)).getBounds());
        assertEquals(1, view.getSelectedIndex());
        openPhoto(editor, blue);
        assertNotNull(((CArea) view.getAreas().get(0)).getBitmap());
        assertNotNull(((CArea) view.getAreas().get(1)).getBitmap());

        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(editor).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(next);
        assertEquals(FinalActionsActivity.class.getName(), next.getComponent().getClassName());

        File[] files = saveDir.listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        int h = saved.getHeight() / 2;
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 4, h));
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() * 3 / 4, h));
    }
}
