/*
 * Callbacks that TexturePanel sends to its host activity; the panel's constructor throws unless
 * the activity implements them.
 */
package com.ixlevia.cloningstamp.visual.components;

public interface TextureControllerListener {
    void onTextureSelected(int textureId);

    void onTextureChanged(int backgroundColor);

    void onBrowseRequested();

    void onTextureShown();

    void onTextureHidden();
}
