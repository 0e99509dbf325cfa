/*
 * Sizes a promo banner to the available width while keeping the promo drawable's aspect ratio.
 * Construction reads only the drawable's pixel dimensions, and onMeasure scales them. On tablets
 * that are not large, the size and background go to the parent layout, which must be a
 * LinearLayout, or the parent is hidden in vertical list mode; on other devices the view itself
 * takes the promo background.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public class ShapesBannerView extends LinearLayout {
	private BitmapFactory.Options opt;
	private int width, height;
	private LinearLayout.LayoutParams bannerParams;
	
	public ShapesBannerView(Context context) {
		super(context);
		initBanner();
	}

	public ShapesBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBanner();
	}
	
	public ShapesBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBanner();
	}

	public ShapesBannerView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initBanner();
	}
	
	private void initBanner() {
		// width and height are still zero here; onMeasure fills in the params before they are
		// applied.
		bannerParams = new LinearLayout.LayoutParams(width, height);
		opt = new BitmapFactory.Options();
		// Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating the
		// bitmap.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.promo, opt);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {				
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int minimumWidth = MeasureSpec.getSize(widthMeasureSpec);
	    // Scales the drawable to the spec width: a 1080x270 image in a 720 px spec gives ratio
	    // 2/3, so 720x180.
	    final float ratio = (float) minimumWidth / opt.outWidth;
		width = (int) (opt.outWidth * ratio);
		height = (int) (opt.outHeight * ratio);
		final int measuredWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        final int measuredHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        
		if (PSApplication.isTablet() && !PSApplication.isLargeTablet()) {
			bannerParams.width = width;
			bannerParams.height = height;
			LinearLayout parent = (LinearLayout) getParent();
			parent.setBackgroundResource(R.drawable.promo);
			if (PSApplication.isVerticalListMode()) {
				parent.setVisibility(View.GONE);
			} else {
				parent.setLayoutParams(bannerParams);
			}
        } else {
            setMeasuredDimension(measuredWidth, measuredHeight);
        	setBackgroundResource(R.drawable.promo);
        }
	}
}
