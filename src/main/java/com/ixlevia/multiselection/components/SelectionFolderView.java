/*
 * Folder tile overlay that paints a name strip along its bottom edge. The strip uses the
 * background colour normally, and the selection colour with a full border while pressed. Its touch
 * handling keeps that pressed flag and fires the click on release.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudiofd.R;

public class SelectionFolderView extends View {

  public SelectionFolderView(Context context) {
    this(context, null);
  }
  
  public SelectionFolderView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public SelectionFolderView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    paint.setStrokeWidth(borderWidth);
    nameLayoutHeight = getResources().getDimensionPixelSize(R.dimen.folder_name_layout_height);
  }

  /**
   * Field initializers run after the superclass constructor and before the constructor body, so
   * resources are reachable here and borderWidth is already set when the stroke width is applied.
   */
  private int borderWidth = getResources().getDimensionPixelSize(R.dimen.selection_border_width);
  private Paint paint = new Paint();
  private int selectionColor = getContext().getResources().getColor(R.color.selection_color);
  private int backgroundColor = getContext().getResources().getColor(R.color.folder_background);
  private int nameLayoutHeight;
  
  private boolean pressed;
  
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (pressed) {
      paint.setColor(selectionColor);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect(0, 0, width, height, paint);
    }
    else 
      paint.setColor(backgroundColor);
    // Both states fill the strip, e.g. a 200 px tall view with a 40 px strip fills from y 160 to
    // 200.
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(0, height - nameLayoutHeight, width, height, paint);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    switch (event.getAction()) {
    // Moves fall through to the down case, so the tile stays pressed while the finger moves, even
    // off the view.
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_DOWN: {
      pressed = true;
      invalidate();
      result = true;
      break;
    }
    case MotionEvent.ACTION_CANCEL:
      pressed = false;
      invalidate();
      result = true;
      break;
    case MotionEvent.ACTION_UP:
      performClick();
      pressed = false;
      invalidate();
      result = true;
      break;
    default:
      result = super.onTouchEvent(event);
      break;
    }
    return result;
  }
}
