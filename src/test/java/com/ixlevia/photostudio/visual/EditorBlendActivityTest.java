/*
 * Drives the blend editor on a gradient photo opened before each test. A picture is chosen either
 * from the gallery, through an ACTION_GET_CONTENT result, or from the built-in textures in the
 * horizontal list; it is then previewed in the photo view and applied. The gallery and texture
 * tests check, through one helper, that the state holds exactly the previewed pixels. The same
 * helper checks that replaying the recorded type-29 operation on the pre-Apply photo gives those
 * pixels again. A landscape test checks where the photo, the side panel and the grid sit as a
 * button toggles the grid.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static com.ixlevia.photostudio.visual.EditorTestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.BlendCookie;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorBlendActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EditorBlendActivity activity;

    @Before
    public void open() throws Exception {
        openGradientPhoto(folder.getRoot());
        activity = Robolectric.setupActivity(EditorBlendActivity.class);
    }

    /** Clicks the view and returns the preview once the new blend is drawn. */
    private int[] preview(int viewId) throws Exception {
        // Clearing the compare flag first keeps the wait from being satisfied by the preview
        // already on screen.
        activity.photoView.setCompareEnabled(false);
        activity.findViewById(viewId).performClick();
        waitFor(() -> activity.photoView.isCompareEnabled());
        return pixels(activity.photoView.getResultBitmap());
    }

    private void applyAndCheckTheSaveReplaysIt(int[] shown) throws Exception {
        // A copy is taken before Apply so the replay starts from the pre-blend pixels even if
        // Apply changes the state's bitmap.
        Bitmap photo = PSApplication.getState().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        assertTrue(activity.isFinishing());
        assertArrayEquals(shown, pixels(PSApplication.getState().getBitmap()));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(29, op.getType());
        // The recorded operation must reproduce the preview exactly when replayed on that copy.
        assertArrayEquals(shown, replay(op, photo));
    }

    @Test
    public void galleryPictureFlippedIsBlendedAppliedAndSaved() throws Exception {
        // left half black, right half white
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 40; x++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        // The picture is written as a lossless PNG, so the pick decodes exactly these two halves.
        File file = folder.newFile("layer.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        // The first list item is clicked with R.id.import_texture as its id, which must start a
        // picker activity instead of blending a texture.
        activity.onItemClick(list, list.getAdapter().getView(0, null, list), 0, R.id.import_texture);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick is answered as if a file had been chosen, handing back the PNG's file URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> activity.photoView.isCompareEnabled());
        int[] blended = pixels(activity.photoView.getResultBitmap());
        // Because the picture's halves differ, flipping it horizontally must change the blended
        // preview.
        int[] flipped = preview(R.id.menu_flip_horizontal);
        assertFalse(Arrays.equals(blended, flipped));

        applyAndCheckTheSaveReplaysIt(flipped);
        // The flip must also be stored in the recorded BlendCookie, not only shown.
        assertTrue(((BlendCookie) HistoryManager.getInstance().getOperations().lastElement().getData()).isFlipHorizontal());
    }

    /** A portrait phone photo (JPEG stored turned, EXIF Orientation 6) picked to blend is blended in, shown and saved. */
    @Test
    public void galleryPortraitJpegStoredTurnedIsBlendedAppliedAndSaved() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        File file = writeJpeg(folder.newFile("portrait.jpg"), picture, ExifInterface.ORIENTATION_ROTATE_90);

        int[] photo = pixels(PSApplication.getState().getBitmap());
        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        activity.onItemClick(list, list.getAdapter().getView(0, null, list), 0, R.id.import_texture);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> activity.photoView.isCompareEnabled());
        int[] shown = pixels(activity.photoView.getResultBitmap());
        // A white picture blended over the gradient must change some pixel, or the pick was
        // dropped.
        assertFalse("the picked photo was not blended in", Arrays.equals(photo, shown));
        applyAndCheckTheSaveReplaysIt(shown);
    }

    @Test
    public void builtInTexturesAreListedAndBlend() throws Exception {
        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        // Scans for the item with id 40; with no break the last such item wins, and the position
        // stays -1 if none has that id.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == 40) {
                position = i;
            }
        }
        int[] photo = pixels(PSApplication.getState().getBitmap());
        // The texture is clicked with its own id, 40, as the item id.
        activity.onItemClick(list, list.getAdapter().getView(position, null, list), position, 40);
        waitFor(() -> activity.photoView.isCompareEnabled());
        int[] shown = pixels(activity.photoView.getResultBitmap());
        assertFalse(Arrays.equals(photo, shown));
        applyAndCheckTheSaveReplaysIt(shown);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeGridAndStripStayBesideThePhotoAndApplyTakesAFinger() throws Exception {
        View panel = activity.findViewById(R.id.page_relative);
        // Two passes: the first tap on the change button shows the grid and the second hides it,
        // and in both states the photo must keep at least 250 by 150 pixels and stay left of the
        // panel.
        for (int i = 0; i < 2; i++) {
            finger(activity.findViewById(R.id.change_button), 0.5f, 0.5f);
            Rect photo = onScreen(activity.photoView);
            Rect column = onScreen(panel);
            assertTrue(photo + " " + column, photo.height() >= 150 && photo.width() >= 250 && photo.right <= column.left);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.grid_view).getVisibility());
            // The panel must also end above the configuration bar.
            assertTrue(column.bottom <= onScreen(activity.findViewById(R.id.configuration_component_layout)).top);
        }
        // Apply is pressed by a simulated touch in its centre rather than by onClick, so the
        // button must take touches in this layout.
        finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
        assertTrue(activity.isFinishing());
    }
}
