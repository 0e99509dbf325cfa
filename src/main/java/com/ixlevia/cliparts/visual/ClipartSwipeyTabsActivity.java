/*
 * Shows the clipart categories either as swipeable tabs backed by a ViewPager or, when no sticker
 * pack is ready or there is only one category title, as a single clipart fragment in a frame. Page
 * events go to the tab strip and, on tablets, to a side category list that follows the current
 * page. Clicks are split by view type: one opens the add-ons screen, one jumps to a category, and
 * any other view is a clipart pick whose handling depends on the "command" extra of the launching
 * intent. The shared selectedId decides whether the overridden finish() returns a result. While
 * downloads are enabled, a receiver is registered in onCreate, calls setupTabs(false) through
 * access$400 when a pack arrives, and is unregistered in onDestroy.
 */
package com.ixlevia.cliparts.visual;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.cliparts.fragments.ClipartFragmentFactory;
import com.ixlevia.cliparts.state.ClipartSelection;
import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.cliparts.utils.CustomViewPager;
import com.ixlevia.cliparts.visual.adapter.CategoryListAdapter;
import com.ixlevia.cliparts.visual.adapter.ClipartSwipeyTabs;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudiofd.R;

/**
 * Activity that shows the clipart categories as swipeable tabs in a ViewPager.
 */
public class ClipartSwipeyTabsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Category titles, filled by setupTabs; the adapter is told whether the first title equals the
	 * "categories" string resource.
	 */
	String[] categories;

	CustomViewPager viewPager;
	private ClipartSwipeyTabs swipeyTabs;
	private ClipartTabsAdapter pagerAdapter;
	private ListView categoryList;
	private CategoryListAdapter categoryAdapter;

	private final int offscreenPageLimit = 2;

	private final int maxTabCount = 20;

	/**
	 * A value of -1 means nothing was picked; finish() only returns an "id" result when this is 0
	 * or more.
	 */
	private int selectedId = -1;

	private ClipartSwipeyTabsReceiver downloadReceiver;

	/** The fragment of the second pane (two-pane tab taps replace it). */
	ClipartFragment secondFragment;
	boolean hasFragmentChanged;
	FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliparts_swipey_main);

		// The last sticker id is preloaded, so a plain finish() without a reset still returns it
		// as the result.
		selectedId = PSApplication.getInstance().getSettings()
				.getInt("LAST_STICKER_ID");
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		swipeyTabs = (ClipartSwipeyTabs) findViewById(R.id.swipeytabs);


		if (PSApplication.isDownloadEnabled()) {
			// register the download receiver
			downloadReceiver = new ClipartSwipeyTabsReceiver(this, (byte) 0);
			// Registered on the application context rather than the activity, so onDestroy must
			// unregister it on that same context.
			PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadServiceClient.stickersDir));
		}

		PSApplication.getInstance();
		PSApplication.setCurrentActivity(this);
		fragmentManager = getSupportFragmentManager();

		// For example, a single category title gives true, so no tabs are built and only one
		// fragment is shown.
		boolean openMainWindow = PackManager.areNoStickersReady() || (ClipartManager.getCategoryTitles(getResources()).length == 1);

		if (!openMainWindow){
			setupTabs(true);
		} else {
			// On recreation the fragment manager restores the fragment itself, and adding it again
			// here would stack a duplicate.
			if (savedInstanceState == null) {
				// During initial setup, add the first clipart fragment.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.frameLayout, ClipartFragmentFactory.create(0), ClipartFragmentFactory.class.getSimpleName());
				ft.commit();
			}

		}

	}

	/**
	 * With reset true the pager always gets the new adapter; with reset false (the download path)
	 * the existing adapter is only notified, unless the pager has none yet.
	 */
	private void setupTabs(boolean reset) {
		categories = ClipartManager.getCategoryTitles(getResources());
		pagerAdapter = new ClipartTabsAdapter(this, this,
				getSupportFragmentManager(), (getResources().getString(R.string.categories).equals(categories[0])));

		swipeyTabs.setAdapter(pagerAdapter);
		if (reset || viewPager.getAdapter() == null) {
			viewPager.setAdapter(pagerAdapter);
		} else {
			viewPager.getAdapter().notifyDataSetChanged();
		}

		// Bind ViewPager and Tabs
		viewPager.setOnPageChangeListener(this);

		// On tablets the category list takes a third of the screen width, e.g. 1200 px wide gives
		// a 400 px list.
		if (PSApplication.isTablet() && !PackManager.areNoStickersReady()) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			categoryList = (ListView) findViewById(R.id.cliparts_category_list);
			categoryList.setVisibility(View.VISIBLE);
			RelativeLayout separatorLayout = (RelativeLayout) findViewById(R.id.separator_layout);
			separatorLayout.setVisibility(View.VISIBLE);
			RelativeLayout tabsHolder = (RelativeLayout) findViewById(R.id.swipey_tabs_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels / 3, RelativeLayout.LayoutParams.FILL_PARENT);
			categoryList.setLayoutParams(params);
			categoryAdapter = new CategoryListAdapter(this, tabsHolder);
			categoryList.setAdapter(categoryAdapter);
		}

		// The last tab is restored from settings; with one category it is forced to 0 first, so
		// the stored index can't point past the only page.
		if (!PackManager.areNoStickersReady()) {
			SettingsStore store = new SettingsStore(this);
			if (categories.length == 1) {
				store.putLong("CLIPART_LAST_TAB_ID", 0L);
			}
			viewPager.setCurrentItem(store.getInt("CLIPART_LAST_TAB_ID"));
			swipeyTabs.onPageSelected(store.getInt("CLIPART_LAST_TAB_ID"));
		}

		// categoryList is only non-null once the tablet branch above has run.
		if (categoryList != null){
			SettingsStore store = new SettingsStore(this);
			categoryList.setSelection(store.getInt("CLIPART_LAST_TAB_ID"));
		}
	}

	/**
	 * Keep the tabs and the category list in sync with the ViewPager.
	 */
	@Override
	public final void onPageSelected(int position) {
		swipeyTabs.onPageSelected(position);
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
		swipeyTabs.onPageScrolled(position, offset, offsetPixels);
		// During a drag, position is the page at the left edge, so the list highlight can change
		// before the scroll settles.
		if (categoryList != null) {
			categoryAdapter.setSelectedPosition(position);
			categoryAdapter.notifyDataSetChanged();
			categoryList.setSelection(position);
			categoryList.invalidate();
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		swipeyTabs.onPageScrollStateChanged(state);
	}

	@Override
	public void onClick(View v) {
		// The order of checks matters: RelativeLayout is tested before TextView, and every other
		// view is treated as a clipart whose view id is the clipart id.
		if (v instanceof RelativeLayout) {
			Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
			intent.putExtra("packtype", 100);
			startActivity(intent);
			// Reset so the overridden finish() sets no result when leaving for the add-ons screen.
			selectedId = -1;
			finish();

		} else if (v instanceof TextView) {
			// For TextView tabs the view id is used as the category index and the page index.
			ClipartSelection.getInstance().setCategory(v.getId());
			viewPager.setCurrentItem(v.getId(), false);
			if (categoryList != null){
				categoryAdapter.setSelectedPosition(v.getId());
				categoryAdapter.notifyDataSetChanged();
			}
		} else {
			boolean getresult = false;
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null
					&& intent.getExtras().containsKey("command")) {
				// Command 42 returns the picked id to the caller right away.
				if (intent.getExtras().getInt("command") == 42) {
					getresult = true;
				}
			}
			if (getresult) {
				selectedId = v.getId();
				if (selectedId >= 0) {
					Intent intentresult = new Intent();
					intentresult.putExtra("id", Integer.valueOf(selectedId));
					setResult(RESULT_OK, intentresult);
				}
				// super.finish() skips the override, since the result was already set above, or
				// deliberately left unset for a negative id.
				super.finish();
			} else {
				getresult = false;
				intent = getIntent();
				if (intent != null && intent.getExtras() != null
						&& intent.getExtras().containsKey("command")) {
					// With command 41, finish() adds the id result itself when selectedId is 0 or
					// more.
					if (intent.getExtras().getInt("command") == 41) {
						getresult = true;
					}
				}
				if (getresult) {
					selectedId = v.getId();
					finish();
				} else {
					// With no recognised command, the pick opens ClipartsActivity with the id, and
					// selectedId is reset so this activity returns no result.
					selectedId = v.getId();
					Intent intent2 = new Intent(this,
							ClipartsActivity.class);
					intent2.putExtra("id", Integer.valueOf(selectedId));
					startActivity(intent2);
					selectedId = -1;
					finish();

				}

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returning from another activity, not only on first
		// launch.
		Toast.makeText(getApplicationContext(),
				HistoryManager.getOperationName(400 / 16),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		selectedId = -1;
		// The first back press returns to tab 0; only a press while already on tab 0 leaves the
		// activity.
		if (swipeyTabs.getCurrentPosition() != 0) {
			viewPager.setCurrentItem(0);
			swipeyTabs.onPageSelected(0);
		} else {
			PSApplication.getInstance().getSettings()
					.putString("CLIPART_LAST_TAB_ID", String.valueOf(1));
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		if (selectedId >= 0) {
			Intent intent = new Intent();
			intent.putExtra("id", Integer.valueOf(selectedId));
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	/**
	 * The second pane now shows the category: the selection and the category list follow it.
	 */
	final void updateCurrentFragment(int category) {
		ClipartSelection.getInstance().setCategory(category);
		if (categoryList != null) {
			categoryAdapter.setSelectedPosition(category);
			categoryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called by the download receiver when a sticker pack arrived: the tabs are built again.
	 */
	static void access$400(ClipartSwipeyTabsActivity activity) {
		activity.setupTabs(false);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared category selection written by tab clicks and updateCurrentFragment.
		ClipartSelection.getInstance().clear();
		if (downloadReceiver != null) {
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		super.onDestroy();


	}

}
