/*
 * Callbacks for the two zoom actions, one to zoom in and one out.
 */
package com.ixlevia.photostudio.visual.components;

public interface ZoomButtonListener {
    public void onZoomIn();
    public void onZoomOut();
}
