/*
 * Holds the banner's entries, starting with the two fixed banner items, and lets store items be
 * added and removed by image resource. getView builds a fresh full-size image view for a position
 * and wires its click to that entry's onClick.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Supplies the item views shown by a {@link BannerView}.
 *
 */
final class BannerAdapter implements ItemProvider {

	final BannerView banner;
	private List items;

	public BannerAdapter(BannerView bannerView) {
		banner = bannerView;
		items = new ArrayList();
		FirstBannerItem firstItem = new FirstBannerItem(this);
		items.add(firstItem);
		SecondBannerItem secondItem = new SecondBannerItem(this);
		items.add(secondItem);
	}

	public final int getCount() {
		return items.size();
	}

	public final void addStoreItem(int resId) {
		items.add(new AddOnsStoreItem(this, resId));
	}

	/**
	 * Removes every entry with that image resource, the fixed items included if they share it.
	 */
	public final void removeItem(int resId) {
		for (Iterator<BannerItem> it = ((List<BannerItem>) items).iterator(); it.hasNext();)
			if (it.next().imageRes == resId) {
				it.remove();
			}
	}

	@Override
	public final View getView(int position) {
		ImageView iv = null;
		try {
			final BannerItem item = (BannerItem) items.get(position);
			iv = new ImageView(banner.getContext());
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setImageResource(item.imageRes);

			iv.setScaleType(ImageView.ScaleType.FIT_START);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					item.onClick();
				}
			});
		} catch (Throwable t) {
			// Any failure, such as a position out of range, yields null instead of a view.
			iv = null;
		}

		return iv;
	}
}
