package com.ixlevia.photostudio.visual.components;

import android.content.Intent;
import android.net.Uri;

import com.ixlevia.photostudiofd.R;

/**
 * The first fixed banner: the camera promo, opening its market page like the start screen's
 * banner button.
 */
final class FirstBannerItem extends BannerItem {

	FirstBannerItem(BannerAdapter adapter) {
		super(adapter, R.drawable.banner1);
	}

	public final void onClick() {
		owner.banner.getContext().startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cameraplus")));
	}
}
