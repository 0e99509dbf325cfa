/*
 * Click listener for one tab title view: it moves the owning activity's view pager to the page
 * index captured when the listener was made.
 */
package com.ixlevia.photostudio.visual;

import android.view.View;

final class AddOnsPagerAdapter$1 implements View.OnClickListener {
    final AddOnsPagerAdapter adapter;
    private final int position;

    AddOnsPagerAdapter$1(AddOnsPagerAdapter addOnsPagerAdapter, int i) {
        this.adapter = addOnsPagerAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View v) {
        this.adapter.activity.viewPager.setCurrentItem(position);
    }
}
