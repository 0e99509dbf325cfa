/*
 * ImageView that marks a selected photo: after drawing the image, it strokes a border in the
 * selection colour and fills a top-right square under a white check-mark bitmap. Every constructor
 * calls initPaint, so the paint and the bitmap exist before the first draw.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudiofd.R;

public class SelectionImageView extends ImageView {

  private int borderWidth;

  public SelectionImageView(Context context) {
    super(context);
    initPaint();
  }

  public SelectionImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public SelectionImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaint();
  }

  /**
   * The four-argument ImageView constructor exists only from API 21.
   */
  public SelectionImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    initPaint();
  }
  
  private void initPaint() {
    paint = new Paint();
    paint.setColor(getContext().getResources().getColor(R.color.selection_color));
    checkBitmap = BitmapLoader.getBitmap(getResources(), R.drawable.i_top_ok_white);
    borderWidth = getResources().getDimensionPixelSize(R.dimen.selection_border_width);
    paint.setStrokeWidth(borderWidth);
  }

  private Paint paint;
  private Bitmap checkBitmap;

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(0, 0, width, height, paint);
    paint.setStyle(Paint.Style.FILL);
    // E.g. a 200 px wide view with a 48 px check mark gives a square from x 152 to 200 and y 0 to
    // 48, with the bitmap drawn at (152, 0).
    canvas.drawRect(width - checkBitmap.getWidth(), 0, width, checkBitmap.getHeight(), paint);
    canvas.drawBitmap(checkBitmap, width - checkBitmap.getWidth(), 0, paint);
  }
}
