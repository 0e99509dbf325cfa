/*
 * Hosts a swipeable, tabbed view of add-on packs and keeps every copy of a pack's item view in
 * step with purchase and download events. One pager adapter feeds both the ViewPager and the tab
 * strip, and page events are forwarded to the tabs. AddOnPurchaseController owns dialogs, back-key
 * handling and purchases, and reports pack events back through the listener methods here. Each of
 * those methods walks every fragment's list adapter and updates on the UI thread each view of the
 * same pack id other than the one passed in. The intent's "packtype" chooses the starting tab, and
 * the first time the window gains focus it may open a purchase dialog for a matching pack.
 */
package com.ixlevia.photostudio.visual;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.ixlevia.cliparts.visual.adapter.ClipartSwipeyTabs;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.billing.PackDownloadListener;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.ComponentListAdapter;
import com.ixlevia.photostudio.visual.adapter.ItemViewCallback;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.AddOnItemView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.AddOnsFragment;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AddOnsSwipeyTabsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PackDownloadListener, OnZoomChangedListener {
    ViewPager viewPager;
    private ClipartSwipeyTabs swipeyTabs;

    String[] tabTitles;

    private AbsListView currentListView;
    /**
     * Set the first time onWindowFocusChanged gets past its guard, so the initial pack dialog is
     * attempted at most once per activity instance.
     */
    private boolean focusHandled;
    private int packType;

    /**
     * Taken from the "is_show_initial_dialog" extra with a default of true; when false,
     * onWindowFocusChanged does nothing.
     */
    private boolean showInitialDialog;

    AddOnPurchaseController billingManager;
    private AddOnsPagerAdapter pagerAdapter;

    private final int initialPage = 2;
    private final int pageLimit = 20;

    private final int noSelection = 999;
    private int pendingPosition = noSelection;
    private int selectedTab = 0;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        PSApplication.getInstance();
        PSApplication.setupActivity(this);

        tabTitles = PackManager.getCategoryNames(PSApplication.getInstance().getResources());

        setContentView(R.layout.addons_swipey_tabs_activity);

        PSApplication.getInstance();
        PSApplication.setupActivity(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        swipeyTabs = (ClipartSwipeyTabs) findViewById(R.id.swipeytabs);

        // The same adapter instance backs both the pager and the tab strip, so tab titles and
        // pages share one set of positions.
        AddOnsPagerAdapter adapter = new AddOnsPagerAdapter(this, this, getSupportFragmentManager());
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);

        swipeyTabs.setAdapter(adapter);

        viewPager.setOnPageChangeListener(this);

        // get selected tab number
        Intent extras = getIntent();
        // Maps the pack type to a starting tab: for example 400 gives tab 1 and 200 gives tab 2,
        // and 300 and 600 both give tab 3; a missing extra or an unlisted type leaves selectedTab
        // at 0.
        if (extras != null && extras.getExtras() != null) {
            packType = extras.getExtras().getInt("packtype");

            showInitialDialog = extras.getExtras().getBoolean("is_show_initial_dialog", true);

            switch (packType) {
            case 200:
                selectedTab = 2;
                break;

            case 400:
                selectedTab = 1;
                break;

            case 300:
                selectedTab = 3;
                break;

            case 600:
                selectedTab = 3;
                break;

            case 100:
                selectedTab = 4;
                break;

            case 500:
                selectedTab = 5;
                break;
            }
        }

        // Runs before billingManager exists, so nothing selected here may depend on the
        // controller.
        viewPager.setCurrentItem(selectedTab);

        billingManager = new AddOnPurchaseController(this);
        // From here on the controller reports pack events to this activity's PackDownloadListener
        // methods.
        billingManager.setListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return billingManager.createDialog(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true, consuming the key, whenever the controller has handled it; otherwise
        // normal activity key handling applies.
        if (!billingManager.handleBackKey(keyCode)) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Returns the adapter's item views for a fragment's list, or null when the fragment has no
     * list view yet or the list has no adapter; callers skip such fragments.
     */
    private static Vector getAdapterItems(Fragment fragment) {
        AbsListView view = ((AddOnsFragment) fragment).getAbsListView();
        if (view != null) {
            ComponentListAdapter adapter = (ComponentListAdapter) view.getAdapter();
            if (adapter != null) {
                return adapter.getItems();
            }
        }
        return null;
    }

    @Override
    public final void onPageSelected(int position) {
        swipeyTabs.onPageSelected(position);
        // The pager may not have created the fragment at this position yet, hence the null check
        // before refreshing its adapter.
        AddOnsFragment fragment = (AddOnsFragment) pagerAdapter.getFragment(position);
        if (fragment != null) {
            fragment.refreshAdapter();
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        swipeyTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        swipeyTabs.onPageScrollStateChanged(state);
    }

    @Override
    public final void onPackDownloadStarted(final AddOnItem clickedPackItem) {
        // A pack can be listed on more than one tab, so all fragments are scanned; the equals
        // check skips the view that triggered the event and updates only its other copies.
        List<Fragment> fragments = pagerAdapter.fragments;
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Vector items = getAdapterItems(fragment);
                if (items == null) {
                    continue;
                }

                for (int i = 0; i < items.size(); i++) {
                    final AddOnItemView itemView = (AddOnItemView) items.get(i);
                    if (itemView.getPack().getId() == clickedPackItem.getPack().getId() && !clickedPackItem.equals(itemView)) {
                        // runOnUiThread runs at once on the UI thread and posts otherwise, so
                        // these callbacks may come from any thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemView.setDownloading(true);
                                itemView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onPackPurchased(final AddOnItem clickedPackItem) {
        // After a purchase, the other views of the pack are marked installed and their downloading
        // state is cleared.
        List<Fragment> fragments = pagerAdapter.fragments;
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Vector items = getAdapterItems(fragment);
                if (items == null) {
                    continue;
                }

                for (int i = 0; i < items.size(); i++) {
                    final AddOnItemView itemView = (AddOnItemView) items.get(i);
                    if (itemView.getPack().getId() == clickedPackItem.getPack().getId() && !clickedPackItem.equals(itemView)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemView.getPack().setInstalled(true);
                                itemView.setDownloading(false);
                                itemView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onPackDownloadFailed(final AddOnItem clickedPackItem) {
        // On failure only the downloading flag is cleared; installed state and progress are left
        // as they were.
        List<Fragment> fragments = pagerAdapter.fragments;
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Vector items = getAdapterItems(fragment);
                if (items == null) {
                    continue;
                }

                for (int i = 0; i < items.size(); i++) {
                    final AddOnItemView itemView = (AddOnItemView) items.get(i);
                    if (itemView.getPack().getId() == clickedPackItem.getPack().getId() && !clickedPackItem.equals(itemView)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemView.setDownloading(false);
                                itemView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onPackUninstalled(final AddOnItem clickedPackItem) {
        // Uninstall resets each matching view fully: not installed, progress 0, and neither
        // uninstalling nor downloading.
        List<Fragment> fragments = pagerAdapter.fragments;
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Vector items = getAdapterItems(fragment);
                if (items == null) {
                    continue;
                }

                for (int i = 0; i < items.size(); i++) {
                    final AddOnItemView itemView = (AddOnItemView) items.get(i);
                    if (itemView.getPack().getId() == clickedPackItem.getPack().getId() && !clickedPackItem.equals(itemView)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemView.getPack().setInstalled(false);
                                itemView.getPack().setProgress(0);
                                itemView.setUninstalling(false);
                                itemView.setDownloading(false);
                                itemView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onPackProgress(final int position, AddOnItem addOnItem) {
        List<Fragment> fragments = pagerAdapter.fragments;
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Vector items = getAdapterItems(fragment);
                if (items == null) {
                    continue;
                }

                for (int i = 0; i < items.size(); i++) {
                    final AddOnItemView itemView = (AddOnItemView) items.get(i);
                    if (itemView.getPack().getId() == addOnItem.getPack().getId() && !addOnItem.equals(itemView)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemView.setDownloading(true);
                                itemView.getPack().setProgress(position);
                                itemView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onZoomChanged(AddOnItem pack) {
        billingManager.onZoomChanged(pack);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Proceeds only on the first focus gain with showInitialDialog set; later focus changes
        // and unfocus events return at once.
        if (focusHandled || !hasFocus || !showInitialDialog) {
            return;
        }

        focusHandled = true;
        Intent extras = getIntent();
        if (extras != null && extras.getExtras() != null) {
            // getInt yields 0 when "packtype" is absent, and type 0 opens no dialog.
            packType = extras.getExtras().getInt("packtype");
            if (packType == 0)
                return;

            // get current page fragment
            List<Fragment> fragments = pagerAdapter.fragments;
            // The current page is taken to be the first fragment whose user-visible hint is set.
            Fragment currentFragment = null;
            if (fragments != null) {
                for (Iterator<Fragment> iterator = fragments.iterator(); iterator.hasNext(); ) {
                    Fragment f = iterator.next();
                    if (f.getUserVisibleHint()) {
                        currentFragment = f;
                        break;
                    }
                }
            }

            currentListView = ((AddOnsFragment) currentFragment).getAbsListView();
            boolean dontHandle = false;
            AbsListView listView = currentListView;
            // For types 400, 300 and 200, a "CATEGORY_POSITION" extra names the list row directly;
            // its dialog opens only for an uninstalled pack whose view already exists, and then
            // the id search below is skipped.
            if (packType == 400 || packType == 300 || packType == 200) {
                int position = getIntent().getIntExtra("CATEGORY_POSITION", -1);
                if (position != -1) {
                    Object item = listView.getItemAtPosition(position);
                    if (item instanceof AddOnPack && !((AddOnPack) item).isInstalled()) {
                        AddOnItemView addOnItemView = ((ComponentListAdapter) listView.getAdapter()).getItemView(position);
                        if (addOnItemView != null) {
                            billingManager.showPackDialog(addOnItemView);
                            dontHandle = true;
                        }
                    }
                }
            }

            if (dontHandle) {
                return;
            }

            // Picks the id list for the pack type; an unlisted type gets an empty array, so the
            // search below finds nothing.
            int[] packId;
            switch (packType) {
            case 100:
                packId = PackManager.stickerIds;
                break;

            case 200:
                packId = PackManager.frameIds;
                break;

            case 300:
                packId = PackManager.textureIds;
                break;

            case 400:
                packId = PackManager.effectIds;
                break;

            case 500:
                packId = PackManager.fontIds;
                break;

            case 600:
                packId = PackManager.textureSubsetIds;
                break;

            default:
                packId = new int[0];
                break;
            }

            // Scans the rows in order for the first uninstalled pack whose id appears in packId;
            // installed matches only make the inner loop move to the next id.
            final AbsListView lv = currentListView;
            final int last = lv.getCount() - 1;
            for (int i = 0; i <= last; i++) {
                Object item = lv.getItemAtPosition(i);
                if (item instanceof AddOnPack) {
                    AddOnPack pack = (AddOnPack) item;
                    for (int pid : packId) {
                        if (pack.getId() == pid) {
                            if (pack.isInstalled())
                                continue;

                            // A row outside the visible range has no view yet: a one-shot callback
                            // is registered on the adapter, then setSelection scrolls so the
                            // adapter builds the row and the callback opens the dialog.
                            if (i < lv.getFirstVisiblePosition() || i > lv.getLastVisiblePosition()) {
                                final int target = i;

                                // show the dialog once the adapter has created the view for the target position
                                ComponentListAdapter adapter = (ComponentListAdapter) lv.getAdapter();
                                adapter.setListener(new ItemViewCallback() {
                                    public void onItemViewCreated(int position, View view) {
                                        if (position == target) {
                                            ComponentListAdapter adapter = (ComponentListAdapter) lv.getAdapter();
                                            // The listener is cleared on the first matching
                                            // creation, so scrolling back to this row later will
                                            // not reopen the dialog.
                                            adapter.setListener(null);
                                            final View viewToShowDialog = view;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (viewToShowDialog != null)
                                                        billingManager.showPackDialog((AddOnItemView) viewToShowDialog);
                                                }
                                            });
                                        }
                                    }
                                });
                                lv.setSelection(i);
                            } else {
                                // Visible rows map to child indexes offset by the first visible
                                // position; for example, first visible 5 and row 7 give child 2.
                                AddOnItemView addOnItemView = (AddOnItemView) lv.getChildAt(i - lv.getFirstVisiblePosition());
                                if (addOnItemView != null)
                                    billingManager.showPackDialog(addOnItemView);
                            }
                            // Returns after the first match, so at most one dialog opens.
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The camera status image and camera view open a store listing; any other clicked
        // AddOnItemView opens its purchase dialog unless its pack URL is empty.
        if (v.getId() == R.id.kvad_camera_status_image_id || v.getId() == R.id.kvad_camera_view) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cameraplus"));
            startActivity(i);
        } else if (v instanceof AddOnItemView) {
            AddOnItemView addOnItemView = (AddOnItemView) v;
            String packUrl = addOnItemView.getPack().getUrl();
            if (!"".equals(packUrl)) {
                billingManager.showPackDialog(addOnItemView);
            }
        }
    }
}
