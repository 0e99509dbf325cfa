/*
 * Sizes a ViewPager from the aspect ratio of the banner1 image so banner pages keep their
 * proportions. init reads that ratio once, and onMeasure combines it with the screen orientation
 * to work out any dimension the parent does not fix, then passes exact specs to ViewPager.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.ixlevia.photostudio.StyleableIds;
import com.ixlevia.photostudiofd.R;

public class BannerViewPager extends ViewPager {
	private DisplayMetrics displayMetrics;

	private float aspectRatio;
	private boolean enabled;

	public BannerViewPager(Context context) {
		super(context);
		init();
	}

	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray tArray = context.getTheme().obtainStyledAttributes(
				attrs, StyleableIds.attrsSingle, 0, 0);
		try {
			enabled = tArray.getInt(0, 0) == 0;
		} finally {
			tArray.recycle();
		}
		init();
	}

	private void init() {
		displayMetrics = getContext().getResources().getDisplayMetrics();
		BitmapDrawable bannerImage = (BitmapDrawable) getResources().getDrawable(R.drawable.banner1);
		if (bannerImage != null) {
			// Height divided by width, e.g. a 1080x540 bitmap gives 0.5.
			aspectRatio = (float) bannerImage.getBitmap().getHeight() / bannerImage.getBitmap().getWidth();
		} else {
			aspectRatio = 1.0f;
		}
	}

	private boolean isLandscape() {
		// Judged from the whole display, not from the space the parent offers.
		return displayMetrics.widthPixels > displayMetrics.heightPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;

		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// In landscape the width follows the height; with ratio 0.5 and 300 px of height it
			// becomes 600 px, then is capped under AT_MOST.
			width = Math.round(isLandscape() ? heightSize / aspectRatio : widthSize);
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// In portrait the height follows the width; 720 px at ratio 0.5 gives 360 px.
			height = Math.round(isLandscape() ? heightSize : widthSize * aspectRatio);
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		// Uses exact specs so that ViewPager measures itself and its pages to the computed size.
		int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
	}
}
