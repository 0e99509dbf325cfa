/*
 * Shows a circular menu. setItems sizes the view, and after layout it places one CircleMenuButton
 * per item around the center. onDraw then strokes white dividers between the buttons' sectors.
 * Both passes split the visible angle evenly among the items and start from a 20-degree offset, so
 * each button sits midway between two dividers. Sizes come from resources, and each getter returns
 * zero when no Resources are available.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlevia.photostudiofd.R;

public class CircleBackgroundView extends RelativeLayout {
	private Paint paint;
	private Matrix matrix;
	private Path path;
	private MainMenuItem[] items;
	
	public CircleBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public CircleBackgroundView(Context context) {
		super(context);
		setup();
	}
	
	public CircleBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {
		setClickable(true);
		// Without this, onDraw is not called for this layout, because view groups skip their own
		// drawing by default.
		setWillNotDraw(false);
		setBackgroundResource(R.drawable.black_circle);
		matrix = new Matrix();
		path = new Path();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
	}

	private float getMenuRadius() {
		return getResources() == null ? 0 : getResources().getDimensionPixelSize(R.dimen.circle_menu_radius);
	}
	
	protected final int getVisibleAngle() {
		return getResources() == null ? 0 : getResources().getInteger(R.integer.circle_menu_visible_angle);
	}
	
	public final void setItems(MainMenuItem... items) {
		this.items = items;

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// Both sides take the radius dimension, so the view is square.
		layoutParams.width = (int) getMenuRadius();
		layoutParams.height = (int) getMenuRadius();
		invalidate();
		
		// Buttons are placed around the circle once the view has its size
		post(new Runnable() {
			@Override
			public final void run() {
				final int size = items.length;
				float buttonAngle = (float) getVisibleAngle() / size;
				// The anchor point sits 2.7/7 of the measured height, about 39%, above the center.
				float length = (getMeasuredHeight() / 7f) * 2.7f;

				int angle = -20;

				PointF center = new PointF(getWidth() / 2f, getHeight() / 2f);
				PointF[] topPoints = new PointF[]{new PointF(center.x, center.y - length)};

				for (MainMenuItem item : items) {
					Matrix rotateMatrix = new Matrix();
					// Example: a 120-degree visible angle over four items gives buttonAngle 30.
					// The first button turns by -(-20 + 15) = 5 degrees and the next by -(10 + 15)
					// = -25, matching the divider steps in onDraw. Because angle is an int, any
					// fraction of buttonAngle is dropped at each step.
					float sectorAngle = -(angle + buttonAngle / 2);
					rotateMatrix.postRotate(sectorAngle, center.x, center.y);
					float[] calcs = new float[2];
					rotateMatrix.mapPoints(calcs, new float[]{topPoints[0].x, topPoints[0].y});

					CircleMenuButton b = new CircleMenuButton(getContext());
					b.setItem(item);
					b.setImageSize(Math.round(getItemWidth()));
					b.setTextSize(getTextSize());

					int halfWidth = Math.round(getItemWidth() / 2f);
					int halfHeight = Math.round(getItemHeight() / 2f);

					MarginLayoutParams params = new MarginLayoutParams(Math.round(getItemWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
					// The margins put the button's center on the rotated point, using the item
					// width and the width-plus-text height.
					params.setMargins((int) calcs[0] - halfWidth, (int) calcs[1] - halfHeight, 0, 0);

					b.setLayoutParams(new LayoutParams(params));
					addView(b);

					angle += buttonAngle;
				}
			}
		});
		
	}	
	
	protected final float getItemWidth() {
		return getResources() == null ? 0 : getResources().getDimensionPixelSize(R.dimen.circle_menu_item_width);
	}
	
	protected final float getItemHeight() {
		return getResources() == null ? 0 : getResources().getDimensionPixelSize(R.dimen.circle_menu_item_width) + getResources().getDimensionPixelSize(R.dimen.circle_menu_text_size);
	}
	
	protected final float getTextSize() {
		return getResources() == null ? 0 : getResources().getDimension(R.dimen.circle_menu_text_size);
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (items != null) {
			int height = getHeight();
			int size = items.length;
			// Integer division: a 120-degree visible angle over four items gives 30-degree
			// sectors, and any remainder is dropped.
			int angle = getVisibleAngle() / size;
			float centerX = getWidth() / 2;
			float centerY = getHeight() / 2;

			path.reset();
			path.moveTo(centerX, centerY);
			// The segment runs from height/6 to height/6 + height/4 above the center, which leaves
			// the middle clear.
			path.rMoveTo(0, -height / 6);
			path.rLineTo(0, -height/4);
			
			matrix.reset();
			matrix.postRotate(20, centerX, centerY);
			// The path is transformed in place, so rotations accumulate. The first divider sits 20
			// degrees clockwise, and each loop pass turns it back one more sector, giving size + 1
			// dividers that bound the button sectors.
			path.transform(matrix);
			canvas.drawPath(path, paint);
			
			matrix.reset();
			matrix.postRotate(-angle, centerX, centerY);
			for (int i = 0; i < size; i++) {								
				path.transform(matrix);				
				canvas.drawPath(path, paint);
			}
		}
	}

}
