/*
 * A draggable view for the collage background photo. It fills the view without padding, does not
 * respond to drags, and is kept covering its container. fitToBackground scales the view to cover
 * the container, then clamps its position so no container edge shows. fitToBounds repositions the
 * view for a given scale when it exceeds the container. On touch it asks the CollageActivity once
 * to refresh its texture and tells the container's controller about layout changes when a finger
 * lifts.
 */
package com.ixlevia.photostudio.collage.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixlevia.photostudio.collage.CollageActivity;

@SuppressLint({"NewApi", "DrawAllocation"})
public class ImageBackgroundDraggableView extends ImageDraggableView {
	private boolean activityNotified;
	// Saved as the state's mode only when the photo has no path.
	private int initialMode;
	
	public ImageBackgroundDraggableView(Context context, AttributeSet attrs, int initialMode) {
		super(context, attrs, null);
		isBackground = true;
		// No handle margin: the photo fills the view, as renderToBitmap draws it.
		setPadding(0, 0, 0, 0);
		this.initialMode = initialMode;
	}
	
	private float getHorizontalOffset(float scale) {
		// The overhang on each side after scaling; a width of 400 at scale 1.5 gives 100.
		return (getWidth() * scale - getWidth()) / 2;
	}
	
	private float getVerticalOffset(float scale) {
		return (getHeight() * scale - getHeight()) / 2;
	}
	
	// Keeps posX between container.getWidth() - getWidth() - getOffsetX() and getOffsetX(), and
	// posY the same way. If a range is empty, the bound applied second wins.
	@Override
	protected final void clampPosition() {
		// left
		posX = (posX <= getOffsetX()) ? posX : getOffsetX();
		// right
		posX = (posX >= container.getWidth() - getWidth() - getOffsetX()) ? posX : container.getWidth() - getWidth() - getOffsetX();
		// top
		posY = (posY <= getOffsetY()) ? posY : getOffsetY();
		// bottom
		posY = (posY >= container.getHeight() - getHeight() - getOffsetY()) ? posY : container.getHeight() - getHeight() - getOffsetY();
	}
	
	@Override
	public final boolean fitToBounds(float scale) {
		boolean result = true;
		
		float dispWidth = getWidth() * scale;
		float dispHeight = getHeight() * scale;
		
		// Acts only when the scaled view exceeds the container in both directions; otherwise
		// nothing moves and the result is false.
		if ((dispWidth > container.getWidth()) && (dispHeight > container.getHeight())) {
			boolean over = (getX() <= getHorizontalOffset(scale))  ? true : false;
			boolean under = (getX() >= container.getWidth() - getWidth() - getHorizontalOffset(scale)) ? true : false;
			boolean bottom = (getY() <= getVerticalOffset(scale)) ? true : false;
			boolean top = (getY() >= container.getHeight() - getHeight() - getVerticalOffset(scale)) ? true : false;
			
			// When both flags hold, posX is left as it is. When exactly one holds, posX moves to
			// the opposite limit.
			if ((!over) || (!under)) {
				if (over) {
					posX = container.getWidth() - getWidth() - getHorizontalOffset(scale);
				}
				else {
					if (under) {
						posX = getHorizontalOffset(scale);
					}
				}
			}
			
			if ((!bottom) || (!top)) {
				if (bottom) {
					posY = container.getHeight() - getHeight() - getVerticalOffset(scale);
				}
				else {
					if (top) {
						posY = getVerticalOffset(scale);
					}
				}
			}
			
			setX(posX);
			setY(posY);
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	public final boolean onDrag(TouchPoint touchPoint) {
		return false;
	}

	@Override
	public final void onRelease() {}
	
	@Override
	public final DraggableViewState saveState() {
		
		DraggableViewState state = super.saveState();
		state.background = true;
		// A photo with a path records -1 in place of initialMode.
		state.mode = state.photo.getPath() == null ? initialMode : -1;
		return state;
	}
	
	public final void fitToBackground(){				
		     // The larger of the two ratios is kept so the scaled view covers the container both
		     // ways; a 1000x800 container and a 500x500 view give 2 and 1.6, so the scale is 2.
		     float scale = (float) container.getWidth() / getWidth();
		float scale2 = (float) container.getHeight() / getHeight();
		if (scale2 > scale)
			scale = scale2;
		setScale(scale);
		clampPosition();    
		setX(posX);  
		setY(posY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cast throws ClassCastException if the context is not a CollageActivity.
		if (!activityNotified) {
			((CollageActivity) getContext()).refreshTexture();
			activityNotified = true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {		
			// Reported once per gesture, when the finger lifts.
			container.getController().onLayoutChanged();
		}
		
		return super.onTouchEvent(event);
	}

}
