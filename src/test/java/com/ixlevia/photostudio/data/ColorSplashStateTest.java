/*
 * Checks that ColorSplashState reads a JPEG turned by its EXIF tag, reports the stored size, and
 * scales the upright picture into the bounds asked for. It also checks that its path check and
 * load both refuse a file that is not a readable image. The jpeg helper makes every test photo a
 * solid red bitmap written with the orientation tag given.
 */
package com.ixlevia.photostudio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.ixlevia.photostudio.visual.EditorTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSplashStateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jpeg(int w, int h, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The orientation goes into the file name so that one test can make photos with different
        // tags. TemporaryFolder.newFile fails on a name that already exists, so two photos with
        // the same tag in one test would clash.
        return EditorTestSupport.writeJpeg(folder.newFile("photo" + orientation + ".jpg"), bitmap, orientation);
    }

    @Test
    public void loadsRotatedJpegUprightAtRequestedSize() throws Exception {
        ColorSplashState state = new ColorSplashState(jpeg(400, 200, ExifInterface.ORIENTATION_ROTATE_90).getPath(), null);

        // Upright, the photo is 200x400, and fitting that into 100x200 halves both sides.
        assertTrue(state.load(100, 200));

        // The original size is the stored 400x200, not the upright 200x400.
        assertEquals(400, state.getOriginalWidth());
        assertEquals(200, state.getOriginalHeight());
        assertTrue(state.isRotated());
        // upright: the stored 400x200 image stands as 200x400, fitted into 100x200
        assertEquals(100, state.getBitmap().getWidth());
        assertEquals(200, state.getBitmap().getHeight());
        Bitmap full = state.loadScaledBitmap(200, 100);
        assertEquals(200, full.getWidth());
        assertEquals(100, full.getHeight());
    }

    @Test
    public void pathValidationRejectsNonImageAndMissingFile() throws Exception {
        // The name ends in .jpg but the content is text, so the check must rest on the bytes, not
        // on the extension.
        File text = folder.newFile("notes.jpg");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not an image".getBytes());
        out.close();

        assertTrue(ColorSplashState.isValidPath(jpeg(10, 10, ExifInterface.ORIENTATION_NORMAL).getPath()));
        assertFalse(ColorSplashState.isValidPath(text.getPath()));
        assertFalse(ColorSplashState.isValidPath(new File(folder.getRoot(), "missing.jpg").getPath()));
        assertFalse(new ColorSplashState(text.getPath(), null).load(100, 100));
    }
}
