package com.larvalabs.svgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpSvgECheckTest {
    @Test
    public void parses() throws Exception {
        String doc = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='50' viewBox='0 0 200 100'>"
                + "<g fill='#00ff00'><rect x='0' y='0' width='100' height='100'/></g>"
                + "<path d='M100 0 h100 v100 h-100 z' style='fill:#0000ff'/></svg>";
        SVG svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(doc.getBytes("UTF-8")));
        assertEquals(100, svg.getPicture().getWidth());
        Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawPicture(svg.getPicture(), new RectF(0, 0, 100, 50));
        assertEquals(Color.GREEN, b.getPixel(20, 20));
        assertEquals(Color.BLUE, b.getPixel(80, 20));
        svg.setFillColor(Color.RED);
        b.eraseColor(0);
        new Canvas(b).drawPicture(svg.getPicture(), new RectF(0, 0, 100, 50));
        assertEquals(Color.RED, b.getPixel(80, 20));
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("sticker0", "raw", RuntimeEnvironment.getApplication().getPackageName());
        SVG s0 = SVGParser.getSVGFromResource(RuntimeEnvironment.getApplication().getResources(), id);
        System.out.println("sticker0 size " + s0.getPicture().getWidth() + "x" + s0.getPicture().getHeight());
        assertTrue(s0.getPicture().getWidth() > 1);
    }
}
