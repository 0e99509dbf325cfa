package com.ixlevia.photostudio.collage.views;

import android.view.View;

/**
 * Told when a photo of the collage is selected or clicked.
 */
public interface OnImageSelectedListener {
    void onImageSelected(View view);

    void onClick(View view);
}
