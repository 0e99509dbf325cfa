/*
 * Builds a color-picker overlay once, in the constructor, and adds it to the activity's root
 * layout, where it stays hidden until shown. The view tree is a container holding a translucent
 * background and a ScrollView, which holds a content layout, which holds the ColorPicker. The
 * picker starts on the color stored under "SHAPES_COLOR" and reports picks to the activity, which
 * must implement CompletionListener. After construction, callers toggle it with setPanelVisible,
 * scroll it with scrollToSelected and remove it with detach.
 */
package com.ixlevia.photostudio.collage.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.ixlevia.cliparts.visual.ClipartsActivity;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.EditorFramesActivity;
import com.ixlevia.photostudio.visual.EditorShapesActivity;
import com.ixlevia.photostudio.visual.TextEditorActivity;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.photostudiofd.R;

public final class ColorPickerPanel {
  private Activity activity;

  private RelativeLayout container;

  private RelativeLayout contentLayout;

  private RelativeLayout root;

  ScrollView scrollView;

  ColorPicker colorPicker;

  public ColorPickerPanel(Activity activity, LayoutParams params) {
    this.activity = activity;
    // Checked before any view is built, so a wrong activity fails without leaving a half-made
    // container in the root layout.
    if (!(activity instanceof CompletionListener)) {
      throw new ClassCastException("Activity should implement OnColorActionListener");
    }
    root = (RelativeLayout) activity.findViewById(R.id.root_layout);
    int oldColor = PSApplication.getInstance().getSettings()
        .getInt("SHAPES_COLOR");
    colorPicker = new ColorPicker(this.activity, params.width,
        params.height);
    colorPicker.setSelectedColor(oldColor);
    colorPicker.setColorListener((CompletionListener) this.activity);

    container = new RelativeLayout(this.activity);
    container.setLayoutParams(params);
    container.setGravity(Gravity.BOTTOM);
    // The panel starts hidden; setPanelVisible is the only place that shows it.
    container.setVisibility(View.GONE);

    // The picker is kept INVISIBLE apart from the container, so setPanelVisible sets both each
    // time.
    colorPicker.setVisibility(View.INVISIBLE);

    root.addView(container);

    FrameLayout background = new FrameLayout(this.activity);
    background.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    background.setBackgroundColor(this.activity.getResources().getColor(
        R.color.color_picker_background_color));
    // Both branches give about 30% opacity: 77 / 255 ≈ 0.30 on the background drawable, or a
    // zero-length AlphaAnimation held at 0.3 with fillAfter.
    if (PSApplication.isAlphaSupported()) {
      background.getBackground().setAlpha(77);
    } else {
      Animation animation = new AlphaAnimation(0.3f, 0.3f);
      animation.setDuration(0);
      animation.setFillAfter(true);
      background.startAnimation(animation);
    }
    container.addView(background);

    // By default the scroll area is full width and as tall as the panel minus the color_padding
    // dimension, e.g. 600 − 40 = 560 px.
    LayoutParams mainParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        params.height - this.activity.getResources().getDimensionPixelSize(R.dimen.color_padding));

    // In landscape, for these four editor activities, the scroll area takes the panel's width and
    // the full height instead.
    if (PSApplication.isLandscape()) {
      if (this.activity instanceof ClipartsActivity || this.activity instanceof TextEditorActivity
          || this.activity instanceof EditorShapesActivity
          || this.activity instanceof EditorFramesActivity) {
        mainParams = new LayoutParams(params.width, LayoutParams.MATCH_PARENT);
      }
    }
    scrollView = new ScrollView(this.activity);
    scrollView.setLayoutParams(mainParams);
    container.addView(scrollView);

    // The content is full width and wraps its height by default; in landscape, for three of the
    // editors (not the frames editor), it wraps its width and fills the height.
    LayoutParams matchWrap = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    if (PSApplication.isLandscape()) {
      if (this.activity instanceof ClipartsActivity || this.activity instanceof TextEditorActivity
          || this.activity instanceof EditorShapesActivity) {
        matchWrap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      }
    }

    contentLayout = new RelativeLayout(this.activity);
    contentLayout.setLayoutParams(matchWrap);
    scrollView.addView(contentLayout);

    // The picker's own height comes from getPickerHeight, except in the same landscape cases,
    // where it takes the panel's width and fills the height.
    LayoutParams framesParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, colorPicker.getPickerHeight());

    if (PSApplication.isLandscape()) {
      if (this.activity instanceof ClipartsActivity || this.activity instanceof TextEditorActivity
          || this.activity instanceof EditorShapesActivity) {
        framesParams = new LayoutParams(params.width, LayoutParams.MATCH_PARENT);
      }
    }
    colorPicker.setLayoutParams(framesParams);

    // The picker is given the outer container, not the scroll content, as its parent layout.
    colorPicker.setParentLayout(container);
    contentLayout.addView(colorPicker);
  }

  /**
   * Sets the same value on container and picker, so GONE on hide and VISIBLE on show for both.
   */
  public final void setPanelVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    container.setVisibility(visibility);
    colorPicker.setVisibility(visibility);
  }

  public final boolean isPanelVisible() {
    return container.getVisibility() == View.VISIBLE;
  }

  public final ColorPicker getFramesView() {
    return colorPicker;
  }

  /**
   * Posting defers the scroll until the UI thread runs its queued work, after pending layout, so
   * the picker's selected offset is measured against laid-out views.
   */
  public final void scrollToSelected() {
    scrollView.post(new Runnable() {
      @Override
      public final void run() {
        scrollView.scrollTo(0, colorPicker.getSelectedOffset());
      }
    });
  }

  /**
   * Does nothing while the panel is hidden.
   */
  public final void refreshFrames() {
    if (isPanelVisible()) {
      colorPicker.refresh();
    }
  }

  /**
   * Safe to call more than once; removing a view that is no longer attached has no effect.
   */
  public final void detach() {
    if (root != null) {
      root.removeView(container);
    }
  }
}
