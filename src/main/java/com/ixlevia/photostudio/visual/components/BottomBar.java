/*
 * Builds a row of editor controls at runtime, one add call per control, in the order they should
 * appear. Each add method creates a view, sizes it from configuration_component_size, gives it an
 * id and registers the hosting context as its listener, then usually appends a thin separator, so
 * the children alternate control, separator. The context is cast to View.OnClickListener,
 * ScrollBarListener, ScrollBarListener2, Marker or AdapterView.OnItemClickListener as each control
 * needs, so it must implement them or the cast throws ClassCastException. The host tells clicks
 * apart by view id. addFavoriteButtonAtIndex and addDeleteButton insert at computed positions,
 * showSquareTemplatesList clears the bar, and commit requests a new layout after a batch of
 * changes.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.photostudio.visual.adapter.ItemAdapter;

/**
 * No orientation is set in this class, so the row direction comes from LinearLayout's default or
 * from XML attributes passed to the two- and three-argument constructors.
 */
public class BottomBar extends LinearLayout {
	/**
	 * Holds only the most recently created slider: addScrollBar, addDefaultScrollBar and
	 * addRgbScrollBars each overwrite it.
	 */
	private ScrollBarContainer scroller;
	/**
	 * Assigned only by showSquareTemplatesList, together with its adapter on the next line.
	 */
	private HorizontalListView squareTemplatesListView;
	private ItemAdapter squareTemplatesListAdapter;
	/**
	 * Kept for building child views and as the listener target for every control, so it must be
	 * the component that handles this bar's clicks and slider events.
	 */
	private Context mContext;
    
	/**
	 * Read only by addDeleteButton; while it is null the delete button is appended at the end
	 * instead of being placed after it.
	 */
	private ImageView bottomBarMenuAnchorView;
    /**
     * Created on the first addCameraButton call and reused by later calls.
     */
    private ImageView cameraButton;

	/**
	 * Passes null attributes, so the bar starts with LinearLayout defaults.
	 */
	public BottomBar(Context context) {
		super(context, null);
		mContext = context;
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public static void placeholder() {

	}
	
	/**
	 * Each control in this class has the same shape: a square view configuration_component_size
	 * pixels on a side, the component background colour, the context as click listener, then a
	 * trailing separator.
	 */
	public final void addBackButton() {
        // getDimension returns a float in pixels and the cast truncates, so 48.7 px becomes a 48
        // px side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView back = new ImageView(mContext);
        back.setId(R.id.bottom_bar_back);

        back.setLayoutParams(params);
        back.setBackgroundColor(getResources().getColor(R.color.component_background));
        // The host recognises this control by the id bottom_bar_back when its onClick runs.
        back.setOnClickListener((OnClickListener)mContext);
        back.setImageResource(R.drawable.bottom_bar_item_back_selector);

        this.addView(back);

        // Passing -1 appends the separator after the button just added.
        addSeparator(-1);
    }

    /**
     * Same layout as the back button; only the id and icon differ.
     */
    public final void addEraseButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView eraser = new ImageView(mContext);
        eraser.setId(R.id.bottom_bar_erase);

        eraser.setLayoutParams(params);
        eraser.setBackgroundColor(getResources().getColor(R.color.component_background));
        eraser.setOnClickListener((OnClickListener)mContext);
        eraser.setImageResource(R.drawable.i_simple_eraser);

        this.addView(eraser);

        addSeparator(-1);
    }

    /**
     * Same layout as the back button, with id bottom_bar_brush.
     */
    public final void addBrushButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView brush = new ImageView(mContext);
        brush.setId(R.id.bottom_bar_brush);

        brush.setLayoutParams(params);
        brush.setBackgroundColor(getResources().getColor(R.color.component_background));
        brush.setOnClickListener((OnClickListener)mContext);
        brush.setImageResource(R.drawable.i_simple_brush);

        this.addView(brush);

        addSeparator(-1);
    }

    /**
     * Same layout as the back button, using the main menu's filters icon.
     */
    public final void addFiltersButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView filters = new ImageView(mContext);
        filters.setId(R.id.bottom_bar_filters);

        filters.setLayoutParams(params);
        filters.setBackgroundColor(getResources().getColor(R.color.component_background));
        filters.setOnClickListener((OnClickListener)mContext);
        filters.setImageResource(R.drawable.main_menu_filters_selector);

        this.addView(filters);

        addSeparator(-1);
    }

    /**
     * A slider (value -50..50, see ScrollBarContainer) that opens at start - offset: callers that
     * hold a percentage (0..100) pass offset 50, callers that hold the centred value pass 0.
     */
    public final ScrollBarContainer addScrollBar(int offset, int scrollBarId, int start) {
        // Replaces the scroller field, so earlier sliders stay in the bar but are no longer held
        // here.
        scroller = new ScrollBarContainer(mContext);
        scroller.setId(scrollBarId);
        // These three casts require the context to implement ScrollBarListener2, Marker and
        // ScrollBarListener; a context missing any of them throws ClassCastException here.
        scroller.setSecondaryListener((ScrollBarListener2)mContext);
        scroller.setMarker((Marker)mContext);
        scroller.setScrollBarListener((ScrollBarListener)mContext);
        // With offset 50, a stored percentage of 0 opens at -50, 75 opens at 25 and 100 opens at
        // 50.
        scroller.setStart(start - offset);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.configuration_component_size));
        // Width MATCH_PARENT with weight 1 makes the slider take the width the fixed-size buttons
        // leave free, shared with any other weighted child.
        params.weight = 1;
        scroller.setLayoutParams(params);

        addView(scroller);
        addSeparator(-1);

        return scroller;
    }

    /**
     * Passes true, but a separator is only added in the left-hand layout.
     */
    public final void addApplyButton() {
        addApplyButtonWithSeparator(true);
    }

    /**
     * Unlike the square buttons, the height is MATCH_PARENT, so the view fills the bar's height;
     * the icon comes from the caller's resource id.
     */
    public final void addCategoryButton(int resId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), LayoutParams.MATCH_PARENT);

        ImageView category = new ImageView(mContext);
        category.setId(R.id.category_button);
        category.setLayoutParams(params);
        category.setBackgroundColor(getResources().getColor(R.color.component_background));
        category.setOnClickListener((OnClickListener) mContext);
        category.setImageResource(resId);

        this.addView(category);

        addSeparator(-1);
    }

    /**
     * The given view keeps whatever layout parameters it already has; only a trailing separator is
     * added.
     */
    public final void addCustomView(ViewGroup layout) {
        this.addView(layout);

        addSeparator(-1);
    }

    /**
     * The apply button gets no background colour, so the bar shows behind its icon.
     */
    public final void addApplyButtonWithSeparator(boolean withSeparator) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        // The gravity follows PSApplication.isLeftLayout so the apply button leans toward the side
        // the current layout uses.
        if (PSApplication.isLeftLayout()) {
            params.gravity = Gravity.LEFT;
        }
        else {
            params.gravity = Gravity.RIGHT;
        }

        ImageView apply = new ImageView(mContext);
        apply.setId(R.id.bottom_bar_apply_button);

        apply.setLayoutParams(params);
        apply.setOnClickListener((OnClickListener)mContext);
        apply.setImageResource(R.drawable.bottom_bar_item_apply_selector);

        this.addView(apply);

        // The separator is added only when both conditions hold; in the right-hand layout the
        // apply button is never followed by one, even when withSeparator is true.
        if (PSApplication.isLeftLayout() && withSeparator) {
            addSeparator(-1);
        }
    }

    /**
     * Unlike addScrollBar, no id is assigned, so callers find this bar through the returned
     * reference rather than by id. It opens at the centred value initialPosition (-50..50).
     */
    public final ScrollBarContainer addDefaultScrollBar(int initialPosition) {
        // Overwrites the scroller field just as addScrollBar does.
        scroller = new ScrollBarContainer(mContext);

        scroller.setSecondaryListener((ScrollBarListener2)mContext);
        scroller.setMarker((Marker)mContext);
        scroller.setScrollBarListener((ScrollBarListener)mContext);
        // The value is used as given, without the offset that addScrollBar subtracts.
        scroller.setStart(initialPosition);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.configuration_component_size));
        params.weight = 1;
        scroller.setLayoutParams(params);

        addView(scroller);
        addSeparator(-1);

        return scroller;
    }

    /**
     * Removes whichever child is last; after any add method that child is a separator, so two
     * calls remove a control with its separator. The bar must have at least one child.
     */
    public final void removeLastView() {
        this.removeViewAt(this.getChildCount() - 1);
    }

    /**
     * The flag chooses the icon: the pressed image when favorites is true, the normal one
     * otherwise.
     */
    public final void addFavoriteButton(boolean favorites) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), LayoutParams.MATCH_PARENT);

        ImageView favorite = new ImageView(mContext);
        favorite.setId(R.id.bottom_bar_favorite_button);

        favorite.setLayoutParams(params);
        favorite.setBackgroundColor(getResources().getColor(R.color.component_background));
        favorite.setOnClickListener((OnClickListener)mContext);
        if (favorites) {
            favorite.setImageResource(R.drawable.i_top_favorite_plus_pressed);
        }
        else {
            favorite.setImageResource(R.drawable.i_top_favorite_plus_normal);
        }

        this.addView(favorite);

        addSeparator(-1);
    }

    /**
     * An empty, coloured view that takes the free width through weight 1, pushing the controls
     * added after it toward the far end of the row.
     */
    public final void addSpacer() {
        LinearLayout spacer = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.configuration_component_size));
        params.weight = 1;
        spacer.setLayoutParams(params);
        spacer.setBackgroundColor(getResources().getColor(R.color.component_background));

        this.addView(spacer);

        addSeparator(-1);
    }

    // Replaces all content with a horizontal list of templates
    public final void showSquareTemplatesList(int templatesId) {
        // Drops every child, including separators and the cached camera button, so anything added
        // before this call is gone.
        removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        squareTemplatesListView = new HorizontalListView(mContext);
        squareTemplatesListView.setLayoutParams(params);
        squareTemplatesListView.setVisibility(View.VISIBLE);
        squareTemplatesListAdapter = new ItemAdapter(mContext);
        // The selected template id is given to the adapter before it is attached to the list.
        squareTemplatesListAdapter.setSelectedId(templatesId);
        squareTemplatesListView.setListAdapter(squareTemplatesListAdapter);
        // The context must also implement AdapterView.OnItemClickListener to receive template
        // picks; no separator is added because the list fills the bar.
        squareTemplatesListView.setOnItemClickListener((AdapterView.OnItemClickListener)mContext);

        this.addView(squareTemplatesListView);
    }
    
    /**
     * Inserts at fixed child positions rather than appending, so it depends on what the bar
     * already holds. For example, after two controls with separators (children 0 to 3), the button
     * becomes child 4 and its separator child 5.
     */
    public final void addFavoriteButtonAtIndex(boolean favorites) {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), LayoutParams.MATCH_PARENT);
    	
        ImageView favorite = new ImageView(mContext);
        favorite.setId(R.id.bottom_bar_favorite_button);
        
        favorite.setLayoutParams(params);
        favorite.setBackgroundColor(getResources().getColor(R.color.component_background));
        favorite.setOnClickListener((OnClickListener)mContext);
        if (favorites) {
        	favorite.setImageResource(R.drawable.i_top_favorite_plus_pressed);
        } else {
        	favorite.setImageResource(R.drawable.i_top_favorite_plus_normal);
        }
        
        // addView throws IndexOutOfBoundsException if the bar has fewer than four children at this
        // point.
        this.addView(favorite, 4);
        
        // Index 5 puts the separator directly after the button just inserted at 4, shifting later
        // children right.
        addSeparator(5);
	}
    
    /**
     * Adds four children in order: zoom in, separator, zoom out, separator.
     */
    public final void addZoomButtons() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView zoomIn = new ImageView(mContext);
        zoomIn.setId(R.id.bottom_bar_zoom_in);

        zoomIn.setLayoutParams(params);
        zoomIn.setBackgroundColor(getResources().getColor(R.color.component_background));
        zoomIn.setOnClickListener((OnClickListener)mContext);
        zoomIn.setImageResource(R.drawable.action_bar_item_zoom_in_selector);

        this.addView(zoomIn);

        addSeparator(-1);


        // A fresh params object, so the two zoom buttons do not share layout parameters.
        params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView zoomOut = new ImageView(mContext);
        zoomOut.setId(R.id.bottom_bar_zoom_out);

        zoomOut.setLayoutParams(params);
        zoomOut.setBackgroundColor(getResources().getColor(R.color.component_background));
        zoomOut.setOnClickListener((OnClickListener)mContext);
        zoomOut.setImageResource(R.drawable.action_bar_item_zoom_out_selector);

        this.addView(zoomOut);

        addSeparator(-1);
    }

    /**
     * A square container holding a smaller swatch in the given colour; the swatch, not the
     * container, receives clicks.
     */
    public final void addColorIndicator(int color) {
        LinearLayout colorIndicator = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        colorIndicator.setLayoutParams(params);

        this.addView(colorIndicator);

        params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.brush_color_indicator_size), (int)getResources().getDimension(R.dimen.brush_color_indicator_size));
        params.gravity = Gravity.CENTER;
        // The left margin is half the size difference, which centres the swatch horizontally: a 48
        // px container and a 24 px swatch give a 12 px margin.
        params.setMargins((int)((getResources().getDimension(R.dimen.configuration_component_size) - getResources().getDimension(R.dimen.brush_color_indicator_size)) / 2), 0, 0, 0);
        ImageView color1 = new ImageView(mContext);
        color1.setId(R.id.brush_color_one);
        color1.setLayoutParams(params);
        color1.setBackgroundColor(color);
        // Clicks arrive with id brush_color_one.
        color1.setOnClickListener((OnClickListener)mContext);
        colorIndicator.addView(color1);

        addSeparator(-1);
    }

    /**
     * No image resource is set here, so the view shows only the background colour.
     */
    public final void addUndoButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        ImageView undoButton = new ImageView(mContext);
        undoButton.setId(R.id.bottom_bar_undo);

        undoButton.setLayoutParams(params);
        undoButton.setBackgroundColor(getResources().getColor(R.color.component_background));
        undoButton.setOnClickListener((OnClickListener)mContext);

        this.addView(undoButton);

        addSeparator(-1);
    }

    /**
     * Built the same way as the undo button, with id bottom_bar_redo.
     */
    public final void addRedoButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        ImageView redoButton = new ImageView(mContext);
        redoButton.setId(R.id.bottom_bar_redo);

        redoButton.setLayoutParams(params);
        redoButton.setBackgroundColor(getResources().getColor(R.color.component_background));
        redoButton.setOnClickListener((OnClickListener)mContext);

        this.addView(redoButton);

        addSeparator(-1);
    }
    
	/**
	 * Suites and text templates share the same icon and differ only in the id passed to the
	 * helper.
	 */
	public final void addSuitesButton() {
		addSuitesImageButton(R.id.bottom_bar_suites);
	}

	public final void addTextTemplatesButton() {
		addSuitesImageButton(R.id.bottom_bar_text_templates);
	}

	/**
	 * Shared builder for the two suites-style buttons; the id is the only thing that varies.
	 */
	private void addSuitesImageButton(int id) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

		ImageView button = new ImageView(mContext);
		button.setId(id);

		button.setLayoutParams(params);
		button.setBackgroundColor(getResources().getColor(R.color.component_background));
		button.setOnClickListener((OnClickListener)mContext);
		button.setImageResource(R.drawable.action_bar_item_suites_selector);

		this.addView(button);

		addSeparator(-1);
	}
	
    /**
     * setBackgroundResource replaces the background colour set two lines earlier, so the selector
     * is drawn as the background and no image is set.
     */
    public final void addCropSquareButton() {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.bottom_bar_crop_square);
		
		button.setLayoutParams(params);
		button.setBackgroundColor(getResources().getColor(R.color.component_background));
		button.setOnClickListener((OnClickListener)mContext);
        button.setBackgroundResource(R.drawable.action_bar_item_crop_square_selector);
        
        this.addView(button);
        
        addSeparator(-1);
	}

    /**
     * Like the crop-square button, its selector becomes the background, replacing the colour.
     */
    public final void addAddButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView button = new ImageView(mContext);
        button.setId(R.id.bottom_bar_add_button);

        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setBackgroundResource(R.drawable.bottom_bar_item_add_selector);

        this.addView(button);

        addSeparator(-1);
    }
	
	/**
	 * Uses the same background-replacing pattern as the add button, but its position depends on
	 * the anchor view.
	 */
	public final void addDeleteButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView button = new ImageView(mContext);
        button.setId(R.id.bottom_bar_delete_button);

        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setBackgroundResource(R.drawable.action_bar_item_delete_selector);

        if (button.getParent() == null) {
            // Place the button right after the anchor view when there is one
            if (bottomBarMenuAnchorView != null) {
                // If the anchor sits at index 3, its separator is at 4, so the button goes to 5
                // and its separator to 6. If the anchor is not a child, indexOfChild gives -1 and
                // the pair lands at indices 1 and 2.
                int index = indexOfChild(bottomBarMenuAnchorView);
                addView(button, index + 2);
                addSeparator(index + 3);
            } else {
                this.addView(button);
                addSeparator(-1);
            }
        }
    }
	
	/**
	 * Close-style button; its selector also replaces the background colour.
	 */
	public final void addCrossButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView button = new ImageView(mContext);
        button.setId(R.id.bottom_bar_cross_button);

        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener) mContext);
        button.setBackgroundResource(R.drawable.action_bar_item_close_selector);

        this.addView(button);

        addSeparator(-1);
	}
	
	/**
	 * The view is built once and reused. Because a view can have only one parent, it must be
	 * detached (for example by showSquareTemplatesList's removeAllViews) before this method is
	 * called again.
	 */
	public final void addCameraButton() {

		if (cameraButton == null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
			// RIGHT gravity and no background colour, as for the open-file and to-editor buttons.
			params.gravity = Gravity.RIGHT;

	        cameraButton = new ImageView(mContext);
	        cameraButton.setId(R.id.bottom_bar_camera_button);
	        cameraButton.setLayoutParams(params);
	        cameraButton.setOnClickListener((OnClickListener)mContext);
	        cameraButton.setImageResource(R.drawable.bottom_bar_item_camera_selector);
		}

        // Runs on every call, whether the view was just created or reused.
        this.addView(cameraButton);
        addSeparator(-1);
	}

    /**
     * A new view on every call; like the camera button it has RIGHT gravity and no background
     * colour.
     */
    public final void addOpenFileButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        params.gravity = Gravity.RIGHT;

        ImageView openButton = new ImageView(mContext);
        openButton.setId(R.id.bottom_bar_open_file_button);
        openButton.setLayoutParams(params);
        openButton.setOnClickListener((OnClickListener)mContext);
        openButton.setImageResource(R.drawable.bottom_bar_item_browse_selector);

        this.addView(openButton);
        addSeparator(-1);
    }

    /**
     * Same layout as the open-file button, with the frames-to-editor icon.
     */
    public final void addToEditorButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
        params.gravity = Gravity.RIGHT;

        ImageView toEditorButton = new ImageView(mContext);
        toEditorButton.setId(R.id.bottom_bar_to_editor_button);
        toEditorButton.setLayoutParams(params);
        toEditorButton.setOnClickListener((OnClickListener)mContext);
        toEditorButton.setImageResource(R.drawable.picframes_to_editor_selector);

        this.addView(toEditorButton);
        addSeparator(-1);
    }

    /**
     * Square menu button with the component background, appended with its separator.
     */
    public final void addMenuButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView button = new ImageView(mContext);
        button.setId(R.id.bottom_bar_menu);

        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.action_bar_item_menu_selector);

        this.addView(button);
        addSeparator(-1);
    }
	
	/**
	 * Adds horizontal flip, separator, vertical flip, separator.
	 */
	public final void addFlipButtons() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_flip_horizontal);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.rotate_menu_flip_horizontal_selector);
        
        this.addView(button);
        addSeparator(-1);
        
        
        button = new ImageView(mContext);
        button.setId(R.id.menu_flip_vertical);
        
        // The second button reuses the first button's params object, so any later change to it
        // affects both flip buttons.
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.rotate_menu_flip_vertical_selector);
        
        this.addView(button);
        addSeparator(-1);
		
	}
	
	/**
	 * Adds rotate right then rotate left, each followed by a separator; both share one params
	 * object.
	 */
	public final void addRotateButtons() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_rotate_right);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.rotate_menu_right_selector);
        
        this.addView(button);
        addSeparator(-1);
        
        
        button = new ImageView(mContext);
        button.setId(R.id.menu_rotate_left);
        
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.rotate_menu_left_selector);
        
        this.addView(button);
        addSeparator(-1);
		
	}
	
	/**
	 * Shows the main menu's crop icon, while clicks arrive with id menu_cut_photo.
	 */
	public final void addCutButton() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_cut_photo);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.main_menu_crop_selector);
        
        this.addView(button);
        addSeparator(-1);
		
	}
	
	/**
	 * Alignment buttons use plain drawables rather than selectors.
	 */
	public final void addAlignVerticalButton() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_align_vertical);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.bottom_bar_item_align_vertical);
        
        this.addView(button);
        addSeparator(-1);
		
	}
	
	/**
	 * Counterpart of the vertical alignment button, with id menu_align_horizontal.
	 */
	public final void addAlignHorizontalButton() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_align_horizontal);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.bottom_bar_item_align_horizontal);
        
        this.addView(button);
        addSeparator(-1);
		
	}
	
	/**
	 * Sets the id menu_zero_angle; the straight-angle button below is built the same way.
	 */
	public final void addZeroAngleButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_zero_angle);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.bottom_bar_item_zero_angle);
        
        this.addView(button);
        addSeparator(-1);
	}
	
	public final void addStraightAngleButton() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView button = new ImageView(mContext);
		button.setId(R.id.menu_straight_angle);
		
        button.setLayoutParams(params);
        button.setBackgroundColor(getResources().getColor(R.color.component_background));
        button.setOnClickListener((OnClickListener)mContext);
        button.setImageResource(R.drawable.bottom_bar_item_straight_angle);
        
        this.addView(button);
        addSeparator(-1);
	}
	
	/**
	 * Uses the same icon as the rotate-left button; the host tells them apart by the id
	 * shift_images.
	 */
	public final void addShiftButton() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));
		
		ImageView rotateButton = new ImageView(mContext);
		rotateButton.setId(R.id.shift_images);
		rotateButton.setLayoutParams(params);
		rotateButton.setBackgroundColor(getResources().getColor(R.color.component_background));
		rotateButton.setOnClickListener((OnClickListener)mContext);
		rotateButton.setImageResource(R.drawable.rotate_menu_left_selector);
        
        this.addView(rotateButton);
        addSeparator(-1);
		
	}

    /**
     * Square button with id layers_button and its separator.
     */
    public final void addLayersButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView layersItem = new ImageView(mContext);
        layersItem.setId(R.id.layers_button);
        layersItem.setLayoutParams(params);
        layersItem.setBackgroundColor(getResources().getColor(R.color.component_background));
        layersItem.setOnClickListener((OnClickListener)mContext);
        layersItem.setImageResource(R.drawable.bottom_bar_layers_item_selector);

        this.addView(layersItem);
        addSeparator(-1);
    }

    /**
     * The grey on/off image is set once here; nothing in this class changes it afterwards.
     */
    public final void addBackgroundToggleButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView bgOnOffButton = new ImageView(mContext);
        bgOnOffButton.setId(R.id.bottom_bar_bg_on_off);
        bgOnOffButton.setLayoutParams(params);
        bgOnOffButton.setBackgroundColor(getResources().getColor(R.color.component_background));
        bgOnOffButton.setOnClickListener((OnClickListener)mContext);
        bgOnOffButton.setImageResource(R.drawable.background_on_off_grey);

        this.addView(bgOnOffButton);
        addSeparator(-1);
    }
	
    /** The shapes editor's fill button (menu_shapes_background). */
    public final void addBackgroundButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_size), (int)getResources().getDimension(R.dimen.configuration_component_size));

        ImageView backgroundButton = new ImageView(mContext);
        backgroundButton.setId(R.id.menu_shapes_background);
        backgroundButton.setLayoutParams(params);
        backgroundButton.setBackgroundColor(getResources().getColor(R.color.component_background));
        backgroundButton.setOnClickListener((OnClickListener)mContext);
        backgroundButton.setImageResource(R.drawable.set_bg_normal);

        this.addView(backgroundButton);
        addSeparator(-1);
    }

    /** A separator after the views added so far. */
    public final void addSeparator() {
        addSeparator(-1);
    }

    /** Lays the bar out again once its views have been added. */
    public final void commit() {
        requestLayout();
        invalidate();
    }

	/**
	 * Centres the buttons along the bar, or lines them up from its start.
	 */
	public final void setCentered(boolean centered) {
		setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
	}

    /**
     * The slider of the colour editor (operation 2): one bar that keeps a value per channel, red
     * (1) shown first. The context must implement the same listeners as for addScrollBar.
     */
    public final ScrollBarContainer addRgbScrollBars(int operation) {
        // Overwrites the scroller field like the other slider methods; no id is assigned, so
        // callers keep the returned reference.
        scroller = new ScrollBarContainer(mContext);
        scroller.setSecondaryListener((ScrollBarListener2)mContext);
        scroller.setMarker((Marker)mContext);
        scroller.setScrollBarListener((ScrollBarListener)mContext);
        // Instead of setStart, the opening position is left to ScrollBarContainer's handling of
        // the selected channel; the operation argument is not read here.
        scroller.selectChannel(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.configuration_component_size));
        params.weight = 1;
        scroller.setLayoutParams(params);

        addView(scroller);
        addSeparator(-1);

        return scroller;
    }

	private void addSeparator(int index) {
        LinearLayout separatorContainer = new LinearLayout(mContext);
        // The separator's width is configuration_component_spacing and its height fills the bar,
        // so it shows as a thin gap in the background colour between controls.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.configuration_component_spacing), LayoutParams.MATCH_PARENT);
        separatorContainer.setLayoutParams(params);
        separatorContainer.setBackgroundColor(getResources().getColor(R.color.background));
        // Every separator gets this same id, so a lookup by this id finds only the first one.
        separatorContainer.setId(R.id.bottom_bar_separator_layout);

        // A negative index appends the separator at the end
        if(index >= 0) {
            addView(separatorContainer, index, params);
        } else {
            addView(separatorContainer, params);
        }
    }

}
