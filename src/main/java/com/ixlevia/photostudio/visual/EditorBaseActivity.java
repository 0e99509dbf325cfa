/*
 * Base activity that the editor screens extend. It supplies empty callback and listener defaults
 * and manages the add-on miniature list. `onCreate` records the screen size, a handler and a
 * loading dialog, and later layout code relies on that size. The miniature list switches between a
 * one-row horizontal strip and a grid under the photo, or between a narrow and a half-screen side
 * grid. Compare mode on `photoView` decides what back presses do, whether dialog 1 is shown, and
 * whether the apply and restore menu items appear.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevia.colorsplash.visual.ColorSplashActivity;
import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.Marker;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener2;
import com.ixlevia.photostudiofd.R;

/**
 * Base class for every editor activity
 */
public class EditorBaseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AlgorithmCallback,
		ScrollBarListener, ScrollBarListener2, Marker {	
	
	/**
	 * 600 px when PSApplication.isVerticalListMode() is true, 500 px otherwise.
	 */
	protected static final int maxPreviewSize = PSApplication.isVerticalListMode() ? 600 : 500;

	/**
	 * Holds the display width and height in pixels, in that order, as read in `onCreate`; every
	 * layout method below divides or clamps by these values, so none of them may run before
	 * `onCreate`.
	 */
	protected int[] screenSize;
	/**
	 * While this is true, `onStart` shows `toastMessage` on every start of the activity; nothing
	 * in this class sets it back to false.
	 */
	protected boolean showToast = false;
	protected String toastMessage;

	public LoadingDialog editorMenuHelper;

	/**
	 * Holds a runnable posted on the miniature grid or horizontal list; `resetScrollAnimation`
	 * removes it from that view and clears the field, so a delayed scroll cannot fire after a
	 * reset.
	 */
	protected Runnable pendingRunnable;

	/**
	 * Wait in ms before a list scrolls to show the free items; the click listener comes back
	 * after twice as long.
	 */
	protected int scrollDelay = 1000;

	protected int currentPosition;

	protected boolean hasUnsavedChanges;
	
	/**
	 * Reads the platform's status bar height resource by name; `getIdentifier` yields 0 when no
	 * such resource exists, and then the method returns 0 instead of failing.
	 */
	protected final int getStatusBarHeight() {		
		int result = 0;		
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0) {
		    result = getResources().getDimensionPixelSize(resourceId);		    
		}		
		return result;
	}	
	
	protected EditorBasePhotoView photoView;

	public BottomBar bottomBar;

	public AdapterView horizontalList;
	protected AddOnAdapter miniatureAdapter;

	protected Context activityContext;

	protected ImageView toggleButton;

	/**
	 * Three grid columns when PSApplication.isLargeTablet() is true, one otherwise.
	 */
	protected final int columnCount = PSApplication.isLargeTablet() ? 3 : 1;

	public final int getColumnCount() {
		return columnCount;
	}

	public ImageTask algorithm;
	protected boolean isBusy;

	/**
	 * Created in `onCreate`, so it is bound to the looper of the thread running `onCreate`.
	 */
	protected Handler handler;

	/**
	 * These empty listener methods let subclasses override only the callbacks they need.
	 */
	@Override
	public void onScrollBarChanged2(CustomScrollBar scrollBar) {
	}
	
	@Override
	public void onTextChanged(String text) {
	}
	
	@Override
	public void onScrollBarChanged(CustomScrollBar scrollBar) {
	}
	
	@Override
	public void onSizesChanged(int[] sizes) {
	}

	protected void onEditorReset() {		
	}	

	/**
	 * A pack download of the editor's receiver moved on (event, pack id, progress). Editors that
	 * show packs override it.
	 */
	void onDownloadEvent(int event, int packId, int progress) {
	}

	protected ImageView selectedMenuItem;

	/**
	 * Nothing changes when the same item is chosen again, since its id equals the selected one;
	 * otherwise the new item gets the selected background and its pressed icon.
	 */
	protected final void selectMenuItem(View item) {
		if (selectedMenuItem == null || selectedMenuItem.getId() != item.getId()) {
			item.setBackgroundResource(R.color.menu_item_selected_background);

			// revert to normal mode for selected icon
			if (selectedMenuItem != null) {
				selectedMenuItem.setBackgroundResource(R.color.component_background);			
				if (selectedMenuItem.getId() == R.id.menu_item_base_selection) {
					selectedMenuItem.setImageResource(R.drawable.i_top_levels_plus_normal);
				} else if (selectedMenuItem.getId() == R.id.menu_item_round_selection) {
					selectedMenuItem.setImageResource(R.drawable.i_top_levels_r_normal);
				} else if (selectedMenuItem.getId() == R.id.menu_item_line_selection) {
					selectedMenuItem.setImageResource(R.drawable.i_top_levels_s_normal);				
				} else if (selectedMenuItem.getId() == R.id.menu_item_line_vertical_selection) {
					selectedMenuItem.setImageResource(R.drawable.i_top_levels_v_plus_normal);
				}
			}
			// The cast needs every item passed here to be an `ImageView`.
			selectedMenuItem = (ImageView) item;

			// put focus on new selected item
			if (selectedMenuItem.getId() == R.id.menu_item_base_selection) {
				selectedMenuItem.setImageResource(R.drawable.i_top_levels_plus_pressed);
			} else if (selectedMenuItem.getId() == R.id.menu_item_round_selection) {
				selectedMenuItem.setImageResource(R.drawable.i_top_levels_r_plus_pressed);
			} else if (selectedMenuItem.getId() == R.id.menu_item_line_selection) {
				selectedMenuItem.setImageResource(R.drawable.i_top_levels_s_pressed);				
			} else if (selectedMenuItem.getId() == R.id.menu_item_line_vertical_selection) {
				selectedMenuItem.setImageResource(R.drawable.i_top_levels_v_plus_pressed);
			}
		}
	}
	
	/**
	 * Drops the edits shown in `photoView` and leaves compare mode, which also hides apply and
	 * restore in `onPrepareOptionsMenu`.
	 */
	protected void resetPhotoView() {
		photoView.restoreOriginal();
		photoView.setCompareEnabled(false);
	}
	
	/**
	 * A first back press in compare mode only discards the preview; the activity closes on a back
	 * press outside compare mode.
	 */
	protected final void handleBackPress() {
		if (photoView.isCompareEnabled()) {
			resetPhotoView();
		} else {
			finish();
		}
	}	
	
	protected GridView miniatureGrid;	
	public ScrollBarContainer scrollBarContainer;

	protected RelativeLayout listContainer;
	
	/** The miniatures run down the side: in vertical list mode, or on a screen that has no horizontal list. */
	private boolean hasSideList() {
		return PSApplication.isVerticalListMode() || horizontalList == null;
	}

	/**
	 * The side grid counts as visible only at its narrow width, layout size times `columnCount`.
	 * At half-screen width this returns false unless the horizontal list is showing, and
	 * `updateMiniatureLayout` uses that to tell the two widths apart.
	 */
	protected final boolean isMiniatureListVisible() {
		return ((miniatureGrid != null && miniatureGrid.getVisibility() == View.VISIBLE 
				&& hasSideList() && miniatureGrid.getWidth() == getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount)) 
				|| (horizontalList != null && horizontalList.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Each call toggles the list: a narrow side grid widens to half the screen and any other side
	 * grid narrows, while a hidden strip becomes visible and a visible strip becomes a grid.
	 */
	protected void updateMiniatureLayout() {

		// Makes sure the container is shown before its size changes, since every branch below
		// assumes it is laid out.
		if (listContainer.getVisibility() == View.GONE) {
			listContainer.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout.LayoutParams lp;
		if (hasSideList()) {		
			if (isMiniatureListVisible()) {
				toggleButton.setBackgroundResource(R.drawable.change_button_right_selector);

				// Half of the screen width. With a 720 px screen and 100 px miniatures, that gives
				// 360 px, then 3 columns and a spacing of (360 - 300) / 3 = 20 px.
				int listWidth = (screenSize[0]) / 2;
				lp = new RelativeLayout.LayoutParams(listWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				listContainer.setLayoutParams(lp);

				miniatureGrid.setVisibility(View.VISIBLE);

				// Integer division drops the partial column; the miniature size must not exceed
				// the list width, or this gives 0 and the spacing division below fails.
				final int numColumns = listWidth / getResources().getDimensionPixelSize(R.dimen.miniature_size);
				miniatureGrid.setNumColumns(numColumns);
				miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
				miniatureGrid.setVerticalSpacing((listWidth - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numColumns) / numColumns);
			} else {	
				toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);

				// The narrow width is the miniature layout size times `columnCount`, which is
				// exactly the width that `isMiniatureListVisible` checks for.
				lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				listContainer.setLayoutParams(lp);

				miniatureGrid.setNumColumns(columnCount);
				miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
				// Half the width left over beside the columns.
				miniatureGrid.setVerticalSpacing((lp.width - getResources().getDimensionPixelSize(R.dimen.miniature_size) * columnCount) / 2);
			}
			// The adapter and click listener are attached again after each toggle, and the grid
			// scrolls to the adapter's selected position.
			miniatureGrid.setAdapter(miniatureAdapter);
			miniatureGrid.setOnItemClickListener(this);
			miniatureGrid.setSelection(miniatureAdapter.getSelectedPosition());
		} else {			
			// Only the states GONE and VISIBLE are handled; an INVISIBLE list leaves the layout
			// unchanged.
			if (horizontalList.getVisibility() == View.GONE) {	
				// shows the list of addons
				toggleButton.setBackgroundResource(R.drawable.change_button_up_selector);

				horizontalList.setVisibility(View.VISIBLE);
				miniatureGrid.setVisibility(View.GONE);

				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
				lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);				
				horizontalList.setAdapter(miniatureAdapter);				
				((HorizontalListView) horizontalList).setSelection(miniatureAdapter.getSelectedPosition());
				listContainer.setLayoutParams(lp);
			} else if (horizontalList.getVisibility() == View.VISIBLE) {
				// shows the grid of addons
				toggleButton.setBackgroundResource(R.drawable.change_button_down_selector);

				// The grid uses the full screen width here, unlike the half-width side grid.
				horizontalList.setVisibility(View.GONE);
				int listWidth = screenSize[0];
				int numColumns = listWidth / getResources().getDimensionPixelSize(R.dimen.miniature_size);
				// Rounds up so that a partial last row still gets a row. For example, 14 items in
				// 6 columns gives 14 / 6 = 2 with 0.33 left over, so 3 rows.
				int rowCount = miniatureAdapter.getCount() / numColumns;
				if (((float) miniatureAdapter.getCount() / numColumns - rowCount) > 0) {
					rowCount++;
				}
				
				int layoutSize = rowCount * getResources().getDimensionPixelSize(R.dimen.miniature_size);

				// The grid never takes more than half the screen height. For example, 3 rows of
				// 120 px is 360 px, which stays under the 640 px cap of a 1280 px screen.
				if (layoutSize > screenSize[1] / 2) {
					layoutSize = screenSize[1] / 2;
				}

				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize);
				lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
				listContainer.setLayoutParams(lp);

				// A separate params object for the grid, because the container's params carry the
				// ABOVE rule.
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize);
				miniatureGrid.setLayoutParams(lp);
				miniatureGrid.setNumColumns(numColumns);
				miniatureGrid.setVisibility(View.VISIBLE);
				miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
	
				miniatureGrid.setVerticalSpacing((listWidth - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numColumns) / numColumns);
				miniatureGrid.setAdapter(miniatureAdapter);
				miniatureGrid.setSelection(miniatureAdapter.getSelectedPosition());
				miniatureGrid.setOnItemClickListener(this);
			}
		}
	}			
	
	/**
	 * The toggle is hidden when all miniatures fit in one row, since there is then no grid to
	 * switch to.
	 */
	protected final void updateToggleVisibility() {
		int rowCount = onComplete(); 
		toggleButton.setVisibility((rowCount < 2) ? View.GONE : View.VISIBLE);		
	}	
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize things
		activityContext = this;		
		// The handler and the screen size must be set before any list layout runs; the layout
		// methods read `screenSize` without checking it.
		handler = new Handler();
		
		PSApplication.getInstance();
		PSApplication.setupActivity(this);
		// get screen sizes
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenSize = new int[] { metrics.widthPixels, metrics.heightPixels };

		editorMenuHelper = new LoadingDialog(this);
	}		
	
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		// Dialog 1 is the unsaved-changes prompt. Its Yes button saves through the apply button
		// (BaseOperationsActivity.onSavePhotoClick for its subclasses). Any other id
		// yields null.
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(getResources().getString(R.string.alert_save_changes)).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// `activityContext` is this activity, so the check tests the runtime
							// subclass. Other editors simulate a tap on their apply button through
							// their own `onClick`.
							if (activityContext instanceof BaseOperationsActivity) {
								((BaseOperationsActivity) activityContext).onSavePhotoClick();
							} else {
								EditorBaseActivity.this.onClick(findViewById(R.id.bottom_bar_apply_button));
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

			alert = builder.create();
			break;
		}

		return alert;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// create the menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.baseoperations_activity, menu);
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView parentView, View view, int position, long id) {
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;		
		// Returns true for back when photoView.isCompareEnabled() holds, consuming the key so the activity stays
		// open while dialog 1 asks about saving.
		if (keyCode == KeyEvent.KEYCODE_BACK && photoView.isCompareEnabled()) {
			showDialog(1);
		} else {
			// Other keys, and back outside compare mode, get the default handling.
			result = super.onKeyDown(keyCode, event);
		}		
		return result;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// `ColorSplashActivity` manages these menu items itself, so they are left untouched for
		// it.
		if (!(this instanceof ColorSplashActivity)) {
			// Apply and restore appear only while a comparison is showing; a null `photoView`
			// hides them.
			if (photoView != null && photoView.isCompareEnabled()) {
				menu.findItem(R.id.menuApply).setVisible(true);
				menu.findItem(R.id.menuRestore).setVisible(true);
			} else {
				menu.findItem(R.id.menuApply).setVisible(false);
				menu.findItem(R.id.menuRestore).setVisible(false);
			}
		}
		return true;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		if (showToast) {
			Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
		}		
	}
	
	// number of grid rows needed to show all miniatures
	private int onComplete() {
		int rowCount;
		// Uses the same column count as the full-width grid: screen width divided by miniature
		// size, rounded down.
		int numColumns = screenSize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
		rowCount = miniatureAdapter.getCount() / numColumns;
		if (((float) miniatureAdapter.getCount() / numColumns - rowCount) > 0) {
			rowCount++;
		}
		return rowCount;
	}
	
	/**
	 * Sizes the list for the current item count when the list is not in vertical mode, using the
	 * same rounding-up and half-height cap as `updateMiniatureLayout`.
	 */
	protected final void updateLayoutByRowCount() {
		if (!PSApplication.isVerticalListMode()) {
			int rowCount = onComplete();
			RelativeLayout.LayoutParams lp;

			// With fewer than 2 rows the strip is shown and the toggle hidden, so the user cannot
			// switch to a grid.
			if (rowCount < 2) {
				toggleButton.setVisibility(View.GONE);
				// shows the list of addons
				toggleButton.setBackgroundResource(R.drawable.change_button_up_selector);

				horizontalList.setVisibility(View.VISIBLE);
				miniatureGrid.setVisibility(View.GONE);

				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
				lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
				horizontalList.setAdapter(miniatureAdapter);				
				((HorizontalListView) horizontalList).setSelection(miniatureAdapter.getSelectedPosition());
				listContainer.setLayoutParams(lp);
			} else {
				toggleButton.setVisibility(View.VISIBLE);
				// shows the grid of addons
				int layoutSize = rowCount * getResources().getDimensionPixelSize(R.dimen.miniature_size);
	
				if (layoutSize > screenSize[1] / 2) {
					layoutSize = screenSize[1] / 2;
				}
	
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize);
				lp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
				final int numColumns = (screenSize[0]) / getResources().getDimensionPixelSize(R.dimen.miniature_size);
	
				listContainer.setLayoutParams(lp);
	
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize);
				miniatureGrid.setLayoutParams(lp);
				miniatureGrid.setNumColumns(numColumns);
			}
		}
	}	
	
	/**
	 * Stops any scroll started on the active list, whether side grid or horizontal strip, and puts
	 * it back in a state that accepts touches.
	 */
	protected final void resetScrollAnimation() {
		if (hasSideList()) {
			if (miniatureGrid.getAnimation() != null) {
				miniatureGrid.getAnimation().cancel();
				miniatureGrid.getAnimation().reset();
			}
			
			if (pendingRunnable != null) {
				miniatureGrid.removeCallbacks(pendingRunnable);
				pendingRunnable = null;
			}
			// A zero-distance smooth scroll stops any fling still in progress on the grid.
			miniatureGrid.smoothScrollBy(0, 0);
			// A zero-offset translate animation replaces any running one, so the grid stays in
			// place.
			miniatureGrid.startAnimation(new TranslateAnimation(0, 0, 0, 0));

			// Puts the item click listener back, since it is detached while the list scrolls.
			miniatureGrid.setOnItemClickListener(this);
		} else {
			((HorizontalListView) horizontalList).cancelAnimation();
			
			if (pendingRunnable != null) {
				horizontalList.removeCallbacks(pendingRunnable);
				pendingRunnable = null;
			}
			((HorizontalListView) horizontalList).setTouchEnabled(true);
			// Re-enables touch before this call, matching the listener restore in the grid branch.
			horizontalList.startAnimation(new TranslateAnimation(0, 0, 0, 0));
		}
	}	

	protected void openAddOnsTabs(int type, int position) {
		Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
		intent.putExtra("packtype", type);
		intent.putExtra("CATEGORY_POSITION", position);
		// The pack type doubles as the request code, so the result callback can tell which kind of
		// pack the tabs returned for.
		startActivityForResult(intent, type);
	}

	/**
	 * Walks the tree depth-first, detaching each background drawable's callback so the drawable no
	 * longer refers back to its view.
	 */
	protected final void recycleViews(View view) {
		if (view == null)
			return;

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// The children are visited before `removeAllViews`, which would otherwise empty the
			// list being walked.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				recycleViews(((ViewGroup) view).getChildAt(i));
			}

			// Some `ViewGroup` types, such as `AdapterView`, throw `UnsupportedOperationException`
			// from `removeAllViews`; the exception is ignored so the walk still completes.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception ignored) {
			}
		}
	}

}
