/*
 * Draws a circular progress indicator: a wedge in the top colour covers the share of the circle
 * not yet reached, and the percentage is printed centred just below the middle. setProgress
 * rebuilds the wedge path from the stored width and height, onMeasure triggers that rebuild once
 * sizes are known, and onDraw paints both.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.photostudiofd.R;

public class AddOnMiniatureProgress extends View {
	private Path progressPath;
	private int width;
	private int height;
	private int textOffset;
	private int progress;

	private int topColor = getResources().getColor(R.color.addon_preview_item_top_view_color);

	private Paint progressPaint;
	private TextPaint percentPaint;
	
	public AddOnMiniatureProgress(Context context) {
        this(context, null);
    }
	
	public AddOnMiniatureProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public AddOnMiniatureProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// init things for progress view
		progressPath = new Path();
		progressPaint = new Paint();
		progressPaint.setColor(topColor);
		progressPaint.setAntiAlias(true);

		percentPaint = new TextPaint();
		percentPaint.setAntiAlias(true);
		percentPaint.setColor(getResources().getColor(R.color.addon_preview_item_text_percent_color));
		// set text size from resources
		float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_desc_text_percent_size);
		percentPaint.setTextSize(textSize);
		// calculate offset
		textOffset = getResources().getDimensionPixelSize(R.dimen.miniature_padding) * 2;
    }
	
	public final void setProgress(int progress) {
		this.progress = progress;
		
		if (progress == 100) {
			invalidate();
			return;
		}

		// Using the full width as the radius pushes the wedge past the view's edges, so only its
		// straight clipped sides show.
		int radius = width;

		int centerX = width >> 1;
		int centerY = height >> 1;

		progressPath.reset();
		progressPath.moveTo(centerX, centerY);

		// Walks back from 100 to progress in 1% steps; for 25 the points run from the top round to
		// 3 o'clock, leaving the top-right quarter uncovered.
		for (int i = 100; i >= progress; i--) {
			// angle in degrees, starting from the top
			float angle = 3.6F * i - 90.0F;

			// get coordinate of our circle
			float x = (float) (radius * Math.cos(angle * Math.PI / 180.0)) + centerX;
			float y = (float) (radius * Math.sin(angle * Math.PI / 180.0)) + centerY;

			PointF p = new PointF(x, y);
			progressPath.lineTo(p.x, p.y);
		}

		progressPath.close();

		invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At 100 the path is left stale, so only the text is drawn.
		if (progress < 100) {
			canvas.drawPath(progressPath, progressPaint);
		}
		
		// draw text to screen
		int textWidth = (int) percentPaint.measureText(String.valueOf(progress) + "%");
		canvas.drawText(String.valueOf(progress) + "%", (width - textWidth) >> 1, (height >> 1) + textOffset, percentPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// True while either stored size is still zero, so the path gets real sizes after the first
		// measure; later size changes keep the old path until setProgress runs again.
		boolean initialized = (width == 0 || height == 0);
		
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		if (initialized) {
			setProgress(progress);
		}
	}
}
