package com.ixlevia.photostudio.visual;

import static com.ixlevia.photostudio.visual.EditorTestSupport.openGradientPhoto;
import static com.ixlevia.photostudio.visual.EditorTestSupport.slider;
import static org.junit.Assert.assertEquals;

import com.ixlevia.photostudiofd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editors' sliders open at the value they control. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void paintOpacityBarOpensAtTheBrushAlpha() throws Exception {
        openGradientPhoto(folder.getRoot());
        EditorPaintActivity paint = Robolectric.setupActivity(EditorPaintActivity.class);
        // the bar's value v stands for the alpha 2.55 * (v + 50): the right end is 254
        assertEquals(50, slider(paint.findViewById(R.id.configuration_component_layout)).getProgress());
        assertEquals(254, paint.drawView.getBrushAlpha());
    }
}
