/*
 * Lays out frame thumbnails for a ViewPager as pages of rows and columns sized to the current
 * display. The constructor derives cell sizes from dimension resources, then layoutPages creates
 * one empty vertical page for every screenful. instantiateItem fills a page with FrameView cells
 * the first time it is shown, building each Frame2 once and caching it in the frames array by its
 * index. The context must be an Activity that also implements View.OnClickListener and
 * View.OnTouchListener, because it is cast to all three.
 */
package com.ixlevia.picframes.visual.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.core.FrameManager;
import com.ixlevia.picframes.visual.components.frames.FrameView;
import com.ixlevia.picframes.visual.components.frames.Frame2;

import java.util.ArrayList;
import java.util.List;

public final class FramePagerAdapter extends PagerAdapter {
	private Context context;
	private List items;
	private int elementSize;
	private int cellWidth;
	private int cellHeight;
	private Frame2[] frames;
	private int selectedIndex;
	/**
	 * Nothing in this class assigns it, so it stays 0 and adds no margin or gap in the size
	 * calculations.
	 */
	private int spacing;
	private int borderWidth;
	private float density = FrameView.scale;
	
	public FramePagerAdapter(Context context, int selectedIndex) {
		this.context = context;
		items = new ArrayList();
		Resources resources = context.getResources();
		elementSize = (int) (resources.getDimensionPixelSize(R.dimen.frame_element_size) * density);
		// Width has the margin on both sides and height on one: element 100 and margin 10 at
		// density 1 give a 120 by 110 cell.
		cellWidth = elementSize + (int) (resources.getDimensionPixelSize(R.dimen.frame_element_margin) * 2 * density);
		cellHeight = elementSize + (int) (resources.getDimensionPixelSize(R.dimen.frame_element_margin) * density);
		frames = new Frame2[FrameManager.getInstance().getFrameCount()];
		// Three times the height of the t_on drawable; getRowCount reserves this along with one
		// element height.
		borderWidth = ResourceUtils.getDrawableHeight(this.context.getResources(), R.drawable.t_on) * 3;
		layoutPages();
		this.selectedIndex = selectedIndex;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LinearLayout pageLayout = (LinearLayout)items.get(position);
		// A page that already has children is reattached as it is, without building its cells
		// again.
		if (pageLayout.getChildCount() <= 0) {
			int rowCount = getRowCount();
			int colCount = getColumnCount();
			int frameIndex = getColumnCount() * position;
			// This is rows times columns times the page number, the index of the page's first
			// frame: with 3 columns and 2 rows, page 2 starts at frame 12.
			int index = getRowCount() * frameIndex;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
			params.setMargins(spacing, spacing, spacing, spacing);

			for (int i = 0; i < rowCount; i++) {
				LinearLayout rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				pageLayout.addView(rowLayout);
				rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				for (int j = 0; j < colCount; j++) {
					// The last page stops placing cells once the frames run out, so its final rows
					// can be short or empty.
					if (index < frames.length) {
						FrameView image = new FrameView(context);
						image.setLayoutParams(params);					
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						image.setOnClickListener((View.OnClickListener) context);
						image.setOnTouchListener((View.OnTouchListener) context);					
						image.setId(index);

						if (frames[index] == null) {
							Frame2 frame = FrameManager.getInstance().getFrame(index);
							frame.reset();
							frame.setGridSize(1, 1);
							frame.setBorderSize(0);
							frame.setColor(context.getResources().getColor(R.color.frame_color));
							// The frame is drawn inside the cell minus two stroke widths, so the
							// outline stroke fits around it.
							frame.setBounds(0, 0, elementSize - PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.frame_stroke_width) * 2, 
								elementSize - PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.frame_stroke_width) * 2);
							frame.rebuild();
							frames[index] = frame;
						}	

						image.setFrame(frames[index], index);
						// Only the cell whose frame index equals the index given to the
						// constructor starts selected.
						if (index == selectedIndex) {
							image.select();
						}

						image.setAdjustViewBounds(true);
						rowLayout.addView(image);
						index++;
					}
				}
			}
		}
		((ViewPager)container).addView(pageLayout, 0);
		return pageLayout;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((LinearLayout) object);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager treats every
		// page as gone and instantiates it again.
		return -2;
	}
	
	private void layoutPages() {
		if (frames.length > 0) {
			items.clear();
			// Rounds up: 25 frames at 6 per page give 4 full pages plus 1 more, so 5. The display
			// must fit at least one row and one column, because the per-page count is the divisor.
			int pageCount = frames.length % (getColumnCount() * getRowCount()) == 0 ? 
					     frames.length / (getColumnCount() * getRowCount()) : frames.length / (getColumnCount() * getRowCount()) + 1;			
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
			params.setMargins(spacing, spacing, spacing, spacing);			
						
			for (int i = 0; i < pageCount; i++) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				items.add(layout);
				layout.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.frame_page_padding), 0, 0);
			}
		}
	}
	
	private int getColumnCount() {
		// With spacing at 0 this is the display width over the cell width, for example 720 / 120 =
		// 6 columns.
		return ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / (cellWidth + spacing * 2);
	}
	
	private int getRowCount() {
		WindowManager windowManager = ((Activity) context).getWindowManager();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int height = elementSize + borderWidth;
		
		int statusBarHeight = 0;		
		if (!hasNavigationBar()) {
			int resourceId = PSApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = PSApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
			}
		}
		
		// The height left after the status bar and one element plus border: 1280 - (50 + 100 + 60)
		// = 1070, which at a cell height of 110 gives 9 rows.
		int bottomPadding = screenHeight - (statusBarHeight + height);
		return bottomPadding / (cellHeight + spacing * 2);
	}
	
	// Compares the raw display height (hidden API, read via reflection) with the usable height
	private boolean hasNavigationBar() {
		boolean hasNavigationBar = false;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int rawHeight = 0;
		try {
			// If the lookup or the call fails, rawHeight stays 0 and the method reports no
			// navigation bar.
			rawHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		} catch (Exception e) {
		}
		return rawHeight - display.getHeight() > 0 ? true : hasNavigationBar;
	}
	
	public int getRemainingHeight() {
		int screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		
		// Display height minus the rows in use, for example 1280 - 9 × 110 = 290 with spacing at
		// 0.
		return screenHeight - getRowCount() * (cellHeight + spacing);
	}
	
	public void deselectFrames() {
		// Selection is cleared only while pack 2 is not installed, and only on frames already
		// built by instantiateItem.
		boolean isFreePacksLoaded = PackManager.getInstance().getPack(2).isInstalled();
		if (!isFreePacksLoaded) {
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					frames[i].setSelected(false);
				}
			}
		}
	}
}
