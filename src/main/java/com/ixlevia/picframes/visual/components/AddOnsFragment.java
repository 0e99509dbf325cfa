/*
 * Shows one category of add-on packs, picked by the "position" argument, as a grid on large
 * screens or as a list otherwise. onCreateView inflates the matching layout and builds the adapter
 * once per fragment instance, so a recreated view reuses the same adapter. When downloads are
 * enabled, a DownloadReceiver is registered in onCreateView and unregistered in onDestroyView; it
 * reads the package-visible adapter field to update items. onResume refreshes every item view
 * before the list is redrawn.
 */
package com.ixlevia.picframes.visual.components;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.ComponentListAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItemView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public final class AddOnsFragment extends Fragment {
    /**
     * Package-visible so DownloadReceiver can look items up by pack id; null until onCreateView
     * handles a known position.
     */
    ComponentListAdapter adapter;
    private GridView gridView;
    private ListView listView;
    private ViewGroup container;
    private DownloadReceiver downloadReceiver;
    /**
     * Remembers that the second_line view was shown, so a view inflated later for the same
     * fragment shows it too.
     */
    private boolean secondLineVisible;
    
    /**
     * The position is stored in the arguments bundle, which onCreateView reads back to choose the
     * category.
     */
    public static AddOnsFragment newInstance(int num) {
        AddOnsFragment fragment = new AddOnsFragment();
        Bundle args = new Bundle();
        args.putInt("position", num);
        fragment.setArguments(args);

        return fragment;
    }
    
    // In grid mode an empty pack is appended so that the list has an even length
    private Vector<AddOnPack> loadPacks(int[] packs) {
    	// Uses the container field, so this only works after onCreateView has inflated the layout.
    	Vector<AddOnPack> packsList = PackManager.getInstance().getPacks(packs);
    	if (PSApplication.isLargeScreen()) {
    		// The parity is checked before padding: 4 packs shows the second line and adds
    		// nothing, while 5 packs leaves it hidden and is padded to 6 by the next block.
    		if (packsList.size()%2 == 0) {
    			container.findViewById(R.id.second_line).setVisibility(View.VISIBLE);
    			secondLineVisible = true;
    		}
        }
        if (PSApplication.isLargeScreen() && packsList.size()%2 != 0) {
			AddOnPack item = new AddOnPack();
			packsList.insertElementAt(item, packsList.size());
		}
		return packsList;
    }
    
    public final AbsListView getAbsListView() {
    	// Returns whichever view onCreateView inflated; the other one stays null.
    	return PSApplication.isLargeScreen() ? gridView : listView;
    }
    
    public final void refreshAdapter() {
    	// Does nothing before an adapter exists; otherwise each item view refreshes itself before
    	// the adapter notifies its observers.
    	if (adapter != null) {
    		Vector<AddOnItemView> items = adapter.getItems();
    		for (int i = 0; i < items.size(); i++) {
    			((AddOnItemView)items.elementAt(i)).refresh();
    		}
    		adapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Vector<AddOnPack> packsList;
    	if (PSApplication.isDownloadEnabled()) {
    		// The receiver keeps a reference to this fragment and updates its adapter items by
    		// pack id, until the view is destroyed.
    		downloadReceiver = new DownloadReceiver(this);
    		// Registered on the application context, so onDestroyView must unregister it on that
    		// same context.
    		PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
        }
    	if (PSApplication.isLargeScreen()) {
            this.container = (ViewGroup) inflater.inflate(R.layout.add_ons_grid_view, null);
            gridView = (GridView) this.container.findViewById(R.id.addons_elements_grid_view);
            gridView.setVisibility(View.VISIBLE);
        } else {
            this.container = (ViewGroup) inflater.inflate(R.layout.add_ons_list_view, null);
            listView = (ListView) this.container.findViewById(R.id.addons_elements_list_view);
            listView.setVisibility(View.VISIBLE);
        }
    	// Positions outside 0 to 5 build no adapter, and null is then passed to setAdapter.
    	if (getArguments().getInt("position") == 0) {
    	    if (adapter == null) {
	    		Vector<AddOnPack> packs = PackManager.getInstance().getSortedPacks();
	    		// Position 0 lists the sorted packs with an item built here at the front, marked
	    		// neither installed nor new.
	    		AddOnPack item = new AddOnPack(0, "pro", "pspro", 0x93b103);
	    		item.setInstalled(false);
				item.setNew(false);
	    		packs.insertElementAt(item, 0);
	    		// The parity is counted after the front item is added: 5 sorted packs become 6,
	    		// which shows the second line and needs no padding.
	    		if (PSApplication.isLargeScreen() && packs.size()%2 == 0) {
	    			this.container.findViewById(R.id.second_line).setVisibility(View.VISIBLE);
	    			secondLineVisible = true;
	    		}
	    		if (PSApplication.isLargeScreen() && packs.size()%2 != 0) {
					AddOnPack packItem = new AddOnPack();
					packs.insertElementAt(packItem, packs.size());
				}
	    		// The host activity must implement OnZoomChangedListener, or this cast throws
	    		// ClassCastException.
	    		adapter = new ComponentListAdapter(getActivity(), packs, (OnZoomChangedListener) getActivity());
    		}
    	} else if (getArguments().getInt("position") == 1) {
        	if (adapter == null) {
        		packsList = loadPacks(PackManager.effectIds);
            	adapter = new ComponentListAdapter(getActivity(), packsList, (OnZoomChangedListener) getActivity());
        	}
        } else if (getArguments().getInt("position") == 2) {
        	if (adapter == null) {
        		packsList = loadPacks(PackManager.frameIds);
        		adapter = new ComponentListAdapter(getActivity(), packsList, (OnZoomChangedListener) getActivity());
        	}
        } else if (getArguments().getInt("position") == 3) {
        	if (adapter == null) {
        		packsList = loadPacks(PackManager.textureIds);
        		adapter = new ComponentListAdapter(getActivity(), packsList, (OnZoomChangedListener) getActivity());
        	}
        } else if (getArguments().getInt("position") == 4) {
        	if (adapter == null) {
        		packsList = loadPacks(PackManager.stickerIds);
        		adapter = new ComponentListAdapter(getActivity(), packsList, (OnZoomChangedListener) getActivity());
        	}
        } else if (getArguments().getInt("position") == 5) {
        	if (adapter == null) {
        		packsList = loadPacks(PackManager.fontIds);
        		adapter = new ComponentListAdapter(getActivity(), packsList, (OnZoomChangedListener) getActivity());
        	}
        }
    	// On a recreated view the adapter already exists and the branches above are skipped, so
    	// this flag alone restores the second line.
    	if (secondLineVisible) {
    		this.container.findViewById(R.id.second_line).setVisibility(View.VISIBLE);
    	}
    	if (PSApplication.isLargeScreen()) {
	    	gridView.setAdapter(adapter);
    	} else {
	    	listView.setAdapter(adapter);
    	}
        return this.container;
    }
    
    @Override
    public final void onDestroyView() {
        if (downloadReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
            // Cleared so that a second onDestroyView call does not unregister the receiver again.
            downloadReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshAdapter();
    }
}
