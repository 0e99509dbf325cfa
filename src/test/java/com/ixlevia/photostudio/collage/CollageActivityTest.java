package com.ixlevia.photostudio.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FinalAction;
import com.ixlevia.photostudiofd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

    private static String photo(String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getAbsolutePath();
    }

    @Test
    public void twoPhotosAreLaidOutAndSavedCollageOpensFinalActions() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class);
        intent.putExtra("SELECTED_IMAGES", new String[]{photo("a.jpg", Color.RED, 300, 200), photo("b.jpg", Color.BLUE, 200, 300)});
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        DraggableLayout layout = (DraggableLayout) activity.findViewById(R.id.draggable_layout);
        assertEquals(2, layout.getPhotoCount());
        Bitmap first = ((BitmapDrawable) ((ImageDraggableView) layout.getChildAt(0)).getDrawable()).getBitmap();
        int px = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        assertTrue(Color.red(px) > 200 && Color.blue(px) < 60);

        ImageDraggableView second = (ImageDraggableView) layout.getChildAt(1);
        assertTrue(layout.getChildAt(0).getX() != second.getX() || layout.getChildAt(0).getY() != second.getY());

        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = null;
        for (int i = 0; i < 800 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals("com.ixlevia.photostudio.visual.FinalActionsActivity", next.getComponent().getClassName());
        String saved = ((FinalAction) PSApplication.getInstance().getFinalAction()).getPath();
        Bitmap collage = BitmapFactory.decodeFile(saved);
        boolean red = false, blue = false;
        for (int y = 0; y < collage.getHeight(); y += 4) {
            for (int x = 0; x < collage.getWidth(); x += 4) {
                int c = collage.getPixel(x, y);
                red |= Color.red(c) > 200 && Color.blue(c) < 60 && Color.green(c) < 60;
                blue |= Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
            }
        }
        assertTrue(red && blue);
    }
}
