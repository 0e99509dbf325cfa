/*
 * A banner entry that shows the banner2 drawable; a tap opens the like page through the banner's
 * context, which must be an Activity.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

/**
 * The second fixed banner: the app's like page.
 */
final class SecondBannerItem extends BannerItem {

	SecondBannerItem(BannerAdapter adapter) {
		super(adapter, R.drawable.banner2);
	}

	public final void onClick() {
		PSApplication.openLikePage((Activity) owner.banner.getContext());
	}
}
