package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * A shape template of the shapes editor: one or more SVG layers (raw resources named
 * collage_template_&lt;id&gt;_&lt;layer&gt;), each drawn with its alpha (percent). Basic templates have a
 * single opaque layer. The rendered preview is kept once made.
 */
public class CollageTemplate implements AdapterItem {
    private final int id;
    private final int type;
    private final int[] alphas;
    private Bitmap preview;

    public CollageTemplate(int id) {
        this(id, 0, new int[] { 100 });
    }

    public CollageTemplate(int id, int type, int[] alphas) {
        this.id = id;
        this.type = type;
        this.alphas = alphas;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getLayerCount() {
        return alphas.length;
    }

    public int getAlpha(int layer) {
        return alphas[layer];
    }

    public int getResourceId(int layer) {
        PSApplication app = PSApplication.getInstance();
        return app.getResources().getIdentifier("collage_template_" + id + "_" + layer, "raw", app.getPackageName());
    }

    public boolean isCached() {
        return preview != null && !preview.isRecycled();
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }
}
