/*
 * Tests the start screen under Robolectric with native graphics. A fake media provider serves
 * files from the folders a query names, newest first, and a real picture-watching service is bound
 * so the activity can connect to it. Each test seeds settings and writes small JPEGs to disk,
 * launches MainActivity and lets posted work run, then drives clicks, key events, dialogs or
 * activity results. Checks cover the next started activity's class, cached settings, toasts,
 * dialogs and files on disk. State carried between tests lives in the settings store and on disk;
 * setUp rewrites only the provider, the service binding and two settings keys.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.monitor.newpicture.service.PictureWatchingService;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.main.TabPagerAdapter;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CircleMenuView;
import com.ixlevia.photostudio.visual.components.StartScreenTabGroup;
import com.ixlevia.photostudiofd.R;

import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Taken in setUp. Tests both preset keys here and read back values the activity caches, such
     * as SELECTED_PATH and CAMERA_TEMP_FILE_PATH.
     */
    private SettingsStore settings;
    /**
     * The folder at MainActivity.dcimPath, where tests put photos that the first tab's grid is
     * expected to list.
     */
    private File dcim;

    /** The media store of the device: the images in the folders asked for, newest first. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each selection argument is treated as a folder once every '%' is removed, so "/x/DCIM/%"
         * lists /x/DCIM. Projection, selection and sort order are ignored. An argument that names
         * no folder makes listFiles return null and adds nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            List<File> list = new ArrayList<File>();
            for (String prefix : a) {
                File[] files = new File(prefix.replace("%", "")).listFiles();
                if (files != null) list.addAll(Arrays.asList(files));
            }
            // Larger lastModified sorts first, so a file stamped 1100000000000 comes before one
            // stamped 1000000000000, which is the order the grid assertions expect.
            Collections.sort(list, new Comparator<File>() {
                public int compare(File f1, File f2) { return Long.compare(f2.lastModified(), f1.lastModified()); }
            });
            // The single DATA column holds absolute paths, which tests compare with grid items and
            // with SELECTED_PATH.
            for (File f : list) c.addRow(new Object[]{f.getAbsolutePath()});
            return c;
        }
        /**
         * Any call, whatever its method or arguments, gets back a bundle with the same fixed media
         * Uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are no-ops: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the activity's media queries to Media
        // instead of to an empty store.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        PictureWatchingService service = Robolectric.setupService(PictureWatchingService.class);
        // The shadow application hands this service's binder to any bindService for its component;
        // without this step a bind from the activity would never connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PictureWatchingService.class), service.onBind(null));
        settings = PSApplication.getInstance().getSettings();
        // Matches the version the activity stores after a launch, as versionChangeShowsWhatsNew
        // shows, so ordinary launches start no WhatsNewActivity.
        settings.putString("APP_VERSION", "v.1.9.0.2");
        // "0" keeps the help overlay off so clicks reach the screen beneath; only the first test
        // sets "1".
        settings.putString("SHOW_START_SCREEN_HELP", "0");
        dcim = new File(MainActivity.dcimPath);
    }

    /**
     * Writes a 40x30 solid red JPEG, creating dir if needed, and returns the file. Tests pass
     * distinct timestamps to control the provider's newest-first order.
     */
    private static File photo(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Set after the stream is closed, because writing would refresh the modification time
        // again.
        f.setLastModified(time);
        return f;
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle afterwards
     * lets loaders and posted runnables finish before any assertion.
     */
    private static MainActivity launch(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * idleFor moves the paused main looper's clock ahead two seconds, so delayed runnables due
     * within that span also run, not just those already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Reaches the page's fragment through TabPagerAdapter and returns the first child of its root
     * view. Tests cast it to what that page holds: a GridView at 0 and 2, a ListView at 1. The
     * fragment's view must already exist.
     */
    private static View tab(MainActivity a, int index) {
        return ((ViewGroup) ((TabPagerAdapter) a.viewPager.getAdapter()).getFragment(index).getView()).getChildAt(0);
    }

    /**
     * Consumes one started intent per call. Returns "null" when none was started, the intent's
     * string form when it has no component, and otherwise the target class name.
     */
    private static String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null || next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName();
    }

    @Test
    public void launchShowsTabsPagerCircleMenuAndHelpUntilItsEnd() {
        settings.putString("SHOW_START_SCREEN_HELP", "1");
        MainActivity a = launch(new Intent());
        assertEquals(3, ((StartScreenTabGroup) a.findViewById(R.id.tabs)).getChildCount());
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(a.findViewById(R.id.fab_button) instanceof CircleMenuView);
        View help = a.findViewById(R.id.help_layout);
        assertEquals(View.VISIBLE, a.findViewById(R.id.help_view).getVisibility());
        // Three taps step through the overlay. The layout is then expected to be gone and the flag
        // cleared, so it will not show again.
        for (int i = 0; i < 3; i++) help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(settings.isFlagSet("SHOW_START_SCREEN_HELP"));
    }

    @Test
    public void allPhotosListsDcimNewestFirstAndTapOpensHub() throws Exception {
        // The older stamp is smaller, so old.jpg is expected at row 1 and new.jpg at row 0.
        File old = photo(dcim, "old.jpg", 1000000000000L);
        File last = photo(dcim, "new.jpg", 1100000000000L);
        MainActivity a = launch(new Intent());
        GridView grid = (GridView) tab(a, 0);
        assertEquals(last.getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(old.getAbsolutePath(), grid.getAdapter().getItem(1));
        // Tapping row 0 must both start the hub and cache the newest file's path as the selection.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(MainMenuActivity.class.getName(), startedClass(a));
        assertEquals(last.getAbsolutePath(), settings.getCached("SELECTED_PATH"));
    }

    @Test
    public void savedTabListsSaveFolderAndDeletesAfterConfirmation() throws Exception {
        File saved = photo(new File(FileIOTools.getDefaultSavePath()), "saved.jpg", 1000000000000L);
        MainActivity a = launch(new Intent());
        // Switching to the saved page and idling creates its fragment, which tab needs.
        a.findViewById(R.id.recent).performClick();
        idle();
        GridView grid = (GridView) tab(a, 2);
        assertEquals(1, grid.getAdapter().getCount());
        a.findViewById(R.id.edit_photo).performClick();
        a.findViewById(R.id.share_photo).performClick();
        // The edit and share taps come before any item is selected. A single poll returning "null"
        // shows neither tap started an activity.
        assertEquals("null", startedClass(a));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        a.findViewById(R.id.delete_photo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file must survive while the confirmation is only showing; only the positive button
        // deletes it and empties the grid.
        assertTrue(saved.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved.exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void sharedFileThatIsNoImageStaysAndValidImageOpensHub() throws Exception {
        File text = new File(dcim.getParentFile(), "note.txt");
        text.getParentFile().mkdirs();
        new FileOutputStream(text).close();
        MainActivity a = launch(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
        assertEquals(a.getString(R.string.cant_open_file), ShadowToast.getTextOfLatestToast());
        // After the toast the activity stays open instead of finishing.
        assertFalse(a.isFinishing());

        File image = photo(dcim, "shared.jpg", 1000000000000L);
        // A second launch with a valid JPEG is expected to start the hub and finish itself.
        a = launch(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        assertEquals(MainMenuActivity.class.getName(), startedClass(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void galleryAndCameraButtonsStartPickersAndResultOpensHub() throws Exception {
        MainActivity a = launch(new Intent());
        a.findViewById(R.id.main_camera_view).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.main_browse_view).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = photo(dcim, "picked.jpg", 1000000000000L);
        // Delivers the picker's result to the activity as if the file Uri had been chosen.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(MainMenuActivity.class.getName(), startedClass(a));
        assertEquals(image.getAbsolutePath(), settings.getCached("SELECTED_PATH"));
    }

    @Test
    public void afterCameraShotTheNextPhotoEditedAndDiscardedStaysInPlace() throws Exception {
        MainActivity a = launch(new Intent());
        a.findViewById(R.id.main_camera_view).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        // The camera tap stores a temporary path. The test writes the shot there itself and
        // returns null data, so the activity must take the picture from that path.
        File shot = new File(settings.getCached("CAMERA_TEMP_FILE_PATH"));
        photo(shot.getParentFile(), shot.getName(), 1100000000000L);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        // Compared with getPath, because the cached value is the path as stored, not necessarily
        // an absolute one.
        assertEquals(shot.getPath(), settings.getCached("SELECTED_PATH"));

        File other = photo(dcim, "other.jpg", 1000000000000L);
        a = launch(new Intent());
        GridView grid = (GridView) tab(a, 0);
        int row = 0;
        while (!other.getAbsolutePath().equals(grid.getAdapter().getItem(row))) row++;
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        assertEquals(other.getAbsolutePath(), settings.getCached("SELECTED_PATH"));
        // Built directly, because Robolectric records the hub's start intent instead of launching
        // it.
        final MainMenuActivity hub = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        EditorTestSupport.waitFor(() -> hub.photoView.getBitmap() != null);
        HistoryManager.getInstance().clear();
        // One recorded operation makes back count as unsaved work, so a discard dialog appears.
        HistoryManager.getInstance().addOperation(new ActionOperation(3, 50));
        hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(hub.isFinishing());
        // Discarding in the hub must leave the chosen photo on disk, even though a camera shot was
        // the selection just before.
        assertTrue(other.exists());
    }

    @Test
    public void versionChangeShowsWhatsNew() {
        // An empty stored version differs from the current one, so launch starts WhatsNewActivity
        // and then stores the current version.
        settings.putString("APP_VERSION", "");
        MainActivity a = launch(new Intent());
        assertEquals(WhatsNewActivity.class.getName(), startedClass(a));
        assertEquals("v.1.9.0.2", settings.getCached("APP_VERSION"));
    }

    @Test
    public void backCollapsesMenuThenConfirmsExit() {
        MainActivity a = launch(new Intent());
        a.findViewById(R.id.center_button).performClick();
        assertTrue(a.circleMenu.isOpened());
        // The first back only closes the open circle menu. The second is consumed and shows a
        // confirmation; only its positive button finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.circleMenu.isOpened());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void addOnsButtonIsOnTheScreenAndOpensTheStore() {
        MainActivity a = launch(new Intent());
        View button = a.findViewById(R.id.main_add_ons_view);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        assertTrue(button.getWidth() > 0);
        // The button's right edge, its window x plus its width, must lie within the decor view's
        // width.
        assertTrue(at[0] + button.getWidth() <= a.getWindow().getDecorView().getWidth());
        button.performClick();
        assertEquals(AddOnsSwipeyTabsActivity.class.getName(), startedClass(a));
    }

    /** At 320 and 360 dp in portrait and 470 dp in landscape, at the normal, Large and Largest font sizes, each label of the start screen's buttons breaks only between words. */
    @Test
    public void startScreenLabelsKeepWholeWords() {
        // Nine cases: three screens, each at three font scales. Qualifiers and scale are set
        // before each launch so resources are chosen for them.
        for (String screen : new String[]{"w320dp-h640dp-port", "w360dp-h640dp-port", "w470dp-h320dp-land"})
        for (float fontScale : new float[]{1f, 1.15f, 1.3f}) {
            RuntimeEnvironment.setQualifiers(screen);
            RuntimeEnvironment.setFontScale(fontScale);
            ViewGroup row = launch(new Intent()).findViewById(R.id.main_actions);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof TextView) {
                    Layout layout = ((TextView) row.getChildAt(i)).getLayout();
                    CharSequence text = layout.getText();
                    // Lines from the second on: if the characters on both sides of a line start
                    // are letters, a word was split. "Brow|se" would fail.
                    for (int line = 1; line < layout.getLineCount(); line++) {
                        int at = layout.getLineStart(line);
                        assertFalse(screen + " " + fontScale + " " + text, Character.isLetter(text.charAt(at - 1)) && Character.isLetter(text.charAt(at)));
                    }
                }
            }
        }
    }

    @Test
    public void storeTabListsPackCategories() {
        MainActivity a = launch(new Intent());
        a.findViewById(R.id.store).performClick();
        idle();
        ListView list = (ListView) tab(a, 1);
        // The store page is expected to list five categories and to inflate a view for the first.
        assertEquals(5, list.getAdapter().getCount());
        assertNotNull(list.getAdapter().getView(0, null, list));
    }
}
