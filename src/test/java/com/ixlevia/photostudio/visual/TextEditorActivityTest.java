package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.touch;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wordsTypedInAFontAreDrawnIntoThePhotoOnApply() throws Exception {
        Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);
        // left alignment was the last one chosen
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT_ALIGN", "0");

        final TextEditorActivity activity = Robolectric.setupActivity(TextEditorActivity.class);
        draw(activity.editorView);
        // the keyboard commits whole words into the hidden edit field the editor put on the window
        EditText field = findEditText(activity.getWindow().getDecorView());
        assertNotNull(field);
        field.append("GO");
        field.append("AL");
        // the font list hands back the third font
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "2");
        activity.onActivityResult(33, Activity.RESULT_OK, null);
        draw(activity.editorView);
        assertEquals("GOAL", activity.editorView.getText());

        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> activity.isFinishing());

        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(16, op.getType());
        TextCookie cookie = (TextCookie) op.getData();
        assertEquals("GOAL", cookie.getText());
        // the style keeps its font through a Parcel, and the saved style keeps its own font
        Parcel parcel = Parcel.obtain();
        cookie.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TextCookie copy = new TextCookie(parcel);
        assertEquals(2, copy.getFontTypefaceId());
        assertSame(FontManager.getInstance().getFonts().elementAt(2).getTypeface(), copy.getTypeface());
        copy.setFontTypefaceId(4);
        TextCookieStore.getInstance().saveCookie(copy);
        assertEquals(4, ((TextCookie) TextCookieStore.getInstance().getCookieList(false).firstElement()).getFontTypefaceId());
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

    /** The size bar opens at the text's size and follows a pinch (a percentage, as the view reports it). */
    @Test
    public void sizeBarOpensAtTheTextSize() throws Exception {
        openGradientPhoto(folder.getRoot());
        TextEditorActivity activity = Robolectric.setupActivity(TextEditorActivity.class);
        draw(activity.editorView);
        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (item.getId() == R.id.text_editor_text_size) {
                activity.onItemClick(list, item, i, item.getId());
            }
        }
        assertEquals(activity.editorView.getScalePercent(), 50 + slider(activity.findViewById(R.id.configuration_component_layout)).getProgress());
        activity.onItemSelected(30);
        assertEquals(30, 50 + slider(activity.findViewById(R.id.configuration_component_layout)).getProgress());
    }

    /** Text coloured in the Color item's panel stays on the photo and is saved, after the panel closes, where the box is, in that colour. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void colouredTextIsSavedWhereTheBoxIsAfterTheColourPanel() throws Exception {
        Bitmap grey = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);
        final TextEditorActivity activity = Robolectric.setupActivity(TextEditorActivity.class);
        draw(activity.editorView);
        findEditText(activity.getWindow().getDecorView()).append("HELLO");
        draw(activity.editorView);
        AdapterView list = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (item.getId() == R.id.text_editor_color) {
                activity.onItemClick(list, item, i, item.getId());
            }
        }
        draw(activity.editorView);
        // the red swatch (palette index 8)
        View picker = activity.frameComponent.getFramesView();
        touch(picker, MotionEvent.ACTION_UP, 8.5f * picker.getWidth() / 10, picker.getWidth() / 20f);
        draw(activity.editorView);
        assertTrue("box pulled off the photo: " + activity.editorView.getBoxTop(), activity.editorView.getBoxTop() >= 0);
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        float scale = Math.min(activity.editorView.getWidth() / 200f, activity.editorView.getHeight() / 150f);
        float top = activity.editorView.getBoxTop() / scale - (activity.editorView.getHeight() / scale - 150) / 2;
        float bottom = top + (activity.editorView.getBoxBottom() - activity.editorView.getBoxTop()) / scale;
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> activity.isFinishing());

        Bitmap result = PSApplication.getState().getBitmap();
        int red = 0;
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 200; x++) {
                int p = result.getPixel(x, y);
                if (p != Color.rgb(100, 100, 100)) {
                    assertTrue("text at row " + y + " outside the box rows " + top + ".." + bottom, y >= top - 1 && y <= bottom + 1);
                }
                if (Color.red(p) > 200 && Color.green(p) < 100 && Color.blue(p) < 100) {
                    red++;
                }
            }
        }
        assertTrue("red text pixels: " + red, red > 20);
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
