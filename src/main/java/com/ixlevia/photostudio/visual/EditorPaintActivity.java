/*
 * Runs the brush-painting editor. The photo is shown in photoView, strokes are drawn on the
 * drawView overlay above it, and on apply the stroke history is rendered onto the session bitmap
 * and recorded as a history operation. A brush list selects the brush: it is vertical on tablets
 * and horizontal otherwise. Two colour slots are edited through one shared colour picker panel,
 * and a scroll bar sets opacity. onZoomIn keeps drawView aligned with the drawn photo, onZoomOut
 * refreshes the undo and redo icons, and the chosen colours are saved to settings and read back in
 * onCreate.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.Brush;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BrushBitmapLoader;
import com.ixlevia.photostudio.utils.BrushStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.MiniatureListAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.DrawView;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.ZoomButtonListener;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public class EditorPaintActivity extends EditorBaseActivity implements ZoomButtonListener, CompletionListener {
    /**
     * Dialog id passed to showDialog when back is pressed while drawView still holds strokes.
     */
    private static final int APPLY_RESET    = 1;
    DrawView drawView;
    private RelativeLayout pageLayout;
    ColorPickerPanel colorPanel;
    private ScrollBarContainer scrollBar;
    /**
     * Colour of slot one; it is set on drawView at startup and is the colour every brush preview
     * is tinted with.
     */
    int brushColor1;
    int brushColor2;
    /**
     * BrushStore key of the selected brush; nothing sets it before onCreate, so the first screen
     * shows brush 0, and onItemClick replaces it with the tapped view's id.
     */
    private int brushId;
    private ImageView brushPreview;
    private MiniatureListAdapter brushAdapter;
    private ListView verticalBrushList;
    private HorizontalListView horizontalBrushList;
    private BottomBar bottomBar3;
    private LoadingDialog waitDialog;
    /**
     * Opacity scroll bar progress; brush alpha is derived as 2.55 * (opacity + 50), so the default
     * 50 maps to 255.
     */
    private int opacity = 50;

    /** Обработчик выбора цвета для первой кнопки <i>brush_color_one</i>  */
    private ColorChangeListener colorListener1 = new ColorChangeListener() {
        @Override
        public void onColorChanged(int newValue) {
            // Applies the pick to drawView and stores it as slot one. It is persisted as a decimal
            // string that onCreate reads back with getInt. onComplete then refreshes the preview
            // and buttons, and unlike the second slot's listener this one closes the panel.
            drawView.setBrushColor(newValue);
            brushColor1 = newValue;
            colorPanel.getFramesView().setSelectedColor(brushColor1);
            PSApplication.getInstance().getSettings().putString("BRUSH_COLOR_1", String.valueOf(newValue));
            onComplete();
            colorPanel.setPanelVisible(false);
        }
    };

    /** Обработчик выбора цвета для второй кнопки <i>brush_color_two</i>  */
    private ColorChangeListener colorListener2 = new ColorChangeListener() {
        @Override
        public void onColorChanged(int newValue) {
            // Same steps as colorListener1 for slot two, except that the panel stays open and its
            // colour grid is refreshed to show the new selection.
            drawView.setBrushColor(newValue);
            brushColor2 = newValue;
            colorPanel.getFramesView().setSelectedColor(brushColor2);
            PSApplication.getInstance().getSettings().putString("BRUSH_COLOR_2", String.valueOf(newValue));
            onComplete();
            colorPanel.getFramesView().refresh();
        }
    };

    /**
     * Builds the screen in order: the photo view and its draw listener, the colour panel, the
     * brush list, the first brush preview, and the bottom bar. onZoomOut then sets the initial
     * undo and redo icons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_paint_activity);
        PSApplication.getInstance();
		PSApplication.setupActivity(this);
        // The flag is one-shot: it is reset to "0" and the brush cache is dropped, so the cache is
        // cleared only once each time the flag is set.
        if (PSApplication.getInstance().getSettings().isFlagSet("NEED_CLEAR_BRUSH_CACHE")) {
        	PSApplication.getInstance().getSettings().putString("NEED_CLEAR_BRUSH_CACHE", "0");
        	Brush.clearCache();
        }

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);

        // The draw listener is registered before the bitmap is set: each time the photo is drawn,
        // onZoomIn copies the image's scale and offset into drawView.
        photoView.setDrawListener(this);
        // The bitmap is set from a posted runnable, so it happens after onCreate returns, when the
        // view's queue runs it.
        photoView.post(new Runnable() {

            @Override
            public void run() {
                photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
            }

        });

        // The panel spans the full screen width and half its height, and is placed above the
        // bottom bar separator.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                screenSize[0], screenSize[1] / 2);
        lParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        colorPanel = new ColorPickerPanel(this, lParams);

        brushColor1 = PSApplication.getInstance().getSettings().getInt("BRUSH_COLOR_1");
        brushColor2 = PSApplication.getInstance().getSettings().getInt("BRUSH_COLOR_2");
        colorPanel.getFramesView().setSelectedColor(brushColor1);

        BrushStore brushStore = BrushStore.getInstance();
        Vector<Brush> brushes = brushStore.getSortedBrushes();

        brushAdapter = new MiniatureListAdapter(brushes);
        brushAdapter.setSelected(brushId);
        // Tablets use the vertical ListView with no dividers. Phones show the horizontal list and
        // scroll it to the adapter's selected position.
        if (PSApplication.isTablet()) {
            verticalBrushList = (ListView) findViewById(R.id.brush_list_view_vertical);
            verticalBrushList.setDivider(null);
            verticalBrushList.setDividerHeight(0);
            verticalBrushList.setAdapter(brushAdapter);
            verticalBrushList.setOnItemClickListener(this);
        } else {
            horizontalBrushList = (HorizontalListView) findViewById(R.id.brush_list_view);
            horizontalBrushList.setVisibility(View.VISIBLE);
            horizontalBrushList.setListAdapter(brushAdapter);
            horizontalBrushList.setSelection(brushAdapter.getSelectedCount());
            horizontalBrushList.setOnItemClickListener(this);
        }

        drawView = (DrawView) findViewById(R.id.drawView);

        // The first brush takes drawView's current alpha and slot one's colour, so its preview
        // matches what will be painted.
        Brush firstToShowBrush = brushStore.getBrush(brushId);
        firstToShowBrush.setAlpha(drawView.getBrushAlpha());
        brushPreview = (ImageView) findViewById(R.id.brush_preview);

        firstToShowBrush.setColor(brushColor1);
        brushPreview.setImageBitmap(BrushBitmapLoader.createBrushBitmap(firstToShowBrush, true));

        drawView.setBrushSize(firstToShowBrush.getSize());
        drawView.setBrushColor(brushColor1);

        // The bar is rebuilt from scratch. Tablets add the opacity scroll bar first, before the
        // colour indicator, while phones add it after the redo button.
        bottomBar3 = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar3.removeAllViews();
        
        if (PSApplication.isTablet()) {
            scrollBar = bottomBar3.addScrollBar(0, 0, opacity);
        }

        bottomBar3.addColorIndicator(brushColor1);
        bottomBar3.addUndoButton();
        bottomBar3.addRedoButton();

        if (!PSApplication.isTablet()) {
            scrollBar = bottomBar3.addScrollBar(0, 0, opacity);
        }

        bottomBar3.addApplyButton();

        onZoomOut();
        
        waitDialog = new LoadingDialog(this);

        pageLayout = (RelativeLayout) findViewById(R.id.page_relative);
    }
    
    /**
     * Releases the shared BrushBitmapLoader instance once this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	BrushBitmapLoader.getInstance().release();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
    	
        // The tapped row view's id, not the list position, is the BrushStore key; the position
        // only drives the adapter's highlight.
        brushId = v.getId();
        Brush brush = BrushStore.getInstance().getBrush(brushId);

        drawView.setBrushSize(brush.getSize());
        brush.setAlpha(drawView.getBrushAlpha()); // Opacity(alpha)
       
        // There are four brush kinds. A tintable stamp goes through setStampBitmap, a non-tintable
        // stamp through setImageStamp, a blur brush turns blur on, and anything else is plain.
        // Every branch resets drawView's brush layers.
        if (brush.getStampBitmap() != null && brush.isTintable()) {
        	drawView.setImageStamp(null);
        	drawView.setStampBitmap(brush.getStampBitmap());
        	drawView.resetBrushLayers();
        	drawView.setBlurEnabled(false);
        } else if (brush.getStampBitmap() != null && !brush.isTintable()) {
        	drawView.setStampBitmap(null);
        	drawView.setImageStamp(brush.getStampBitmap());
        	drawView.resetBrushLayers();
        	drawView.setBlurEnabled(false);
        } else if (brush.isBlur()) {
        	drawView.setStampBitmap(null);        	
        	drawView.resetBrushLayers();        	
        	drawView.setBlurEnabled(true);        	        	
        } else {
        	drawView.setStampBitmap(null);
        	drawView.resetBrushLayers();
        	drawView.setImageStamp(null);
        	drawView.setBlurEnabled(false);
        }
        
        // The preview is tinted with slot one's colour.
        brush.setColor(brushColor1);

        brushPreview.setImageBitmap(BrushBitmapLoader.createBrushBitmap(brush, true));

        brushAdapter.setSelectedCount(position);
        brushAdapter.setSelected(brushId);
        // On tablets, invalidateViews is needed so the ListView redraws the new highlight.
        if (PSApplication.isTablet()) {
            verticalBrushList.invalidateViews();
        }
    }
    
    /**
     * Back first closes an open colour panel and restores the page layout and scroll bar. If
     * drawView's history has strokes, it asks through the APPLY_RESET dialog before leaving;
     * otherwise it leaves normally.
     */
    @Override
    public void onBackPressed() {
    	
    	if (colorPanel.isPanelVisible()) {
    		colorPanel.setPanelVisible(false);
    		showColorPanel();
    	}
    	else if (drawView.getHistory().getStrokes().size() > 0) {    		
    		showDialog(APPLY_RESET);
    	} else {
    		super.onBackPressed();
    	}
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // Each colour button hides the page layout and scroll bar, then opens the picker
        // collapsed, on that slot's colour, and wired to that slot's listener, so later picks
        // update only that slot.
        case R.id.brush_color_one:
            hideColorPanel();
            ColorPicker colorPanelLayout = colorPanel.getFramesView();
            colorPanelLayout.setExpanded(false);
            colorPanelLayout.setSelectedColor(brushColor1);
            colorPanelLayout.setColorChangeListener(colorListener1);
            colorPanel.setPanelVisible(true);
            colorPanel.scrollToSelected();
            scrollBar.hide();
            break;
        case R.id.brush_color_two:
            hideColorPanel();
            colorPanelLayout = colorPanel.getFramesView();
            colorPanelLayout.setExpanded(false);
            colorPanelLayout.setSelectedColor(brushColor2);
            colorPanelLayout.setColorChangeListener(colorListener2);
            colorPanel.setPanelVisible(true);
            colorPanel.scrollToSelected();
            scrollBar.hide();
            break;
        case R.id.bottom_bar_redo:
            drawView.redo();
            break;
        case R.id.bottom_bar_undo:
            drawView.undo();
            break;
        case R.id.bottom_bar_apply_button:
        	// Apply while the panel is open only closes it and refreshes the preview, buttons and
        	// page layout; the screen stays.
        	if (colorPanel.isPanelVisible()) {
        		colorPanel.setPanelVisible(false);
        		updateBrushPreview();
        		updateColorButtons();
        		showColorPanel();
        		break;
        	}

            // Any undoable or redoable stroke counts as work, and the history is rendered into the
            // photo; with neither, the screen simply closes.
            boolean isActionDone = drawView.canUndo() || drawView.canRedo();
           
            if (isActionDone) {           
                onEditorReset();
            } else {
            	finish();
            }
            
            break;
        }
    }
       
    /**
     * Renders drawView's stroke history onto the session bitmap and records it through an
     * ActionOperation of code 28 built from that history. The rendered bitmap becomes the session
     * bitmap with null pixels, and the screen closes. The wait dialog is shown and dismissed
     * within this same call.
     */
    @Override
    public final void onEditorReset() {    	
    	waitDialog.show();
        ColorSplashState state = PSApplication.getState();
        ActionOperation ao = new ActionOperation(28, drawView.getHistory());
        Bitmap bmp = drawView.drawHistory(state.getBitmap(), drawView.getHistory());
        HistoryManager.getInstance().addOperation(ao, bmp);
        state.setBitmap(bmp, null);
        waitDialog.dismiss();
        finish();
    }

    /**
     * Paints each colour button with its slot's colour; the null checks skip any button the layout
     * lacks.
     */
    private void updateColorButtons() {
        ImageView brushColorImage = (ImageView) findViewById(R.id.brush_color_one);
        if (brushColorImage != null) {
            brushColorImage.setBackgroundColor(brushColor1);
        }
        
        brushColorImage = (ImageView) findViewById(R.id.brush_color_two);
        if (brushColorImage != null) {
        	brushColorImage.setBackgroundColor(brushColor2);
        }
    }

    /**
     * Rebuilds the preview for the selected brush using slot one's colour.
     */
    private void updateBrushPreview() {

		Brush brush = BrushStore.getInstance().getBrush(brushId);
		brush.setColor(brushColor1);
		brushPreview.setImageBitmap(BrushBitmapLoader.createBrushBitmap(brush, true));
    }
    
    /**
     * Not a zoom: each bottom-bar button gets its active selector when drawView can redo or undo,
     * else its disabled drawable. The variable named undoButton first holds the redo button.
     */
    @Override
    public final void onZoomOut() {
       
        ImageView undoButton = (ImageView) findViewById(R.id.bottom_bar_redo);
        if (undoButton != null) {
            if (drawView.canRedo()) {
                undoButton.setBackgroundResource(R.drawable.action_bar_item_redo_selector);
            } else {
                undoButton.setBackgroundResource(R.drawable.redo_disabled);
            }
        }
        
        undoButton = (ImageView) findViewById(R.id.bottom_bar_undo);
        if (undoButton != null) {
            if (drawView.canUndo()) {
                undoButton.setBackgroundResource(R.drawable.action_bar_item_undo_selector);
            } else {
                undoButton.setBackgroundResource(R.drawable.undo_disabled);
            }
        }
    }

    @Override
    public final void onZoomIn() {
        Rect imgBounds = photoView.getImageRect();
        // The scale comes from EditorBasePhotoView's static getScale, not from this photoView
        // instance.
        drawView.setScale(EditorBasePhotoView.getScale());
        drawView.setOffset(imgBounds.left, imgBounds.top);
    }

	@Override
	public final void onComplete() {
        // A tap on the colour already marked confirms it: the brush takes it.
        drawView.setBrushColor(colorPanel.getFramesView().getSelectedColor());
        // Restores the page layout and scroll bar, then redraws the preview and buttons from the
        // stored slot colours.
        showColorPanel();
		updateBrushPreview();
		updateColorButtons();
	}

    /**
     * These two helpers toggle the page layout (and, on show, the scroll bar), not the picker
     * panel itself.
     */
    private void showColorPanel() {
        scrollBar.show();
        pageLayout.setVisibility(View.VISIBLE);
    }

    private void hideColorPanel() {
        pageLayout.setVisibility(View.GONE);
    }

	/**
	 * Left empty; opacity changes arrive through onScrollBarChanged2.
	 */
	@Override
	public final void onScrollBarChanged(CustomScrollBar customScrollBar) {
	}

	@Override
	public final void onScrollBarChanged2(CustomScrollBar customScrollBar) {	
		
		// Worked numbers: progress 0 gives (int)(2.55 * 50) = 127, and progress 50 gives
		// (int)(2.55 * 100) = 255. The same alpha is set on drawView and on the preview.
		opacity = customScrollBar.getProgress();
		drawView.setBrushAlpha((int)(2.55f*(opacity + 50)));
		brushPreview.setAlpha((int) (2.55f*(opacity + 50)));
	}
}
