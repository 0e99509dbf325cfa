/*
 * Builds a horizontal row of tab labels from a TabsPagerProvider and keeps exactly one marked
 * selected when the position is in range. setAdapter discards the old labels, adds one per page,
 * and then reselects the remembered position, clamped to the new page count. onPageSelected stores
 * the position and sets each label's selected flag; the two scroll callbacks do nothing.
 */
package com.ixlevia.cliparts.visual.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip of tab labels above a ViewPager. It shows one label per page (made by the adapter) and
 * follows the pager: the label of the selected page is marked selected.
 */
public class ClipartSwipeyTabs extends LinearLayout {
    private TabsPagerProvider adapter;
    private int currentPosition;

    public ClipartSwipeyTabs(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ClipartSwipeyTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(TabsPagerProvider adapter) {
        this.adapter = adapter;
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = adapter.getTabView(i, this);
            tab.setGravity(Gravity.CENTER);
            // Zero width with weight 1 gives every label an equal share of the row's width.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Clamps the kept position: position 5 with 3 pages selects 2, and with 0 pages it gives
        // min(5, max(0, -1)) = 0, which marks nothing.
        onPageSelected(Math.min(currentPosition, Math.max(0, adapter.getCount() - 1)));
    }

    public TabsPagerProvider getAdapter() {
        return adapter;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void onPageSelected(int position) {
        currentPosition = position;
        // A position outside the label range leaves every label unselected, but it is still
        // stored.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }
}
