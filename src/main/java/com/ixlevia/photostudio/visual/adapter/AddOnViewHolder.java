/*
 * Holds one row's image view and add-on view, stored as the row's tag.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.widget.ImageView;

import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;

final class AddOnViewHolder {
    ImageView image;
    CustomAddOnElementView addOnView;
}
