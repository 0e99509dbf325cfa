/*
 * Lays out a Vector of Integer action ids as effect icons for a ViewPager. buildPages splits them
 * across horizontal pages, while showGrid puts them all in one page holding a GridView. Both size
 * a row from the screen width, less the arrow_left drawable, divided by the width of
 * effects_item_bg. Pages are built ahead of time, and instantiateItem only attaches a stored page,
 * filling icon previews from ActionSetManager in paged mode.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.utils.ActionSetManager;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class EffectsPagerAdapter extends PagerAdapter {
	/**
	 * In paged mode this is one more than the icons per page, so the row counter wraps at this
	 * value.
	 */
	private int columnsPerPage;
	private int itemWidth;
	private int itemHeight;
	private Vector items;
	private List pages;
	private Context context;
	/**
	 * True after buildPages and false after showGrid; only paged mode loads previews in
	 * instantiateItem.
	 */
	private boolean gridMode;
	
	private View.OnClickListener clickListener;
	
	private GridView gridView;

	/**
	 * Every icon is sized to the drawable of the unselected background, as in EffectsAdapter.
	 */
	public EffectsPagerAdapter(Context context, Vector items, View.OnClickListener clickListener) {
		this.context = context;
		this.items = items;
		this.clickListener = clickListener;
		this.pages = new ArrayList();
		this.itemWidth = ResourceUtils.getDrawableWidth(context.getResources(), R.drawable.effects_item_bg);
		this.itemHeight = ResourceUtils.getDrawableHeight(context.getResources(), R.drawable.effects_item_bg);
	}

	@Override
	public final Object instantiateItem(View container, int position) {	
		// The page must already exist, so buildPages or showGrid has to run before the pager asks
		// for pages.
		LinearLayout pageLayout = (LinearLayout) pages.get(position);

		if (gridMode) {
			int childCount = pageLayout.getChildCount();	
			if (childCount > 0) {
				ImageView currentView; 
				for (int i = 0; i < childCount; i++) {
					currentView = (ImageView)pageLayout.getChildAt(i);
					try {
						// Each icon's id is its action id; if the preview lookup fails, the error
						// is dropped and the icon keeps no bitmap.
						currentView.setImageBitmap(ActionSetManager.getInstance().getActionSet(currentView.getId()).getPreview());
						currentView.setScaleType(ImageView.ScaleType.CENTER);
					} catch (Exception e) {}
				}	
				if (pageLayout.getChildCount() < columnsPerPage - 1) {
					pageLayout.setGravity(Gravity.LEFT);
				}
			}
		}

		((ViewPager) container).addView(pageLayout, 0);

		return pageLayout;
	}

	@Override
	public final void restoreState(Parcelable bundle, ClassLoader classLoader) {
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public final Parcelable saveState() {
		return null;
	}

	@Override
	public final void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}

	@Override
	public final int getCount() {
		return pages.size();
	}

	@Override
	public final int getItemPosition(Object object) {
		// -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager drops and
		// re-creates every page.
		return -2;
	}

	public final void buildPages() {
		gridMode = true;

		if (items.size() > 0) {
			pages.clear();

			// With computeColumns() at 5, columnsPerPage is 6 and rows runs 1 to 5 for five icons
			// before a new page starts at 6. For 12 items, numPages is 12 / 5 + 1 = 3.
			columnsPerPage = computeColumns() + 1; 
			int numPages = items.size() / computeColumns() + 1;

			int pageNumber = 1;
			int rows = 1;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);

			LinearLayout pageLayout = new LinearLayout(context);
			pageLayout.setOrientation(LinearLayout.HORIZONTAL);
			pageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			pages.add(pageLayout);

			ImageView icon;

			for (Iterator<Integer> iter = items.iterator(); iter.hasNext();) {
				if (rows % columnsPerPage == 0) {
					pageLayout = new LinearLayout(context);
					pageLayout.setOrientation(LinearLayout.HORIZONTAL);
					pageLayout.setGravity(Gravity.CENTER_HORIZONTAL);

					pageNumber++;

					// Only the last page gets left padding, which centres a full row's width on
					// the screen.
					if (pageNumber == numPages) {
						pageLayout.setPadding(
								(context.getResources()
										.getDisplayMetrics().widthPixels - 
										(columnsPerPage - 1) * itemWidth) / 2, 0, 0, 0);
					}

					pages.add(pageLayout);

					rows = 1;
				}

				final Integer actionId = (Integer) iter.next();

				icon = new ImageView(context);
				icon.setLayoutParams(params);
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				icon.setOnClickListener(clickListener);
				icon.setId(actionId);
				icon.setAdjustViewBounds(true);
				if (context instanceof View.OnLongClickListener) {
					icon.setOnLongClickListener((View.OnLongClickListener) context);
				}

				// Action id 0 gets the selected background; every other id gets the plain one.
				if (actionId != 0) {
					icon.setBackgroundResource(R.drawable.effects_item_bg);				
				} else {
					icon.setBackgroundResource(R.drawable.effects_item_bg_selected);
				}

				rows++;
				
				// When all items fit on one page, the same padding centres that page's row.
				if (items.size() < columnsPerPage - 1) {
					pageLayout.setPadding(
							(context.getResources()
									.getDisplayMetrics().widthPixels - 
									(columnsPerPage - 1) * itemWidth) / 2, 0, 0, 0);
				}

				pageLayout.addView(icon);
			}
		}
	}

	public final void showGrid() {
		gridMode = false;
		
		if (items.size() > 0) {
			columnsPerPage = computeColumns();

			gridView = new GridView(context);
			gridView.setColumnWidth(itemWidth);			
			gridView.setNumColumns(columnsPerPage);
			gridView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth * columnsPerPage, ViewGroup.LayoutParams.FILL_PARENT));
			
			gridView.setAdapter(new EffectsAdapter(context, items, clickListener));
			
			LinearLayout pageLayout = new LinearLayout(context);
			pageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			pageLayout.addView(gridView);
			
			pages.clear();
			pages.add(pageLayout);
		}
	}		
	
	/**
	 * Integer division drops any partial icon. A 720 px display, a 40 px arrow and 68 px items
	 * give (720 - 40) / 68 = 10 columns.
	 */
	private int computeColumns() {
		return (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - ResourceUtils.getDrawableWidth(context.getResources(), R.drawable.arrow_left)) / itemWidth;
	}
}
