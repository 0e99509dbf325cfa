/*
 * Supplies the add-ons activity's pager with one AddOnsFragment page and one tab title view per
 * entry in the activity's tabTitles array. Every fragment the pager instantiates, whether new or
 * restored, is kept in a list, so getFragment can find the page for a position by the int under
 * "position" in its arguments. Each tab view is an inflated title label whose click jumps the
 * pager to its own page.
 */
package com.ixlevia.photostudio.visual;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.cliparts.visual.adapter.ClipartSwipeyTabs;
import com.ixlevia.cliparts.visual.adapter.TabsPagerProvider;
import com.ixlevia.picframes.visual.components.AddOnsFragment;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;
import java.util.List;

final class AddOnsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements
		TabsPagerProvider {

	final AddOnsSwipeyTabsActivity activity;
	private final Context context;

	public AddOnsPagerAdapter(final AddOnsSwipeyTabsActivity activity, final Context context, android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final Fragment getItem(int position) {
		return AddOnsFragment.newInstance(position);
	}

	/**
	 * The page fragments the pager holds, made or restored by the fragment manager.
	 */
	final List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
		// this page, so recording fragments here also catches restored ones. The contains check
		// keeps a page from being listed twice when it is instantiated again.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (!fragments.contains(fragment)) {
			fragments.add(fragment);
		}
		return fragment;
	}

	/**
	 * The fragment shown at position, or null when the pager has not made it.
	 */
	final Fragment getFragment(int position) {
		for (Fragment fragment : fragments) {
			// Fragments without arguments are skipped. Bundle.getInt returns 0 for a missing key,
			// so a fragment that lacks "position" matches position 0.
			if (fragment.getArguments() != null && fragment.getArguments().getInt("position") == position) {
				return fragment;
			}
		}
		return null;
	}

	@Override
	public final TextView getTabView(final int position, final ClipartSwipeyTabs tabs) {
		// The view is inflated against tabs for its layout params, but attachToRoot is false, so
		// the caller adds it to the strip.
		TextView textView = (TextView) LayoutInflater
				.from(context)
				.inflate(
						R.layout.cliparts_swipey_tab_indicator,
						tabs, false);
		textView.setText(activity.tabTitles[position]);
		textView.setTextSize(20);
		textView.setOnClickListener(new AddOnsPagerAdapter$1(this, position));
		return textView;
	}

	@Override
	public final int getCount() {
		// getTabView indexes the same array, so valid positions run from 0 to tabTitles.length -
		// 1.
		return activity.tabTitles.length;
	}
}
