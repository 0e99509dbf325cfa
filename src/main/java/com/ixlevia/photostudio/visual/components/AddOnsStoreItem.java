/*
 * A banner entry whose click opens the add-ons store activity from the banner view's context,
 * passing extras for pack type 200 and the travel frames category index.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Intent;

import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;

final class AddOnsStoreItem extends BannerItem {

	final BannerAdapter adapter;

	AddOnsStoreItem(BannerAdapter bannerAdapter, int resId) {
		super(bannerAdapter, resId);
		adapter = bannerAdapter;
	}

	public final void onClick() {
		Intent i = new Intent(adapter.banner.getContext(), AddOnsSwipeyTabsActivity.class);
		i.putExtra("packtype", 200);
		i.putExtra("CATEGORY_POSITION", PackManager.getTravelFramesIndex());
		adapter.banner.getContext().startActivity(i);
	}
}
