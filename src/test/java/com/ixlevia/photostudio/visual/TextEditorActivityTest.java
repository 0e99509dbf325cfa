package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void typedTextIsDrawnIntoThePhotoOnApply() throws Exception {
        Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);

        final TextEditorActivity activity = Robolectric.setupActivity(TextEditorActivity.class);
        draw(activity.editorView);
        // the keyboard types into the hidden edit field the editor put on the window
        EditText field = findEditText(activity.getWindow().getDecorView());
        assertNotNull(field);
        for (char c : "HELLO".toCharArray()) {
            field.append(String.valueOf(c));
        }
        draw(activity.editorView);
        assertEquals("HELLO", activity.editorView.getText());

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> activity.isFinishing());

        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(16, op.getType());
        assertEquals("HELLO", ((TextCookie) op.getData()).getText());
        Bitmap result = PSApplication.getState().getBitmap();
        int changed = 0;
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                if (result.getPixel(x, y) != Color.rgb(100, 100, 100)) {
                    changed++;
                }
            }
        }
        assertTrue("text pixels: " + changed, changed > 50);

        // the save replay draws the recorded style onto the photo the same way
        int[] replay = new int[200 * 150];
        grey.getPixels(replay, 0, 200, 0, 0, 200, 150);
        new StyledTextRenderer(replay, 200, 150, null, (TextCookie) op.getData()).run();
        assertArrayEquals(PSApplication.getState().getPixels(), replay);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
