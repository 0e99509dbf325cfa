/*
 * Lazily created singleton holding a fixed set of text editor templates with ids 0 to 5, in a
 * table keyed by template id. Callers look a template up by id, getting null for an unknown id, or
 * get all of them in a new Vector ordered by ascending id.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.TextEditorTemplate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TextEditorTemplates {
	private static TextEditorTemplates instance = null;

	protected Hashtable templates = new Hashtable();

	protected TextEditorTemplates() {
		addTemplate(new TextEditorTemplate(0));
		addTemplate(new TextEditorTemplate(1));
		addTemplate(new TextEditorTemplate(2));
		addTemplate(new TextEditorTemplate(3));
		addTemplate(new TextEditorTemplate(4));
		addTemplate(new TextEditorTemplate(5));
	}

	public static TextEditorTemplates getInstance() {
		if (instance == null) {
			instance = new TextEditorTemplates();
		}
		return instance;
	}

	private void addTemplate(final TextEditorTemplate t) {
		// A template whose id is already present is ignored, so the first one added for an id
		// wins.
		if (!templates.containsKey(t.getId())) {
			templates.put(t.getId(), t);
		}
	}

	public final TextEditorTemplate getTemplate(final int templateId) {
		return (TextEditorTemplate) templates.get(templateId);
	}

	public final Vector getSortedTemplates() {
		Vector v = new Vector();
		Enumeration e = templates.elements();
		while (e.hasMoreElements()) {
			v.addElement((TextEditorTemplate) e.nextElement());
		}
		Collections.sort(v, new Comparator() {
			@Override
			public final int compare(Object first, Object second) {
				AdapterItem o1 = (AdapterItem) first;
				AdapterItem o2 = (AdapterItem) second;
				// Sorts by ascending id; each template is cast to AdapterItem to read that id.
				return o1.getId() - o2.getId();
			}
		});
		return v;
	}
}
