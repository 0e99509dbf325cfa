/*
 * Draws an adjustable selection shape over the image laid out by the base photo view, and turns
 * touches into the shape's position, size and angle. The shape is either two concentric circles or
 * four parallel lines rotated about a center handle, with the outer circle or line pair at three
 * times the inner distance. Touch handling updates centerX2, centerY2, radius, outerRadius and
 * rotationAngle, and onDraw reads them. bounds, the image rectangle, is only set during the first
 * onDraw, so the relative getters and resetState2 rely on the view having drawn once.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.GeometryUtils;
import com.ixlevia.photostudiofd.R;

public class SelectionView extends EditorBasePhotoView {
	private static float strokeRadius = 2.5F;
	private Rect bounds;
	private Paint strokePaint;
	private ActionCallback listener;
	private boolean moved;
	/**
	 * Finger distance at the last pinch step; zero means no pinch is in progress. It is only reset
	 * to zero on ACTION_UP, so after a pinch, single-finger rotation stays off until every finger
	 * has lifted.
	 */
	private int pinchDistance2;
	private int touchDownX, touchDownY;
	private float lastTouchX, lastTouchY;
	
	/**
	 * Half the height of the center handle bitmap. It sizes the handle hit box, the default and
	 * minimum radius, and the margin the center keeps from the image edges.
	 */
	private int cornerHalfSize;
	private Paint cornerPaint;
	
	private int centerX2, centerY2;
	private int radius;
	private int outerRadius;
	private boolean movingCenter = false;
	private int shapeMode = -1; // -1: hidden, 0: circles, otherwise parallel lines
	/**
	 * Cleared by pinch resizing and by rotation drags, and set back to true by restorePosition.
	 */
	private boolean positionUnchanged = true;

	public SelectionView(Context context) {
		super(context);
		initPaints();
	}

	public SelectionView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initPaints();
	}

	public SelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLUE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setAntiAlias(true);

        cornerPaint = new Paint();
        Bitmap crop_coner = BitmapLoader.getBitmap(getResources(), R.drawable.crop_coner);
        cornerHalfSize = crop_coner.getHeight() / 2;
	}

	private void updateRadii() {
		// Example: a 40 px handle gives cornerHalfSize 20, radius 60 and outerRadius 180.
		radius = cornerHalfSize * 3;
		outerRadius = (int) (radius * 3F);
	}

	private void updateCenter() {
		centerX2 = (bounds.left + bounds.right) / 2;
		centerY2 = (bounds.top + bounds.bottom) / 2;
	}
	
	private void clampRadius() {
		// The upper bound is half the shorter image side and the lower bound is twice
		// cornerHalfSize; the lower check runs second, so it wins on tiny images. With
		// cornerHalfSize 20 on a 300x200 image, radius stays within 40..100. Each correction
		// resets outerRadius to three times radius.
		if (radius > Math.min(bounds.height(), bounds.width()) / 2) {
			radius = Math.min(bounds.height(), bounds.width()) / 2;
			outerRadius = (int) (radius * 3F);
		}
		
		if (radius < 2 * cornerHalfSize) {
			radius = 2 * cornerHalfSize;
			outerRadius = (int) (radius * 3F);
		}
	}
	
	private void clampCenter() {
		// Keeps the center at least cornerHalfSize / 2 inside each edge of bounds.
		if (centerX2 - cornerHalfSize / 2 < bounds.left)
			centerX2 = bounds.left + cornerHalfSize / 2;
		if (centerX2 + cornerHalfSize / 2 > bounds.right)
			centerX2 = bounds.right - cornerHalfSize / 2;
		if (centerY2 - cornerHalfSize / 2 < bounds.top)
			centerY2 = bounds.top + cornerHalfSize / 2;
		if (centerY2 + cornerHalfSize / 2 > bounds.bottom)
			centerY2 = bounds.bottom - cornerHalfSize / 2;
	}
	
	private double rotationAngle;
	private double startAngle;
	private double rotationBase;
	private void updateAngle(float x, float y, boolean firstTouch) {
		// Angle of the touch point around the center, measured clockwise from straight up because
		// screen y grows downward. The first touch of a gesture records startAngle, so only the
		// change since touch-down is added to rotationBase, which ACTION_UP then sets to the
		// result.
		rotationAngle = Math.atan2(x - centerX2, centerY2 - y);
		
		if (firstTouch)
			startAngle = rotationAngle;
		rotationAngle = rotationBase + (rotationAngle - startAngle);
	}

	public final void resetState2() {
		updateCenter();
		updateRadii();
		rotationAngle = 0;
		startAngle= 0;
    	rotationBase=0;
    }
    
    public final void setDefaultRotation() {
    	rotationBase = Math.PI / 2;
		startAngle= Math.PI / 2;
		rotationAngle = Math.PI / 2;
		invalidate();
    }
    
    public final void restorePosition() {
    	// Moves the center to the last recorded touch point only if no pinch or rotation drag has
    	// happened since the previous call; the flag is re-armed either way.
    	if (positionUnchanged) {
			centerX2 = touchDownX;
			centerY2 = touchDownY;
			invalidate();
		}
		positionUnchanged = true;
    }
    
    private boolean handleGrabbed = false;
    private boolean inside = false;
    public final boolean isHandleGrabbed() {
    	return handleGrabbed;
    }
    
    public final boolean isInside() {
    	return inside;
    }
    
    public final void clearInside() {
    	this.inside = false;
    }
    
    public final void setMode(int mode) {
    	if (shapeMode != mode) {
    		shapeMode = mode;
    		invalidate();
    	}
    }
    
    public final void setListener(ActionCallback listener) {
    	this.listener = listener;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		// bounds is computed once from the base view's draw origin, taken as the bottom-left
		// corner of the drawn image. The listener is told once the shape has its starting
		// geometry.
		if (bounds == null) {
			// First call of onDraw
			bounds = new Rect();
			bounds.left = (int) drawX;
			bounds.top = (int) drawY - lastDrawHeight;
			bounds.right = bounds.left + lastDrawWidth;
			bounds.bottom = (int) drawY;
			
			updateCenter();
			updateRadii();
			if (listener != null) 
				listener.onAction();
		}
		
		if (shapeMode != -1) {
			canvas.clipRect(bounds);
			if (shapeMode == 0) {
				canvas.drawCircle(centerX2, centerY2, radius, strokePaint);
				canvas.drawCircle(centerX2, centerY2, outerRadius, strokePaint);
			} else {
				// Lines extend twice the view width to each side so they cross the
				// whole image at any rotation
				canvas.save();
				canvas.rotate(getRotationDegrees(), centerX2, centerY2);
				int linesLength = getWidth() * 2;
				
				canvas.drawLine(-linesLength, centerY2 + radius, linesLength, centerY2 + radius, strokePaint);
				canvas.drawLine(-linesLength, centerY2 - radius, linesLength, centerY2 - radius, strokePaint);
				canvas.drawLine(-linesLength, centerY2 + outerRadius, linesLength, centerY2 + outerRadius, strokePaint);
				canvas.drawLine(-linesLength, centerY2 - outerRadius, linesLength, centerY2 - outerRadius, strokePaint);
				canvas.restore();
			}
	
			// The handle bitmap is centered on the shape center.
			canvas.drawBitmap(BitmapLoader.getBitmap(getResources(), R.drawable.crop_coner), centerX2 - cornerHalfSize, centerY2 - cornerHalfSize, cornerPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hidden mode hands the event to the base view; the event is consumed in every mode.
		if (shapeMode == -1) {
			super.onTouchEvent(event);
		} else {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				moved = false;
				movingCenter = false;
				pinchDistance2 = 0;
				rotationBase = rotationAngle;
				break;
			case MotionEvent.ACTION_DOWN:
			{
				handleGrabbed = false;
				this.inside = false;
				if (isInsideImage((int) event.getX(), (int) event.getY()))
					this.inside = true;
				
				// The center handle hit box is a square of side 2 * cornerHalfSize around the
				// center, edges excluded; a hit there takes priority over the compare button.
				if (event.getX() < centerX2 + cornerHalfSize && event.getX() > centerX2 - cornerHalfSize && 
						event.getY() < centerY2 + cornerHalfSize && event.getY() > centerY2 - cornerHalfSize) {
					movingCenter = true;
				} else if (compareEnabled) {
					if (isInEyeButton((int) event.getX(), (int) event.getY())) {
						handleGrabbed = true;
						// A press on the compare button toggles between the original and edited
						// pixels.
						if (!showingOriginal) 
							showOriginal();
						else
							restorePixels();
						movingCenter = false;
					}
				}
				
				if (event.getPointerCount() == 2) 
					pinchDistance2 = GeometryUtils.distance(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
				
				if (shapeMode == 1) {
					updateAngle(event.getX(0), event.getY(0), true);
					invalidate();
				}
				
				touchDownX = (int) event.getX(0);
				touchDownY = (int) event.getY(0);
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			}
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 2) {
					positionUnchanged = false;
					// The first two-finger move after a reset only records the distance. Later
					// moves add the change to radius and three times the change to outerRadius;
					// for example, a spread from 200 to 230 px adds 30 and 90 before clamping.
					if (pinchDistance2 == 0) {
						pinchDistance2 = GeometryUtils.distance(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
					} else {
						int newPinch = GeometryUtils.distance(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
						int diff2 = newPinch - pinchDistance2;
						radius += diff2;
						outerRadius += 3F * diff2;

						pinchDistance2 = GeometryUtils.distance(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
						clampRadius();
						clampCenter();
						invalidate();
					}
				} else if (movingCenter) {
					this.inside = true;
					// The center follows the finger but stays cornerHalfSize / 2 inside bounds;
					// hitting an edge clears inside.
					if (event.getX() + cornerHalfSize / 2 > bounds.right) {
				           centerX2 = bounds.right - cornerHalfSize / 2;
				           this.inside = false;
					} else if (event.getX() - cornerHalfSize / 2 < bounds.left) {
				           centerX2 = bounds.left + cornerHalfSize / 2;
				           this.inside = false;
					} else {
						centerX2 = (int) event.getX();
					}
					
					if (event.getY() + cornerHalfSize / 2 > bounds.bottom) {
				           centerY2 = bounds.bottom - cornerHalfSize / 2;
				           this.inside = false;
					} else if (event.getY() - cornerHalfSize / 2 < bounds.top) {
				           centerY2 = bounds.top + cornerHalfSize / 2;
				           this.inside = false;
					} else {
						centerY2 = (int) event.getY();					
					}
					
					invalidate();
				} else if (event.getPointerCount() == 1) {
					// Rotates only in line mode and only while no pinch distance is recorded.
					if (pinchDistance2 == 0) {
						if (shapeMode == 1) {
							updateAngle(event.getX(0), event.getY(0), false);	
							positionUnchanged = false;
						}
						
						clampRadius();
						clampCenter();
						invalidate();
					}
					
					if (this.inside && !isInsideImage((int) event.getX(0), (int) event.getY(0)))
						this.inside = false;
					
					moved = true;
				}
				// touchDownX and touchDownY track the latest first-pointer position, which
				// restorePosition uses.
				touchDownX = (int) event.getX(0);
				touchDownY = (int) event.getY(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN: 
				if (event.getPointerCount() == 2) 
					pinchDistance2 = GeometryUtils.distance(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
				break;			
			}
		}
		
		return true;
	}

	public final void restorePixelsIfSwapped() {
		if (compareEnabled && showingOriginal) {
			restorePixels();
		}
	}
	
	public final float getRelativeRadius() {
		// Radius as a fraction of image width; for example, 60 px on a 600 px wide image gives
		// 0.1.
		return (float) radius / bounds.width();
	}
	
	public final float getRelativeOuterRadius() {
		// Derived from radius, not from the outerRadius field.
		return 3F * getRelativeRadius();
	}
	
	public final float getRelativeX() {
		return (float) (centerX2 - bounds.left) / bounds.width();
	}
	public final float getRelativeY() {
		return (float) (centerY2 - bounds.top) / bounds.height();
	}
	
	public final int getRotationDegrees() {
		// Reduces rotationAngle toward zero by whole multiples of pi, keeping its sign, and stores
		// the result back; the drawn lines look the same after a half turn, so nothing visible
		// changes. For example, 3.5 rad loses one pi to about 0.358 rad, which is returned as 20
		// degrees.
		if (Math.abs(rotationAngle) / Math.PI >= 1) {
			if (rotationAngle > 0) {
				rotationAngle -= (int) (Math.abs(rotationAngle) / Math.PI) * Math.PI;
			} else if (rotationAngle < 0) {
				rotationAngle += (int) (Math.abs(rotationAngle) / Math.PI) * Math.PI;
			}
		}
		return (int) Math.toDegrees(rotationAngle);
	}
	
	public final int getMode() {
		return shapeMode;
	}
}
