/*
 * Shared base for the collage screen's tool panels. It owns a horizontal strip of thumbnails, a
 * grid that can replace it, and the AddOnAdapter that feeds both. open() builds the adapter on
 * first use, selects the stored id and scrolls the strip to it. toggleView() swaps between the
 * strip and a half-screen grid and resizes the page view. close() restores the strip before asking
 * the activity to show its main list. Subclasses supply refresh(), which runs after onItemClick or
 * setSelectedId changes the selection. The adapter's item offset is the position the strip and the
 * grid share.
 */
package com.ixlevia.photostudio.collage.components;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.collage.layout.CollageLayoutRegistry;
import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * 
 * This class handles GUI stuff for pages.
 * 
 *
 */
public abstract class CollageToolPanel {
	/**
	 * Views are looked up by id from the activity, so the activity's layout must already be set
	 * when a panel is constructed.
	 */
	protected GridView gridView;
    protected RelativeLayout pageLayout;
    protected HorizontalListView horizontalList;
    protected DraggableLayout draggableLayout;
    protected CollageActivity activity;
    protected boolean opened;
    protected AddOnAdapter adapter;
    /**
     * Id of the chosen item; open() asks the adapter for its list position.
     */
    protected int selectedId;
    /**
     * Adapter mode. AddOnAdapter.MODE_SHAPE fills the list with the registry's sorted templates,
     * and any other mode starts with an empty list.
     */
    protected int mode;
    /**
     * Display width and height in pixels, read once in the constructor and used to size the grid.
     */
    protected int[] screenSize;
    protected boolean needsRefresh;
    
    public CollageToolPanel(CollageActivity activity, int selectedId, int mode) {
        this.activity = activity;
        this.draggableLayout = activity.getDraggableLayout();
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};
        
        this.gridView = (GridView) activity.findViewById(R.id.grid_view);
        this.pageLayout = (RelativeLayout) activity.findViewById(R.id.page_relative);
        this.horizontalList = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);        
        
        this.opened = false;
        this.selectedId = selectedId;
        this.mode = mode;
    }
    
    /**
     * Sets the item offset of the adapter, if there is one.
     * @param position new item offset.
     */
    public final void notifyAdapterPosition(final int position){
      if(adapter != null){
          adapter.setItemOffset(position);
      }
    }
   
    /**
     * Refresh overlays
     */
    protected abstract void refresh();
    
    /**
     * Selects the clicked item and refreshes.
     * @param item - view that was clicked
     */    
    public final void onItemClick(View item) {
        // Requires open() to have run first, because the adapter is created there.
        adapter.selectItem(item.getId());
        selectedId = item.getId();
        
        refresh();
    }
    
    public final boolean isOpened() {
        return opened;
    }
    
    public final int getSelectedId() {
        return selectedId;
    }
    
    public final void setSelectedId(final int id) {
        this.selectedId = id;
        refresh();
    }
    
    public final void open() {  
        needsRefresh = false;
        
        Vector items;
        // The adapter is created once and reused by later opens, so the item list is fixed at the
        // first open.
        if(adapter == null) {
            if(mode == AddOnAdapter.MODE_SHAPE) {
                items = CollageLayoutRegistry.getInstance().getSortedTemplates();
            } else {
                items = new Vector();
            }
            adapter = new AddOnAdapter(activity, items, mode);
        }
        horizontalList.setListAdapter(adapter);
        adapter.selectItem(selectedId);
        
        // The selected item's position becomes the shared offset, so switching to the grid later
        // scrolls to the same item.
        int offset = adapter.getPositionById(selectedId);
        adapter.setItemOffset(offset);
        
        horizontalList.scrollToItem(offset);
        horizontalList.setSelection(offset);
        opened = true;
    }
    
    public final void close() {
        // Leaving grid mode first restores the page view and the strip before the activity takes
        // over the bottom area.
        if(gridView.getVisibility() == View.VISIBLE) {
            toggleView();
        }
        
        activity.showMainList();
        opened = false;
    }
    
    public final void toggleView() {        
        // The page view is made visible before either branch changes its size.
        if(this.pageLayout.getVisibility() == View.GONE){
          this.pageLayout.setVisibility(View.VISIBLE);
        }
        
        if (horizontalList.getVisibility() == View.GONE) {
            horizontalList.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            
            //Move Page View down. Restore previous layout params;
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
            
            horizontalList.setListAdapter(adapter);
            horizontalList.scrollToItem(adapter.getItemOffset());
            this.pageLayout.setLayoutParams(layoutParams);
        }else if (horizontalList.getVisibility() == View.VISIBLE){
            horizontalList.setVisibility(View.GONE);
            
            //Move Page View up
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenSize[1] / 2);
            layoutParams2.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
            this.pageLayout.setLayoutParams(layoutParams2);
            
            //set params for gridview for current layout
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenSize[1] / 2);
            gridView.setLayoutParams(p);
            gridView.setVisibility(View.VISIBLE);
            // Columns are as many whole thumbnails as fit across the screen. The width left over,
            // split per column, becomes the vertical spacing: a 1080-pixel screen with 200-pixel
            // thumbnails gives 5 columns and (1080 - 1000) / 5 = 16 pixels.
            final int COL_COUNT = screenSize[0] / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
            gridView.setNumColumns(COL_COUNT);
            gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));
            gridView.setVerticalSpacing((screenSize[0] - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * COL_COUNT) / COL_COUNT);
            gridView.setAdapter(adapter);
            gridView.setSelection(adapter.getItemOffset());
            // Grid clicks go to the activity, not to onItemClick.
            gridView.setOnItemClickListener(activity);
        }
    }
    
    /**
     * Acts only once the adapter exists. The selected id goes to 0 and the offset to the first
     * position, and refresh() is not called.
     */
    public final void reset() {
        if(adapter != null) {
            selectedId = 0;
            adapter.selectItem(0);
            adapter.setItemOffset(0);
            horizontalList.setSelection(0);
            horizontalList.invalidate();
        }
    }
}
