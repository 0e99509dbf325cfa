/*
 * Drives the HistoryManager singleton with 4x4 solid bitmaps, so the result of a step can be told
 * from the colour of one pixel. Each test clears the singleton first, because it keeps its steps
 * between tests.
 */
package com.ixlevia.photostudio.utils.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.BitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryManagerTest {

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void undoAndRedoFollowTheOrderAndUndoToZeroGivesTheOriginal() {
        HistoryManager history = HistoryManager.getInstance();
        history.clear();
        // The original is what the history gives back once every step is undone.
        BitmapLoader.setOriginal(filled(Color.WHITE));
        history.addOperation(new ActionOperation(3, 10), filled(Color.RED));
        history.addOperation(new ActionOperation(4, 20), filled(Color.GREEN));

        // With the steps RED then GREEN, undo returns the previous step's bitmap, RED. After that,
        // getOperations lists only the one step still applied.
        assertEquals(Color.RED, history.undo().getPixel(0, 0));
        assertEquals(1, history.getOperations().size());
        assertEquals(Color.WHITE, history.undo().getPixel(0, 0));
        assertFalse(history.canUndo());
        assertEquals(Color.RED, history.redo().getPixel(0, 0));
        assertEquals(Color.GREEN, history.redo().getPixel(0, 0));
        assertFalse(history.canRedo());
        // After both redos, the second step, of type 4, is back in place.
        assertEquals(4, history.getOperations().get(1).getType());
    }

    @Test
    public void anOperationAfterUndoDropsTheUndoneOnes() {
        HistoryManager history = HistoryManager.getInstance();
        history.clear();
        history.addOperation(new ActionOperation(3, 10), filled(Color.RED));
        history.addOperation(new ActionOperation(4, 20), filled(Color.GREEN));
        history.undo();
        // Adding a step after an undo drops the undone GREEN step. The history then holds types 3
        // and 5, so the count is 2 and nothing is left to redo.
        history.addOperation(new ActionOperation(5, 30), filled(Color.BLUE));

        assertFalse(history.canRedo());
        assertEquals(2, history.getCount());
        assertEquals(5, history.getOperations().get(1).getType());
        assertTrue(history.canUndo());
    }
}
