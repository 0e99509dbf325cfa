package com.ixlevia.photostudio.visual;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.ixlevia.cliparts.visual.adapter.ClipartSwipeyTabs;
import com.ixlevia.cliparts.visual.adapter.TabsPagerProvider;
import com.ixlevia.picframes.visual.components.AddOnsFragment;
import com.ixlevia.photostudiofd.R;

/**
 * Supplies one AddOnsFragment and one tab label for each entry of activity.tabTitles.
 */
final class AddOnsPagerAdapter extends android.support.v4.app.i implements
		TabsPagerProvider {

	final AddOnsSwipeyTabsActivity activity;
	private final Context context;

	public AddOnsPagerAdapter(final AddOnsSwipeyTabsActivity activity, final Context context, android.support.v4.app.f fm) {
		super(fm);
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final Fragment a(int position) {
		return AddOnsFragment.newInstance(position);
	}

	@Override
	public final TextView getTabView(final int position, final ClipartSwipeyTabs tabs) {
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
	public final int c() {
		return activity.tabTitles.length;
	}
}
