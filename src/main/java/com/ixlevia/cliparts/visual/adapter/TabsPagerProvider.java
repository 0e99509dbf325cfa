package com.ixlevia.cliparts.visual.adapter;

import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * A pager adapter that also makes the tab label of each page for ClipartSwipeyTabs.
 */
public interface TabsPagerProvider {
    TextView getTabView(int position, ClipartSwipeyTabs tabs);

    int getCount();

    Fragment getItem(int position);
}
