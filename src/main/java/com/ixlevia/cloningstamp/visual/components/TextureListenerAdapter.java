/*
 * Forwards color picks from the panel's color picker back to TexturePanel. A picked color goes to
 * the controller, is kept in savedPosition so showTextureEditor can restore it, and clears every
 * texture selection state before the views are redrawn, so a color and a texture are never shown
 * as chosen together.
 */
package com.ixlevia.cloningstamp.visual.components;

import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class TextureListenerAdapter implements ColorChangeListener {
    final TexturePanel panel;

    TextureListenerAdapter(TexturePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onColorChanged(int color) {
        panel.controllerListener.onTextureChanged(color);
        panel.savedPosition = color;
        panel.selectAdapterItem(-1);
        panel.setSelectedTextureId(-1);
        panel.clearLastClicked();
        panel.refreshViews();
    }
}
