/*
 * ImageView that draws its content rotated about its centre by the angle last passed to
 * setRotationAngle.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {

  public RotatedImageView(Context context) {
    this(context, null);
  }
  
  public RotatedImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  
  
  private float rotation;
  
  public final void setRotationAngle(float rotation) {
    this.rotation = rotation;
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // Shifting right by one halves each side, so a 200 by 100 view turns about (100, 50) before
    // the image is drawn.
    canvas.rotate(rotation, getWidth() >> 1, getHeight() >> 1);
    super.onDraw(canvas);
  }

}
