/*
 * Backs a horizontal list of add-on items held in a Vector of AdapterItem. Each item is drawn
 * either as a plain image or, when its id is R.id.download_addon, as a CustomAddOnElementView
 * bound to a pack id. In mode 1 the constructor puts an item with id 2131361885 first and, while
 * background packs are missing, up to four download slots right after it. setDownloadedAddOns and
 * replaceDownloadedAddOn later rebuild or refill those slots. positionsById maps item ids to
 * positions, while imageViews and customViews keep the last view bound per item id or pack id, so
 * setSelected and getCustomView can reach views already on screen.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.BlendMask;
import com.ixlevia.photostudio.utils.CacheCleaner;
import com.ixlevia.photostudio.utils.ImageCache;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.utils.FrameManager2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public final class AddOnListAdapter extends BaseAdapter {

	/**
	 * The caller's Vector itself, so the insertions and removals made here change the caller's
	 * list too.
	 */
	private Vector elements;
	/**
	 * Item id to the ImageView last bound for it in getView; download slots are never recorded
	 * here.
	 */
	private Hashtable imageViews;
	/**
	 * Item id to list position, built once the list has its final contents.
	 */
	private Hashtable positionsById;
	private int selectedId;
	/**
	 * Values 0, 1 and 2 choose the image loader in getView; only mode 1 adds the leading item and
	 * download slots.
	 */
	private int mode = -1;
	/**
	 * Pack id to the CustomAddOnElementView last bound for that pack's download slot.
	 */
	private Hashtable customViews;
	private int addOnCount;
	
	public int getAddOnCount() {
		return addOnCount;
	}

	public AddOnListAdapter(Vector images, int addOnType) {
		mode = addOnType;
		elements = images;
		imageViews = new Hashtable();
		positionsById = new Hashtable();
		customViews = new Hashtable();
		
		if (mode == 1) {
			elements.insertElementAt(new BlendMask(
					2131361885, 0), 0);


			if (PackManager.getInstance().hasMissingPack(PackManager.backgroundIds)) {
				int[] packIds = PackManager.backgroundIds;
				
				int cnt = 0;
				for (int packId : packIds) {
					com.ixlevia.photostudio.data.AddOnPack pack = PackManager.getInstance().getPack(packId); 
					if (!pack.isInstalled()) {
						// Every slot goes in at index 1, so later packs land before earlier ones;
						// missing packs A then B give [leading item, B, A, ...].
						elements.insertElementAt(new BlendMask(R.id.download_addon, pack.getId()), 1);
						// At most four download slots are added, however many packs are missing.
						if (++cnt == 4) {
							break;
						}
					}
				}
			}
		} 
		// Built after the insertions so the positions count the leading item and the download
		// slots.
		for (int i = 0; i < elements.size(); i++) {
			positionsById.put(((AdapterItem) elements.elementAt(i)).getId(), i);
		}	
	}
	
	public void setSelected(int id) { 
		// The old highlight is cleared before the new one is set; an id with no recorded view is
		// still stored, and getView highlights it when it is bound.
		if (imageViews.containsKey(this.selectedId)) {
			((ImageView) imageViews.get(this.selectedId))
					.setBackgroundColor(0);
		}
		if (imageViews.containsKey(id)) {
			((ImageView) imageViews.get(id))
					.setBackgroundResource(R.drawable.frames_selector);
		}
		this.selectedId = id;
	}
	
	public void setDownloadedAddOns(Vector addons) {
		final int COUNT = 4;
		ArrayList downloadIds = new ArrayList(COUNT);

		// Only the first four positions are scanned, where the constructor places download slots,
		// so the list must hold at least four items here.
		for (int i = 0; i < COUNT; i++) {
			AdapterItem item = (AdapterItem) elements.get(i);
			if (item.getId() == R.id.download_addon) {
				downloadIds.add(item);
			}
		}
		// The shared Vector is emptied and rebuilt as: the leading item, the kept download slots
		// in their old order, then the new add-ons.
		elements.removeAllElements();
		
		elements.insertElementAt(new BlendMask(
				2131361885, 0), 0);

		elements.addAll(downloadIds);
		elements.addAll(addons);

		positionsById.clear();
		for (int i = 0; i < elements.size(); i++) {
			positionsById.put(((AdapterItem) elements.elementAt(i)).getId(), i);
		}
		
		notifyDataSetChanged();
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setAddOnCount(int addOnCount) {
		this.addOnCount = addOnCount;
	}
	
	public int getPosition(int id) {
		// An id that is not in the list gives position 0 rather than an error.
		return positionsById.get(id) == null ? 0 : (Integer) positionsById.get(id);
	}

	public CustomAddOnElementView getCustomView(int packId) {
		return (CustomAddOnElementView) customViews.get(packId);
	}
	
	/**
	 * Removes the download slot for packId from the first four positions. In its place goes the
	 * first pack in PackManager.backgroundIds that has no slot yet and is not installed; if none
	 * qualifies, the slot is simply gone. pIds is collected before any change, so the removed pack
	 * counts as already shown and is not put back.
	 */
	public void replaceDownloadedAddOn(int packId) {
		int[] packIds = PackManager.backgroundIds;
		ArrayList pIds = new ArrayList(4);

		for (int i = 0; i < 4; i++) {
			AdapterItem item = (AdapterItem) elements.get(i);
			if (item.getId() == R.id.download_addon) {
				pIds.add(item.getPackId());
			}
		}

		for (int i = 0; i < 4; i++) {
			AdapterItem item = (AdapterItem) elements.get(i);

			if (item.getId() == R.id.download_addon
					&& item.getPackId() == packId) {
				elements.remove(i);
				customViews.remove(packId);

				for (int pid : packIds) {
					if (!pIds.contains(pid)) {
						com.ixlevia.photostudio.data.AddOnPack pack = PackManager.getInstance().getPack(pid);
						if (!pack.isInstalled()) {
							elements.insertElementAt(
									new BlendMask(R.id.download_addon,
											pack.getId()), i);
							break;
						}
					}
				}
			}
		}
	}

	// Binary search for the position of the element with the given id.
	public int findPosition(int id) {
		int high = elements.size();
		int low = 0;
		// Narrows [low, high) until one index remains, relying on elements sorted by id; a match
		// collapses both bounds onto middle. With ids [3,5,9], id 9 goes low 1, then a match at 2,
		// and returns 2. Absent id 6 ends at 1, the position of 5.
		while (low != high - 1) {
			int middle = (high + low) / 2;
			AdapterItem item = (AdapterItem) elements.elementAt(middle);
			if (item.getId() < id) {
				low = middle;
				continue;
			}
			if (item.getId() > id) {
				high = middle;
				continue;
			}
			high = middle + 1;
			low = middle;
		}
		return low;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return ((AdapterItem) elements.elementAt(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View v = null;
		ViewHolder holder = null;
		
		
		// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
		// inflated and given a fresh holder.
		if (convertView != null && (convertView == null ? false : convertView.getTag() == null ? false : true)) {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		} else {
			holder = new ViewHolder((byte) 0);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.horizontal_list_view_item, null);
			holder.image = (ImageView) v.findViewById(R.id.custom_element_image);
			holder.addOnView = (CustomAddOnElementView) v.findViewById(R.id.custom_addon_element);
			v.setTag(holder);
		}
		
		// The row and its inner view both take the item id, so a click handler can read the item
		// from the view.
		int id = (int) getItemId(position);
		v.setId(id);

		// A download slot hides the image and shows the add-on view bound to its pack; customViews
		// is updated so getCustomView returns the view now showing that pack.
		if (id == R.id.download_addon) {
			AdapterItem item = (AdapterItem) getItem(position);
			int packId = item.getPackId();
			holder.image.setVisibility(ImageView.GONE);
			holder.addOnView.bindPack(packId);
			holder.addOnView.setVisibility(ImageView.VISIBLE);
			holder.addOnView.setId(id);
			
			customViews.put(packId, holder.addOnView);
		} else {
			holder.addOnView.setVisibility(View.GONE);
			holder.image.setVisibility(ImageView.VISIBLE);
			holder.image.setVisibility(ImageView.VISIBLE);
			// Placeholder shown until the mode-specific loader sets the real image.
			holder.image.setImageResource(R.drawable.filter_empty);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.image.setId(id);
			
			// Mode 2 loads by item id through CacheCleaner. Mode 1 uses fixed icons for the
			// leading item and R.id.more_blends, and a FrameManager2 miniature for the rest. Mode
			// 0 loads through ImageCache.
			if (mode == 2) {
				CacheCleaner.getInstance().loadInto((int) getItemId(position), holder.image);
			} else if (mode == 1) {
				if (id == 2131361885) {
					((ImageView)holder.image).setImageResource(R.drawable.i_top_browse2_normal);
				} else if (id == R.id.more_blends) {
						((ImageView)holder.image).setImageResource(R.drawable.i_add_ons_normal);
				} else {
					((CustomElementView)holder.image).setType(3);
					FrameManager2.getInstance().loadMiniature(id, holder.image);
				}
			} else if (mode == 0) {
				ImageCache.getInstance().loadInto(holder.image);
			}

			// Selection is reapplied on every bind because a recycled view keeps the background of
			// the item it showed before.
			if (id == selectedId) {
				holder.image.setBackgroundResource(R.drawable.frames_selector);
			} else {
				holder.image.setBackgroundColor(0);
			}

			imageViews.put(id, holder.image);
		}

		return v;
	}
}
