/*
 * Robolectric tests with native graphics drive the text editor activity through its own views.
 * They open a grey or gradient photo through the shared support helpers, type into the hidden edit
 * field found on the window, touch items of the bottom list and cells of its grids, then press
 * Apply. After that they read what was stored: the last operation in the history manager, holding
 * a TextCookie, and the hub's bitmap in the application state. Several tests loop over screen
 * qualifiers so the same flow is checked on portrait and landscape sizes, and some replay the
 * saved cookie onto a fresh photo to compare it with what the editor drew.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.assertStyleAtStripMiddle;
import static com.ixlevia.photostudio.visual.EditorTestSupport.dragStylesToLaterRow;
import static com.ixlevia.photostudio.visual.EditorTestSupport.draw;
import static com.ixlevia.photostudio.visual.EditorTestSupport.finger;
import static com.ixlevia.photostudio.visual.EditorTestSupport.onScreen;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.pixels;
import static com.ixlevia.photostudio.visual.EditorTestSupport.replay;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.touch;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudiofd.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorActivityTest {
    /**
     * Gives each test a fresh directory for the photo it opens, so tests do not share files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after each test and delegates to the shared support helper, so windows opened during
     * one test are closed before the next begins.
     */
    @After
    public void closeWindows() {
        EditorTestSupport.closeWindows();
    }

    @Test
    public void wordsTypedInAFontAreDrawnIntoThePhotoOnApply() throws Exception {
        // A solid rgb(100,100,100) photo lets the later loop count every pixel that differs from
        // it as drawn text.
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
        // Two appends model the keyboard committing one word and then another; the view must join
        // them, so its text reads "GOAL".
        field.append("GO");
        field.append("AL");
        // the font list hands back the third font
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "2");
        // An OK result with request code 33 and no data is delivered after the font setting was
        // changed to "2", so the editor is expected to take that font from the settings.
        activity.onActivityResult(33, Activity.RESULT_OK, null);
        draw(activity.editorView);
        assertEquals("GOAL", activity.editorView.getText());

        // waitFor polls until the activity is finishing; only then does the history hold the
        // operation that Apply added.
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        waitFor(() -> activity.isFinishing());

        // The last element is the operation this Apply added; its type is compared with 16 as is.
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(16, op.getType());
        TextCookie cookie = (TextCookie) op.getData();
        assertEquals("GOAL", cookie.getText());
        // the style keeps its font through a Parcel, and the saved style keeps its own font
        Parcel parcel = Parcel.obtain();
        // The write leaves the parcel's position at its end, so setDataPosition(0) is needed
        // before the reading constructor, or it would read nothing.
        cookie.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TextCookie copy = new TextCookie(parcel);
        assertEquals(2, copy.getFontTypefaceId());
        // assertSame requires the very typeface object held by the font manager at index 2, not an
        // equal one.
        assertSame(FontManager.getInstance().getFonts().elementAt(2).getTypeface(), copy.getTypeface());
        // Changing the id to 4 before saving shows the stored cookie keeps its own font id, not
        // the "2" still in the settings.
        copy.setFontTypefaceId(4);
        TextCookieStore.getInstance().saveCookie(copy);
        assertEquals(4, ((TextCookie) TextCookieStore.getInstance().getCookieList(false).firstElement()).getFontTypefaceId());
        Bitmap result = PSApplication.getState().getBitmap();
        // More than 50 differing pixels means the text was drawn into the photo bitmap itself, not
        // only shown in the view.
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
        tapItem(activity, R.id.text_editor_text_size);
        // The bar's progress is offset by 50 from the percentage: a scale of 80 percent must show
        // progress 30, and after onItemSelected(30) the offset value must read 30.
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
        tapItem(activity, R.id.text_editor_color);
        draw(activity.editorView);
        // the red swatch (palette index 8)
        View picker = activity.frameComponent.getFramesView();
        // Only an ACTION_UP is sent, at 8.5 tenths of the width and a twentieth of the width down.
        // This treats the picker as ten square columns: for a width of 1000 the touch lands at
        // (850, 50), in the middle of column 8 of the top row.
        touch(picker, MotionEvent.ACTION_UP, 8.5f * picker.getWidth() / 10, picker.getWidth() / 20f);
        draw(activity.editorView);
        assertTrue("box pulled off the photo: " + activity.editorView.getBoxTop(), activity.editorView.getBoxTop() >= 0);
        // The first Apply closes the colour panel; the box is measured between the two presses,
        // and the second press saves.
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // The photo is fitted into the view by the smaller ratio and centred vertically. For a
        // 400x400 view the scale is 2; the view is 200 photo rows high, leaving (200 - 150) / 2 =
        // 25 rows above. A box top of 100 then maps to 100 / 2 - 25 = 25.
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
                    // A row of slack on each side of the mapped box rows is allowed.
                    assertTrue("text at row " + y + " outside the box rows " + top + ".." + bottom, y >= top - 1 && y <= bottom + 1);
                }
                if (Color.red(p) > 200 && Color.green(p) < 100 && Color.blue(p) < 100) {
                    red++;
                }
            }
        }
        assertTrue("red text pixels: " + red, red > 20);
    }

    /** Color → Texture, Styles and the Templates button: a finger reaches each grid's cell on the phone's screens, and each pick is saved by Apply. */
    @Test
    public void textureStyleAndTemplateCellsTakeTheFingerAndApply() throws Exception {
        // setQualifiers changes the configuration only for activities created afterwards, so each
        // pass types into a new editor after switching screens.
        for (String screen : new String[]{"w360dp-h640dp-port", "w320dp-h480dp-port", "w640dp-h360dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            TextEditorActivity activity = typed("HELLO");
            tapItem(activity, R.id.text_editor_color);
            finger(activity.findViewById(R.id.menu_category_texture), 0.5f, 0.5f);
            ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_view);
            int cell = 0, texture;
            // Cells with the download or more-textures ids are skipped; the loop leaves texture
            // holding the id of the first other cell, which is then touched.
            while ((texture = grid.getChildAt(cell).getId()) == R.id.download_addon || texture == R.id.more_textures) {
                cell++;
            }
            cell(grid.getChildAt(cell));
            assertEquals(screen, texture, activity.editorView.getPatternId());
            // Two Apply taps are used: the first closes the panel and the second saves.
            assertEquals(texture, applied(activity, 2).getTextureId());

            activity = typed("BYE");
            tapItem(activity, R.id.text_editor_styles);
            // The first cell is touched twice, first to preview it and then to take it. The test
            // expects that cell to be the style saved by the previous Apply, so "BYE" carries the
            // same texture.
            View style = ((ViewGroup) activity.findViewById(R.id.text_tamplate_grid_view)).getChildAt(0);
            cell(style);
            cell(style);
            TextCookie saved = applied(activity, 1);
            assertEquals(screen, "BYE", saved.getText());
            assertEquals(texture, saved.getTextureId());

            activity = typed("X");
            // The Templates button is touched, then the first cell once and Apply once. The saved
            // text is "BYE", not the typed "X".
            finger(activity.findViewById(R.id.bottom_bar_text_templates), 0.5f, 0.5f);
            cell(((ViewGroup) activity.findViewById(R.id.text_tamplate_grid_view)).getChildAt(0));
            assertEquals(screen, "BYE", applied(activity, 1).getText());
        }
    }

    /** While the Color panel is open the whole text box stays in the editor above the panel, and a finger picks a swatch. */
    @Test
    public void colourPanelLeavesTheTextBoxInSightAbove() throws Exception {
        for (String screen : new String[]{"w360dp-h640dp-port", "w320dp-h480dp-port", "w640dp-h360dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            TextEditorActivity activity = typed("HELLO");
            tapItem(activity, R.id.text_editor_color);
            draw(activity.editorView);
            View picker = activity.frameComponent.getFramesView();
            // Box coordinates are relative to the editor view, so adding the view's screen top
            // makes them comparable with the picker's screen top.
            int top = onScreen(activity.editorView).top;
            assertTrue(screen + " box " + activity.editorView.getBoxTop() + ".." + activity.editorView.getBoxBottom() + " picker at " + (onScreen(picker).top - top),
                    activity.editorView.getBoxTop() >= 0 && top + activity.editorView.getBoxBottom() <= onScreen(picker).top);
            // The y fraction is half a column's width divided by the height, so the touch lands at
            // the same top-row point as a touch at 0.85 of the width in column 8.
            finger(picker, 0.85f, picker.getWidth() / 20f / picker.getHeight());
            assertEquals(screen, 0xFFF44336, activity.fillColor);
        }
    }

    /** In landscape a style previewed from the Styles grid leaves the whole text box on the photo above the grid, and Apply saves the text in that style. */
    @Test
    public void landscapeStylePreviewKeepsTheTextBoxOnThePhoto() throws Exception {
        for (String screen : new String[]{"w640dp-h360dp-land", "w470dp-h320dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            // a red style is saved, then words are typed in another colour
            TextEditorActivity activity = typed("RED");
            tapItem(activity, R.id.text_editor_color);
            View picker = activity.frameComponent.getFramesView();
            // Column 8 gives the colour asserted as 0xFFF44336 in the other tests; two Apply taps
            // save that red style.
            finger(picker, 0.85f, picker.getWidth() / 20f / picker.getHeight());
            applied(activity, 2);
            activity = typed("HI");
            tapItem(activity, R.id.text_editor_color);
            picker = activity.frameComponent.getFramesView();
            // Column 0 picks a different colour, and one Apply tap only closes the panel, so the
            // editor holds text "HI" in a non-red colour.
            finger(picker, 0.05f, picker.getWidth() / 20f / picker.getHeight());
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
            assertTrue(screen, activity.fillColor != 0xFFF44336);
            tapItem(activity, R.id.text_editor_styles);
            View grid = activity.findViewById(R.id.text_tamplate_grid_view);
            // A single touch previews the first style, which the test expects to be the red one
            // saved above.
            cell(((ViewGroup) grid).getChildAt(0));
            draw(activity.editorView);
            TextEditorView view = activity.editorView;
            String box = screen + " box " + view.getBoxLeft() + "," + view.getBoxTop() + ".." + view.getBoxRight() + "," + view.getBoxBottom() + " grid at " + (onScreen(grid).top - onScreen(view).top);
            // The whole box must lie inside the view horizontally, start at or below its top, and
            // end above the grid's screen top.
            assertTrue(box, view.getBoxLeft() >= 0 && view.getBoxTop() >= 0 && view.getBoxRight() <= view.getWidth()
                    && onScreen(view).top + view.getBoxBottom() <= onScreen(grid).top);

            // Two taps save; the preview's red must reach the saved cookie while the typed "HI" is
            // kept.
            TextCookie saved = applied(activity, 2);
            assertEquals(screen, "HI", saved.getText());
            assertEquals(screen, 0xFFF44336, saved.getColor());
            // red text in the hub's photo and in the file the save replays at full size
            Bitmap grey = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            grey.eraseColor(Color.rgb(100, 100, 100));
            // Both arrays are checked: the hub's bitmap and the last operation replayed onto an
            // 800x600 grey photo.
            for (int[] photo : new int[][]{pixels(PSApplication.getState().getBitmap()), replay(HistoryManager.getInstance().getOperations().lastElement(), grey)}) {
                int red = 0;
                for (int p : photo) {
                    red += Color.red(p) > 200 && Color.green(p) < 100 ? 1 : 0;
                }
                assertTrue(screen + " red text pixels: " + red, red > 20);
            }
        }
    }

    /** In landscape the one-row Styles grid opens again on the middle of the style chosen in a later row. */
    @Test
    public void landscapeStylesOpenOnTheChosenStyle() throws Exception {
        // four styles of four colours: two rows
        for (float x : new float[]{0.05f, 0.3f, 0.55f, 0.8f}) {
            // Swatch fractions 0.05, 0.3, 0.55 and 0.8 fall in columns 0, 3, 5 and 8 of ten,
            // giving four saved styles of different colours.
            TextEditorActivity done = typed("A");
            tapItem(done, R.id.text_editor_color);
            View picker = done.frameComponent.getFramesView();
            finger(picker, x, picker.getWidth() / 20f / picker.getHeight());
            applied(done, 2);
            // The main looper is advanced a second after each save, before the next editor is
            // opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (String screen : new String[]{"w640dp-h360dp-land", "w470dp-h320dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            TextEditorActivity activity = typed("HI");
            tapItem(activity, R.id.text_editor_styles);
            GridView grid = (GridView) activity.findViewById(R.id.text_tamplate_grid_view);
            // dragged to the later row, a style there is previewed and then taken
            int chosen = dragStylesToLaterRow(screen, grid);
            for (int tap = 0; tap < 2; tap++) {
                // Two touches at a quarter of the width: the first previews that cell and the
                // second takes it, after which the grid must be gone.
                finger(grid, 0.25f, 0.5f);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals(screen, View.GONE, grid.getVisibility());
            tapItem(activity, R.id.text_editor_styles);
            draw(activity.editorView);
            // Reopening Styles must centre the strip on the index returned by the drag.
            assertStyleAtStripMiddle(screen, grid, chosen);
        }
    }

    /** The editor opened on an 800x600 grey photo with the words typed. */
    private TextEditorActivity typed(String words) throws Exception {
        // Each call opens a new 800x600 grey photo and a new editor, so a test can run several
        // editing sessions one after another.
        Bitmap grey = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);
        TextEditorActivity activity = Robolectric.setupActivity(TextEditorActivity.class);
        draw(activity.editorView);
        findEditText(activity.getWindow().getDecorView()).append(words);
        draw(activity.editorView);
        return activity;
    }

    /** A finger on the item of the style list. */
    private static void tapItem(TextEditorActivity activity, int id) {
        // The bottom list is searched by item id; if no child matches, nothing is touched and the
        // test fails only at a later check.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.horizontal_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == id) {
                finger(list.getChildAt(i), 0.5f, 0.5f);
                return;
            }
        }
    }

    /** A finger on a grid's cell; the grid takes the click once the pressed state has shown. */
    private static void cell(View view) {
        finger(view, 0.5f, 0.5f);
        // The looper is advanced a second so the click posted after the pressed state runs before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Apply tapped (the last tap saves), and the text saved. */
    private static TextCookie applied(TextEditorActivity activity, int taps) throws Exception {
        // Every tap goes to the same Apply button; the caller picks the count, for example 2 when
        // a panel must be closed first.
        for (int i = 0; i < taps; i++) {
            finger(activity.findViewById(R.id.bottom_bar_apply_button), 0.5f, 0.5f);
        }
        waitFor(() -> activity.isFinishing());
        return (TextCookie) HistoryManager.getInstance().getOperations().lastElement().getData();
    }

    /**
     * Depth-first search in child order; it returns the first EditText found under the view, or
     * null if there is none.
     */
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
