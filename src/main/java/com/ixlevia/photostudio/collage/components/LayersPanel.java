/*
 * Inflates the layers grid from a stub, sizes it to the screen and slides it up or down with
 * toggleLayers. The visible flag changes only when a 500 ms animation ends; until then, animating
 * is true and clicks do not toggle again. The constructor also resets the shared ImageLoader with
 * a new configuration that the layer thumbnails use. Item taps either close the panel, when the
 * selected layer is tapped again, or select another layer and tell the listener.
 */
package com.ixlevia.photostudio.collage.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.collage.adapter.LayersAdapter;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public final class LayersPanel implements View.OnClickListener, AdapterView.OnItemClickListener {
  private Context context;

  LayersListener listener;

  private GridView layersList;

  View panel;

  boolean layersVisible;

  boolean animating;

  private DisplayImageOptions imageLoader;

  private LayersAdapter layersAdapter;

  private int[] screenSize;

  private int selectedLayer;

  public LayersPanel(Activity activity) {
    context = activity;
    // The listener is optional; an activity that does not implement LayersListener gets no
    // callbacks.
    if (activity instanceof LayersListener) {
      listener = (LayersListener) activity;
    }
    screenSize = PSApplication.getScreenSize(activity);
    ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_layers);
    panel = stub.inflate();
    
    layersList = (GridView) panel.findViewById(R.id.layers_list);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layersList.getLayoutParams();
    // The width leaves room for three configuration components and two spacings, e.g. 1080 − 3·120
    // − 2·10 = 700 px. The height is half the screen height, e.g. 1920 >> 1 = 960.
    int layersWidth = screenSize[0] - 3 * activity.getResources().getDimensionPixelSize(R.dimen.configuration_component_size) - 2 * activity.getResources().getDimensionPixelSize(R.dimen.configuration_component_spacing);
    params.width = layersWidth;
    params.height = screenSize[1] >> 1;
    layersList.setLayoutParams(params);
    
    panel.setOnClickListener(this);
    panel.setVisibility(View.GONE);
    
    // ImageLoader is a process-wide singleton that keeps its first configuration, so it is
    // destroyed first to let the configuration below take effect.
    if (ImageLoader.getInstance().isInited()) {
      ImageLoader.getInstance().destroy();
    }

    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(PSApplication.getInstance().getApplicationContext())
    .threadPoolSize(5)
    .denyCacheImageMultipleSizesInMemory()
    .writeDebugLogs()
    .memoryCacheSize((int) Math.min(Runtime.getRuntime().maxMemory() * 3 / 4, Integer.MAX_VALUE))
    .build();

    // Thumbnails are decoded at power-of-two sample sizes in RGB_565 (2 bytes per pixel instead of
    // 4) and cached in memory and on disk. Each view is cleared before loading, so recycled grid
    // cells never show a stale image.
    imageLoader = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .cacheOnDisk(true).resetViewBeforeLoading(true).build();

    ImageLoader.getInstance().init(config);
  }

  public final void toggleLayers() {
    Animation animation;
    if (!layersVisible) {
      // The panel must be visible before the slide-in starts. On hide it stays visible until the
      // delayed runnable sets it to GONE.
      panel.setVisibility(View.VISIBLE);
      animation = new TranslateAnimation(0, 0, screenSize[1], 0);
    } else {
      animation = new TranslateAnimation(0, 0, 0, screenSize[1]);
      // Pending thumbnail loads are cancelled as the panel starts to close.
      ImageLoader.getInstance().stop();
    }
    animation.setDuration(500);
    layersList.startAnimation(animation);
    // This runs on the UI thread after the animation's duration, flipping the state and clearing
    // animating. The onLayersHidden callback fires only on close.
    layersList.postDelayed(new Runnable() {
      @Override
      public final void run() {
        layersVisible = !layersVisible;
        if (!layersVisible) {
          panel.setVisibility(View.GONE);
          if (listener != null) {
            listener.onLayersHidden();
          }
        }
        animating = false;
      }
    }, animation.getDuration());
    // Set after posting; the runnable cannot run before this method returns, since both are on the
    // UI thread.
    animating = true;
  }

  public final void setSelectedLayer(int index) {
    // A negative index is clamped to 0.
    if (index < 0) {
      index = 0;
    }
    selectedLayer = index;
    if (layersAdapter != null) {
      layersAdapter.setSelectedPosition(selectedLayer);
    }
  }

  /**
   * A new adapter is built on each call, keeping the current selectedLayer, and the grid is
   * scrolled to it.
   */
  public final void setLayers(ArrayList<LayerInfo> layers) {
    layersAdapter = new LayersAdapter(context, layers, imageLoader);
    layersAdapter.setSelectedPosition(selectedLayer);
    layersList.setAdapter(layersAdapter);
    layersList.setOnItemClickListener(this);
    layersList.setSelection(selectedLayer);
  }

  public final boolean isLayersVisible() {
    return layersVisible;
  }

  public final boolean isAnimating() {
    return animating;
  }

  @Override
  public final void onClick(View view) {
    if (layersVisible && !animating) {
      toggleLayers();
    }
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    ListAdapter contentAdapter = layersList.getAdapter();
    if (contentAdapter instanceof LayersAdapter) {
      // Tapping the already selected layer closes the panel. Tapping another layer selects it and
      // notifies the listener, leaving the panel open.
      if (selectedLayer == position) {
        if (layersVisible && !animating) {
          toggleLayers();
        }
      } else {
        setSelectedLayer(position);
        if (listener != null) {
          listener.onLayerSelected((LayerInfo) contentAdapter.getItem(position));
        }
      }
    }
  }
}
