package com.ixlevia.photostudio.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the start screen: one fragment per tab, in the order of the list.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List fragments;

    public TabPagerAdapter(FragmentManager fm, List fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /** The fragment of the tab, or null for an index outside the tabs. */
    public Fragment getFragment(int position) {
        return position >= 0 && position < fragments.size() ? (Fragment) fragments.get(position) : null;
    }
}
