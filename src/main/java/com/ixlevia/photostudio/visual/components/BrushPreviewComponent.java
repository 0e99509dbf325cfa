/*
 * Draws a white square grid behind the ImageView's picture, so the image is painted over the grid.
 * The cell size comes from a fixed dimension resource read once at setup, not from the view's
 * measured size.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public class BrushPreviewComponent extends ImageView {
	private Paint paint = new Paint();
	private float size;
	private RectF bounds;
	private int cellCount = 6;

	public BrushPreviewComponent(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		setup();
	}

	public BrushPreviewComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public BrushPreviewComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public BrushPreviewComponent(Context context) {
		super(context);
		setup();
	}
	
	private void setup() {
		Resources resources = PSApplication.getInstance().getResources();
		size = resources.getDimensionPixelSize(R.dimen.miniature_layout_size);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		bounds = new RectF(0, 0, size, size);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// With a 120-pixel size and six cells, offset is 20, so the loop draws five inner lines
		// each way, at 20, 40, 60, 80 and 100; each line spans the full canvas width or height.
		float offset = size / cellCount;
		for (int i = 1; i < cellCount; i++) {
			canvas.drawLine(i * offset, 0, i * offset, canvas.getHeight(), paint);
			canvas.drawLine(0, i * offset, canvas.getWidth(), i * offset, paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);
		// The border traces the size-by-size bounds built in setup, framing the grid from the
		// top-left corner.
		canvas.drawRect(bounds, paint);
	
		super.onDraw(canvas);
	}

}
