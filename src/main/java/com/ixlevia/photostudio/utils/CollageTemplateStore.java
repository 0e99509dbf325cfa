/*
 * A lazily built singleton that holds collage templates by integer id. Ids 0 to basicTemplateLimit
 * are basic templates built from the id alone. Later ids are extended templates built with an
 * extra number and an int array. getTemplatesOfType splits the two groups by comparing each id
 * with basicTemplateLimit and sorts each group by id. getRandomTemplateId draws uniformly from the
 * basic group.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.data.CollageTemplate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class CollageTemplateStore {
	/**
	 * This field is not final. firstExtendedId is computed from it once at class load, so
	 * assigning it later moves the split used by getTemplatesOfType but does not move
	 * firstExtendedId.
	 */
	public static int basicTemplateLimit = 111; // templates with ids
												// 0..basicTemplateLimit are
												// the basic ones
	public static int firstExtendedId = basicTemplateLimit + 1; // first id of
																// extended
																// templates

	protected Hashtable templatesById;
	private static CollageTemplateStore instance;

	public static CollageTemplateStore getInstance() {
		if (instance == null) {
			instance = new CollageTemplateStore();
		}

		return instance;
	}

	private void addTemplate(CollageTemplate templ) {

		// When an id repeats, the first template is kept and the new one is dropped.
		if (!templatesById.containsKey(templ.getId())) {
			templatesById.put(templ.getId(), templ);
		}
	}

	/**
	 * The constructor is protected rather than private, so a subclass can build a store outside
	 * getInstance.
	 */
	protected CollageTemplateStore() {
		templatesById = new Hashtable();
		createDefaultTemplates();
	}

	private void createDefaultTemplates() {

		// basic templates, ids 0 to basicTemplateLimit
		for (int i = 0; i <= basicTemplateLimit; i++) {
			CollageTemplate templ = new CollageTemplate(i);
			addTemplate(templ);
		}

		// Extended ids follow the basic ones directly, running from 112 to 133 for the 22
		// templates below.
		int id = firstExtendedId;

		// extended templates
		addTemplate(new CollageTemplate(id++, 0, new int[] { 100, 30 }));

		addTemplate(new CollageTemplate(id++, 0, new int[] { 100, 40 }));

		addTemplate(new CollageTemplate(id++, 0, new int[] { 100, 49 }));

		addTemplate(new CollageTemplate(id++, 0, new int[] { 100, 20, 30, 50, 70 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 20, 30, 40, 60, 80 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 5, 10, 100, 20, 30, 35, 45, 50, 60, 70, 75, 80, 90 }));

		// These arguments match the template before, so ids 118 and 119 hold the same settings.
		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 20, 40, 60 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 20, 40, 60 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 15, 25, 35, 40, 55 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 20, 30, 40, 60 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 30, 40, 50, 70, 80 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 100, 20, 30, 40, 50, 60, 80 }));
		
		addTemplate(new CollageTemplate(id++, 1, new int[] { 100, 20, 40, 50, 60 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 100, 20, 25, 40, 60, 80 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 20, 30, 50, 55, 60, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 20, 30, 40, 50, 60, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 20, 30, 50, 70, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 20, 40, 60, 100 }));

		// These arguments are repeated at id 132, so ids 130 and 132 match.
		addTemplate(new CollageTemplate(id++, 1, new int[] { 20, 40, 50, 60, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 20, 40, 50, 70, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 20, 40, 50, 60, 100 }));

		addTemplate(new CollageTemplate(id++, 1, new int[] { 10, 20, 30, 40, 60, 80, 100 }));

	}

	public CollageTemplate getTemplate(int id) {
		return (CollageTemplate) templatesById.get(id);
	}

	/**
	 * Picks among the basic templates only. Random.nextInt needs a positive bound, so at least one
	 * basic template must exist.
	 */
	public int getRandomTemplateId() {
		Vector v = getTemplatesOfType(0);
		// A new Random is made on each call. nextInt(size) gives an index from 0 to size-1, for
		// example 0 to 111 for the 112 basic templates.
		Random r = new Random();
		return ((AdapterItem) v.elementAt(r.nextInt(v.size()))).getId();
	}

	// type 0 selects the basic templates, type 1 the extended ones
	public Vector getTemplatesOfType(int type) {
		Vector vector = new Vector();

		Enumeration enumeration = templatesById.elements();
		while (enumeration.hasMoreElements()) {
			CollageTemplate ct = (CollageTemplate) enumeration.nextElement();
			// The group depends only on the id compared with basicTemplateLimit, not on the
			// template's own type argument; any type other than 0 or 1 returns an empty vector.
			if ((type == 0) && (ct.getId() <= basicTemplateLimit)) {
				vector.addElement(ct);
			} else if ((type == 1) && (ct.getId() > basicTemplateLimit)) {
				vector.addElement(ct);
			}
		}

		Comparator comparator = new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				// The ordering is ascending by id: comparing 5 with 112 gives -107, so 5 sorts
				// first.
				int res = ((AdapterItem) o1).getId() - ((AdapterItem) o2).getId();
				return (res);
			}

		};

		Collections.sort(vector, comparator);

		return vector;
	}

}
