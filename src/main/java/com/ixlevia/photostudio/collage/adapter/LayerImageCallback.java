package com.ixlevia.photostudio.collage.adapter;

/**
 * Sets the preview's rotation to the orientation stored for the URI, or 0 if none was stored.
 */
final class LayerImageCallback implements com.nostra13.universalimageloader.core.d.a {
	final LayersAdapter adapter;
	LayerViewHolder holder;
	
	public LayerImageCallback(LayersAdapter adapter, LayerViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final void a(String imageUri) {
        Integer thumbnailValue = (Integer) adapter.thumbnailValues.get(imageUri);
        holder.preview.setAngle((float) (thumbnailValue == null ? 0 : thumbnailValue));
	}
}
