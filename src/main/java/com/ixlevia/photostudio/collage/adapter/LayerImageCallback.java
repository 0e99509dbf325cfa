/*
 * Rotates a layer row's preview, once the image loader finishes, by the value LayersAdapter cached
 * for that image URI, or by zero when none is cached; the holder belongs to the row, so a recycled
 * row gets the rotation.
 */
package com.ixlevia.photostudio.collage.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

final class LayerImageCallback extends SimpleImageLoadingListener {
	final LayersAdapter adapter;
	LayerViewHolder holder;
	
	public LayerImageCallback(LayersAdapter adapter, LayerViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Integer thumbnailValue = (Integer) adapter.thumbnailValues.get(imageUri);
        holder.preview.setRotation((float) (thumbnailValue == null ? 0 : thumbnailValue));
	}
}
