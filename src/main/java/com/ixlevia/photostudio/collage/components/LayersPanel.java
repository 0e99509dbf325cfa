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
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.e_2;

import java.util.ArrayList;

/**
 * Slide-up grid of layers; tapping the backdrop or the already selected layer hides it.
 */
public final class LayersPanel implements View.OnClickListener, AdapterView.OnItemClickListener {
  private Context context;

  LayersListener listener;

  private GridView layersList;

  View panel;

  boolean layersVisible;

  boolean animating;

  private d_2 imageLoader;

  private LayersAdapter layersAdapter;

  private int[] screenSize;

  private int selectedLayer;

  public LayersPanel(Activity activity) {
    context = activity;
    if (activity instanceof LayersListener) {
      listener = (LayersListener) activity;
    }
    screenSize = PSApplication.getScreenSize(activity);
    ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_layers);
    panel = stub.inflate();
    
    layersList = (GridView) panel.findViewById(R.id.layers_list);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layersList.getLayoutParams();
    // Width is the screen minus three component sizes and two spacings, e.g. 1080 - 3*200 - 2*20 =
    // 440 px; height is half the screen height.
    int layersWidth = screenSize[0] - 3 * activity.getResources().getDimensionPixelSize(R.dimen.configuration_component_size) - 2 * activity.getResources().getDimensionPixelSize(R.dimen.configuration_component_spacing);
    params.width = layersWidth;
    params.height = screenSize[1] >> 1;
    layersList.setLayoutParams(params);
    
    panel.setOnClickListener(this);
    panel.setVisibility(View.GONE);
    
    if (com.nostra13.universalimageloader.core.f.a().b()) {
      com.nostra13.universalimageloader.core.f.a().g();
    }

    com.nostra13.universalimageloader.core.g config = new com.nostra13.universalimageloader.core.h(PSApplication.getInstance().getApplicationContext())
    .a(5)
    .b()
    .a()
    .b((int) Runtime.getRuntime().maxMemory() * 3 / 4)
    .c();

    imageLoader = new e_2().a(ImageScaleType.IN_SAMPLE_POWER_OF_2).a()
    .a(Bitmap.Config.RGB_565)
    .c().b().d();

    com.nostra13.universalimageloader.core.f.a().a(config);
  }

  public final void toggleLayers() {
    Animation animation;
    if (!layersVisible) {
      // Shown before sliding in; hidden only after sliding out finishes.
      panel.setVisibility(View.VISIBLE);
      animation = new TranslateAnimation(0, 0, screenSize[1], 0);
    } else {
      animation = new TranslateAnimation(0, 0, 0, screenSize[1]);
      com.nostra13.universalimageloader.core.f.a().f();
    }
    animation.setDuration(500);
    layersList.startAnimation(animation);
    // layersVisible flips only after the 500 ms animation, so until then it holds the old state;
    // animating blocks re-entry from the click handlers.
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
    animating = true;
  }

  public final void setSelectedLayer(int index) {
    // Negative indexes clamp to the first layer.
    if (index < 0) {
      index = 0;
    }
    selectedLayer = index;
    if (layersAdapter != null) {
      layersAdapter.setSelectedPosition(selectedLayer);
    }
  }

  /**
   * A fresh adapter each call, keeping the current selected index.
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
      // Tapping the selected layer closes the panel; another layer is selected and reported to the
      // listener.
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
