package com.ixlevia.cliparts.visual.adapter;

import com.ixlevia.photostudio.visual.components.CustomElementView;

/**
 * Хранит view ячейки сетки
 */
final class ViewHolder {
	/**
	 * Kept in the cell's tag so recycled cells skip findViewById.
	 */
	CustomElementView view;
}
