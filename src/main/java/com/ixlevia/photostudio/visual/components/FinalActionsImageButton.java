/*
 * Builds a clickable, focusable button that stacks an icon over a text label on a selector
 * background. The constructor creates both views and nests them in an inner RelativeLayout, which
 * is then centered in this one; setIconResource and setLabelResource fill them in afterwards.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

public class FinalActionsImageButton extends RelativeLayout {
    private ImageView icon;
    private TextView label;

    public FinalActionsImageButton(Context context) {
        this(context, null);
    }

    public FinalActionsImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinalActionsImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.final_activity_browse_button_selector);

        icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The id lets the label's BELOW rule refer to the icon; it only needs to be unique among
        // the inner layout's children.
        icon.setId(1);

        label = new TextView(getContext());
        label.setTextColor(getResources().getColor(R.color.main_button_pressed));
        // getDimensionPixelSize already returns pixels, so the size is set in px so that it is not
        // scaled a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.final_action_text_size));
        label.setGravity(Gravity.CENTER);

        label.setPadding(0, getResources().getDimensionPixelSize(R.dimen.final_action_image_button_text_padding_top), 0, 0);

        int iconSize = getResources().getDimensionPixelSize(R.dimen.final_action_icon_size);
        // The icon gets a fixed square box of final_action_icon_size, and CENTER_INSIDE fits the
        // image into it.
        LayoutParams params = new LayoutParams(iconSize, iconSize);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(CENTER_IN_PARENT);
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(BELOW, icon.getId());
        params1.addRule(CENTER_VERTICAL);
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.addView(icon, params);
        rl.addView(label, params1);
        // The inner layout wraps its content and is centered in the button.
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(CENTER_IN_PARENT);
        addView(rl, params2);
    }

    public final void setIconResource(int resId) {
        icon.setImageResource(resId);
    }

    public final void setLabelResource(int resId) {
        label.setText(resId);
    }
}
