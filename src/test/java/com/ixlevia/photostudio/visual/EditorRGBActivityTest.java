/*
 * Tests the RGB editor's channel sliders on a flat (100,100,100) photo. The first test raises
 * channel one by 40 and checks that the applied centre pixel becomes (140,100,100), that the
 * record has type 2 with data {40,0,0}, and that the activity finishes. The second test uses slide
 * to move one bar at a time and wait for the exact preview colour. It checks that setting every
 * channel back to zero records nothing, and that a channel set back to zero is stored as 0 next to
 * a channel that is not zero.
 */
package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static com.ixlevia.photostudio.visual.EditorTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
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
public class EditorRGBActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void redSliderRaisesRedOnly() throws Exception {
        Bitmap grey = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);

        final EditorRGBActivity activity = Robolectric.setupActivity(EditorRGBActivity.class);
        // Clicking change_color_1 selects the channel that the shared slider controls; the
        // assertions below show it is red.
        activity.onClick(activity.findViewById(R.id.change_color_1));
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(40);
        // The bar's new progress reaches the activity only through this direct call.
        activity.onScrollBarChanged(bar);
        // Waits until the compare view is enabled, so a processed preview exists before Apply.
        waitFor(() -> activity.photoView.isCompareEnabled());
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));

        int pixel = PSApplication.getState().getBitmap().getPixel(40, 30);
        // Red goes from 100 to 140 (100 + 40), while green and blue stay at 100.
        assertEquals(140, Color.red(pixel));
        assertEquals(100, Color.green(pixel));
        assertEquals(100, Color.blue(pixel));
        ActionOperation op = HistoryManager.getInstance().getOperations().lastElement();
        assertEquals(2, op.getType());
        // The data holds one value per channel, in button order 1, 2, 3.
        assertArrayEquals(new int[] { 40, 0, 0 }, (int[]) op.getData());
        assertTrue(activity.isFinishing());
    }

    /** Lets the bar of the channel go at the value and waits until the preview's centre has the colour. */
    private static void slide(final EditorRGBActivity activity, int channelViewId, int value, final int colour) throws Exception {
        activity.onClick(activity.findViewById(channelViewId));
        CustomScrollBar bar = slider(activity.findViewById(R.id.configuration_component_layout));
        bar.setProgress(value);
        activity.onScrollBarChanged(bar);
        // The equality is exact, so the wait ends only once the preview's centre has exactly the
        // expected colour.
        waitFor(() -> activity.photoView.getResultBitmap().getPixel(40, 30) == colour);
    }

    @Test
    public void channelBackAtZeroRecordsZeroAndAllChannelsAtZeroRecordNothing() throws Exception {
        Bitmap grey = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        openPhoto(folder.getRoot(), grey);

        EditorRGBActivity activity = Robolectric.setupActivity(EditorRGBActivity.class);
        slide(activity, R.id.change_color_1, 40, Color.rgb(140, 100, 100));
        // Channel one goes back to 0, so every channel is at zero when Apply is clicked.
        slide(activity, R.id.change_color_1, 0, Color.rgb(100, 100, 100));
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // With every channel at zero, no operation is added to history.
        assertEquals(0, HistoryManager.getInstance().getCount());

        // A fresh activity for the second case; history is still empty from the first.
        activity = Robolectric.setupActivity(EditorRGBActivity.class);
        slide(activity, R.id.change_color_1, 40, Color.rgb(140, 100, 100));
        slide(activity, R.id.change_color_2, 20, Color.rgb(140, 120, 100));
        // Channel one goes back to 0 while channel two stays at 20, so the centre must read
        // (100,120,100).
        slide(activity, R.id.change_color_1, 0, Color.rgb(100, 120, 100));
        activity.onClick(activity.findViewById(R.id.bottom_bar_apply_button));
        // The zero for channel one is still stored, beside the 20 for channel two.
        assertArrayEquals(new int[] { 0, 20, 0 }, (int[]) HistoryManager.getInstance().getOperations().lastElement().getData());
    }
}
