package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The tab strip of the start screen: its RadioButton children are the tabs, one checked at a time.
 */
public class StartScreenTabGroup extends RadioGroup {

    public StartScreenTabGroup(Context context) {
        super(context);
    }

    public StartScreenTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener gets the tab view that became checked. */
    public void setOnTabSelectedListener(final ItemCheckListener listener) {
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (listener != null && checkedId != -1) {
                    listener.onItemChecked(findViewById(checkedId), true);
                }
            }
        });
    }

    public void setSelectedTab(int viewId) {
        if (getCheckedRadioButtonId() != viewId) {
            check(viewId);
        }
    }
}
