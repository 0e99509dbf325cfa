/*
 * Callbacks for a picked layer and for the panel closing.
 */
package com.ixlevia.photostudio.collage.components;

import com.ixlevia.photostudio.collage.data.LayerInfo;

public interface LayersListener {
  void onLayerSelected(LayerInfo layer);

  void onLayersHidden();
}
