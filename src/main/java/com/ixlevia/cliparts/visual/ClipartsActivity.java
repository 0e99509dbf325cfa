/*
 * Lets the user place clipart stickers as layers over the current photo, style them, and stamp
 * them into it. onCreate shows the photo in stickerView and loads the sticker named by the
 * intent's "id" extra. The add button starts ClipartSwipeyTabsActivity with request code 41, and
 * onActivityResult loads each chosen sticker the same way. The color and border menus open a
 * half-screen color panel with a reduced bottom bar, and back, apply or onComplete return through
 * updateLayout. Apply or a confirmed back runs saveStickers, which draws every layer into the
 * photo and records a history step before finishing.
 */
package com.ixlevia.cliparts.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.algorithm.SvgRenderTask;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.collage.layout.CollageTemplateSelector;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener2;
import com.ixlevia.photostudio.visual.components.Marker;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ClipartsActivity extends Activity implements View.OnClickListener, ScrollBarListener, ScrollBarListener2, Marker, CompletionListener {
	SvgImageView stickerView;
	ColorPickerPanel stickerPanel;
	/**
	 * Id of the sticker most recently loaded from an intent; border colors chosen later are stored
	 * under this id.
	 */
	int stickerId;
	int stickerColor;
	/**
	 * Current border color: read from the STICKER_BORDER_COLOR setting in onCreate, then replaced
	 * by borderColorListener.
	 */
	int borderColor;
	/**
	 * Clipart id to raw border scroll-bar progress, without the offset. The drawn width is
	 * (progress + borderSizeOffset) / borderSizeDivisor, e.g. 25 gives (25 + 50) / 5 = 15. A
	 * missing key also changes how back and the border menu behave.
	 */
	Hashtable borderSizes;
	
	/**
	 * Clipart id to border color, written when a sticker loads and on each border color change.
	 */
	Hashtable borderColors;
	/**
	 * The scroll bar on the current bottom bar. It is null until a bar with a slider is built and
	 * is cleared again when the last layer is deleted.
	 */
	ScrollBarContainer scrollBarContainer;
	RelativeLayout rootLayout;
	ImageView magicButton;
	AnimationDrawable magicAnimation;
	/**
	 * Width and height in pixels, captured once in onCreate; used for layout sizes and as the
	 * slide distance of the magic button.
	 */
	int[] screenSize;
	private BottomBar bottomBar;

	/**
	 * True while the color panel was opened from the border menu; back and apply clear it.
	 */
	private boolean borderMode;
	private boolean borderChanged;
	
	/**
	 * Does nothing without an "id" extra. Otherwise it records the default border size and color
	 * for the id and stores LAST_STICKER_ID at once. The layer is added later through
	 * stickerView.post, so it runs after the current call returns.
	 */
	private void loadStickerFromIntent(Intent intent) {    	
    	Bundle extras = intent.getExtras();
        
        if (extras != null && extras.containsKey("id")) {
        	// The extra must be an Integer; any other type throws ClassCastException here.
        	final int clipartId = (Integer) extras.get("id");
        	stickerId = clipartId;
        	
        	borderSizes.put(stickerId, PSApplication.getInstance().getSettings().getInt("STICKER_BORDER_SIZE"));
        	borderColors.put(stickerId, borderColor);
        	
        	PSApplication.getInstance().getSettings().putInt("LAST_STICKER_ID", stickerId);
        	
        	stickerView.post(new Runnable() {
        		public void run() {
        			ClipartItem clipart = null;
        	    	try {
        	    		clipart = ClipartManager.getInstance().getClipart(clipartId);
        	    		// A resource id of 0 means the clipart has no bundled resource, so it is
        	    		// read from its file path instead.
        	    		if (clipart.getResourceId() != 0) {       	    			
        	    			stickerView.addResource(clipartId, clipart.getResourceId());
        	    		} else {
        	    			stickerView.addFile(clipartId, clipart.getPath());
        	    		}
        	    		
        	    		stickerView.setColor(stickerColor);
        	    	} catch (Exception e) {
        	    		Crashlytics.setInt("sticker_id", clipartId);
        	    		if (clipart != null) {
            	    		String stickerPath = clipart.getResourceId() != 0 ? String.valueOf(clipart.getResourceId()) : clipart.getPath();
            	    		Crashlytics.setString("sticker_path", stickerPath);
            	    		Crashlytics.logException(e);
        	    		} else {
        	    			Crashlytics.logException(new Exception("Adding sticker, clipart is null"));
        	    		}
        	    	}
        	    	
					updateBottomBar(true);
					updateFavoriteButton();
        	    	// Applies the stored default size through the offset formula, e.g. stored 25
        	    	// gives width 15.
        	    	stickerView.setBorder(borderColor, (((Integer)borderSizes.get(stickerId)) + borderSizeOffset) / borderSizeDivisor);
        	    	
        	    	scheduleShowMagicButton();
        		}
        	});
        }
    }
	
	/**
	 * Rebuilds the full bottom bar from nothing, in a fixed order: add, delete (with layers),
	 * favorite (extra cliparts and layers), opacity slider or spacer, then apply.
	 * updateFavoriteButton depends on this order.
	 */
	private void updateBottomBar(boolean showScrollBar) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        bottomBar.addAddButton();
        
        if (stickerView.hasLayers()) {
        	bottomBar.addDeleteButton();
        }
        
        // Add favorite button if needed
        if (ClipartManager.getInstance().hasExtraCliparts() && stickerView.hasLayers()) {
        	boolean isFavorite = ClipartManager.getInstance().getClipart(stickerView.getLastId()).isFavorite();
        	bottomBar.addFavoriteButton(isFavorite);
        }
        
        if (showScrollBar) {
        	// Opacity 0–255 divided by 2.55 and truncated, e.g. 255 gives 100 and 128 gives 50.
        	int value = (int) (stickerView.getOpacity() / 2.55f);
        	scrollBarContainer = bottomBar.addScrollBar(50, R.id.sticker_alpha, value);
        } else {
        	bottomBar.addSpacer();
        }
 
        bottomBar.addApplyButton();
	}
	
	/**
	 * Reduced bar for panel modes, with no add, delete or favorite buttons: an optional cross
	 * button and slider, or a spacer, then apply.
	 */
	private void updateBottomBarWithButtons(boolean showScrollBar, int maxValue, int id, int value, boolean showCrossButton) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        
        if (showScrollBar) {
        	if (showCrossButton) {
        		bottomBar.addCrossButton();
        	}
        	scrollBarContainer = bottomBar.addScrollBar(maxValue, id, value);
        } else {
        	bottomBar.addSpacer();
        }
 
        bottomBar.addApplyButton();
	}
	
	/**
	 * Clears the border, not the layer. It sets border color and width to 0, forgets the top
	 * layer's stored size, and returns to the normal layout outside border mode.
	 */
	private void removeSticker() {
		stickerView.setBorder(0, 0);
		borderSizes.remove(stickerView.getLastId());
		stickerView.invalidate();
		updateLayout();
		borderMode = false;
		borderChanged = false;
	}
	
	/**
	 * Returns false and changes nothing if any layer's clipart pack is unavailable; callers then
	 * keep the activity open. Otherwise it draws every layer into the photo, records history
	 * operation 25 with the layer list, and makes the result the state's bitmap.
	 */
	final boolean saveStickers() {
    	Vector vector = 
    		(Vector) stickerView.getCookies();
    	
    	int i = 0;
    	while (i < vector.size()) {
    		int clipartId = ((SvgCookies) vector.elementAt(i)).getClipartId();
			ClipartItem clipart = ClipartManager.getInstance().getClipart(clipartId);
			
			// The first unavailable pack ends the check, before the bitmap is touched.
			if (!PSApplication.isAddOnAvailable(this, clipart.getPackId(), "stickers")) {
				return false;
			}
    		
    		i++;
    	}
    	
    	ActionOperation op = new ActionOperation(25, vector);
    	ColorSplashState state = PSApplication.getState();
		Bitmap image = state.getBitmap();
		// The layers are drawn straight into the bitmap, which needs a mutable bitmap, so an
		// immutable one is first copied as ARGB_8888.
		if (!image.isMutable()) {
			image = 
				image.copy(Bitmap.Config.ARGB_8888, true);
		}
		
    	int k = 0;
    	int size = vector.size();
    	// Drawn in list order, so a later layer covers an earlier one where they overlap.
    	while (k < size) {
    		SvgRenderTask.renderSvg(
    				this, 
    				image, 
    				(SvgCookies) vector.elementAt(k));
    		k++;
    	}
    	
    	HistoryManager.getInstance().addOperation(op, image);	
    	state.setBitmap(image, null);
		
		saveLastTab();
		
		// The state keeps the stamped image as its photo, so even a copy made here stays.
		return true;
    }
	
	/**
	 * Writes the same value, "1", under CLIPART_LAST_TAB_ID on every call.
	 */
	final void saveLastTab() {
		SettingsStore settings = new SettingsStore(this);
		settings.putString("CLIPART_LAST_TAB_ID", String.valueOf(1));
	}
	
	/**
	 * Gives page_relative half the screen for panel modes: the right half in landscape, e.g.
	 * 1920x1080 gives 960x1080. In portrait it is the upper half above the bottom bar separator,
	 * e.g. 1080x1920 gives 1080x960. updateLayout shrinks it again.
	 */
	private void updateLayoutParams() {
		RelativeLayout pageRelative = 
			(RelativeLayout) findViewById(R.id.page_relative);
		
		int width;
		int height;
		RelativeLayout.LayoutParams pageRelativeParams;
		
		if (PSApplication.isLandscape()) {
			width = screenSize[0] / 2;		
			height = screenSize[1];
			pageRelativeParams = new RelativeLayout.LayoutParams(width, height);
			pageRelativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			width = screenSize[0];		
			height = screenSize[1] / 2;
			pageRelativeParams = new RelativeLayout.LayoutParams(width, height);
			pageRelativeParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);			
		}
	    
	    pageRelative.setLayoutParams(pageRelativeParams);
	}
	
	/**
	 * After 100 ms, if the button is not visible, shows it and slides it in over 350 ms from the
	 * right edge (landscape) or bottom edge (portrait). If it is already visible, the call does
	 * nothing.
	 */
	final void scheduleShowMagicButton() {
		magicButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (magicButton.getVisibility() != View.VISIBLE) {			
					magicButton.setVisibility(View.VISIBLE);
					
					Animation animation;
					if (PSApplication.isLandscape()) {
						animation = new TranslateAnimation(screenSize[0], 0, 0, 0);
					} else {
						animation = new TranslateAnimation(0, 0, screenSize[1], 0);
					}
					animation.setDuration(350);
					magicButton.startAnimation(animation);
					magicAnimation.stop();
				}
			}
		}, 100);
	}
	
	/**
	 * Slides the button out toward the same edge. GONE is set only when the slide ends, so until
	 * then the button still counts as visible and a scheduled show does nothing.
	 */
	private void hideMagicButton() {
		if (magicButton.getVisibility() != View.GONE) {
			Animation animation;
			if (PSApplication.isLandscape()) {
				animation = new TranslateAnimation(0, screenSize[0], 0, 0);
			} else {
				animation = new TranslateAnimation(0, 0, 0, screenSize[1]);
			}
			
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					magicButton.setVisibility(View.GONE);
				}
			});
			
			animation.setDuration(350);
			magicButton.startAnimation(animation);
		}
	}
	
	/**
	 * Returns to the normal mode: page_relative shrinks to the miniature size on one axis, the
	 * color panel hides, the sticker menu shows, and the full bar is rebuilt with the opacity
	 * slider only when layers exist.
	 */
	public final void updateLayout() {
		RelativeLayout pageRelative = 
			(RelativeLayout) findViewById(R.id.page_relative);
		RelativeLayout.LayoutParams pageRelativeParams;
		
		int width;
		int height;
		
		if (PSApplication.isLandscape()) {
			width = getResources()
				.getDimensionPixelSize(R.dimen.miniature_layout_size);
			height = screenSize[1];
			pageRelativeParams = new RelativeLayout.LayoutParams(width, height);
			pageRelativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			width = screenSize[0];
			height = getResources()
				.getDimensionPixelSize(R.dimen.miniature_layout_size);
			
			pageRelativeParams = new RelativeLayout.LayoutParams(width, height);
			pageRelativeParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		}
	    
	    pageRelative.setLayoutParams(pageRelativeParams);	    
        stickerPanel.setPanelVisible(false);
        ((LinearLayout) findViewById(R.id.stickers_menu_buttons_layout)).setVisibility(View.VISIBLE);

        updateBottomBar(stickerView.hasLayers());
	}
	
	/**
	 * The bar shows the stored size (the bar value it was set with). An id with no stored size shows 0.
	 */
	public final void updateScrollBar(int id) {
		// Does nothing while no slider is on the bar, e.g. after the last layer was deleted.
		if (scrollBarContainer != null) {
			if (!borderSizes.isEmpty() && borderSizes.containsKey(id)) {
				scrollBarContainer.setProgress((Integer)borderSizes.get(id));
				scrollBarContainer.setProgress((Integer)borderSizes.get(id));
			} else {
				scrollBarContainer.setProgress(0);
				scrollBarContainer.setProgress(0);
			}
		}
	}
	
	@Override
	public final void onScrollBarChanged2(CustomScrollBar scrollBar) {
		// Applies slider changes live without storing them. Alpha is (progress + 50) * 2.55
		// truncated, so 0 gives 127 and 50 gives 255.
		if (scrollBar.getId() == R.id.sticker_alpha) {
			int alpha = ((int) ((((float) scrollBar.getProgress()) + borderSizeOffset) * 2.55f));
			stickerView.setOpacity(alpha);
		} else if (scrollBar.getId() == R.id.sticker_boder_size) {
			// determine the border size
			int size = scrollBar.getProgress() + borderSizeOffset;
			// Integer division, e.g. progress 0 gives (0 + 50) / 5 = 10 and 50 gives 20.
			int borderSize = size / borderSizeDivisor;
			stickerView.setBorder(borderColor, borderSize);
		}
	}
	
	/**
	 * Only acts when extra cliparts exist. If the favorite button is at child 4, it is replaced to
	 * match the top layer's favorite state; otherwise the whole bar is rebuilt.
	 */
	public final void updateFavoriteButton() {
		if (ClipartManager.getInstance().hasExtraCliparts()) {
        	if (bottomBar != null && bottomBar.getChildAt(4).getId() == R.id.bottom_bar_favorite_button) {
        		// Removing twice at the same index drops the favorite button and the child that
        		// followed it.
        		bottomBar.removeViewAt(4);
        		bottomBar.removeViewAt(4);
        		
        		if (ClipartManager.getInstance().getClipart(stickerView.getLastId()).isFavorite()) {
        			bottomBar.addFavoriteButtonAtIndex(true);
        		} else if (stickerView.hasLayers()) {
        			bottomBar.addFavoriteButtonAtIndex(false);
        		}
        		
        	} else {
        		updateBottomBar(stickerView.hasLayers());
        	}
        }
	}
    
	@Override
    public void onBackPressed() {
        // With the panel open, back closes it instead of leaving. If in border mode and no size is
        // stored for the top layer's id, the previewed border is cleared through removeSticker.
        if (stickerPanel.isPanelVisible()) {
        	scheduleShowMagicButton();
        	
        	stickerPanel.getFramesView().resetSelection();
        	if (borderMode) {
        		borderMode = false;
        		if (!borderChanged && !borderSizes.containsKey(stickerView.getLastId())) {
        			removeSticker();
        		}
        		borderChanged = false;
        	}
        	stickerView.invalidate();
        	
        	updateLayout();
        } else if (stickerView.isChanged()) {
        	// Unsaved layers prompt first. Yes leaves only when saveStickers succeeds, though the
        	// dialog closes either way; no leaves without drawing the layers.
        	new AlertDialog.Builder(ClipartsActivity.this)
        		.setMessage(R.string.alert_save_changes)
        		.setCancelable(true)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.cancel();
        				if (saveStickers()) {
        					saveLastTab();
        					
        					finish();
        				}
        			}
        		})
        		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.cancel();
        				saveLastTab();
        				// Calls the activity's default back handling from inside the listener,
        				// skipping this override and its prompt.
        				ClipartsActivity.super.onBackPressed();
        			}
        		})
        		.create()
        		.show();
        } else {
        	saveLastTab();
        	
        	super.onBackPressed();
        }
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.bottom_bar_zoom_in:
            stickerView.zoomIn();
		break;
	case R.id.bottom_bar_zoom_out:
            stickerView.zoomOut();
		break;
    	case R.id.bottom_bar_add_button:
            Intent intent = new Intent(this, ClipartSwipeyTabsActivity.class);
            // Request code 41 is the one onActivityResult treats as a chosen sticker.
            intent.putExtra("command", 41);
            startActivityForResult(intent, 41);
    		break;
    	case R.id.bottom_bar_delete_button:
    		// When no layers remain after undo, the slider reference is dropped, the bar is
    		// rebuilt without it, and the magic button hides.
    		stickerView.undo();
    		if (!stickerView.hasLayers()) {
    			scrollBarContainer = null;
    			updateBottomBar(false);
    			hideMagicButton();
    		}
    		
    		updateFavoriteButton();
    		break;
    	case R.id.bottom_bar_favorite_button:
            if (ClipartManager.getInstance().getClipart(stickerView.getLastId()).isFavorite()) {
            	ClipartManager.getInstance().getClipart(stickerView.getLastId()).removeFromFavorites();
                Toast.makeText(PSApplication.getInstance().getApplicationContext(), R.string.item_removed_favorites, Toast.LENGTH_LONG).show();
            } else {
                ClipartManager.getInstance().getClipart(stickerView.getLastId()).addToFavorites();
                Toast.makeText(PSApplication.getInstance().getApplicationContext(), R.string.item_added_favorites, Toast.LENGTH_LONG).show();
            }
            
            updateFavoriteButton();
    		break;
    	case R.id.bottom_bar_cross_button:
    		// Clears the border and returns to the normal layout, using the same path as back in
    		// border mode.
    		removeSticker();
    		break;
    	case R.id.bottom_bar_apply_button:
    		// Apply closes an open panel and keeps its edits. With layers it draws them and leaves
    		// only if saveStickers succeeds. With no layers it leaves without touching the photo.
    		if (stickerPanel.isPanelVisible()) {
    			scheduleShowMagicButton();
    			
    			if (borderMode) {
    				borderMode = false;
    				borderChanged = false;
    			}

    			stickerView.invalidate();
				updateLayout();
			} else if (stickerView.getLayerCount() > 0) {
				if (saveStickers()) {					
					finish();
				}
    		} else {
    			finish();
    		}
    		break;
    	case R.id.menu_stickers_color:
    		hideMagicButton();
    		// The color panel gets a bar holding only a spacer and apply; no slider is shown.
    		updateBottomBarWithButtons(false, 0, 0, 0, false);
    		updateLayoutParams();
    		
    		ColorPicker framesView = stickerPanel.getFramesView();
			((LinearLayout)findViewById(R.id.stickers_menu_buttons_layout)).setVisibility(View.GONE);
			
			framesView.setNoColorButtonVisible(false);
			
			framesView.setSelectedColor(stickerColor);
			framesView.setColorChangeListener(colorListener);			
			
			stickerPanel.setPanelVisible(true);
			stickerPanel.scrollToSelected();
			break;
		case R.id.menu_stickers_border:
			// Only opens with at least one layer. The panel is then tied to borderColorListener,
			// and the bar gets a cross button and a border-size slider.
			if (stickerView.hasLayers()) {
				hideMagicButton();
				borderMode = true;
				updateLayoutParams();
				
				ColorPicker framesView2 = stickerPanel.getFramesView();
		    	((LinearLayout) findViewById(R.id.stickers_menu_buttons_layout)).setVisibility(View.GONE);
		    	
		    	framesView2.setNoColorButtonVisible(false);
		    	
		    	framesView2.setSelectedColor(borderColor);
		    	framesView2.setColorChangeListener(borderColorListener);
		    	
		    	stickerPanel.setPanelVisible(true);
		    	stickerPanel.scrollToSelected();
		    	
		    	// show scroll bar
		    	int currentBorderSize = borderSizes.containsKey(stickerView.getLastId()) ? ((Integer) borderSizes.get(stickerView.getLastId())) + borderSizeOffset : 50;
		    	updateBottomBarWithButtons(true, 50, R.id.sticker_boder_size, currentBorderSize, true);
			}
			
			break;
		case R.id.menu_stickers_flip_horizontal:
    		stickerView.flipHorizontal();
    		break;
    	case R.id.menu_stickers_flip_vertical:
    		stickerView.flipVertical();
    		break;
		// Restarts the button's frame animation, then applies the collage template defaults. The
		// size is divided without adding the offset, e.g. 50 gives 10.
		case R.id.magic_button:
			magicAnimation.stop();
			magicAnimation.start();
			
			Map settings = CollageTemplateSelector.getInstance().getDefaultSettings();
			int borderSize = ((Integer) settings.get("BORDER_SIZE")) / borderSizeDivisor;
			int newBorderColor = (Integer) settings.get("BORDER_COLOR");
			int newBgColor = (Integer) settings.get("STICKER_BACKGROND_COLOR");
			
			// Going through the listeners also saves both colors and updates the panel selection.
			// The border listener's own width comes from the current slider; the setBorder below
			// replaces it with the template size.
			borderColorListener.onColorChanged(newBorderColor);
			colorListener.onColorChanged(newBgColor);
			
			stickerView.setBorder(borderColor, borderSize);
			break;
		default:
			break;
    	}
    }
    
    /**
     * Applies the fill color to the view, remembers it, syncs the panel selection and saves it as
     * the STICKER_COLOR setting.
     */
    private ColorChangeListener colorListener = new ColorChangeListener() {   
		@Override
		public final void onColorChanged(int color) {
			stickerView.setColor(color);
			stickerView.invalidate();
			stickerColor = color;
			stickerPanel.getFramesView().setSelectedColor(color);
			PSApplication.getInstance().getSettings().putString("STICKER_COLOR", String.valueOf(color));
		}
    };
	
    /**
     * The width comes from whatever slider is on the current bar, e.g. value 30 gives (30 + 50) /
     * 5 = 16. The color is stored under stickerId and saved as the STICKER_BORDER_COLOR setting.
     */
    private ColorChangeListener borderColorListener = new ColorChangeListener() {   
		@Override
		public final void onColorChanged(int color) {
			// determine the border size
			int size = scrollBarContainer.getValue() + borderSizeOffset;
			int borderSize = size / borderSizeDivisor;
			stickerView.setBorder(color, borderSize);
			stickerView.invalidate();
			borderColor = color;
			stickerPanel.getFramesView().setSelectedColor(color);
			
			borderColors.put(stickerId, borderColor);
			PSApplication.getInstance().getSettings().putString("STICKER_BORDER_COLOR", String.valueOf(color));
		}
    }; 
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A chosen sticker is loaded and the slider is synced to its stored size. Request code 0
    	// rebuilds the bar whatever the result; a cancelled 41 changes nothing.
    	if (resultCode == RESULT_OK && requestCode == 41) {
    		loadStickerFromIntent(intent);
    		updateScrollBar(stickerId);
    	} else if (requestCode == 0) {
    		updateBottomBar(stickerView.hasLayers());
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliparts_activity);
        
        magicButton = (ImageView) findViewById(R.id.magic_button);
        // The button's background must be an AnimationDrawable, or this cast throws.
        magicAnimation = (AnimationDrawable) magicButton.getBackground();
        magicAnimation.stop();
        
        // get screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Taken before anything sizes layouts or animations from it.
        screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
        
        // Created before loadStickerFromIntent below, which writes to both maps.
        borderSizes = new Hashtable();
        borderColors = new Hashtable();
        
        int width;
		int height;
		RelativeLayout.LayoutParams params;
		if (PSApplication.isLandscape()) {
			width = screenSize[0] / 2;		
			height = screenSize[1];
			params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			width = screenSize[0];		
			height = screenSize[1] / 2;
			params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);			
		}
    	
        stickerPanel = new ColorPickerPanel(this, params);
        // An invalid stored sticker color is replaced by a fixed default before the color is read.
        if (!ColorPicker.isValidColor(PSApplication.getInstance().getSettings().getInt("STICKER_COLOR"))) {
        	PSApplication.getInstance().getSettings().putString("STICKER_COLOR", "-135969");
        }
        
        stickerColor = PSApplication.getInstance().getSettings().getInt("STICKER_COLOR");
        borderColor = PSApplication.getInstance().getSettings().getInt("STICKER_BORDER_COLOR");
        stickerPanel.getFramesView().setSelectedColor(stickerColor);
        
        PSApplication.setCurrentActivity(ClipartsActivity.this);
        
        stickerView = (SvgImageView) findViewById(R.id.dataImageView);
        // Posted before the sticker runnable from loadStickerFromIntent, so the photo is set
        // before the first layer is added.
        stickerView.post(new Runnable() {
        	public void run() {
        		stickerView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
        	}
        });
        
        loadStickerFromIntent(getIntent());

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        // Runs on every layout pass. While the panel is open over layers, it insets the sticker
        // view so its drawing stays clear of the panel; otherwise it resets the inset.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public final void onGlobalLayout() {
				Rect rect = new Rect();
				// horizontal layout
		        if (PSApplication.isLandscape()){
					if (stickerPanel.isPanelVisible() && stickerView.getLayerCount() > 0) {
						stickerPanel.getFramesView().getGlobalVisibleRect(rect);
						// Only narrows the view when its right edge passes the panel's left edge.
						if (stickerView.getRightEdge() > rect.left) {
							stickerView.setRightInset(rect.left);
							stickerView.invalidate();
						}
						
						return;
					}
					
					stickerView.resetRightInset();
					stickerView.invalidate();
					
					return;
					
		        // vertical layout
				} else {
					rootLayout.getWindowVisibleDisplayFrame(rect);
					if (stickerPanel.isPanelVisible() && stickerView.getLayerCount() > 0) {  								
						Rect rect1 = new Rect();
				        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect1);
				        // The panel's visible rect includes the status bar, so its height is
				        // subtracted to compare in the view's terms. Example: panel top 1000,
				        // status bar 60 gives inset 940.
				        int statusBarHeight = rect1.top;
						stickerPanel.getFramesView().getGlobalVisibleRect(rect);
						if (stickerView.getBottomEdge() > rect.top - statusBarHeight) {
							stickerView.setBottomInset(rect.top - statusBarHeight);
							stickerView.invalidate();
						}
						
						return;
					}
					
					stickerView.resetBottomInset();
					stickerView.invalidate();
					
					return;
				}	
			}
        }); 
        // The bar starts with only a spacer and apply; the sticker runnable rebuilds it once the
        // layer is added.
        updateBottomBarWithButtons(false, 0, 0, 0, false);
    }

    @Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	public final void onComplete() {
		// Leaves any panel mode and shows the magic button again.
		updateLayout();		
		scheduleShowMagicButton();
	}
	
	@Override
	public final void onScrollBarChanged(CustomScrollBar scrollBar) {
		// Stores raw progress, without the offset, as the top layer's size. It also becomes the
		// default size that loadStickerFromIntent gives the next sticker.
		borderSizes.put(stickerView.getLastId(), scrollBar.getProgress());
		PSApplication.getInstance().getSettings().putString("STICKER_BORDER_SIZE", String.valueOf(scrollBar.getProgress()));
	}

	public final void applyBorderColor(int color) {
		ColorPicker framesView = stickerPanel.getFramesView();
		// Only acts when an entry exists under the given key. That entry becomes borderColor and
		// the panel selection, but the sticker's border is not redrawn here.
		if (borderColors.containsKey(color)) {
			borderColor = ((Integer) borderColors.get(color));
			framesView.setSelectedColor(borderColor);
			stickerPanel.scrollToSelected();
			framesView.invalidate();
		}
	}
	
	/**
	 * Shared by the size and alpha formulas: (progress + 50) / 5 maps progress 0–50 to border
	 * width 10–20.
	 */
	int borderSizeOffset = 50;
	int borderSizeDivisor = 5;
}
