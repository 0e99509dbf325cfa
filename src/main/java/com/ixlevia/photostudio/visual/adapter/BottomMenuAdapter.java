/*
 * Builds the tiles of a bottom menu for whichever editor screen is its context, choosing icon,
 * title and view id arrays from the context's class and a category id. The constructor fills three
 * parallel arrays, where index i of each describes one item, and then may widen the cell size from
 * the screen size. hideItem, showItem and setShowLastItem shrink the visible set without touching
 * the arrays, and toFullIndex maps each visible position back to a full-array index for getView,
 * getItem and getItemId. Each tile forwards clicks to the context, which must implement
 * View.OnClickListener.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.EditorRotateActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.TextEditorActivity;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.PicframesEditorActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public final class BottomMenuAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Drawable ids per item; the setters below overwrite single entries in place, so the arrays
	 * are shared state between the constructor and those setters.
	 */
	private int[] iconResIds;
	private int[] titleResIds;
	private int[] viewIds;
	/**
	 * Built tile per full-array index, boxed as an Integer key; getView overwrites the entry each
	 * time it builds that item.
	 */
	private Hashtable viewCache;
	/**
	 * Full-array indexes of hidden items, stored as decimal strings, so every lookup and removal
	 * must go through Integer.toString.
	 */
	private ArrayList hiddenPositions;
	/**
	 * When false, getCount reports one item fewer, so the list never asks for the last visible
	 * position.
	 */
	private boolean showLastItem = true;
	/**
	 * Cell width in pixels, and also cell height in square-cell mode; computeItemSize and
	 * hasSpareRoom both read it.
	 */
	private int itemSize;

	/**
	 * Instantiates a new bottom menu adapter.
	 * 
	 * @param context
	 *            the context
	 * @param categoryId
	 *            the category id
	 */
	public BottomMenuAdapter(Context context, int categoryId) {
		// Kept for building views, reading resources and screen metrics, and as the click listener
		// of every tile.
		this.context = context;

		// Base cell size is one and a half times the dimension resource, truncated to whole
		// pixels; computeItemSize rescales from this value, so it must be set first.
		itemSize = (int) (context.getResources().getDimension(R.dimen.configuration_component_size) * 1.5);
		// Picframes and main-menu screens widen cells unconditionally, while several later
		// branches first ask hasSpareRoom, which needs viewIds already assigned.
		if (context instanceof PicframesEditorActivity) {
			computeItemSize();

			iconResIds = new int[] {
					R.drawable.picframes_texture_selector,
					R.drawable.picframes_menu_frame_selector,
					R.drawable.main_menu_resize_selector,
					R.drawable.picframes_menu_ratio_selector,
					R.drawable.picframes_bordure_selector,
					R.drawable.picframes_menu_coner_selector};
			titleResIds = new int[] { R.string.background, R.string.frames, R.string.markers, R.string.ratio, R.string.borders, R.string.corner };
			viewIds = new int[] {
					R.id.picframes_background, R.id.picframes_frames, R.id.picframes_marker,
					R.id.picframes_ratio, R.id.picframes_borders, R.id.picframes_cornes };
		} else if (context instanceof MainMenuActivity) {
			computeItemSize();

			if (categoryId == R.id.menu_category_beauty) {
				iconResIds = new int[] {
						R.drawable.main_menu_filters_selector,
						R.drawable.main_menu_effects_selector,
						R.drawable.main_menu_frames_selector,
						R.drawable.main_menu_shapes_selector,
						R.drawable.main_menu_blend_selector,
						R.drawable.main_menu_cliparts_selector,
						R.drawable.main_menu_sketch_selector,
						R.drawable.main_menu_text_editor_selector,
						R.drawable.main_menu_colorsplash_selector,
						R.drawable.main_menu_paint_selector
				};
				titleResIds = new int[] {
						R.string.filters, R.string.effects, R.string.frames, R.string.shapes, R.string.blend,
						R.string.stickers, R.string.sketch, R.string.text_editor, R.string.color_splash, R.string.paint
				};
				viewIds = new int[] { 
						R.id.main_menu_filters, R.id.main_menu_effects, R.id.main_menu_frames,
						R.id.main_menu_shapes, R.id.main_menu_blend, R.id.main_menu_cliparts, R.id.main_menu_sketch,
						R.id.main_menu_textEditor, R.id.main_menu_colorSplash, R.id.main_menu_paint
				};
			} else if (categoryId == R.id.menu_category_transform) {
				iconResIds = new int[] {
						R.drawable.main_menu_crop_selector,
						R.drawable.main_menu_resize_selector,
						R.drawable.main_menu_rotate_selector
				};
				titleResIds = new int[] { R.string.crop, R.string.resize, R.string.rotate };
				viewIds = new int[] { R.id.main_menu_crop, R.id.main_menu_resize, R.id.main_menu_rotate };
			} else if (categoryId == R.id.menu_category_magic_tools) {
				iconResIds = new int[] {
						R.drawable.main_menu_lens_boost_selector,
						R.drawable.menu_auto_levels_selector,
						R.drawable.menu_a_auto_levels_selector,
						R.drawable.menu_red_eyes_selector,
						R.drawable.menu_clone_stamp_selector
				};
				titleResIds = new int[] {
						R.string.lens_boost, R.string.auto_levels, R.string.area_auto_levels,
						R.string.red_eyes, R.string.clone_stamp
				};
				viewIds = new int[] { 
						R.id.main_menu_lensBoost, R.id.main_menu_auto_levels, R.id.main_menu_area_auto_levels,
						R.id.main_menu_red_eyes, R.id.main_menu_clone_tool
				};

				// Cells are widened only when the items do not all fit with room to spare and
				// PSApplication.isVerticalListMode() is true.
				if (!hasSpareRoom() && PSApplication.isVerticalListMode()) {
					computeItemSize();
				}
			} else if (categoryId == R.id.menu_category_tune) {
				iconResIds = new int[] {
						R.drawable.main_menu_brightness_selector,
						R.drawable.main_menu_contrast_selector,
						R.drawable.menu_sharpen_selector,
						R.drawable.main_menu_saturate_selector,
						R.drawable.main_menu_temperature_selector,
						R.drawable.main_menu_hue_selector,
						R.drawable.main_menu_selective_color_selector,
						R.drawable.menu_blur_selector,
						R.drawable.main_menu_change_colors_selector,
				};
				titleResIds = new int[] { 
						R.string.brightness, R.string.contrast, R.string.sharpen, R.string.saturation, R.string.temperature,
						R.string.hue, R.string.selective_color, R.string.blur, R.string.change_color
				};
				viewIds = new int[] { 
						R.id.main_menu_brightness, R.id.main_menu_contrast, R.id.main_menu_sharpening, R.id.main_menu_saturation,
						R.id.main_menu_temperature, R.id.main_menu_hue, R.id.main_menu_selectiveColor, R.id.main_menu_blur,
						R.id.main_menu_changeColors
				};

				if (!hasSpareRoom() && PSApplication.isVerticalListMode()) {
					computeItemSize();
				}
			}
		} else if (context instanceof EditorRotateActivity) {
			iconResIds = new int[] {
					R.drawable.rotate_menu_left_selector,
					R.drawable.rotate_menu_right_selector,
					R.drawable.rotate_menu_free_rotation_selector,
					R.drawable.rotate_menu_flip_horizontal_selector,
					R.drawable.rotate_menu_flip_vertical_selector
			};
			titleResIds = new int[] { 
					R.string.rotate_left, R.string.rotate_right, R.string.free_rotation, R.string.flip_horizontal, R.string.flip_vertical
			};
			viewIds = new int[] { 
					R.id.menu_rotate_left, R.id.menu_rotate_right, R.id.menu_free_rotation, R.id.menu_flip_horizontal, R.id.menu_flip_vertical
			};
		} else if (context instanceof CollageActivity) {
			// Category ids 0 and 1 are literal numbers here, unlike the resource ids compared in
			// the MainMenuActivity branch.
			if (categoryId == 0) {
				iconResIds = new int[] {
						R.drawable.main_menu_text_editor_selector,
						R.drawable.main_menu_cliparts_selector,
						R.drawable.picframes_texture_selector,
						R.drawable.picframes_menu_color_selector,
						R.drawable.ratio_normal,
						R.drawable.picframes_bordure_selector,
						R.drawable.collage_layout_selector,
						R.drawable.collage_template_selector
				};
				titleResIds = new int[] { 
						R.string.text_editor, R.string.stickers, R.string.background, R.string.color,
						R.string.ratio, R.string.borders, R.string.layouts, R.string.templates
				};
				viewIds = new int[] { 
						R.id.main_menu_textEditor, R.id.main_menu_stickers, R.id.main_menu_background,
						R.id.main_menu_colors, R.id.main_menu_ratio, R.id.main_menu_borders, R.id.main_menu_layouts, R.id.main_menu_templates
				};
	
				// Collage category 0 starts with its last item, templates, left out of the count
				// until setShowLastItem(true).
				showLastItem = false;
	
				// Unlike the magic tools and tune branches, this check does not depend on the list
				// mode.
				if (!hasSpareRoom()) {
					computeItemSize();
				}
			} else if (categoryId == 1) {
				iconResIds = new int[] {
						R.drawable.font_template_selector,
						R.drawable.font_selector,
						R.drawable.text_size_normal,
						R.drawable.picframes_texture_selector,
						R.drawable.menu_text_bg_selector,
						R.drawable.picframes_bordure_selector,
						R.drawable.shadow_off,
						R.drawable.glow_text_selector,
						R.drawable.font_align_selector
				};
				titleResIds = new int[] { 
						R.string.text_styles, R.string.text_font, R.string.text_size, R.string.text_color,
						R.string.text_backgorund, R.string.text_border, R.string.text_shadow,
						R.string.text_glow, R.string.text_alignment
				};
				viewIds = new int[] { 
						R.id.text_editor_styles, R.id.text_editor_font, R.id.text_editor_text_size,
						R.id.text_editor_color, R.id.text_editor_background, R.id.text_editor_border,
						R.id.text_editor_shadow, R.id.text_editor_glow, R.id.text_editor_aligment
				};
	
				if (!hasSpareRoom()) {
					computeItemSize();
				}
			}
		} else if (context instanceof TextEditorActivity) {
			iconResIds = new int[] {
					R.drawable.font_template_selector,
					R.drawable.font_selector,
					R.drawable.text_size_normal,
					R.drawable.picframes_texture_selector,
					R.drawable.menu_text_bg_selector,
					R.drawable.picframes_bordure_selector,
					R.drawable.shadow_off,
					R.drawable.glow_text_selector,
					R.drawable.font_align_selector
			};
			titleResIds = new int[] { 
					R.string.text_styles, R.string.text_font, R.string.text_size, R.string.text_color,
					R.string.text_backgorund, R.string.text_border, R.string.text_shadow,
					R.string.text_glow, R.string.text_alignment
			};
			viewIds = new int[] { 
					R.id.text_editor_styles, R.id.text_editor_font, R.id.text_editor_text_size,
					R.id.text_editor_color, R.id.text_editor_background, R.id.text_editor_border,
					R.id.text_editor_shadow, R.id.text_editor_glow, R.id.text_editor_aligment
			};

			if (!hasSpareRoom()) {
				computeItemSize();
			}
		}

		// Capacity matches the item count, one cache slot per full-array index.
		viewCache = new Hashtable(iconResIds.length);
		hiddenPositions = new ArrayList(0);
	}

	/**
	 * Compute item size.
	 */
	private void computeItemSize() {
		// The context must be an Activity for this cast. When PSApplication.isVerticalListMode() is true the height
		// is measured, otherwise the width.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Whole cells that fit along the list axis are counted, then a fraction is subtracted and
		// the axis length divided by the result. Example: width 1080 and itemSize 150 give 1080 /
		// 150 = 7 cells, 7 - 0.5 = 6.5, and 1080 / 6.5 truncates to 166, so six and a half cells
		// fill the width; in vertical mode 7 - 0.2 = 6.8 gives 158.
		int size;
		if (PSApplication.isVerticalListMode()) {
			size = metrics.heightPixels;
		} else {
			size = metrics.widthPixels;
		}
		itemSize = (int) (size / ((size / itemSize) - (PSApplication.isVerticalListMode() ? 0.2f : 0.5f)));
	}

	/**
	 * Checks whether all items fit on the screen with room to spare.
	 * 
	 * @return true, if more items than there are would fit
	 */
	private boolean hasSpareRoom() {
		// Reads the same axis computeItemSize uses, so the check and the resize agree on
		// direction.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int size;
		if (PSApplication.isVerticalListMode()) {
			size = metrics.heightPixels;
		} else {
			size = metrics.widthPixels;
		}

		// Integer division counts whole cells; the test is strict, so exactly as many cells as
		// items counts as no spare room. Example: 1080 / 150 = 7 against 9 tune items gives false.
		return (size / itemSize) > viewIds.length;
	}

	/**
	 * Hide item.
	 * 
	 * @param viewId
	 *            the view id
	 */
	public final void hideItem(int viewId) {
		// A viewId not in viewIds leaves position at -1 and the call does nothing.
		int position = -1;
		for (int i = 0; i < viewIds.length; i++) {
			if (viewIds[i] == viewId) {
				position = i;
				break;
			}
		}
		// The contains check keeps each index in the list at most once, so getCount subtracts each
		// hidden item only once; the refresh makes the list re-query the count.
		if (position != -1 && !hiddenPositions.contains(Integer.toString(position))) {
			hiddenPositions.add(Integer.toString(position));
			notifyDataSetChanged();
		}
	}

	/**
	 * Show item.
	 * 
	 * @param viewId
	 *            the view id
	 * @return the position of the item shown again, or -1
	 */
	public final int showItem(int viewId) {
		// Returns the full-array index of the item made visible again, or -1 when nothing is
		// hidden, the id is unknown or that item was not hidden. No notifyDataSetChanged call is
		// made here.
		if (!hiddenPositions.isEmpty()) {
			int position = -1;
			for (int i = 0; i < viewIds.length; i++) {
				if (viewIds[i] == viewId) {
					position = i;
					break;
				}
			}
			if (position == -1)
				return -1;
			// ArrayList.remove(Object) matches by equals, so the string built here matches the one
			// hideItem stored.
			if (hiddenPositions.remove(Integer.toString(position))) {
				hiddenPositions.trimToSize();
				return position;
			}
		}
		return -1;
	}

	/**
	 * Sets the resize pressed.
	 * 
	 * @param isPressed
	 *            the new resize pressed
	 */
	public final void setResizePressed(boolean isPressed) {
		// Swaps the drawable at full index 2, whichever item the current arrays put there, and
		// refreshes so the tile is rebuilt with it.
		if (isPressed)
			iconResIds[2] = R.drawable.i_resize_pressed;
		else
			iconResIds[2] = R.drawable.i_resize_normal;
		notifyDataSetChanged();
	}

	/**
	 * Sets the shadow icon.
	 * 
	 * @param isOn
	 *            whether the shadow is on
	 */
	public final void setShadowOn(boolean isOn) {
		// Index 6 is the shadow entry in the text-editor arrays; in other arrays it is whatever
		// item sits at index 6.
		if (isOn)
			iconResIds[6] = R.drawable.shadow_on;
		else
			iconResIds[6] = R.drawable.shadow_off;
		notifyDataSetChanged();
	}

	/**
	 * Sets the text size pressed.
	 * 
	 * @param isPressed
	 *            the new text size pressed
	 */
	public final void setTextSizePressed(boolean isPressed) {
		// Writes the same index 2 as setResizePressed, for the text-editor arrays where that slot
		// holds the text size item.
		if (isPressed)
			iconResIds[2] = R.drawable.text_size_pressed;
		else
			iconResIds[2] = R.drawable.text_size_normal;		
		notifyDataSetChanged();
	}

	/**
	 * Sets the show last item.
	 * 
	 * @param value
	 *            the new show last item
	 */
	public final void setShowLastItem(boolean value) {
		// Refreshes so the list picks up the changed count.
		showLastItem = value;
		notifyDataSetChanged();
	}

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	@Override
	public final int getCount() {
		// Example: 8 collage items with showLastItem false and one hidden item give 8 - 1 - 1 = 6
		// visible tiles.
		return iconResIds.length - (showLastItem ? 0 : 1) - hiddenPositions.size();
	}

	/**
	 * Gets the item.
	 * 
	 * @param position
	 *            the position
	 * @return the item
	 */
	@Override
	public final Object getItem(int position) {
		// Returns the tile last built for that item, or null if getView has not built it yet,
		// since Hashtable.get gives null for an absent key.
		return viewCache.get(toFullIndex(position));
	}

	/**
	 * Gets the item id.
	 * 
	 * @param position
	 *            the position
	 * @return the item id
	 */
	@Override
	public final long getItemId(int position) {
		// The id is the item's view id from viewIds, the same id the tile carries.
		return viewIds[toFullIndex(position)];
	}

	/**
	 * Turns a visible position into an index into the full arrays, skipping hidden items.
	 * 
	 * @param position
	 *            the visible position
	 * @return the full-array index, or viewIds.length when no such item exists
	 */
	private int toFullIndex(int position) {
		// Walks the full arrays, skipping hidden indexes and counting down position on each
		// visible one. Example: with "1" hidden, position 1 passes index 0, skips 1 and returns 2.
		for (int i = 0; i < viewIds.length; i++) {
			if (hiddenPositions.contains(Integer.toString(i)))
				continue;
			if (position == 0)
				return i;
			position--;
		}
		// Reached only when position is at or beyond the number of visible items.
		return viewIds.length;
	}

	/**
	 * Gets the view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent
	 * @return the view
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// skip over hidden items
		// Turns a visible position into an index into the full arrays. Example: hidden "1" and
		// "3" with visible position 2 gives 4, whatever order they were hidden in.
		position = toFullIndex(position);

		RelativeLayout.LayoutParams ip;
		// Square cells only in vertical list mode and outside the picframes and collage screens;
		// otherwise the icon is itemSize wide and as tall as its content.
		if (PSApplication.isVerticalListMode() && !(context instanceof PicframesEditorActivity) && !(context instanceof CollageActivity)) {
			ip = new RelativeLayout.LayoutParams(itemSize, itemSize);
		} else {
			ip = new RelativeLayout.LayoutParams(itemSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		ip.addRule(RelativeLayout.CENTER_IN_PARENT);

		// A new view tree is built on every call; convertView is not reused.
		ImageView image = new ImageView(context);
		image.setLayoutParams(ip);
		// The icon and the outer tile get the same view id, the one the context's click handler
		// receives.
		image.setId(viewIds[position]);
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setImageResource(iconResIds[position]);
		image.setBackgroundResource(R.drawable.menu_item_selector);
		image.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.image_padding_bottom));

		TextView title = new TextView(context);
		title.setTextSize(12f);
		title.setSingleLine();
		title.setText(context.getResources().getText(titleResIds[position]));
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextColor(context.getResources().getColor(R.color.bottom_menu_text));
		title.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		// Same condition as the icon's cell shape, so the title's bottom padding follows the cell
		// shape.
		if (PSApplication.isVerticalListMode() && !(context instanceof PicframesEditorActivity) && !(context instanceof CollageActivity)) {
			title.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.image_padding_bottom));
		} else {
			title.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.menu_text_padding_bottom));
		}
		title.setBackgroundResource(R.drawable.menu_item_selector);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// Holds the title, pinned to the bottom of the cell and centred, and as wide as one cell.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.setLayoutParams(layoutParams);
	
		layout.addView(title);

		RelativeLayout relativeLayout = new RelativeLayout(context);
		// Casting the context requires it to implement View.OnClickListener; each click reports
		// this tile, whose id identifies the item.
		relativeLayout.setOnClickListener((View.OnClickListener) context);
		relativeLayout.setFocusable(true);
		relativeLayout.setClickable(true);
		relativeLayout.setGravity(Gravity.CENTER);
		relativeLayout.setId(viewIds[position]);
		relativeLayout.setBackgroundResource(R.drawable.menu_item_selector);
		relativeLayout.addView(image);
		relativeLayout.addView(layout);

		// Keyed by the full-array index, not the visible position, so getItem must map positions
		// through toFullIndex the same way.
		viewCache.put(position, relativeLayout);

		return relativeLayout;
	}
}
