/*
 * Pager adapter that gives each category in the activity's categories array one page and one tab.
 * Both the page fragment and a tab click map a position to a fragment index through
 * ClipartFragmentFactory.create, shifting it down by tabOffset when hasOffset is set. A tab click
 * also writes the activity's shared state (secondFragment, hasFragmentChanged) and swaps the
 * fragment shown in the second container before calling updateCurrentFragment.
 */
package com.ixlevia.cliparts.visual;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ixlevia.cliparts.fragments.ClipartFragmentFactory;
import com.ixlevia.cliparts.visual.adapter.ClipartSwipeyTabs;
import com.ixlevia.cliparts.visual.adapter.TabsPagerProvider;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

final class ClipartTabsAdapter extends FragmentPagerAdapter implements TabsPagerProvider {
    final ClipartSwipeyTabsActivity activity;
	private final Context context;
	
	/**
	 * Fixed when the adapter is built: 0 in landscape, 1 otherwise; it only applies when hasOffset
	 * is true. Example: portrait, hasOffset, position 3 gives fragment index 2.
	 */
	private int tabOffset = PSApplication.isLandscape() ? 0 : 1;
	private boolean hasOffset;

	public ClipartTabsAdapter(ClipartSwipeyTabsActivity activity, 
			Context context, 
			FragmentManager fm,
			boolean hasOffset) {
		super(fm);
		this.activity = activity;
		this.context = context;
		this.hasOffset = hasOffset;		
	}

	@Override
	public final Fragment getItem(int position) {
		int value = position;
    	
    	// outside landscape the tab positions are shifted by one
    	if (hasOffset) {
    		value = value - tabOffset;
    	}
    	
    	return ClipartFragmentFactory.create(value);
	}

	@Override
	public final int getCount() {
		// The page count is the category count, and getTabView indexes categories with the same
		// position, so positions stay below its length.
		return activity.categories.length;
	}

	@Override
	public final TextView getTabView(int position, ClipartSwipeyTabs tabs) {
		TextView tab = (TextView) LayoutInflater.from(
        		context).inflate(R.layout.cliparts_swipey_tab_indicator, tabs, false);
		
    	tab.setText(activity.categories[position]);
    	tab.setTextSize(20.0f);
    	tab.setOnClickListener(new OnClickListener() {
    		
    		// Captures this tab's position when the tab is built, so the click uses the tab's own
    		// index.
    		int id = position;    	 
    		
    		@Override
			public void onClick(View v) {
    			int value = id;
    	    	
    	    	if (hasOffset == true) {
    	    		value = value - tabOffset;
    	    	}
    	    	    	    	
    			// The factory result is cast to ClipartFragment, so the index must map to that
    			// type or the click throws ClassCastException.
    			ClipartFragment fragment = (ClipartFragment) 
	    			ClipartFragmentFactory.create(value);
    			
    			activity.hasFragmentChanged = true;
    	    	
    	    	// update fragment if needed
    	    	if (activity.secondFragment != fragment) {    	    	
    	    		activity.secondFragment = fragment;
    	    		activity.fragmentManager.beginTransaction().replace(R.id.cliparts_fragment_second, fragment, null).commit();
    	    	}
    	    	
    	    	// Receives the shifted index, the same value passed to the factory, not the raw
    	    	// tab position.
    	    	activity.updateCurrentFragment(value);
			}
    	});
		
		return tab;
	}
}
