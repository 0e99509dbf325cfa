/*
 * Exercises saved suites of editing steps end to end. A suite is saved from the hub under a name,
 * the ActionSetManager singleton is rebuilt from stored data, and the suite is applied to a second
 * photo, both on screen and in the saved file. Other tests check which steps survive that rebuild,
 * and that an area step on an EXIF-turned photo acts on the region as seen upright. The restart
 * helper clears the manager's static instance by reflection, and openHub loads a new photo through
 * the settings and waits for the hub to show it.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.StrokeHistory;
import com.ixlevia.photostudio.utils.ActionSetManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionSetsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As at a new start of the app: the suites are read again from its data. */
    private static ActionSetManager restart() throws Exception {
        // Clearing the private static field makes the next getInstance build a new manager, which
        // reads the suites back from the app's data as a fresh start would.
        Field instance = ActionSetManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ActionSetManager.getInstance();
    }

    /** Opens a grey 300x200 photo in the hub, saving into the folder given. */
    private ActivityController<MainMenuActivity> openHub(String name, File saveDir) throws Exception {
        File file = tmp.newFile(name);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(100, 100, 100));
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The hub reads its photo and its save folder from these settings, and the history is
        // cleared so that steps from an earlier photo don't carry over.
        PSApplication.getInstance().getSettings().putString("SELECTED_PATH", file.getPath());
        PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", saveDir.getPath());
        PSApplication.obtainState(true);
        HistoryManager.getInstance().clear();
        final ActivityController<MainMenuActivity> hub = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The view may not have its bitmap right after setup, so the helper polls until it does.
        EditorTestSupport.waitFor(() -> hub.get().photoView.getBitmap() != null);
        return hub;
    }

    @Test
    public void suiteSavedOnOnePhotoIsListedByNameAfterRestartAndChangesAnotherOnScreenAndInFile() throws Exception {
        File saveDir = tmp.newFolder("saved");
        MainMenuActivity first = openHub("first.png", saveDir).get();
        // A single step, type 3 with value 50, which the test later expects to lift the grey level
        // of 100 above 130.
        HistoryManager.getInstance().addOperation(new ActionOperation(3, 50), PSApplication.getState().getBitmap());
        first.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_save_suite));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.actionSetName)).setText("Brighter");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.finish();

        // Because the manager is rebuilt, the suite listed next must come from what was stored,
        // not from memory.
        restart();
        final ActivityController<MainMenuActivity> hub = openHub("second.png", saveDir);
        hub.get().findViewById(R.id.bottom_bar_suites).performClick();
        Intent started = shadowOf(hub.get()).getNextStartedActivity();
        final ActionSetsActivity suites = Robolectric.buildActivity(ActionSetsActivity.class, started).setup().get();
        GridView grid = (GridView) suites.findViewById(R.id.action_sets_grid);
        // The new suite is the last item of the grid.
        int row = grid.getAdapter().getCount() - 1;
        TextView item = (TextView) grid.getAdapter().getView(row, null, grid);
        assertEquals("Brighter", item.getText().toString());
        grid.performItemClick(item, row, row);
        // Picking a suite finishes the suites screen, and the finish may come later, so the test
        // waits for it.
        EditorTestSupport.waitFor(() -> suites.isFinishing());

        // The hub is paused and resumed, as on return from the suites screen, before its picture
        // is read.
        hub.pause().resume();
        int shown = Color.green(hub.get().photoView.getBitmap().getPixel(10, 10));
        assertTrue(shown > 130);
        hub.get().findViewById(R.id.bottom_bar_apply_button).performClick();
        // Apply writes one file into saveDir and finishes the hub, and the test waits for both
        // together.
        EditorTestSupport.waitFor(() -> saveDir.list().length == 1 && hub.get().isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(saveDir.listFiles()[0].getPath());
        // The file keeps the photo's full 300 px width, and its centre pixel matches the green
        // level shown on screen within 4.
        assertEquals(300, saved.getWidth());
        assertEquals(shown, Color.green(saved.getPixel(150, 100)), 4);
    }

    @Test
    public void restartKeepsTheOperationsThatCanBeWrittenAndDropsSuitesLeftEmpty() throws Exception {
        // A photo is open so that PSApplication.getState() has a state for the suites built below.
        EditorTestSupport.openGradientPhoto(tmp.getRoot());
        ActionSetManager manager = restart();
        int count = manager.getCount();
        ActionOperation strokes = new ActionOperation(28, new StrokeHistory());
        manager.add(new ActionSetV3(new Vector<ActionOperation>(Arrays.asList(strokes, new ActionOperation(3, 50),
                new ActionOperation(27, new CollageParams()))), PSApplication.getState(), "kept"));
        // The second suite holds only the strokes step.
        manager.add(new ActionSetV3(new Vector<ActionOperation>(Arrays.asList(strokes)), PSApplication.getState(), "empty"));

        manager = restart();
        // Only one more suite than before survives. The strokes step (type 28) is not kept, which
        // leaves "empty" with no steps, so that suite is dropped.
        assertEquals(count + 1, manager.getCount());
        ActionSetV3 kept = manager.getActionSet(count);
        assertEquals("kept", kept.getName());
        // "kept" keeps its other two steps in order, type 3 with value 50 first and the collage
        // parameters second, along with an 80 px wide preview.
        assertEquals(2, kept.getOperations().size());
        assertEquals(50, kept.getOperations().elementAt(0).getData());
        assertTrue(kept.getOperations().elementAt(1).getData() instanceof CollageParams);
        assertEquals(80, kept.getPreview().getWidth());
    }

    @Test
    public void suiteAreaStepOnAnExifTurnedPhotoChangesTheRegionChosenUpright() throws Exception {
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        File file = EditorTestSupport.writeJpeg(tmp.newFile("turned.jpg"), picture, ExifInterface.ORIENTATION_ROTATE_90);
        assertTrue(PSApplication.loadPhoto(new ColorSplashState(file.getPath(), null)));
        // pw and ph are the size of the loaded bitmap, so the region below is given in the photo
        // as shown upright.
        int pw = PSApplication.getState().getBitmap().getWidth();
        int ph = PSApplication.getState().getBitmap().getHeight();
        // selective colour keeps the colour of the top left quarter only
        ActionOperation area = new ActionOperation(15, new int[] { pw / 8, ph / 8, pw / 4, ph / 4, pw, ph, 1, 0, 0 });
        ActionSetManager.getInstance().add(new ActionSetV3(new Vector<ActionOperation>(Arrays.asList(area)), PSApplication.getState(), "area"));

        final ActionSetsActivity suites = Robolectric.setupActivity(ActionSetsActivity.class);
        GridView grid = (GridView) suites.findViewById(R.id.action_sets_grid);
        int row = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        EditorTestSupport.waitFor(() -> suites.isFinishing());

        Bitmap shown = PSApplication.getState().getBitmap();
        // (pw/4, ph/4) lies inside the top left region, and (pw/4, 3ph/4) lies in the lower half,
        // outside it.
        int inside = shown.getPixel(pw / 4, ph / 4);
        int outside = shown.getPixel(pw / 4, ph * 3 / 4);
        // Inside, red 200 and green 40 stay far apart. Outside, red and green end within 30 of
        // each other, so the colour there has been taken away.
        assertTrue(Color.red(inside) - Color.green(inside) > 100);
        assertEquals(Color.red(outside), Color.green(outside), 30);
    }
}
