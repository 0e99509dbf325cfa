/*
 * A lazily built singleton that holds every brush by integer id. Construction fills the table with
 * a fixed default set. getSortedBrushes returns the brushes in a new vector, solid ones before
 * soft ones, and within each group by ascending size.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.Brush;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BrushStore {
	
	private static BrushStore instance;
	
	private Hashtable brushesById;
	
	private int nextId;
	
	public static BrushStore getInstance() {
		if (instance == null) {
			instance = new BrushStore();
 		}
		return instance;
	}
	
	private BrushStore() {
		// default brushes id's
		nextId = 0;
		
		brushesById = new Hashtable();

		createDefaultBrushes();
	}

	private void addBrush(Brush brush) {
		// When an id repeats, the first brush is kept and the new one is dropped.
		if (!brushesById.containsKey(brush.getId())) {
			brushesById.put(brush.getId(), brush);
		}
	}
	
	private void createDefaultBrushes() {
		// nextId is 0 here, so the 14 defaults take ids 0 to 6 for solid brushes and 7 to 13 for
		// soft brushes.
		int id = nextId;
		
		// a set of solid brushes followed by the same set of soft brushes
		addBrush(new Brush(id++, Brush.BITMAP_SIZE / 11.2f, false));
		
		// k runs from 7 down to 2, so sizes grow from BITMAP_SIZE/7 to BITMAP_SIZE/2; the /11.2
		// brush added just before is the smallest of each group.
		for (int k = 7; k > 1; k--) {
			addBrush(new Brush(id++, Brush.BITMAP_SIZE / k, false));
		}
		
		addBrush(new Brush(id++, Brush.BITMAP_SIZE / 11.2f, true));
		
		for (int k = 7; k > 1; k--) {
			addBrush(new Brush(id++, Brush.BITMAP_SIZE / k, true));
		}
	}
	
	public Brush getBrush(int id) {
		return (Brush) brushesById.get(id);
	}
	
	public Vector getSortedBrushes() {
		Comparator comparator = new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				// A null first argument makes the comparator treat the two items as equal.
				if (BrushStore.this.brushesById != null && o1 != null) {
					Brush item1 = BrushStore.this.getBrush(((AdapterItem) o1).getId());
					Brush item2 = BrushStore.this.getBrush(((AdapterItem) o2).getId());
					
					float s1 = item1.getSize();
					float s2 = item2.getSize();
					
					// Brushes of the same kind are ordered by size, and a soft brush always sorts
					// after a solid one.
					if (item1.isSoft() == item2.isSoft()) {
						return Float.compare(s1, s2);
					} else if (item1.isSoft()) {
						return 1;
					} else {
						return -1;
					}
				}

				return 0;
			}
			
		};
		

		Vector vector = new Vector();
		Enumeration enumeration = brushesById.elements();
		while (enumeration.hasMoreElements()) {
			vector.addElement((AdapterItem)enumeration.nextElement());
		}
		// Hashtable enumeration order is unspecified, so this sort alone fixes the order of the
		// result.
		Collections.sort(vector, comparator);

		return vector;
	}
}
