/*
 * Shows the current photo with a strip or grid of effect miniatures filtered by category, and
 * previews the chosen effect by running a native filter task over the shared state's pixels. A
 * click stores the effect id and calls loadEffect, which builds opacity and flip parameters and
 * starts the task. Its result arrives in onSizesChanged, which paints the pixels, turns on compare
 * mode and rebuilds the bottom bar with flip buttons and a slider. Applying goes through
 * onEditorReset, which records history, writes the result back to the shared state and finishes.
 * Tablets add a side category list; download broadcasts refresh add-on miniatures.
 */
package com.ixlevia.photostudio.visual;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.Effect;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.EffectMiniatureLoader;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.adapter.ItemAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public class EditorEffectsActivity extends EditorBaseActivity implements OnZoomChangedListener {
    static boolean showTutorialHint = true;
    /**
     * Id of the effect whose miniature was last clicked, which is also that miniature's view id. A
     * value of -1 means none, and then a list rebuild leaves the bottom bar without flip buttons
     * or slider.
     */
    private int selectedEffectId = -1;
    /**
     * The Effect last passed to loadEffect. Comparing it with the next one decides whether the
     * slider is reset, and onEditorReset reads its pack and id.
     */
    Effect selectedEffect;

    private ItemAdapter categoryAdapter;
    protected int selectedCategoryId;
    private ListView categoryList;

    ScrollBarContainer scrollBarContainer2;

    /**
     * The flip flags are packed into one int for the filter: 1 for vertical and 2 for horizontal,
     * so both set gives 3.
     */
    boolean flipVertical = false;
    boolean flipHorizontal = false;

    private AddOnPurchaseController billingHelper;
    /**
     * Must always hold one of the FrameManager category constants themselves, because onComplete
     * compares it by reference, not with equals.
     */
    private String currentCategory = FrameManager.CATEGORY_ALL;
    /**
     * Null when downloads are disabled; onDestroy unregisters it only when it was set.
     */
    private EditorEffectsReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miniatures_effects_list_activity);

        billingHelper = new AddOnPurchaseController(this);

        // The receiver is registered on the application context, so it stays registered beyond
        // this activity until onDestroy unregisters it.
        if (PSApplication.isDownloadEnabled()) {
            // registering our receiver
            downloadReceiver = new EditorEffectsReceiver(this, (byte) 0);
            PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
        }

        toggleButton = (ImageView) findViewById(R.id.change_button);
        listContainer = (RelativeLayout) findViewById(R.id.page_relative);
        miniatureGrid = (GridView) findViewById(R.id.grid_view);

        // On tablets the grid is shown at once and the list container is pinned to the right, as
        // wide as columnCount miniature layouts. The side category list starts highlighted at
        // selectedCategoryId.
        if (PSApplication.isTablet()) {
            miniatureGrid.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            miniatureGrid.setNumColumns(columnCount);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            listContainer.setLayoutParams(params);

            findViewById(R.id.category_list_view_layout).setVisibility(View.VISIBLE);
            categoryList = (ListView) findViewById(R.id.category_list_view);
            categoryList.setDivider(null);
            categoryList.setDividerHeight(0);

            categoryAdapter = new ItemAdapter(this);
            categoryAdapter.setSelectedId(selectedCategoryId);
            categoryList.setAdapter(categoryAdapter);
            categoryList.setOnItemClickListener(this);
        } else {
            // Phones use the horizontal list instead, so categoryAdapter and categoryList stay
            // null, which the category clicks check before touching them.
            horizontalList = (HorizontalListView) findViewById(R.id.horizontal_list_view);
            ((HorizontalListView) horizontalList).setItemSpacing(PSApplication.getInstance()
                    .getResources().getDimensionPixelSize(R.dimen.miniature_spacing));
        }

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
        // Posting defers setting the prepared bitmap until the view's queue runs it, after
        // onCreate has returned.
        photoView.post(new Runnable() {
            @Override
            public void run() {
                photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
            }
        });

        // The first fill animates the miniatures in with no target item, then the bottom bar
        // starts without flip buttons or slider.
        updateEffectList(true, -1);
        updateBottomBar(false);
    }

    @Override
    protected void onDestroy() {
        if(algorithm != null) {
        	algorithm.cancel();
            algorithm = null;
        }

        // Must mirror the registration in onCreate: the same application context, and only when a
        // receiver was created.
        if (downloadReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
        }
        EffectMiniatureLoader.getInstance().release();
        super.onDestroy();

        // View recycling runs after super.onDestroy, on the tree under noisesRootView.
        recycleViews(findViewById(R.id.noisesRootView));
    }

    // Updates the miniature of a pack whose download state changed
    @Override
    void onDownloadEvent(int event, int packId, int progress) {
        if (miniatureAdapter != null) {
            CustomAddOnElementView view = miniatureAdapter.getAddOnView(packId);
            if (view != null) {
                // Events 1 and 2 show the download state and its progress. Event 3 reloads the
                // list and positions it at the pack's first effect id. Event 4 reloads the list
                // with no target. When the pack has no visible view, event 3 reloads the list and
                // the others refresh the whole adapter.
                if (event == 1 || event == 2) {
                    view.setDownloading(true);
                    view.invalidate();
                    view.setProgress(progress);
                }
                if (event == 3) {
                    view.setDownloading(false);
                    miniatureAdapter.removeAddOn(packId);
                    // Event 3 targets the pack's first effect id, so the pack must list at least
                    // one. updateEffectList turns that id into an insert position and scrolls
                    // there.
                    updateEffectList(false, FrameManager.getInstance().getPackEffectIds(packId)[0]);
                }
                if (event == 4) {
                    view.setDownloading(false);
                    miniatureAdapter.removeAddOn(packId);
                    updateEffectList(false, -1);
                }
            } else if (event == 3) {
                updateEffectList(false, -1);
            } else {
                miniatureAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the miniature list for currentCategory and positions it. When previousItemId is not
     * -1 it is an effect id to scroll to; animate slides the list in from the screen edge.
     */
    private void updateEffectList(boolean animate, int previousItemId) {
        Vector effects;

        effects = FrameManager.getInstance().getEffectsByCategory(currentCategory);

        // Only pack categories go through filterEffects; the All, Recent and Favorite lists are
        // used as returned.
        if (!currentCategory.equals(FrameManager.CATEGORY_ALL) &&
            !currentCategory.equals(FrameManager.CATEGORY_RECENT) &&
            !currentCategory.equals(FrameManager.CATEGORY_FAVORITE)) {

            effects = FrameManager.getInstance().filterEffects(effects);
        }

        // The adapter is created once and then refilled, so its item offset carries over between
        // categories.
        if (miniatureAdapter == null) {
            miniatureAdapter = new AddOnAdapter(this, effects);
        } else {
            miniatureAdapter.setItems(effects);
        }

        // The default position is the adapter's stored offset, the last clicked position. A target
        // id replaces it with the result of findInsertPosition.
        int currentPosition = miniatureAdapter.getItemOffset();
        if (previousItemId != -1) {
            currentPosition = miniatureAdapter.findInsertPosition(previousItemId);
        }

        // Re-highlights the selected effect after the items were replaced.
        miniatureAdapter.selectItem(selectedEffectId);

        if (PSApplication.isTablet()) {
            toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);
            // The container width is columnCount miniature layouts. The grid gets half the width
            // left over after the miniatures as vertical spacing: two columns of a 100 px layout
            // with 80 px miniatures give (200 - 160) / 2 = 20 px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) * columnCount,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            if (horizontalList != null) {
                horizontalList.setVisibility(View.GONE);
            }

            miniatureGrid.setVisibility(View.VISIBLE);
            miniatureGrid.setNumColumns(columnCount);
            miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
            miniatureGrid.setVerticalSpacing((params.width - getResources().getDimensionPixelSize(R.dimen.miniature_size) * columnCount) / 2);
            miniatureGrid.setAdapter(miniatureAdapter);

            listContainer.setLayoutParams(params);
            // The first, zero-length animation with fill-after parks the grid y pixels down, near
            // the bottom edge. The second is a 500 ms accelerating slide from there to its place.
            if (animate) {
                int miniatureSize = getResources().getDimensionPixelSize(R.dimen.miniature_size);
                float y = screenSize[1] - miniatureSize - getStatusBarHeight();
                Animation an = new TranslateAnimation(0, 0, y, y);
                an.setDuration(0);
                an.setFillAfter(true);
                miniatureGrid.startAnimation(an);
                an = new TranslateAnimation(0, 0, y, 0);
                an.setInterpolator(new AccelerateInterpolator());
                an.setDuration(500);
                miniatureGrid.startAnimation(an);
                // When the tutorial is not yet marked shown and the index is above 0, the grid
                // jumps there after maxPreviewSize ms. Its click listener is attached only after
                // twice that delay; otherwise clicks work at once.
                final int lastFreeIndex = getLastFreeIndex();
                if (lastFreeIndex > 0 && !PSApplication.isTutorialShown()) {
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            miniatureGrid.setSelection(lastFreeIndex);
                        }
                    };
                    miniatureGrid.postDelayed(pendingRunnable, maxPreviewSize);
                    miniatureGrid.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            miniatureGrid.setOnItemClickListener(EditorEffectsActivity.this);
                        }
                    }, maxPreviewSize * 2);
                } else {
                    miniatureGrid.setOnItemClickListener(this);
                }
            } else {
                miniatureGrid.setOnItemClickListener(this);
                miniatureGrid.setSelection(currentPosition);
            }

            updateToggleVisibility();
        } else {
            // On phones the grid is used only if it is already visible, and updateLayoutByRowCount
            // then sizes it.
            if (miniatureGrid.getVisibility() == View.VISIBLE) {
                miniatureGrid.setAdapter(miniatureAdapter);
                miniatureGrid.setOnItemClickListener(this);
                miniatureGrid.setSelection(currentPosition);
                updateLayoutByRowCount();
            } else {
                updateToggleVisibility();
                // Otherwise the horizontal list is shown. When animated, it slides from x = screen
                // width - miniature size to 0 over 500 ms, with touch off until a delayed runnable
                // turns it back on.
                horizontalList.setVisibility(View.VISIBLE);
                horizontalList.setAdapter(miniatureAdapter);
                horizontalList.setOnItemClickListener(this);
                if (animate) {
                    ((HorizontalListView) horizontalList).setTouchEnabled(false);
                    // перемещаем список в правый нижний угол
                    int miniatureSize = getResources().getDimensionPixelSize(R.dimen.miniature_size);
                    float x = screenSize[0] - miniatureSize;
                    Animation an = new TranslateAnimation(x, x, 0, 0);
                    an.setFillAfter(true);
                    an.setDuration(0);
                    horizontalList.startAnimation(an);
                    an = new TranslateAnimation(x, 0, 0, 0);
                    an.setInterpolator(new AccelerateInterpolator());
                    an.setDuration(500);
                    horizontalList.startAnimation(an);

                    final int lastFreeIndex = getLastFreeIndex();
                    // Unlike the tablet path, the tutorial flag is not checked here. The 500 ms
                    // scroll to lastFreeIndex starts after maxPreviewSize ms.
                    if (lastFreeIndex > 0) {
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ((HorizontalListView) horizontalList).scrollTo(lastFreeIndex, 500);
                            }
                        };
                        horizontalList.postDelayed(pendingRunnable, maxPreviewSize);
                        horizontalList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((HorizontalListView) horizontalList).setTouchEnabled(true);
                            }
                        }, maxPreviewSize * 2);
                    } else {
                        ((HorizontalListView) horizontalList).setTouchEnabled(true);
                    }
                } else if (previousItemId != -1) {
                    ((HorizontalListView) horizontalList).smoothScrollTo(currentPosition, 500);
                } else {
                    horizontalList.setSelection(miniatureAdapter.getItemOffset());
                }
            }
        }

        // The bottom bar gets flip buttons and slider only if an effect is selected; onComplete
        // then sets the category button icon.
        updateBottomBar(selectedEffectId != -1);
        onComplete();
    }

    /**
     * Counts the packs in PackManager.effectIds that are not purchased, stopping once the count
     * passes 3, and returns the count minus one. With none it returns -1, with two it returns 1,
     * and with five or more it returns 3. Callers act only on results above 0.
     */
    private static int getLastFreeIndex() {
        int index = 0;
        for (int id : PackManager.effectIds) {
            if (!PackManager.getInstance().getPack(id).isPurchased() && ++index > 3) {
                break;
            }
        }
        return index - 1;
    }

    /**
     * Does nothing when the shared state has no bitmap. Otherwise it marks the effect used and
     * starts an NdkFilterTask on the state's pixels with opacity and flip. The result comes back
     * through onSizesChanged, which also dismisses the menu shown here.
     */
    private void loadEffect(int effectId) {
        final ColorSplashState currentState = PSApplication.getState();
        if (currentState.getBitmap() != null) {
            Effect effect = FrameManager.getInstance().getEffect(effectId);
            // The same effect again, as when the slider moves or a flip toggles, keeps the slider
            // value; a different effect resets it.
            boolean shouldUpdateProgress = selectedEffect == effect;
            selectedEffect = effect;
            selectedEffect.markUsed();
            if (scrollBarContainer2 != null) {
                if (!shouldUpdateProgress) {
                    scrollBarContainer2.reset();
                }
            }

            int flip = (flipVertical ? 1 : 0) | (flipHorizontal ? 2 : 0);
            float[] defaultParams = {50, flip};

            // Before the first result, compare mode is off and the default opacity 50 is used;
            // once a preview shows, the slider's value is used. With vertical flip only and the
            // slider at 70, params are {70, 1}.
            float[] params = photoView.isCompareEnabled() ? new float[]{scrollBarContainer2.getValue(), flip} : defaultParams;
            algorithm = new NdkFilterTask(currentState.getPixels(), this, currentState.getBitmap().getWidth(), currentState.getBitmap().getHeight(), effectId, params);
            algorithm.start();
            editorMenuHelper.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 400 is sent by both the more_frames item and the more_effects button. A
            // successful return refreshes the list so it reflects any change made on that screen.
            if (requestCode == 400) {
                updateEffectList(false, -1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With a preview showing, back asks through dialog 1 instead of leaving; with none, it
        // leaves without touching the state.
        if (photoView.isCompareEnabled()) {
            showDialog(1);
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long arg3) {
        // Any grid click other than a download button stores its position as the adapter offset.
        // updateMiniatureLayout is then called on phones, or on tablets when the miniature list is
        // not visible.
        if (parent instanceof GridView && R.id.download_addon != view.getId()) {
            miniatureAdapter.setItemOffset(position);
            if (!PSApplication.isTablet() || !isMiniatureListVisible()) {
                updateMiniatureLayout();
            }
        }

        // View ids decide the action: category ids switch category, the download and more ids go
        // to purchase or the add-ons screen, and any other id is taken as an effect id.
        switch (view.getId()) {
            // Each category case stores the id for highlighting and swaps the category. It then
            // rebuilds the list with no target and, on tablets, redraws the side list with the new
            // highlight.
            case R.id.category_all:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_ALL;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.category_recent:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_RECENT;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.category_favorite:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_FAVORITE;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_special_pack1:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_SPECIAL_PACK1;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_special_pack2:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_SPECIAL_PACK2;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_special_pack3:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_SPECIAL_PACK3;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_special_pack4:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_SPECIAL_PACK4;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_christmas:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_CHRISTMAS;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_flowers:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_FLOWERS;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            case R.id.effects_films:
                selectedCategoryId = view.getId();
                currentCategory = FrameManager.CATEGORY_FILMS;
                updateEffectList(false, -1);

                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedId(selectedCategoryId);
                    categoryList.invalidateViews();
                }
                break;
            default:
                // A second click on the already selected effect applies it, as the apply button
                // does during a preview.
                if (selectedEffectId == view.getId()) {
                    onEditorReset();
                    return;
                }
                if (R.id.download_addon == view.getId()) {
                    // The download button is a LinearLayout whose second child is the add-on view,
                    // and that view is passed on to purchase handling.
                    AddOnItem item = (AddOnItem) ((CustomAddOnElementView) ((LinearLayout) view).getChildAt(1));
                    onZoomChanged(item);
                    break;
                }
                if (R.id.more_frames == view.getId()) {
                    // Picks as the tab to open the first MORE_CATEGORIES entry that is contained
                    // in the current category name, or -1 when none matches.
                    int i = -1;
                    for (int j = 0; j != FrameManager.MORE_CATEGORIES.length; j++) {
                        if (currentCategory.contains(FrameManager.MORE_CATEGORIES[j])) {
                            i = j;
                            break;
                        }
                    }

                    openAddOnsTabs(400, i);
                    break;
                }
                // Otherwise the id is an effect id. It becomes the selection, and the favorite
                // icon, if present, is set to match before the effect runs.
                selectedEffectId = view.getId();
                miniatureAdapter.setItemOffset(position);
                miniatureAdapter.selectItem(selectedEffectId);

                if (findViewById(R.id.bottom_bar_favorite_button) != null) {
                    if (FrameManager.getInstance().getEffect(selectedEffectId).isFavorite()) {
                        ((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.i_top_favorite_plus_pressed);
                    } else {
                        ((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.i_top_favorite_plus_normal);
                    }
                }

                loadEffect(selectedEffectId);
                break;
        }
    }

    @Override
    public final void onZoomChanged(AddOnItem item) {
        // Purchase starts only for add-ons that are neither downloading nor purchased; other
        // clicks are ignored.
        if (!item.isDownloading() && !item.getPack().isPurchased()) {
            billingHelper.onZoomChanged(item);
        }
    }

    @Override
    public final void onTextChanged(String text) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_effects:
                Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
                // Request code 400 brings control back to onActivityResult, which refreshes the
                // list on success.
                intent.putExtra("packtype", 400);
                startActivityForResult(intent, 400);
                break;
            case R.id.category_button:
                bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
                bottomBar.showSquareTemplatesList(selectedCategoryId);
                break;
            // Apply commits the preview when there is one; with no preview it just closes.
            case R.id.bottom_bar_apply_button:
                if (photoView.isCompareEnabled()) {
                    onEditorReset();
                } else {
                    finish();
                }
                break;
            case R.id.bottom_bar_favorite_button: {
            	// Favorites are toggled only after an effect has been loaded, and only if
            	// FrameManager still has that effect id.
            	boolean isActive = (selectedEffect != null);
            	if (isActive) {
            		if (FrameManager.getInstance().hasEffect(selectedEffectId)) {
                        if (FrameManager.getInstance().getEffect(selectedEffectId).isFavorite()) {
            				FrameManager.getInstance().getEffect(selectedEffectId).removeFromFavorites();
            				((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.i_top_favorite_plus_normal);
            				Toast.makeText(PSApplication.getInstance().getApplicationContext(), R.string.item_removed_favorites, Toast.LENGTH_LONG).show();
            				
            				// The side category list is refreshed only when the favorites change
            				// between empty and non-empty: here when the last one is removed,
            				// below when the first one is added.
            				if (FrameManager.getInstance().getFavorites().isEmpty() && categoryAdapter != null) {
            					categoryAdapter.notifyDataSetChanged();
                    			categoryList.invalidate();
            				}
            			} else {
                            // Read before adding, so it tells whether this is the first favorite.
                            boolean checkFavorites = FrameManager.getInstance().getFavorites().isEmpty();
                            FrameManager.getInstance().getEffect(selectedEffectId).addToFavorites();
                            ((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.i_top_favorite_plus_pressed);
                            Toast.makeText(PSApplication.getInstance().getApplicationContext(), R.string.item_added_favorites, Toast.LENGTH_LONG).show();

            				if (checkFavorites && categoryAdapter != null) {
                    			categoryAdapter.notifyDataSetChanged();
                    			categoryList.invalidate();
                    		}
            			}
            		}
            	}
                break;
            }
            case R.id.menu_flip_horizontal:
                // Each flip toggles and re-runs the same effect, so loadEffect keeps the slider
                // value.
                flipHorizontal = !flipHorizontal;
                loadEffect(selectedEffectId);
                break;
            case R.id.menu_flip_vertical:
                flipVertical = !flipVertical;
                loadEffect(selectedEffectId);
                break;
            case R.id.change_button:
                // resetScrollAnimation runs before the layout change.
                resetScrollAnimation();
                updateMiniatureLayout();
                break;
        }
    }

    @Override
    public final void onSizesChanged(final int[] pixels) {
        // Results that arrive while the activity is finishing are dropped.
        if (isFinishing())
            return;

        // The view work is posted to the handler. The pixels fill the valid bitmap row by row with
        // a stride equal to its width, so the array needs width × height entries; null pixels skip
        // the copy but still repaint.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pixels != null) {
                    Bitmap validBitmap = photoView.getValidBitmap();
                    validBitmap.setPixels(pixels, 0, validBitmap.getWidth(), 0, 0, validBitmap.getWidth(), validBitmap.getHeight());
                }
                photoView.invalidate();

                editorMenuHelper.dismiss();
                updateBottomBar(true);
            }
        });
        // Compare mode is set at once, before the posted block runs, so loadEffect calls made in
        // between already read the slider value.
        photoView.setCompareEnabled(true);
    }
    
    /**
     * On phones only, shows the current category's icon on the category button. The checks use ==,
     * so currentCategory must be the same String object as the constant, and no match leaves the
     * icon unchanged.
     */
    private void onComplete() {
    	if (!PSApplication.isTablet()) {
    		ImageView categoryButton = (ImageView) findViewById(R.id.category_button);
    		
    		if (currentCategory == FrameManager.CATEGORY_ALL) {
    			categoryButton.setImageResource(R.drawable.c_all_off);
    		} else if (currentCategory == FrameManager.CATEGORY_RECENT) {
        		categoryButton.setImageResource(R.drawable.c_recent_off);
    		} else if (currentCategory == FrameManager.CATEGORY_FAVORITE) {
    			categoryButton.setImageResource(R.drawable.c_favorites_off);
    		} else if (currentCategory == FrameManager.CATEGORY_SPECIAL_PACK1) {
    			categoryButton.setImageResource(R.drawable.special_effects_pack1_off);
    		} else if (currentCategory == FrameManager.CATEGORY_SPECIAL_PACK2) {
    			categoryButton.setImageResource(R.drawable.special_effects_pack2_off);
    		} else if (currentCategory == FrameManager.CATEGORY_SPECIAL_PACK3) {
    			categoryButton.setImageResource(R.drawable.special_effects_pack3_off);
    		} else if (currentCategory == FrameManager.CATEGORY_SPECIAL_PACK4) {
    			categoryButton.setImageResource(R.drawable.special_effects_pack4_off);
    		} else if (currentCategory == FrameManager.CATEGORY_CHRISTMAS) {
    			categoryButton.setImageResource(R.drawable.christmas_effects_off);
    		} else if (currentCategory == FrameManager.CATEGORY_FILMS) {
    			categoryButton.setImageResource(R.drawable.films_effects_off);
    		} else if (currentCategory == FrameManager.CATEGORY_FLOWERS) {
    			categoryButton.setImageResource(R.drawable.flowers_effects_off);
    		}
    	}
    }

    /**
     * Commits the preview once runWithPackAccess reports the effect's pack as available.
     * selectedEffect must be non-null on entry, because its pack id is read before the callback.
     */
    @Override
    protected final void onEditorReset() {
        PSApplication.runWithPackAccess(this, selectedEffect.getPackId(), "effects", new DownloadCallback() {

            @Override
            public void onDownloaded() {
                if (selectedEffect != null) {
                    final ColorSplashState currentState = PSApplication.getState();
                    // History operation 13 stores [opacity, effect id, flip], with opacity 50 when
                    // no slider exists yet. A slider at 70 with both flips on gives [70, id, 3].
                    int flip = ((flipVertical ? 1 : 0) | (flipHorizontal ? 2 : 0));
                    int opacity = (scrollBarContainer2 != null) ? scrollBarContainer2.getValue() : 50;
                    int[] params = new int[]{opacity, selectedEffect.getId(), flip};
                    ActionOperation op = new ActionOperation(13, params);
                    // The shown result bitmap goes into history and becomes the state bitmap,
                    // together with the task's source pixels, or null if no task ran.
                    Bitmap original = photoView.getResultBitmap();
                    HistoryManager.getInstance().addOperation(op, original);

                    currentState.setBitmap(original, algorithm != null ? algorithm.getSourcePixels() : null);
                    long ts = selectedEffect.getUsageTime();
                    // The usage time is saved as a string setting under "LAST_USED:" plus the
                    // effect id.
                    PSApplication.getInstance().getSettings().putString("LAST_USED:" + selectedEffect.getId(), String.valueOf(ts));
                    photoView.setCompareEnabled(false);
                }
                // The screen closes whenever the callback runs, even when no effect is selected.
                finish();
            }
        });

    }

    /**
     * Clears and rebuilds the bar each time in a fixed order: the category button on phones, the
     * favorite button while a preview shows, then flips and slider or a spacer, and apply last.
     */
    public final void updateBottomBar(boolean showAdditionalControls) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        
        if (!PSApplication.isTablet()) {
        	bottomBar.addCategoryButton(R.drawable.c_all_off);
        	onComplete();
        }
        
        if (photoView.isCompareEnabled()) {
        	if (selectedEffectId != -1) {
        		boolean isActive = FrameManager.getInstance().getEffect(selectedEffectId).isFavorite();
        		bottomBar.addFavoriteButton(isActive);
        	} else {
        		bottomBar.addFavoriteButton(false);
        	}
        }
        if (showAdditionalControls) {
            bottomBar.addFlipButtons();

            // The slider is created once at 50 and reused afterwards, so its value survives
            // rebuilds; loadEffect and onEditorReset read it.
            if (scrollBarContainer2 == null) {
                scrollBarContainer2 = bottomBar.addDefaultScrollBar(50);
            } else {
                bottomBar.addCustomView(scrollBarContainer2);
            }
        } else {
            // Without extra controls the inherited scrollBarContainer is cleared, while
            // scrollBarContainer2 is kept.
            scrollBarContainer = null;

            if (!PSApplication.isTablet()) {
                bottomBar.addSpacer();
            }
        }

        bottomBar.addApplyButton();
    }

    @Override
    public final void onScrollBarChanged(CustomScrollBar scrollBar) {
        // Re-runs the current effect. Because the effect is unchanged, loadEffect reads the new
        // slider value instead of resetting it; an effect must already be loaded.
        loadEffect(selectedEffect.getId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnFlag = true;
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && photoView.isCompareEnabled()) {
            onBackPressed();
        } else {
            returnFlag = super.onKeyDown(keyCode, event);
        }
        
        return returnFlag;
    }
}
