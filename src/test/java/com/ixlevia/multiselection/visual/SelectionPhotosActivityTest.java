package com.ixlevia.multiselection.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The multi-select picker: open the folder, tap two photos, apply; the caller gets their paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionPhotosActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because Robolectric creates the provider instance; the test clears and refills it
     * before registering Media.
     */
    static final List<String> PHOTOS = new ArrayList<String>();

    /** The device's picture index, holding the photos of the test. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The uri, projection, selection and order are ignored. Every query returns all of PHOTOS,
         * each row holding the path as _data and a 1-based _id.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id"});
            for (int i = 0; i < PHOTOS.size(); i++) {
                cursor.addRow(new Object[]{PHOTOS.get(i), i + 1});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void idleUntil(GridView grid, int count) throws InterruptedException {
        // Runs up to 800 rounds until the adapter exists and both its count and the laid-out
        // children reach count. Each round measures and lays the grid out at a fixed 720x1200, so
        // children are created for the checks.
        for (int i = 0; i < 800 && (grid.getAdapter() == null || grid.getAdapter().getCount() < count || grid.getChildCount() < count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 720, 1200);
            Thread.sleep(20);
        }
    }

    @Test
    public void returnsTheTwoPickedPhotos() throws Exception {
        File camera = folder.newFolder("DCIM", "Camera");
        PHOTOS.clear();
        for (int i = 0; i < 3; i++) {
            File photo = new File(camera, "IMG_" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(photo);
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            PHOTOS.add(photo.getAbsolutePath());
        }
        Robolectric.setupContentProvider(Media.class, "media");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectionPhotosActivity.class)
                .putExtra("IS_MULTI_SELECT", true).putExtra("PICTURES_COUNT", 2);
        ActivityController<SelectionPhotosActivity> controller = Robolectric.buildActivity(SelectionPhotosActivity.class, intent).setup();
        SelectionPhotosActivity activity = controller.get();

        // The container's grid first lists folders; the first folder's selector opens it.
        GridView folders = (GridView) activity.findViewById(R.id.selected_photos_container).findViewById(R.id.grid);
        idleUntil(folders, 1);
        folders.getChildAt(0).findViewById(R.id.selectorView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The grid is looked up again by the same id after the folder tap, and must show all three
        // photos.
        GridView photos = (GridView) activity.findViewById(R.id.selected_photos_container).findViewById(R.id.grid);
        idleUntil(photos, 3);
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        // Photos at positions 0 and 2 are picked, skipping the middle one.
        photos.getChildAt(2).findViewById(R.id.image).performClick();
        activity.findViewById(R.id.apply_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> picked = (ArrayList<String>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("SELECTED_PHOTOS_URL_LIST_KEY");
        // A size of 2 plus both contains checks rule out the skipped photo and any duplicate.
        assertEquals(2, picked.size());
        assertTrue(picked.contains(PHOTOS.get(0)));
        assertTrue(picked.contains(PHOTOS.get(2)));
    }
}
