/*
 * Keeps the favorite cliparts as a separate id-keyed set built from ClipartManager. On first use
 * it scans the sorted catalogue and copies each item whose isFavorite is true into a new item
 * tagged CATEGORY_FAVORITES. Each copy keeps the original's id and resource id. Adding an id that
 * is already present, or removing one that is absent, does nothing, and getFavorites returns a new
 * Vector sorted by id.
 */
package com.ixlevia.cliparts.utils;

import com.ixlevia.cliparts.data.ClipartItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FavoritesManager
{
  private static FavoritesManager instance;
  private Hashtable favorites;

  /**
   * Constructing this also constructs ClipartManager if it does not exist yet, because
   * loadFavorites reads its catalogue.
   */
  private FavoritesManager()
  {
    this.favorites = new Hashtable();
    loadFavorites();
  }

  public static FavoritesManager getInstance()
  {
    if (instance == null) {
      instance = new FavoritesManager();
    }
    return instance;
  }

  private void loadFavorites() {
    ClipartManager cliparts = ClipartManager.getInstance();
    Vector allCliparts = cliparts.getSortedCliparts();

    for (int i = 0; i < allCliparts.size(); ++i)
      if (((ClipartItem)allCliparts.elementAt(i)).isFavorite()) {
        ClipartItem clipart = (ClipartItem)allCliparts.elementAt(i);
        // Only the id and resource id are passed on to the copy, with the favorites category.
        addFavorite(new ClipartItem(clipart.getId(), clipart.getResourceId(), "CATEGORY_FAVORITES", 0));
      }
  }

  public final void addFavorite(ClipartItem clipart)
  {
    if (!this.favorites.containsKey(Integer.valueOf(clipart.getId())))
      this.favorites.put(Integer.valueOf(clipart.getId()), clipart);
  }

  public final Vector getFavorites()
  {
    Comparator sorter = new Comparator() {
      public final int compare(Object o1, Object o2) {
        ClipartItem a1 = (ClipartItem)o1;
        ClipartItem a2 = (ClipartItem)o2;
        return a1.getId() - a2.getId();
      }
    };
    Vector vector1 = new Vector();
    Enumeration e = this.favorites.elements();
    while (e.hasMoreElements())
      vector1.addElement((ClipartItem)e.nextElement());
    Collections.sort(vector1, sorter);
    return vector1;
  }

  public final void removeFavorite(ClipartItem cliparts)
  {
    if (this.favorites.containsKey(Integer.valueOf(cliparts.getId())))
      this.favorites.remove(Integer.valueOf(cliparts.getId()));
  }
}
