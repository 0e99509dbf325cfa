/*
 * Hosts the circular menu. A center button toggles the CircleBackgroundView open and closed with
 * in and out animations, swapping its own icon between the hide and show images. The four items
 * are created at setup and handed to the background on the first measure pass, and setItemActions
 * later wires their clicks to a MenuActionCallback. Open and close events go to a
 * MenuVisibilityListener, taken first from the context and replaced by a callback that also
 * implements that interface.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.main.MenuActionCallback;
import com.ixlevia.photostudio.main.MenuVisibilityListener;
import com.ixlevia.photostudiofd.R;

public class CircleMenuView extends RelativeLayout {
	ImageView centerButton;
	CircleBackgroundView background;
	private MainMenuItem firstItem, secondItem, thirdItem, fourthItem;

	private boolean opened;
	private boolean layoutDone;
	
	private MenuVisibilityListener listener;

    public CircleMenuView(Context context) {
        super(context);
        setup();
    }

    public CircleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircleMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
		// A hosting context that implements the interface is notified without any extra wiring.
		if (getContext() instanceof MenuVisibilityListener)
			listener = (MenuVisibilityListener) getContext();
		setWillNotDraw(false);
		inflate(getContext(), R.layout.circle_menu_layout, this);
		
		background = (CircleBackgroundView) findViewById(R.id.circle_background);
		centerButton = (ImageView) findViewById(R.id.center_button);
		
		firstItem = MainMenuItem.createCamera();
		secondItem = MainMenuItem.createCollage();
		thirdItem = MainMenuItem.createBrowse();
		fourthItem = MainMenuItem.createPicFrames();
		
		centerButton.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				toggle();
			}
		});

    }

    protected final void toggle() {
		if (opened) {
			collapse();
		} else if (!opened) {
            // On opening, the background is made visible before the animation starts, and the
            // center icon changes to the hide image only once the animation ends.
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.circle_in);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					centerButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_btn));
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationStart(Animation a) {
					background.setVisibility(View.VISIBLE);
				}
			});

			background.setVisibility(View.VISIBLE);
			background.startAnimation(animation);

			// State and listener update at once rather than at animation end, so a second tap
			// during the animation already takes the collapse branch.
			opened = true;
			if (listener != null)
				listener.onMenuOpened();
		}
	}
		
	public final void slideIn(int offset) {
		// Moves the whole menu from offset pixels below its place up into place, after a 200 ms
		// delay and over 500 ms; a negative offset slides it in from above.
		Animation slideIn = new TranslateAnimation(0, 0, offset, 0);
		slideIn.setStartOffset(200);
		slideIn.setDuration(500);
		startAnimation(slideIn);
	}
		
	public final void setItemActions(final MenuActionCallback callback) {		
		// Each handler checks the callback at click time, so a null callback leaves the buttons
		// without any action.
		if (callback instanceof MenuVisibilityListener)
			listener = (MenuVisibilityListener) callback;
		if (firstItem != null) {
			firstItem.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.startCamera();
				}
			});					
		}
		
		if (secondItem != null) {
			secondItem.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.startCollage();					
				}
			});
		}
		
		if (thirdItem != null) {
			thirdItem.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.loadFromGallery();
				}
			});
		}
		
		if (fourthItem != null) {
			fourthItem.setClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.startFrames();						
				}
			});
		}	
	}
	
	public final void collapse() {
		// Closing does nothing when the menu is already closed. The icon switches to the show
		// image as the out animation starts, and the background is hidden only when the animation
		// ends.
		if (opened) {
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.circle_out);
		
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					background.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationStart(Animation a) {
					centerButton.setImageDrawable(getResources().getDrawable(R.drawable.show_btn));
				}
			});

			background.startAnimation(animation);
			
			opened = false;
			if (listener != null) 
				listener.onMenuClosed();
		}
	}
	
	public final boolean isOpened() {
		return opened;
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This runs once, because setItems adds a new set of buttons on every call. The order puts
		// fourthItem first. secondItem is left out when collage is unsupported, giving three
		// sectors instead of four.
		if (!layoutDone) {
			layoutDone = true;
			if (PSApplication.isCollageSupported())
				background.setItems(fourthItem, firstItem, secondItem, thirdItem);
			else
				background.setItems(fourthItem, firstItem, thirdItem);
		}
	}

}
