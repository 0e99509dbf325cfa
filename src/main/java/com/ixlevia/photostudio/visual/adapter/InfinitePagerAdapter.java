package com.ixlevia.photostudio.visual.adapter;

import android.support.v4.view.w;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.photostudio.visual.components.ItemProvider;

/**
 * Reports an effectively endless page count and wraps each position onto the real items.
 */
public final class InfinitePagerAdapter extends w {
    private ItemProvider components;

    public InfinitePagerAdapter(ItemProvider components) {
        this.components = components;
    }

    private int getRealCount() {
        return components.getCount();
    }

    @Override
    public final Object a(ViewGroup container, int position) {
        int realCount = getRealCount();

        // With 3 items, position 7 shows item 1. Zero items makes the modulo throw.
        View view = components.getView(position % realCount);
        // A null view is not added but is still returned.
        if (view != null) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public final void a(ViewGroup container, final int position, Object object) {
        getRealCount();

        container.removeView((View) object);
    }

    @Override
    public final boolean a(View view, Object object) {
        return view == object;
    }

    @Override
    public final int c() {
        return Integer.MAX_VALUE;
    }
}
