/*
 * Makes a ViewPager look endless by reporting Integer.MAX_VALUE pages and mapping each page onto
 * the ItemProvider's views.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.photostudio.visual.components.ItemProvider;

public final class InfinitePagerAdapter extends PagerAdapter {
    private ItemProvider components;

    public InfinitePagerAdapter(ItemProvider components) {
        this.components = components;
    }

    private int getRealCount() {
        return components.getCount();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int realCount = getRealCount();

        // The modulo wraps the position onto the real views: with 4 views, page 9 shows view 1. A
        // provider count of zero makes the modulo throw.
        View view = components.getView(position % realCount);
        if (view != null) {
            // A null view from the provider is returned without being added to the container.
            container.addView(view);
        }

        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, final int position, Object object) {
        getRealCount();

        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getCount() {
        return Integer.MAX_VALUE;
    }
}
