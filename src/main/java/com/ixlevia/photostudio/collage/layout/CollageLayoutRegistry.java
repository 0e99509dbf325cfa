/*
 * Builds a fixed table of collage layout templates keyed by integer id and serves it through a
 * lazily created single instance. The table is filled by an instance initializer, so it exists
 * only after getInstance has created that instance, and the static getTemplate reads it directly,
 * so getInstance must be called first. Templates are stored once per id. getSortedTemplates copies
 * them into a Vector ordered by id, and getRandomTemplateId walks that copy to pick a template
 * whose layout for a given photo count has exactly that many cells.
 */
package com.ixlevia.photostudio.collage.layout;

import com.ixlevia.photostudio.collage.data.CollageLayoutTemplate;
import com.ixlevia.photostudio.collage.data.LayoutCell;
import com.ixlevia.photostudio.data.AdapterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class CollageLayoutRegistry {
    /**
     * Static, but assigned only in the instance initializer, so it stays null until the first
     * instance is built. It is shared by every static method here and keyed by template id.
     */
    private static Hashtable<Integer, CollageLayoutTemplate> templates;
    /**
     * Set once by getInstance and returned on every later call.
     */
    private static CollageLayoutRegistry instance;

    {
        // Instance initializer: it runs on each construction, before the constructor body. Because
        // the constructor is private and getInstance constructs only once, the table is built
        // once.
        templates = new Hashtable<Integer, CollageLayoutTemplate>();

        // Id 0 has no cell data. It sorts first in getSortedTemplates, and getRandomTemplateId
        // starts at index 1 so that it never inspects this entry.
        register(new CollageLayoutTemplate(0, null));

        // Each template's outer array holds one or more cell arrays. Some constructor calls pass a
        // trailing 1 and others omit it; the value is passed through unchanged.
        register(new CollageLayoutTemplate(1, new LayoutCell[][]{{
                new LayoutCell(40.f, -38.f, 45.f, 45.f, 0.f, 292),
                new LayoutCell(-40.f, 38.f, 45.f, 45.f, 0.f, 292),
                new LayoutCell(-51.f, -46.f, 50.f, 50.f, -7.f, 292),
                new LayoutCell( 51.f, 46.f, 50.f, 50.f, 7.f, 292)
        }}, 1));

        register(new CollageLayoutTemplate(2, new LayoutCell[][]{{
                new LayoutCell(0.f, -52.f, 43.f, 43.f, 0.f, 292),
                new LayoutCell(-52.f, 52.f, 43.f, 43.f, 0.f, 292),
                new LayoutCell(52.f, 52.f, 43.f, 43.f, 0.f, 292)
        }}));

        // Four alternative cell sets of 4, 3, 2 and 1 cells, ordered from most to fewest, as in
        // templates 4, 5, 15, 18 and 20.
        register(new CollageLayoutTemplate(3, new LayoutCell[][]{
                {
                        new LayoutCell(-100.f, -100.f, 30.f, 30.f, 0.f, 292),
                        new LayoutCell(40.f, 40.f, 30.f, 30.f, 0.f, 292),
                        new LayoutCell(-40.f, -40.f, 30.f, 30.f, 0.f, 292),
                        new LayoutCell(100.f, 100.f, 30.f, 30.f, 0.f, 292)
                },
                {
                        new LayoutCell(-80.f, -80.f, 35.f, 35.f, 0.f, 292),
                        new LayoutCell(0.f, 0.f, 35.f, 35.f, 0.f, 292),
                        new LayoutCell(80.f, 80.f, 35.f, 35.f, 0.f, 292)
                },
                {
                        new LayoutCell(40, 40, 45, 45, 0, 292),
                        new LayoutCell(-40, -40, 45, 45, 0, 292)
                },
                {
                        new LayoutCell(0, 0, 50, 50, 0, 292)
                },
        }));

        // Three alternative sets of 6, 5 and 4 cells. The 5-cell set differs from the first five
        // cells of the 6-cell set only in the last argument of its fifth cell.
        register(new CollageLayoutTemplate(4, new LayoutCell[][]{
                {
                        new LayoutCell(-35.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(-12.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(12.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(35.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(35.f, 0.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(35.f, -30.f, 22.f, 22.f, 0.f, 36),
                },

                {
                        new LayoutCell(-35.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(-12.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(12.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(35.f, 30.f, 22.f, 22.f, 0.f, 36),
                        new LayoutCell(35.f, 0.f, 22.f, 22.f, 0.f, 132),
                },

                {
                        new LayoutCell(-35.f, 30.f, 30.f, 30.f, 0.f, 36),
                        new LayoutCell(-12.f, 30.f, 30.f, 30.f, 0.f, 36),
                        new LayoutCell(12.f, 30.f, 30.f, 30.f, 0.f, 36),
                        new LayoutCell(35.f, 30.f, 30.f, 30.f, 0.f, 36),
                },
        }, 1));

        // Each set keeps the same large first cell and adds fewer small eight-argument cells as
        // the piece count drops.
        register(new CollageLayoutTemplate(5, new LayoutCell[][]{
                // 4 pieces
                {
                        new LayoutCell(7.f, -2.f, 80, 80, 0, 36),
                        new LayoutCell(-90.f, 60.f, 25, 25, 0, 1809, 0, 0),
                        new LayoutCell(-40.f, -10.f, 25, 25, 0, 1809, 0, 0),
                        new LayoutCell(40.f, -70.f, 25, 25, 0, 1809, 0, 0)
                },

                // 3 pieces
                {
                        new LayoutCell(7, -2, 80, 80, 0, 36),
                        new LayoutCell(-90.f, 60.f, 25, 25, 0, 1809, 0, 0),
                        new LayoutCell(-40.f, -10.f, 25, 25, 0, 1809, 0, 0)
                },

                // 2 pieces
                {
                        new LayoutCell(7.f, -2.f, 80, 80, 0, 36),
                        new LayoutCell(-40.f, -10.f, 25, 25, 0, 1809, 0, 0)
                },
        }, 1));

        // Mixes six-argument cells with eight-argument cells in a single set of six.
        register(new CollageLayoutTemplate(6, new LayoutCell[][]{
                {
                        new LayoutCell(-52.f, -52.f, 45.f, 45.f, 0.f, 292),
                        new LayoutCell(52.f, 52.f, 45.f, 45.f, 0.f, 292),

                        new LayoutCell(0.f, -52.f, 22.f, 22.f, 0.f, 1828, 0, 1),
                        new LayoutCell(0.f, 52.f, 22.f, 22.f, 0.f, 1828, 0, 1),
                        new LayoutCell(-52.f, 0.f, 22.f, 22.f, 0.f, 1828, 1, 0),
                        new LayoutCell(52.f, 0.f, 22.f, 22.f, 0.f, 1828, 1, 0)
                }}));

        // All four cells share the same position and size and differ only in their fifth and sixth
        // arguments.
        register(new CollageLayoutTemplate(7, new LayoutCell[][]{
                {
                        new LayoutCell(-5.f, -10.f, 45.f, 45.f, -15.f, 265),
                        new LayoutCell(-5.f, -10.f, 45.f, 45.f, 15.0f, 266),
                        new LayoutCell(-5.f, -10.f, 45.f, 45.f, -15.f, 274),
                        new LayoutCell(-5.f, -10.f, 45.f, 45.f, 15.0f, 273)
                }}));

        // The last three cells use the ten-argument LayoutCell constructor; their sixth to ninth
        // arguments step 0, 1, 2 from one cell to the next.
        register(new CollageLayoutTemplate(8, new LayoutCell[][]{
                {
                        new LayoutCell(53.f, 55.f, 40.f, 40.f, -15.f, 292),
                        new LayoutCell(-60.f, -50.f, 40.f, 40.f, -15.f, 5, 1828, 0, 0, 0),
                        new LayoutCell(70.f, -40.f, 40.f, 40.f, -15.f, 5, 1828, 1, 1, 0),
                        new LayoutCell(-80.f, -50.f, 40.f, 40.f, -15.f, 5, 1828, 2, 2, 0)
                }}));

        // The first cell passes 0 for both its third and fourth arguments, the same leading cell
        // that templates 14 and 15 use.
        register(new CollageLayoutTemplate(9, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 0.f, 0, 0, 0.f, 2240),
                        new LayoutCell(20.f, 20.f, 40.f, 40.f, 0.f, 273),
                    }}));

        // A single set of six cells placed symmetrically at ±45, ±90 and ±135 on the first axis.
        register(new CollageLayoutTemplate(10,  new LayoutCell[][]{
                // 6 of 1 row
                {
                        new LayoutCell(135.f, 0.f, 30.f, 30.f, 0.f, 388),
                        new LayoutCell(90.f, 0.f, 30.f, 30.f, 0.f, 388),
                        new LayoutCell(45.f, 0.f, 30.f, 30.f, 0.f, 388),
                        new LayoutCell(-45.f, 0.f, 30.f, 30.f, 0.f, 388),
                        new LayoutCell(-90.f, 0.f, 30.f, 30.f, 0.f, 388),
                        new LayoutCell(-135.f, 0.f, 30.f, 30.f, 0.f, 388),
                }
        }, 1));

        // One large cell followed by five small cells that share the same first coordinate values,
        // 150 and 200, and alternate their fifth argument between -15 and 15.
        register(new CollageLayoutTemplate(11, new LayoutCell[][]{
            {
                    new LayoutCell(-35.f, 0.f, 75.f, 75.f, 0.f, 388),
                    new LayoutCell(150.f, -110.f, 25.f, 25.f, -15.f, 292),
                    new LayoutCell(200.f, -55, 25.f, 25.f, 15.f, 292),
                    new LayoutCell(150.f, 0, 25.f, 25.f, -15.f, 388),
                    new LayoutCell(200.f, 55, 25.f, 25.f, 15.f, 292),
                    new LayoutCell(150.f, 110, 25.f, 25.f, -15.f, 292)
            }}, 1));

        // Three cells of equal size; the two outer ones mirror each other's first coordinate and
        // fifth argument.
        register(new CollageLayoutTemplate(12, new LayoutCell[][]{
                {
                        new LayoutCell(-10.f, 30.f, 37.f, 37.f, 0.f, 276),
                        new LayoutCell(-100.f, 25.f, 37.f, 37.f, 10.f, 276),
                        new LayoutCell(100.f, 25.f, 37.f, 37.f, -10.f, 276),
                }}, 1));

        // Two 50 and 30 sized cells on the centre line plus two smaller tilted cells to either
        // side.
        register(new CollageLayoutTemplate(13, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 40.f, 50.f, 50.f, 0.f, 352),
                        new LayoutCell(80.f, -80.f, 30.f, 30.f, 7.f, 292),
                        new LayoutCell(0.f, -90.f, 30.f, 30.f, 0.f, 352),
                        new LayoutCell(-115.f, -75.f, 30.f, 30.f, -9.f, 292)
                }}, 1));

        // Same zero-size leading cell as template 9, followed by two cells at the same position
        // with different sizes.
        register(new CollageLayoutTemplate(14, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 0.f, 0, 0, 0.f, 2240),
                        new LayoutCell(20.f, 20.f, 48.f, 48.f, 0.f, 274),
                        new LayoutCell(20.f, 20.f, 20.f, 20.f, 0.f, 1810, 1, 1),
                }}));

        // Every set, 4, 3 and 2 cells long, begins with the same zero-size cell.
        register(new CollageLayoutTemplate(15, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 0.f, 0, 0, 0.f, 2240),
                        new LayoutCell(0.f, -100.f, 35.f, 35.f, -5.f, 352),
                        new LayoutCell(0.f, 0.f, 35.f, 35.f, 5.f, 448),
                        new LayoutCell(0.f, 110.f, 35.f, 35.f, -5.f, 352)
                },

                {
                        new LayoutCell(0.f, 0.f, 0, 0, 0.f, 2240),
                        new LayoutCell(0.f, -50.f, 35.f, 35.f, -5.f, 352),
                        new LayoutCell(0.f, 50.f, 35.f, 35.f, 5.f, 352)
                },

                {
                        new LayoutCell(0.f, 0.f, 0, 0, 0.f, 2240),
                        new LayoutCell(0.f, 0.f, 35.f, 35.f, 5.f, 448)
                }
        }, 1));

        // The last two cells are identical except for their sixth argument, 1921 and 1922.
        register(new CollageLayoutTemplate(16, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 0.f, 45.f, 45.f, 0.f, 448),
                        new LayoutCell(-110.f, 0.f, 30.f, 30.f, 0.f, 1921, 0, 0),
                        new LayoutCell(-110.f, 0.f, 30.f, 30.f, 0.f, 1922, 0, 0)
                }
                }, 1));

        // A larger centre cell followed by three 30-sized cells built with the eight-argument
        // constructor.
        register(new CollageLayoutTemplate(17, new LayoutCell[][]{
                {
                        new LayoutCell(0.f, 0.f, 50.f, 50.f, 0.f, 4369),
                        new LayoutCell(0.f, -110.f, 30.f, 30.f, 0.f, 1864, 0, 0),
                        new LayoutCell(-110.f, -80.f, 30.f, 30.f, 0.f, 1802, 0, 0),
                        new LayoutCell(-120.f, -60.f, 30.f, 30.f, 0.f, 1810, 2, 2)
                }}, 1));

        // Three sets of 3, 2 and 1 cells; unlike most multi-set templates here, no trailing
        // argument is passed.
        register(new CollageLayoutTemplate(18, new LayoutCell[][]{
                // 3 pieces
                {
                        new LayoutCell(0.f, 0.f, 38.f, 38.f, 0.f, 192),
                        new LayoutCell(70.f, -60.f, 38.f, 38.f, 0.f, 292),
                        new LayoutCell(-70.f, 60.f, 38.f, 38.f, 0.f, 292)
                },

                // 2 pieces
                {
                        new LayoutCell(40.f, -40.f, 38.f, 38.f, 0.f, 292),
                        new LayoutCell(-40.f, 40.f, 38.f, 38.f, 0.f, 292)
                },

                // 1 piece
                {
                        new LayoutCell(0.f, 0.f, 38.f, 38.f, 0.f, 192)
                }
        }));

        // Four equal cells in two mirrored pairs: one pair with fifth argument 13, the other with
        // -10.
        register(new CollageLayoutTemplate(19, new LayoutCell[][]{
                {
                        new LayoutCell(-63.f, -20.f, 45.f, 45.f, 13.f, 292),
                        new LayoutCell(63.f, 20.f, 45.f, 45.f, 13.f, 292),
                        new LayoutCell(-73.f, 22.f, 45.f, 45.f, -10.f, 292),
                        new LayoutCell(73.f, -22.f, 45.f, 45.f, -10.f, 292)
                }}, 1));

        // As in template 5, the large first cell repeats in every set while the small cells drop
        // from three to one.
        register(new CollageLayoutTemplate(20, new LayoutCell[][]{
                // 4 pieces
                {
                        new LayoutCell(5.f, 0.f, 75, 75, 0, 130),
                        new LayoutCell(-40.f, -30.f, 25, 25, 5, 1825, 0, 0),
                        new LayoutCell(-60.f, -100.f, 25, 25, -10, 1825, 0, 0),
                        new LayoutCell(-60.f, 60.f, 25, 25, -5, 1825, 0, 0),
                },

                // 3 pieces
                {
                        new LayoutCell(5.f, 0.f, 75, 75, 0, 130),
                        new LayoutCell(-40.f, 35.f, 25, 25, 5, 1825, 0, 0),
                        new LayoutCell(-60.f, -35.f, 25, 25, -10, 1825, 0, 0),
                },

                // 2 pieces
                {
                        new LayoutCell(5.f, 0.f, 75, 75, 0, 130),
                        new LayoutCell(-40.f, 0.f, 25, 25, 5, 1825, 0, 0)
                }
        }, 1));
    }
    /**
     * Private, so getInstance is the only way to trigger the initializer that fills templates.
     */
    private CollageLayoutRegistry(){}

    /**
     * The first call creates the instance and so builds the table. Later calls return that same
     * object.
     */
    public static CollageLayoutRegistry getInstance() {
        if (instance == null) {
            instance = new CollageLayoutRegistry();
        }
        return instance;
    }

    /**
     * Returns null for an id that was never registered. It throws if called before getInstance,
     * because templates is still null then.
     */
    public static CollageLayoutTemplate getTemplate(int id) {
        return templates.get(id);
    }

    /**
     * Null input is ignored, and an id that is already present keeps its first template. For
     * example, registering a second template with id 3 would leave the earlier one in place.
     */
    private static void register(CollageLayoutTemplate template) {
        if (template == null)
            return;
        else {
            int id = template.getId();
            if (!templates.containsKey(id)) {
                templates.put(id, template);
            }
        }
    }

    /**
     * Collects the id of each template, other than the lowest-id entry, whose findLayout(count)
     * result has exactly count cells, then returns one of them. It returns 0 when nothing matches,
     * the same value as the id of the template with no cells.
     */
    public static int getRandomTemplateId(int count) {
        ArrayList<Integer> ids = new ArrayList<Integer>();

        Vector<AdapterItem> list = CollageLayoutRegistry.getInstance().getSortedTemplates();
        // Starting at 1 skips index 0, which after sorting is template 0.
        for (int i = 1; i < list.size(); i++) {
            // Every element came from templates, so the cast back to CollageLayoutTemplate holds.
            CollageLayoutTemplate t = (CollageLayoutTemplate) list.elementAt(i);
            LayoutCell[] layout = t.findLayout(count);
            if (layout.length == count) {
                ids.add(t.getId());
            }
        }
        // A new Random is created on each call.
        Random rnd = new Random();
        // With one match, that id is returned directly. With several, nextInt(size) picks an index
        // from 0 to size - 1. For example, three matches give index 0, 1 or 2.
        return ids.size() == 1 ? ids.get(0) : ids.size() > 1 ? ids.get(rnd.nextInt(ids.size())) : 0;
    }

    /**
     * Builds a fresh Vector on each call, so callers can reorder or trim it without touching the
     * registry table.
     */
    public final Vector<AdapterItem> getSortedTemplates() {
        Comparator<AdapterItem> sortComparator = new Comparator<AdapterItem>() {
            @Override
            public final int compare(AdapterItem left, AdapterItem right) {
                // Ascending by id. The registered ids run from 0 to 20, so the subtraction stays
                // small.
                return left.getId() - right.getId();
            }
        };

        Vector<AdapterItem> sorted = new Vector<AdapterItem>();
        // Hashtable enumeration order is unspecified, so the copy must be sorted afterwards.
        Enumeration<CollageLayoutTemplate> en = templates.elements();
        while (en.hasMoreElements()) {
            sorted.addElement(en.nextElement());
        }

        Collections.sort(sorted, sortComparator);

        return sorted;
    }
}
