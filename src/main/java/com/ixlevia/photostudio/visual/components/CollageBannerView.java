/*
 * Sizes a layout to the promo collage image's aspect ratio at the offered width, then uses that
 * image as its background.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public class CollageBannerView extends LinearLayout {
    private BitmapFactory.Options decodeOptions;

    public CollageBannerView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup();
    }

    public CollageBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public CollageBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CollageBannerView(Context context) {
        super(context);
        setup();
    }

	private void setup() {        
        decodeOptions = new BitmapFactory.Options();
        // A bounds-only decode reads the image's pixel size into outWidth and outHeight without
        // loading the bitmap.
        decodeOptions.inJustDecodeBounds = true;        
        BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.collage_bg_promo, decodeOptions);        
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// Example: a 600x200 image offered 900 pixels gives a scale of 1.5 and a height of 300. A
		// zero width gives a zero height.
		float scale = (float) width / decodeOptions.outWidth;
		width = (int) (scale * decodeOptions.outWidth);
		int height = (int) (scale * decodeOptions.outHeight);
		
		// The size is recomputed on each measure pass, and the background resource is applied
		// again each time.
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		setBackgroundResource(R.drawable.collage_bg_promo);
	}

}
