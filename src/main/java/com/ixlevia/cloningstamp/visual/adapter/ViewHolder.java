/*
 * Holds a row's thumbnail ImageView so recycled rows skip findViewById.
 */
package com.ixlevia.cloningstamp.visual.adapter;

import android.widget.ImageView;

/**
 * ViewHolder class
 */

final class ViewHolder {
    ImageView imageView;
}
