/*
 * Wraps an inflated layout holding an icon and a text label, filled from a MainMenuItem that also
 * handles the button's clicks.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

public class CircleMenuButton extends LinearLayout {	
	private ImageView image;
	private TextView text;

	public CircleMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CircleMenuButton(Context context) {
		super(context);
		setup();
	}

	public CircleMenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		// Inflating into this view is what lets the lookups below find the text and image
		// children.
		inflate(getContext(), R.layout.circle_menu_button, this);
		text = (TextView) findViewById(R.id.circle_button_text);
		image = (ImageView) findViewById(R.id.circle_button_image);
	}
	
	public final void setTextSize(float size) {
		// The size is in pixels, matching the pixel dimension the circle menu passes.
		text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX , size);
	}
	
	public final void setImageSize(int size) {
		ViewGroup.LayoutParams p = image.getLayoutParams();
		// The image is resized only when it already has layout params; otherwise the requested
		// size is ignored.
		if (p != null) {
			p.width = size;
			p.height = size;
			this.requestLayout();
		}
	}
	
	public final void setItem(MainMenuItem item) {
		text.setText(item.titleRes);
		image.setImageResource(item.iconRes);
		// The item itself handles clicks anywhere on the button.
		setOnClickListener(item);
	}

}
