/*
 * Holds a layer row's preview and name views, kept in the row's tag.
 */
package com.ixlevia.photostudio.collage.adapter;

import android.widget.TextView;

import com.ixlevia.photostudio.visual.components.CustomElementView;

final class LayerViewHolder {
	CustomElementView preview;
	TextView nameView;
}
