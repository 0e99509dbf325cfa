/*
 * Holds one collage template as several alternative cell arrangements, each an array of
 * LayoutCell, and picks the one that suits a photo count. The constructor copies each
 * arrangement's cell count into a sorted array, and findLayout scans that array for the smallest
 * count that fits. Template thumbnails go into one disk cache shared by every template. The cache
 * is opened once when the class loads and is keyed by the template id as a string. Each cache
 * method behaves as if the cache were empty when it failed to open.
 */
package com.ixlevia.photostudio.collage.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.utils.BitmapCache2;

import java.io.File;
import java.util.Arrays;

public class CollageLayoutTemplate implements AdapterItem {
	/**
	 * Shared by all instances; every method that uses it checks it for null first.
	 */
	private static BitmapCache2 diskCache;
	
	private LayoutCell[][] cells;
	private int flags = 0;

	private int templateId;
	/**
	 * Sorted ascending, so its order no longer matches cells; findLayout maps a chosen count back
	 * to an arrangement by searching cells.
	 */
	private int[] cellCounts;

	
	static {
		File dir = BitmapCache2.getCacheDir(PSApplication.getInstance(), "collagelayouttemplates");
		diskCache = BitmapCache2.open(PSApplication.getInstance(), dir, 10*1024*1024L);
	}
	
	public CollageLayoutTemplate(int templateId, LayoutCell[][] cells) {
		this(templateId, cells, 0);
	}
	
	public CollageLayoutTemplate(int templateId,  LayoutCell[][] cells, int flags) {
		this.templateId = templateId;
		this.cells = cells;
		this.flags = flags;

		if (cells != null) {
			cellCounts = new int[cells.length];
			for (int i = 0; i < cells.length; i++) {
				cellCounts[i] = cells[i].length;
			}
			Arrays.sort(cellCounts);
		}
	}

	@Override
	public final int getId() {
		return templateId;
	}

	@Override
	public final void recycle() {
	}

	@Override
	public final String getName() {
		return null;
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final boolean isLocked() {
		// never locked
		return false;
	}

	@Override
	public final boolean isBitmapCached() {
		return diskCache != null ? diskCache.contains(String.valueOf(templateId)) : false;
	}
	
	@Override
	public final Bitmap getCachedBitmap() {
		String key = String.valueOf(templateId);
		return diskCache != null ? diskCache.get(key) : null;
	}
	
	@Override
	public final void cacheBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			String key = String.valueOf(templateId);
			// A bitmap already stored under this id is never replaced.
			if (diskCache != null && !diskCache.contains(key)) {
				diskCache.put(key, bitmap);
			}
		}
	}


	/**
	 * Finds appropriate layout by count of photos to place
	 * 
	 * @param photosCount number of photos to place
	 * @return the smallest layout with at least that many cells, or the largest one
	 */
	public final LayoutCell[] findLayout(int photosCount) {
		// With a single arrangement there is nothing to choose, so the first one is returned.
		if (cells.length > 1) {
			// Defaults to the largest count, used when photosCount exceeds every arrangement; with
			// counts {2, 4, 6}, 3 photos selects 4 and 7 photos selects 6.
			int photosCountCell = cellCounts[cellCounts.length - 1];
			for (int i = 0; i < cellCounts.length; i++) {
				if (photosCount <= cellCounts[i]) {
					photosCountCell = cellCounts[i];
					break;
				}
			}

			// If several arrangements share the chosen count, the first in cells order wins.
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].length == photosCountCell) {
					return cells[i];
				}
			}
		}

		return cells[0];
	}

	public final LayoutCell[] getDefaultLayout() {
		return cells[0];
	}

	public final boolean isFlipped() {
		// Only bit 0 of flags is tested.
		return (flags & 1) == 1;
	}
}
