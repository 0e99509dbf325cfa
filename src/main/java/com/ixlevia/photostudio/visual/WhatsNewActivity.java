/*
 * Shows the what's-new screen: a banner sized to the screen width and capped at a fifth of the
 * screen height, plus the app name, a version label and a heading from resources. Every finish
 * reports RESULT_OK to the caller.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudiofd.R;

public class WhatsNewActivity extends Activity implements View.OnClickListener {
	protected int[] screenSize;
	
	@Override
	public void finish() {
		// Setting the result here covers both the OK button and the back key, since Activity's
		// default back handling calls finish.
		setResult(Activity.RESULT_OK);
		super.finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        	case R.id.button_ok:
        		finish();
        		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whats_new_activity);
		
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Width and height in pixels of the default display, used only to size the banner.
		screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
		ImageView bannerView = (ImageView) findViewById(R.id.banner_view);
		int bannerHeight = 0;
		int bannerWidth = 0;
		float aspectRatio = 0;
		int layoutBannerHeight = 0;
		
		// On tablets the size is always measured from the landscape drawable, while the drawable
		// shown depends on orientation. Phones measure and show about_color_background.
		if (PSApplication.isTablet()) {
			bannerHeight = BitmapLoader.getBitmap(getResources(), R.drawable.about_color_landscape_background).getHeight();
			bannerWidth = BitmapLoader.getBitmap(getResources(), R.drawable.about_color_landscape_background).getWidth(); 
			if (PSApplication.isLandscape()) {
				bannerView.setImageBitmap(BitmapLoader.getBitmap(getResources(), R.drawable.about_color_landscape_background));
			} else {
				bannerView.setImageBitmap(BitmapLoader.getBitmap(getResources(), R.drawable.about_color_background));
			}
		} else {
			bannerHeight = BitmapLoader.getBitmap(getResources(), R.drawable.about_color_background).getHeight();
			bannerWidth = BitmapLoader.getBitmap(getResources(), R.drawable.about_color_background).getWidth();
			bannerView.setImageBitmap(BitmapLoader.getBitmap(getResources(), R.drawable.about_color_background));
		}

		aspectRatio = (float)bannerWidth / (float)bannerHeight;
		// This is the height that keeps the banner's aspect ratio at full screen width. For
		// example, an 800 × 400 banner on a 1080-wide screen gives a ratio of 2.0 and a height of
		// 540.
		layoutBannerHeight = (int)((float)screenSize[0] / aspectRatio);
		
		
		// Caps the height at a fifth of the screen height using integer division. With a 1920-high
		// screen the cap is 384, so the 540 above becomes 384.
		if (layoutBannerHeight <= screenSize[1] / 5) { 
			layoutBannerHeight = (int) layoutBannerHeight;
		} else {
			layoutBannerHeight = (int) (screenSize[1] / 5);
		}
	    // The banner spans the full screen width at the computed height.
	    bannerView.setLayoutParams(new RelativeLayout.LayoutParams(screenSize[0], layoutBannerHeight));
		
		PSApplication.setupActivity(this);
		
		((TextView) findViewById(R.id.name)).setText("Photo Studio");
		((TextView) findViewById(R.id.version)).setText("v.1.9.0.2");
		
		((TextView) findViewById(R.id.whats_new_text)).setText(getResources().getString(R.string.whats_new) + ":");
		
	}
}
