/*
 * Shows a horizontally paging banner with one indicator dot per banner item beneath it. init
 * inflates the layout, fills a BannerAdapter, wraps it in an InfinitePagerAdapter and jumps deep
 * into the page range so paging works both ways. A handler task advances a page every 10 seconds
 * while no drag is under way, and a page listener keeps the dots and the drag flag in step.
 * refresh removes the store item once pack 42 is installed.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.InfinitePagerAdapter;
import com.ixlevia.photostudiofd.R;

public class BannerView extends RelativeLayout {
	private static final String TAG = BannerView.class.getSimpleName();

	BannerViewPager viewPager;
	ViewGroup pointsContainer;
	InfinitePagerAdapter adapter;
	ItemProvider pointsSource;
	Handler handler;
	private Runnable autoAdvance;
	private BannerAdapter bannerSource;
	/**
	 * Set while a drag is under way and cleared only on idle, so the settling phase after release
	 * still blocks auto-advance.
	 */
	boolean userDragging;
	
	public BannerView(Context context) {
		super(context);
		init();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.banner_layout, this);
		viewPager = (BannerViewPager) findViewById(R.id.content_view);
		pointsContainer = (ViewGroup) findViewById(R.id.points_view);
		bannerSource = new BannerAdapter(this);

		if (!PackManager.getInstance().getPack(42).isInstalled()) {
			bannerSource.addStoreItem(PSApplication.useAlternativeBanner() ? R.drawable.banner3 : R.drawable.promo);
		}

		pointsSource = bannerSource;

		// Dots are made once here, all unchecked, and refresh later only removes the surplus one.
		for (int i = 0; i < pointsSource.getCount(); i++) {
			ImageView image = new ImageView(getContext());
			image.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			image.setImageDrawable(getResources().getDrawable(R.drawable.banner_point_unchecked));
			image.setPadding(2, 0, 2, 20);
			pointsContainer.addView(image);
		}

		handler = new Handler();
		// Advances one page every 10 seconds unless a drag is in progress. The task reposts itself
		// while the view is attached. It first runs after init returns, so the adapter is already set.
		autoAdvance = new Runnable() {
			@Override
			public void run() {
				if (!userDragging) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
				handler.postDelayed(this, 10000);
			}
		};
		handler.post(autoAdvance);

		adapter = new InfinitePagerAdapter(pointsSource);
		viewPager.setAdapter(adapter);
		// Start from a very large number so users don't notice the start
		viewPager.setCurrentItem(1073741823, false);

		// Registered after the initial jump, so that jump marks no dot; dots update from the first
		// later page change.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int j) {
			}

			@Override
			public void onPageSelected(int i) {
				final int count = pointsSource.getCount();
				// Pages map to items by remainder; with 3 items, the starting page 1073741823 maps
				// to 1073741823 % 3 = 0.
				final int selectedId = i % count;
				final Resources resources = getResources();
				final int checkedId = R.drawable.banner_point_checked;
				final int uncheckedId = R.drawable.banner_point_unchecked;

				for (int j = 0; j < pointsContainer.getChildCount(); j++) {
					ImageView v = (ImageView) pointsContainer.getChildAt(j);
					v.setImageDrawable(resources.getDrawable(j == selectedId ? checkedId : uncheckedId));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case BannerViewPager.SCROLL_STATE_IDLE:
						userDragging = false;
						break;
					case BannerViewPager.SCROLL_STATE_DRAGGING:
						userDragging = true;
						break;
				}
			}
		});
	}

	public final void refresh() {
		// Acts only once the pack is installed; init added the store item only when it was not.
		boolean needRefresh = PackManager.getInstance().getPack(42).isInstalled();
		if (needRefresh) {
			bannerSource.removeItem(PSApplication.useAlternativeBanner() ? R.drawable.banner3 : R.drawable.promo);
			int size = pointsContainer.getChildCount();
			// Drops the last dot when one is left over from the store item.
			if (size > pointsSource.getCount()) {
				pointsContainer.removeViewAt(size - 1);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before posting leaves a single pending copy, even though init already posted
		// one.
		handler.removeCallbacks(autoAdvance);
		handler.post(autoAdvance);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-reposting task so it does not keep advancing a detached pager.
		handler.removeCallbacks(autoAdvance);
		super.onDetachedFromWindow();
	}
}
