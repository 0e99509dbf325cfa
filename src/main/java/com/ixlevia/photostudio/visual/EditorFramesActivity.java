/*
 * Lets the user choose a frame for the current photo, preview it and apply it. Miniatures of the
 * chosen category come from ClipartManager through one AddOnAdapter. They are shown in a grid in
 * landscape and in a horizontal list in portrait. A click calls loadFrame, which starts a
 * ColorEffectTask whose pixels come back through onSizesChanged as the new preview. Applying goes
 * through onEditorReset, which gets pack access and lets FrameSaveCallback record history and
 * finish. Colour frames add a width scroll bar, a colour list and a picker panel, with the colour
 * kept in selectedColor and the SIMPLE_FRAME_COLOR setting.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.Frame;
import com.ixlevia.photostudio.utils.BackgroundManager;
import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.ColorEffectTask;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.adapter.ColorsAdapter;
import com.ixlevia.photostudio.visual.adapter.ItemAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.Vector;

public class EditorFramesActivity extends EditorBaseActivity implements OnZoomChangedListener, CompletionListener {

	/**
	 * Frame fetched by the last loadFrame call. FrameSaveCallback reads its id, colours and
	 * widths, and onEditorReset does nothing while it is null.
	 */
	Frame currentFrame;
	/**
	 * View id of the last category clicked. It is passed to the category template list and saved
	 * with the time in onDestroy.
	 */
	private int categoryId;
	/**
	 * Key for ClipartManager.getFrames and for picking the portrait category icon; it is always
	 * set together with categoryTitle.
	 */
	private String categoryName;

	/**
	 * Starts rendering the given frame id onto the photo and puts the screen into preview mode;
	 * the result arrives later in onSizesChanged.
	 */
	void loadFrame(int frameID) {
		currentFrame = ClipartManager.getInstance().getFrame(frameID);

		algorithm = new ColorEffectTask(null, this, 0, 0, frameID);
		algorithm.start();

		// The start screen stays until onSizesChanged clears it. Compare enabled marks an
		// unapplied preview: back then asks through dialog 1, and apply calls onEditorReset.
		photoView.setStartScreen(true);
		photoView.invalidate();
		photoView.setCompareEnabled(true);
		// Shows the progress that ProgressDismissTask dismisses once the preview is ready.
		editorMenuHelper.show();
	}

	/**
	 * Starts purchases for add-on items, reached through onZoomChanged.
	 */
	private AddOnPurchaseController billingHelper;
	/**
	 * Set only when downloads are enabled. It is registered and unregistered on the application
	 * context, so both calls use the same context.
	 */
	private BroadcastReceiver downloadReceiver;
	/**
	 * Colour picker panel. While it is shown, the miniature, colour and category lists are hidden,
	 * and restoreViews brings them back.
	 */
	ColorPickerPanel framesPanel;
	/**
	 * Last progress of the width scroll bar, mapped to a frame width in onScrollBarChanged.
	 */
	private int scrollValue;
	private RelativeLayout frameColorsLayout;
	private ItemAdapter categoryAdapter;
	private HorizontalListView frameColorsListView;
	/**
	 * Created in both orientations in onCreate, so later calls such as updateColorAdapter use it
	 * without a null check.
	 */
	ColorsAdapter colorsAdapter;
	private ListView categoryListView;
	private ListView colorsGridView;
	/**
	 * Colour picked in the picker panel. FrameColorListener writes it, and the apply button saves
	 * it as SIMPLE_FRAME_COLOR.
	 */
	int selectedColor;
	/**
	 * Applies picker colours to the selected frame; it is handed to the picker each time the panel
	 * opens.
	 */
	private ColorChangeListener colorChangeListener = new FrameColorListener(this);

	/**
	 * Id of the selected frame, not of a category. It is -1 until one is picked, and 900 when a
	 * colour swatch sets that frame's colour.
	 */
	int currentCategory = -1;
	/**
	 * Localised category title. It stays null until updateMiniatures first picks Recent or All,
	 * and it is used as the settings key in onDestroy.
	 */
	private String categoryTitle;

	// Events 1 and 2 mark the add-on view as downloading and show the progress, 3 and 4 end the download
	void onDownloadEvent(int event, int packId, int progress) {
		if (miniatureAdapter != null) {
			CustomAddOnElementView addOnView = miniatureAdapter.getAddOnView(packId);
			if (addOnView != null) {
				if (event == 1 || event == 2) {
					addOnView.setDownloading(true);
					addOnView.invalidate();
					addOnView.setProgress(progress);
				}
				// The pack's first frame id is passed as newOffset, so updateMiniatures moves the
				// list to where that frame lands.
				if (event == 3) {
					addOnView.setDownloading(false);
					miniatureAdapter.removeAddOn(packId);
					updateMiniatures(false, ClipartManager.getInstance().getPackFrameIds(packId)[0]);
				}
				if (event == 4) {
					addOnView.setDownloading(false);
					miniatureAdapter.removeAddOn(packId);
					updateMiniatures(false, -1);
				}
			} else if (event == 3) {
				// A pack with no view on screen (one got in the store) brings its frames in.
				updateMiniatures(false, -1);
			} else {
				// Other events that have no view only redraw the miniatures.
				miniatureAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onZoomChanged(AddOnItem item) {
		// Only add-ons that are neither downloading nor installed start a purchase; clicks on any
		// other item do nothing here.
		if (!item.isDownloading() && !item.getPack().isInstalled()) {
			billingHelper.onZoomChanged(item);
		}
	}

	/**
	 * Rebuilds the bottom bar from empty. b adds the width scroll bar for colour frames. In
	 * portrait the category button comes first, with a spacer only when there is no scroll bar.
	 */
	private void updateBottomBar(boolean b) {
		bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
		if (bottomBar != null) {
			bottomBar.removeAllViews();

			if (!PSApplication.isLandscape()) {
				bottomBar.addCategoryButton(R.drawable.c_all_off);
				if (!b)
					bottomBar.addSpacer();
			}

			// The width maps onto the bar as width*10-50, the inverse of onScrollBarChanged. Width
			// 20 gives 150, and (150+50)/10 gives 20 back.
			if (b)
				bottomBar.addScrollBar(0, 0, ClipartManager.getInstance().getFrame(currentCategory).getWidths()[0] * 10 - 50);

			bottomBar.addApplyButton();
		}
	}

	/**
	 * Loads the frames of categoryName into the shared adapter and shows them in the grid or
	 * horizontal list for the orientation. firstRun plays the slide-in animation and the intro
	 * scroll. newOffset, when not -1, is a frame id whose position the list moves to.
	 */
	private void updateMiniatures(boolean firstRun, int newOffset) {
		// With no category chosen yet, Recent is used when there are recently used frames, else
		// All.
		if (categoryTitle == null) {
			if (ClipartManager.getInstance().getRecentCount() > 0) {
				categoryTitle = getResources().getString(R.string.recent);
				categoryName = "Recent";
			} else {
				categoryTitle = getResources().getString(R.string.all);
				categoryName = "All";
			}
		}

		Vector itemsFromPosition = ClipartManager.getInstance().getFrames(categoryName);

		// Only named categories go through filterFrames; All, Recent and Favorites keep
		// ClipartManager's list as it is.
		if (!categoryName.equals("All") && !categoryName.equals("Recent") && !categoryName.equals("Favorites"))
			itemsFromPosition = ClipartManager.getInstance().filterFrames(itemsFromPosition);

		// One adapter is kept across category changes; later calls only swap its items.
		if (miniatureAdapter == null)
			miniatureAdapter = new AddOnAdapter(this, itemsFromPosition);
		else
			miniatureAdapter.setItems(itemsFromPosition);

		// The adapter's saved offset is the default. A frame id in newOffset replaces it with that
		// frame's insert position.
		int miniatureOffset = miniatureAdapter.getItemOffset();
		if (newOffset != -1)
			miniatureOffset = miniatureAdapter.findInsertPosition(newOffset);

			miniatureAdapter.selectItem(currentCategory);

			if (PSApplication.isLandscape()) {

				// The grid width is one miniature layout per column, aligned to the right edge.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				if (horizontalList != null)
				horizontalList.setVisibility(View.GONE);

				miniatureGrid.setVisibility(View.VISIBLE);

				miniatureGrid.setNumColumns(columnCount);

				miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));

				// Half the width the columns leave over becomes the row spacing. A 300 px
				// container with three 80 px columns gives (300-240)/2 = 30.
				final int betweenRowsSpacing = (layoutParams.width - (getResources().getDimensionPixelSize(R.dimen.miniature_size) * columnCount)) / 2;
				miniatureGrid.setVerticalSpacing(betweenRowsSpacing);
				miniatureGrid.setAdapter(miniatureAdapter);
				miniatureGrid.setOnItemClickListener(this);

				listContainer.setLayoutParams(layoutParams);

				updateToggleVisibility();
				toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);

				// The zero-length filled animation parks the grid below the screen at once. The
				// 500 ms animation then replaces it and slides the grid up into place.
				if (firstRun) {
					int offScreenOffset =  getResources().getDimensionPixelSize(R.dimen.miniature_size);
					float animateOffset = screenSize[1] - offScreenOffset - getStatusBarHeight();

					TranslateAnimation transAnim = new TranslateAnimation(
							0.0f, 0.0f, animateOffset, animateOffset);
					transAnim.setDuration(0);
					transAnim.setFillAfter(true);
					miniatureGrid.startAnimation(transAnim);

					transAnim = new TranslateAnimation(0.0f, 0.0f, animateOffset,
							0.0f);
					transAnim.setInterpolator(new AccelerateInterpolator());
					transAnim.setDuration(500);
					miniatureGrid.startAnimation(transAnim);

					// countFreeFrames returns one less than the uninstalled packs it counted, so
					// the intro selection needs at least two packs not installed.
					int freeFramesCount = countFreeFrames();

					if (freeFramesCount > 0 && !PSApplication.isTutorialShown()) {
						// The selection task runs after scrollDelay, and the click listener is set
						// again after twice that, so it comes after the selection. pendingRunnable
						// keeps the first task.
						miniatureGrid.postDelayed(pendingRunnable = new SelectPositionTask(this, freeFramesCount), scrollDelay);
						miniatureGrid.postDelayed(new ReattachItemClickTask(this), scrollDelay * 2);
					} else
						miniatureGrid.setOnItemClickListener(this);
				} else {
					miniatureGrid.setOnItemClickListener(this);
					miniatureGrid.setSelection(miniatureOffset);
				}
			} else {
				// In portrait the grid is visible only after the user toggled to it. In that case
				// it is refilled and sized to its rows instead of using the horizontal list.
				if (miniatureGrid.getVisibility() == View.VISIBLE) {

					miniatureGrid.setAdapter(miniatureAdapter);
					miniatureGrid.setOnItemClickListener(this);
					miniatureGrid.setSelection(miniatureOffset);
					updateLayoutByRowCount();
				} else {
					updateToggleVisibility();

					horizontalList.setVisibility(View.VISIBLE);
					horizontalList.setAdapter(miniatureAdapter);
					horizontalList.setSelection(miniatureAdapter.getItemOffset());
					horizontalList.setOnItemClickListener(this);

					// Touch stays off while the list slides in from the right by the screen width
					// less one miniature. It comes back on when EnableTouchTask runs after the
					// intro scroll.
					if (firstRun) {
						((HorizontalListView) horizontalList).setTouchEnabled(false);
						int offScreenOffset = getResources().getDimensionPixelSize(R.dimen.miniature_size);
						float animateOffset = screenSize[0] - offScreenOffset;

						TranslateAnimation transAnim = new TranslateAnimation(
								animateOffset, animateOffset, 0.0f, 0.0f);
						transAnim.setFillAfter(true);
						transAnim.setDuration(0);
						horizontalList.startAnimation(transAnim);

						transAnim = new TranslateAnimation(animateOffset, 0.0f,
								0.0f, 0.0f);
						transAnim.setInterpolator(new AccelerateInterpolator());
						transAnim.setDuration(500);
						horizontalList.startAnimation(transAnim);

						int freeFramesCount = countFreeFrames();

						if (freeFramesCount > 0) {
							horizontalList.postDelayed(pendingRunnable = new ScrollToPositionTask(this, freeFramesCount), scrollDelay);
							horizontalList.postDelayed(new EnableTouchTask(this), scrollDelay * 2);
						} else
							((HorizontalListView) horizontalList).setTouchEnabled(true);
					} else {
						// A given frame id scrolls smoothly to its position over 500 ms; otherwise
						// the list jumps to the adapter's saved offset.
						if (newOffset != -1)
							((HorizontalListView) horizontalList).smoothScrollTo(miniatureOffset, 500);
						else
							horizontalList.setSelection(miniatureAdapter.getItemOffset());
					}

				}
			}
			// The bar gets a width scroll bar only when the selected frame is a colour frame.
			updateBottomBar(ClipartManager.isColorFrame(currentCategory));
			if (!PSApplication.isLandscape()) {
				// In portrait the category button shows the icon of the current category; names
				// not listed keep whatever icon the button had.
				ImageView categoryImage = (ImageView) findViewById(R.id.category_button);
				if (categoryImage != null) {
					if (categoryName == "All")
						categoryImage.setImageResource(R.drawable.c_all_off);
					else if (categoryName == "Recent")
						categoryImage.setImageResource(R.drawable.c_recent_off);
					else if (categoryName == "Favorites")
						categoryImage.setImageResource(R.drawable.c_favorites_off);
					else if (categoryName == "General")
						categoryImage.setImageResource(R.drawable.c_general_off);
					else if (categoryName == "Romantic")
						categoryImage.setImageResource(R.drawable.c_romantic_off);
					else if (categoryName == "Helloween")
						categoryImage.setImageResource(R.drawable.f_helloween_off);
					else if (categoryName == "Birthday")
						categoryImage.setImageResource(R.drawable.f_birth_off);
					else if (categoryName == "Summer")
						categoryImage.setImageResource(R.drawable.f_sammer_off);
					else if (categoryName == "Christmass")
						categoryImage.setImageResource(R.drawable.f_xmass_off);
				}
			}
	}


	/**
	 * Closes the picker panel and shows again every list that the colour picker click hid.
	 */
	private void restoreViews() {
		framesPanel.setPanelVisible(false);
		showFrameColorsList();
		showFramesList();
		showCategoryList();
	}

	private void showFrameColorsList() {
		if (frameColorsListView != null)
			frameColorsListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the miniature view for the orientation: the grid in landscape, the horizontal list in
	 * portrait.
	 */
	private void showFramesList() {
				if (PSApplication.isLandscape())
					miniatureGrid.setVisibility(View.VISIBLE);
				else 
				horizontalList.setVisibility(View.VISIBLE);
	}

	private void showCategoryList() {
		if (PSApplication.isLandscape() && categoryListView != null)
			categoryListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Calls updateMiniatureLayout only when isMiniatureListVisible reports the list hidden. It is
	 * used on grid clicks and before opening the picker.
	 */
	private void ensureFrameSelected() {
		if (!isMiniatureListVisible())
			updateMiniatureLayout();
	}

	/**
	 * Pushes selectedColor into the colour list and redraws it.
	 */
	private void updateColorAdapter() {
		colorsAdapter.setSelectedColor(selectedColor);
		colorsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onEditorReset() {
					// Applying needs access to the frame's pack. FrameSaveCallback then saves the
					// result and finishes. Nothing happens while no frame is loaded.
					if (currentFrame != null)
						PSApplication.runWithPackAccess(this, currentFrame.getPackId(), "frames", new FrameSaveCallback(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.frames_activity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
				// The test1 item is hidden every time the menu is prepared.
				menu.findItem(R.id.test1).setVisible(false);
		return true;
	}

	@Override
	protected void resetPhotoView() {
		super.resetPhotoView();
	}

	@Override
	public final void onComplete() {
		// Restores the same lists as restoreViews, but leaves the picker panel's state alone and
		// refreshes the colour list.
		showFramesList();
			showFrameColorsList();
			showCategoryList();
			updateColorAdapter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	if (resultCode == RESULT_OK) {
			// Request 1 applies the current frame and then resets ClipartManager. Request 200 is
			// the add-ons screen opened from more_frames, after which the miniatures are reloaded.
			if (requestCode == 1) {
				onEditorReset();
				ClipartManager.getInstance();
				ClipartManager.reset();
			} else if (requestCode == 200)
				updateMiniatures(false, -1);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the picker panel. It then asks through dialog 1 while a preview is
		// unapplied, and only after that finishes.
		if (framesPanel.isPanelVisible())
			restoreViews();
		else {
			if (photoView.isCompareEnabled())
					showDialog(1);
			else
				finish();	
		}
	}

	@Override
	protected void onDestroy() {
		// The render task is reset and dropped before the activity goes; onSizesChanged ignores
		// results once algorithm is null or the activity is finishing.
		if (algorithm != null) {
			algorithm.reset();
			algorithm = null;
		}

		if (downloadReceiver != null) {
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
		}
		BackgroundManager.getInstance().clearCache();

		SettingsStore settingsStore = PSApplication.getInstance().getSettings();
		// Stores the time and category view id as millis,categoryId, using the category title as
		// the key.
		settingsStore.putString(categoryTitle, String.valueOf(
				System.currentTimeMillis()) + "," + String.valueOf(categoryId));

		super.onDestroy();

		// Views are recycled after super.onDestroy, starting at the root of this layout.
		recycleViews((View) findViewById(R.id.FramesRootView));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;

		// Back is handled here only while a preview is unapplied, so the dialog shows. Other keys,
		// and back without a preview, go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (photoView.isCompareEnabled()) {
					onBackPressed();
					b = true;
				}
			}
		return b || super.onKeyDown(keyCode, event);
	}


	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frames_list_activity);

		billingHelper = new AddOnPurchaseController(this);

		// The receiver is registered on the application context, which onDestroy also uses to
		// unregister it.
		if (PSApplication.isDownloadEnabled()) {
			downloadReceiver = new EditorFramesReceiver(this, (byte) 0);
			IntentFilter filter = new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
			PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, filter);
		}

		int w, h;

		// The picker panel takes the miniature area's size. In landscape that is the grid columns
		// plus the category button width, at full height. In portrait it is the full width over
		// the miniature row and bottom bar. For example, 100 px layouts, 3 columns and a 60 px
		// button give 360 px.
		if (PSApplication.isLandscape()) {
			w = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * getColumnCount() + getResources().getDimensionPixelSize(R.dimen.category_button_w);
			h = screenSize[1];
		} else {
			w = screenSize[0];
			h = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) + getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		}

		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		if (PSApplication.isLandscape())
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			else
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);

		framesPanel = new ColorPickerPanel(this, params);
		frameColorsLayout = (RelativeLayout) findViewById(R.id.frame_colors_layout);
		toggleButton = (ImageView) findViewById(R.id.change_button);
		listContainer = (RelativeLayout) findViewById(R.id.page_relative);
		miniatureGrid = (GridView) findViewById(R.id.grid_view);

		// The saved colour is applied to frame 900 before any list is drawn.
		selectedColor = PSApplication.getInstance().getSettings().getInt("SIMPLE_FRAME_COLOR");
			ClipartManager.getInstance().getFrame(900).setColors(new int[] {selectedColor});

		// Portrait builds the horizontal miniature and colour lists. Landscape builds the grid,
		// the category list and a vertical colour list.
		if (!PSApplication.isLandscape())
		{
			horizontalList = (HorizontalListView) findViewById(R.id.horizontal_list_view);
			((HorizontalListView) horizontalList).setItemSpacing(
					PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_spacing));
			frameColorsListView = (HorizontalListView) findViewById(R.id.frame_colors_list_view);
			colorsAdapter = new ColorsAdapter();
			frameColorsListView.setListAdapter(colorsAdapter);
			frameColorsListView.setOnItemClickListener(this);
		} else {
			miniatureGrid.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			listContainer.setLayoutParams(layoutParams);
			
			
						findViewById(R.id.category_list_view_layout).setVisibility(View.VISIBLE);
			categoryListView = (ListView) findViewById(R.id.category_list_view);
			categoryListView.setDivider(null);
			categoryListView.setDividerHeight(0);
			categoryAdapter = new ItemAdapter(this); 
			categoryAdapter.setSelectedId(categoryId);
			categoryListView.setAdapter(categoryAdapter);
			categoryListView.setOnItemClickListener(this);

			colorsGridView = (ListView) findViewById(R.id.colors_grid_view);
			colorsGridView.setDivider(null);
			colorsGridView.setDividerHeight(0);
			colorsAdapter = new ColorsAdapter();
			colorsGridView.setVisibility(View.VISIBLE);
			colorsGridView.setAdapter(colorsAdapter);
			colorsGridView.setOnItemClickListener(this);
		}
	
							// Needs colorsAdapter, which both branches above create.
							updateColorAdapter();
									
		PSApplication.getInstance();
		PSApplication.setCurrentActivity(this);

		photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
		// Posted, so the photo loads once the view is attached.
		photoView.post(new PhotoLoadTask(this));
		
		// updateMiniatures builds the bottom bar too; the next call rebuilds it without the scroll
		// bar.
		updateMiniatures(true, -1);
		updateBottomBar(false);
	}


	

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// A grid click anywhere but a download button saves its position as the adapter offset and
		// makes sure the list is shown.
		if (adapterView instanceof GridView && R.id.download_addon != view.getId()) {
			miniatureAdapter.setItemOffset(position);
			ensureFrameSelected();
		}

		int i = view.getId();
		switch (i) {
		// Each category case sets the title, id and name, and reloads the miniatures. In
		// landscape, where categoryAdapter exists, it also highlights the category.
		case R.id.category_all:
			categoryTitle = getResources().getString(R.string.all);
			categoryId = view.getId();

			categoryName = "All";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_recent:
			categoryTitle = getResources().getString(R.string.recent);
			categoryId = view.getId();
			categoryName = "Recent";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_favorite:
			categoryTitle = getResources().getString(R.string.favorites);
			categoryId = view.getId();
			categoryName = "Favorites";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;

		case R.id.category_general:
			categoryTitle = getResources().getString(R.string.general);
			categoryId = view.getId();
			categoryName = "General";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_romantic:
			categoryTitle = getResources().getString(R.string.romantic);
			categoryId = view.getId();
			categoryName = "Romantic";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_helloween:
			categoryTitle = getResources().getString(R.string.helloween);
			categoryId = view.getId();
			categoryName = "Helloween";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_birthday:
			categoryTitle = getResources().getString(R.string.birth);
			categoryId = view.getId();
			categoryName = "Birthday";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_summer:
			categoryTitle = getResources().getString(R.string.summer);
			categoryId = view.getId();
			categoryName = "Summer";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;
		case R.id.category_christmass:
			categoryTitle = getResources().getString(R.string.christmass);
			categoryId = view.getId();
			categoryName = "Christmass";
			updateMiniatures(false, -1);
			if (categoryAdapter != null) {
				categoryAdapter.setSelectedId(categoryId);
				categoryListView.invalidateViews();
			}
			break;

		default:
			if (R.id.download_addon == view.getId()) {
				// The add-on element view is the row's second child.
				CustomAddOnElementView customAddOnElementView = (CustomAddOnElementView) ((LinearLayout) view).getChildAt(1);
				onZoomChanged((AddOnItem) customAddOnElementView);
			} else if (R.id.more_frames == view.getId()) {
				openAddOnsTabs(200, -1);
			} else if (adapterView.getAdapter() instanceof ColorsAdapter) {
				currentCategory = 900;
				colorsAdapter.setSelectedPosition(position);
				colorsAdapter.notifyDataSetChanged();
					ClipartManager.getInstance().getFrame(currentCategory).setColors(new int[] { colorsAdapter.getColor(position) });
				
				
				loadFrame(currentCategory);
			}

			else {
				// Any other item is a miniature, and its adapter item id is the frame id.
				int newCategoryId = (int) miniatureAdapter.getItemId(position);

				if (newCategoryId != currentCategory) {
					currentCategory = newCategoryId;
					// The colour frame starts with the first swatch's colour.
					if (currentCategory == 900) {
						colorsAdapter.setSelectedPosition(0);
						colorsAdapter.notifyDataSetChanged();
							ClipartManager.getInstance().getFrame(currentCategory).setColors(new int[] { colorsAdapter.getColor(0) });
					}

					miniatureAdapter.setItemOffset(position);
					miniatureAdapter.selectItem(view.getId());

					loadFrame(currentCategory);

					// Colour frames get the width scroll bar and the colour list; other frames
					// hide both.
					if (ClipartManager.isColorFrame(currentCategory)) {
						updateBottomBar(true);
						frameColorsLayout.setVisibility(View.VISIBLE);
					} else {
						updateBottomBar(false);
						frameColorsLayout.setVisibility(View.GONE);
					}
				} else {
					// Clicking the frame that is already selected applies it.
					onEditorReset();
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_button:
			// Stops the running scroll animation before switching between list and grid.
			resetScrollAnimation();
			updateMiniatureLayout();
			break;
		case R.id.category_button:
			bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
			bottomBar.showSquareTemplatesList(categoryId);

			break;
		// Apply either closes an open picker panel and saves its colour, or applies an unapplied
		// preview, or else finishes.
		case R.id.bottom_bar_apply_button:
				if (framesPanel.isPanelVisible()) {
					restoreViews();
					updateColorAdapter();

					PSApplication.getInstance().getSettings().putString("SIMPLE_FRAME_COLOR", String.valueOf(selectedColor));
				} else if (photoView.isCompareEnabled()) {
					onEditorReset();
				} else
					finish();
			
			break;
		// Opens the picker on the current colour with alpha off, after making sure the miniature
		// list is in place. It hides the lists that restoreViews shows again.
		case R.id.color_picker_view:

			ensureFrameSelected();

			int selectedColor = this.selectedColor;
			ColorPicker framesView = framesPanel.getFramesView();
			framesView.setAlphaEnabled(false);
			framesView.setSelectedColor(selectedColor);
			framesView.setColorChangeListener(colorChangeListener);

			framesPanel.setPanelVisible(true);
			framesPanel.scrollToSelected();

								if (PSApplication.isLandscape())
					miniatureGrid.setVisibility(View.GONE);
				else
					horizontalList.setVisibility(View.GONE);

				if (frameColorsListView != null)
					frameColorsListView.setVisibility(View.GONE);

				if (PSApplication.isLandscape())
					if (categoryListView != null)
						categoryListView.setVisibility(View.GONE);

			break;
		case R.id.more_frames:
			// Request code 200 makes onActivityResult reload the miniatures when this screen
			// returns OK.
			Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
			intent.putExtra("packtype", 200);
			startActivityForResult(intent, 200);
			break;
		default:
			break;
		}
	}

	/**
	 * Counts packs in PackManager.frameIds that are not installed, stopping at four, and returns
	 * one less. Five uninstalled packs stop the loop at 4 and return 3; one returns 0, and none
	 * returns -1.
	 */
	private static int countFreeFrames() {
		int result = 0;

		int[] availableFrames = PackManager.frameIds;

		for (int i = 0; i < availableFrames.length; i++) {
			if (!PackManager.getInstance().getPack(availableFrames[i]).isInstalled()) {
				result++;
				if (result > 3)
					break;
			}
		}

		return result - 1;
	}

	@Override
	public final void onTextChanged(String text) {
	}

	@Override
	public final void onSizesChanged(final int[] data) {
		// The result of a task that a later loadFrame replaced is stale.
		if (!isFinishing() && algorithm != null && data == algorithm.getSourcePixels()) {
			// The framed preview becomes what the view shows; FrameSaveCallback keeps it.
			final Bitmap preview = PSApplication.getState().getBitmap();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The pixel array is read at the preview's size with a row stride of its
					// width, so it must hold width times height values.
					Bitmap framed = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
					framed.setPixels(data, 0, preview.getWidth(), 0, 0, preview.getWidth(), preview.getHeight());
					photoView.updateBitmap(framed, false);
				}
			});
			// The view leaves the start screen, and the progress is dismissed through the handler
			// after the bitmap update queued above.
			photoView.setStartScreen(false);
			handler.post(new ProgressDismissTask(this));
			photoView.setCompareEnabled(true);
		}
	}

	@Override
	public final void onScrollBarChanged(CustomScrollBar scrollBar) {

		scrollValue = scrollBar.getProgress();
		int[] value = new int[1];
		// Progress maps to width by (progress+50)/10 with integer division: 0 gives 5, and 155
		// gives 20.
		value[0] = (int) ((scrollValue + 50) / 10);

		
	ClipartManager.getInstance().getFrame(currentCategory).setWidths(value);
		// Reloading renders the frame again with the new width.
		loadFrame(currentCategory);
	}

	
}
