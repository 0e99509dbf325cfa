/*
 * Keeps one shared catalogue of sticker cliparts, keyed by integer id, and answers category, pack
 * and sorted lookups from it. Construction fills a table of per-pack paths, file lists and id
 * ranges. It then loads 66 built-in raw stickers (ids 0 to 65) and, through loadPack, the stickers
 * of every installed pack. Category queries scan the whole catalogue by category string, except
 * favorites, which come from FavoritesManager. Category titles are matched index by index against
 * categoryNames, so the two lists must stay in the same order. Removing a pack releases and drops
 * every id in its range.
 */
package com.ixlevia.cliparts.utils;

import android.content.res.Resources;

import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackDownloadTask;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudiofd.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ClipartManager
{
  /**
   * Order matters: index i here pairs with the i-th title in getCategoryTitles. The last argument
   * of each pack ClipartItem matches the index of its category here, e.g. CATEGORY_HALLOWEEN is 10
   * and CATEGORY_WEATHER is 18.
   */
  private static final String[] categoryNames = { "CATEGORY_FAVORITES", "CATEGORY_ART", "CATEGORY_ANIMALS", "CATEGORY_ARROWS", "CATEGORY_BUTTERFLIES",
    "CATEGORY_CHRISTMAS", "CATEGORY_DECORATIVE", "CATEGORY_DISGUISE", "CATEGORY_FOOD", "CATEGORY_FRAMES",
    "CATEGORY_HALLOWEEN", "CATEGORY_MARINE", "CATEGORY_MONSTERS", "CATEGORY_PLANTS", "CATEGORY_ROMANCE",
    "CATEGORY_PETS", "CATEGORY_SMILES", "CATEGORY_TRANSPORT", "CATEGORY_WEATHER" };

  private static ClipartManager instance;

  /**
   * Maps id to ClipartItem for every loaded sticker. Built-in ids are 0 to 65, and pack ids run
   * 100-550, 600-1070, 1100-1325, 1400-1539 and 1600-1637, so no two sources share an id.
   */
  private Hashtable cliparts;
  /**
   * Maps pack id to PackInfo. It is filled before loadStickers runs and is read by createClipart,
   * removePack and getPackCliparts.
   */
  private Hashtable packInfos = new Hashtable();

  private ClipartManager()
  {
    // lastId is one past the final id each loader assigns: pack 12 adds 451 stickers starting at
    // 100, ending at 550, so lastId is 551.
    packInfos.put(12, new PackInfo("/stickers1_1/", PackDownloadTask.stickers1Files, 100, 551));
    packInfos.put(14, new PackInfo("/stickers2_1/", PackDownloadTask.stickers2Files, 600, 1071));
    packInfos.put(21, new PackInfo("/stickers3/", PackDownloadTask.stickers3Files, 1100, 1326));
    packInfos.put(25, new PackInfo("/stickers4/", PackDownloadTask.stickers4Files, 1400, 1540));
    packInfos.put(40, new PackInfo("/stickers5/", PackDownloadTask.stickers5Files, 1600, 1638));
    // Must exist before loadStickers, since every add goes into it.
    cliparts = new Hashtable();
    loadStickers();
  }

  /**
   * Collects stored items with ids from blockRange[0] up to but not including blockRange[1], in id
   * order; ids that are not loaded are skipped.
   */
  private Vector getClipartsInRange(int[] blockRange)
  {
    Vector vector = new Vector();
    for (int i = blockRange[0]; i < blockRange[1]; ++i) {
      if (cliparts.containsKey(Integer.valueOf(i))) {
        vector.add(cliparts.get(Integer.valueOf(i)));
      }
    }
    return vector;
  }

  /**
   * The first item stored for an id wins and a later one with the same id is ignored, so loading a
   * pack twice leaves the existing entries untouched.
   */
  private void addClipart(ClipartItem clipart) {
    if (!cliparts.containsKey(Integer.valueOf(clipart.getId())))
      cliparts.put(Integer.valueOf(clipart.getId()), clipart);
  }

  /**
   * Keeps the categoryNames entries that have at least one clipart, favorites included. Unlike
   * getCategoryTitles it adds no header, so the two arrays' indexes differ by one when the header
   * is shown.
   */
  public static String[] getNonEmptyCategories()
  {
    Vector vector = new Vector();
    for (int i = 0; i < categoryNames.length; ++i) {
      if (!getInstance().getCliparts(categoryNames[i]).isEmpty()) {
        vector.add(categoryNames[i]);
      }
    }
    return (String[])vector.toArray(new String[vector.size()]);
  }

  /**
   * Titles are given in categoryNames order, with a star before the favorites title;
   * filterCategories drops those whose category is empty.
   */
  public static String[] getCategoryTitles(Resources resources) {
    return filterCategories(resources, new String[] { "★ " + resources.getString(R.string.favorites), resources.getString(R.string.art), resources.getString(R.string.animals), 
      resources.getString(R.string.arrows), resources.getString(R.string.batterfiles), 
      resources.getString(R.string.christmas), 
      resources.getString(R.string.decorative), 
      resources.getString(R.string.disguise), resources.getString(R.string.food), 
      resources.getString(R.string.frames), 
      resources.getString(R.string.helloween), 
      resources.getString(R.string.marine), resources.getString(R.string.monsters), 
      resources.getString(R.string.plants), 
      resources.getString(R.string.romance), resources.getString(R.string.pets), 
      resources.getString(R.string.smiles), 
      resources.getString(R.string.transport), resources.getString(R.string.weather) });
  }

  /**
   * Example: with the header shown and only CATEGORY_ART non-empty, the list becomes [categories
   * title, Art], then the header is dropped, leaving [Art].
   */
  private static String[] filterCategories(Resources resources, String[] categories) {
    Vector vector = new Vector();
    if (!PSApplication.isCategoryTitleHidden()) {
      vector.add(resources.getString(R.string.categories));
    }
    for (int i = 0; i < categories.length; ++i) {
      // categoryNames[i] decides whether categories[i] is kept, so a caller's array must line up
      // with categoryNames.
      if (!getInstance().getCliparts(categoryNames[i]).isEmpty()) {
        vector.add(categories[i]);
      }
    }
    // a title followed by a single category is not worth showing
    if ((!PSApplication.isCategoryTitleHidden()) && (vector.size() == 2)) {
      vector.remove(0);
    }
    return (String[])vector.toArray(new String[vector.size()]);
  }

  /**
   * The instance is created on the first call, and since the constructor loads all stickers, that
   * first call does the loading work.
   */
  public static ClipartManager getInstance() {
    if (instance == null) {
      instance = new ClipartManager();
    }
    return instance;
  }

  private void loadStickers() {
    Resources resources = PSApplication.getInstance().getResources();

    // built-in stickers shipped as raw resources
    for (int i = 0; i < 66; ++i)
    {
      // Looks up the raw resource sticker<i> by name; Android returns 0 when no such resource
      // exists.
      int stickerId = resources.getIdentifier(String.format("com.ixlevia.photostudiofd:raw/sticker%1$s", new Object[] { Integer.valueOf(i) }), null, null);
      this.addClipart(new ClipartItem(i, stickerId, "CATEGORY_ART", 1));
    }

    // Each installed pack id goes through loadPack, which throws for any id it has no case for.
    for (int i : PackManager.stickerIds)
      if (PackManager.getInstance().getPack(i).isInstalled())
        loadPack(i);
  }

  /**
   * Assigns ids 600 to 1070 to the 471 files in order. Each else-if bound closes the previous
   * range, e.g. i = 100 falls in the 88 to 404 branch and becomes Halloween sticker 700.
   */
  private void addPackStickers2()
  {
    int serialNumber = 600;

    String path = "/stickers2_1/";
    String[] fileNames = PackDownloadTask.stickers2Files;
    for (int i = 0; i < 471; ++i)
    {
      if (i < 4) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ANIMALS", 0, 2));
      }
      else if (i < 8) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ANIMALS", 14, 2));
      }
      else if (i < 12) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_BUTTERFLIES", 0, 4));
      }
      else if (i < 17) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_BUTTERFLIES", 14, 4));
      }
      else if (i < 25) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_DECORATIVE", 14, 6));
      }
      else if (i < 29) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_DISGUISE", 0, 7));
      }
      else if (i < 66) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_DISGUISE", 14, 7));
      }
      else if (i < 79) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_FOOD", 14, 8));
      }
      else if (i < 83) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ROMANCE", 14, 14));
      }
      else if (i < 88) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_HALLOWEEN", 0, 10));
      }
      else if (i < 405) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_HALLOWEEN", 14, 10));
      }
      else if (i < 410) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_MARINE", 14, 11));
      }
      else if (i < 414) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_MONSTERS", 0, 12));
      }
      else if (i < 448) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_MONSTERS", 14, 12));
      }
      else if (i < 449) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_PLANTS", 14, 13));
      }
      else if (i < 456) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_PETS", 14, 15));
      }
      else if (i < 467) {
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_SMILES", 14, 16));
      }
      else {
        // Indexes 467 to 470 land here.
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_WEATHER", 14, 18));
      }
    }
  }

  /**
   * Assigns ids 1100 to 1325, all Christmas. The first 6 files pass 0 as the fourth argument and
   * the rest pass the pack id 21.
   */
  private void addPackStickers3()
  {
    int serialNumber = 1100;
    String path = "/stickers3/";
    String[] fileNames = PackDownloadTask.stickers3Files;

    for (int i = 0; i < 226; ++i)
    {
      if (i < 6)
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_CHRISTMAS", 0, 5));
      else
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_CHRISTMAS", 21, 5));
    }
  }

  /**
   * Assigns ids 1400 to 1539, all Romance. As with pack 21, the first 6 pass 0 as the fourth
   * argument and the rest pass 25.
   */
  private void addPackStickers4()
  {
    int serialNumber = 1400;
    String path = "/stickers4/";
    String[] fileNames = PackDownloadTask.stickers4Files;

    for (int i = 0; i < 140; ++i)
    {
      if (i < 6)
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ROMANCE", 0, 14));
      else
        addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ROMANCE", 25, 14));
    }
  }

  /**
   * Assigns ids 1600 to 1637, all in CATEGORY_ART.
   */
  private void addPackStickers5()
  {
    int serialNumber = 1600;
    String path = "/stickers5/";
    String[] fileNames = PackDownloadTask.stickers5Files;

    for (int i = 0; i < 38; ++i)
      addClipart(new ClipartItem(serialNumber++, path + fileNames[i], "CATEGORY_ART", 40, 1));
  }

  /**
   * Returns null when no item with that id is loaded.
   */
  public final ClipartItem getClipart(int serialNumber)
  {
    return ((ClipartItem)this.cliparts.get(Integer.valueOf(serialNumber)));
  }

  /**
   * Builds an item without storing it, and returns null for a pack with no PackInfo. Example: pack
   * 21 with local index 5 gives id 1105 and the path /stickers3/ followed by the sixth file name.
   */
  public final ClipartItem createClipart(AddOnPack pack, int localSerialNumber)
  {
    ClipartItem clipart = null;

    PackInfo packInfo = (PackInfo)this.packInfos.get(Integer.valueOf(pack.getId()));
    if (packInfo != null) {
      String path = packInfo.path;
      String[] fileNames = packInfo.fileNames;
      int serialNumber = packInfo.firstId + localSerialNumber;

      clipart = new ClipartItem(serialNumber, path + fileNames[localSerialNumber], "", pack.getId(), 0);
    }

    return clipart;
  }

  /**
   * Returns a new Vector in Hashtable enumeration order, not sorted. The favorites category is
   * handed to FavoritesManager and comes back sorted by id.
   */
  public final Vector getCliparts(String categoryName) {
    if (!categoryName.equals("CATEGORY_FAVORITES")) {
      Vector vector1 = new Vector();

      Enumeration e = cliparts.elements();
      while (e.hasMoreElements()) {
        ClipartItem clipart = (ClipartItem)e.nextElement();
        if (clipart.getCategory().equals(categoryName)) {
          vector1.addElement(clipart);
        }
      }
      return vector1;
    }
    return FavoritesManager.getInstance().getFavorites();
  }

  /**
   * Adds a pack's stickers to the catalogue. The id must be one of the five registered pack ids,
   * or an AssertionError is thrown.
   */
  public final void loadPack(int id)
  {
    int localSerialNumber = 0;
    String path = "";
    String[] fileNames = null;

    int uniqueSerialNumber = 0;
    int i;

    switch (id)
    {
    // localSerialNumber is the catalogue id, starting at 100, and uniqueSerialNumber is the file
    // index, starting at 0. Both advance together across the 13 groups, covering 451 files.
    case 12:
      localSerialNumber = 100;
      path = "/stickers1_1/";
      fileNames = PackDownloadTask.stickers1Files;
      for (i = 0; i < 62; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_ANIMALS", 12, 2));
      for (i = 0; i < 8; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_ARROWS", 12, 3));
      for (i = 0; i < 47; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_DECORATIVE", 12, 6));
      for (i = 0; i < 91; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_DISGUISE", 12, 7));
      for (i = 0; i < 8; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_FOOD", 12, 8));
      for (i = 0; i < 14; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_FRAMES", 12, 9));
      for (i = 0; i < 7; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_MARINE", 12, 11));
      for (i = 0; i < 106; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_MONSTERS", 12, 12));
      for (i = 0; i < 15; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_PLANTS", 12, 13));
      for (i = 0; i < 57; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_ROMANCE", 12, 14));
      for (i = 0; i < 21; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_PETS", 12, 15));
      for (i = 0; i < 7; ++i)
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_TRANSPORT", 12, 17));
      for (i = 0; i < 8; ++i) {
        this.addClipart(new ClipartItem(localSerialNumber++, path + fileNames[(uniqueSerialNumber++)], "CATEGORY_WEATHER", 12, 18));
      }

      break;
    case 14:
      addPackStickers2();
      break;
    case 21:
      addPackStickers3();
      break;
    case 25:
      addPackStickers4();
      break;
    case 40:
      addPackStickers5();
      break;
    default:
      throw new AssertionError("Please add stickers adding handler for packId: " + id);
    }
  }

  /**
   * Copies every item and sorts the copy by ascending id; with ids between 0 and 1637 the
   * subtracting comparator cannot overflow.
   */
  public final Vector getSortedCliparts() {
    Comparator sorter = new Comparator() {
      public final int compare(Object o1, Object o2) {
        ClipartItem a1 = (ClipartItem)o1;
        ClipartItem a2 = (ClipartItem)o2;
        return a1.getId() - a2.getId();
      }
    };
    Vector vector1 = new Vector();

    Enumeration e = this.cliparts.elements();
    while (e.hasMoreElements()) {
      vector1.addElement((ClipartItem)e.nextElement());
    }
    Collections.sort(vector1, sorter);
    return vector1;
  }

  /**
   * Unlike getPackCliparts, this loop includes lastId. Each present item is released before it is
   * removed, and FavoritesManager is not touched.
   */
  public final void removePack(int paintingId)
  {
    PackInfo packInfo = (PackInfo)this.packInfos.get(Integer.valueOf(paintingId));
    if (packInfo == null) {
      throw new AssertionError("Please add stickers parameters for pack: " + paintingId);
    }
    int fromIndex = packInfo.firstId;
    int toIndex = packInfo.lastId;
    for (int i = fromIndex; i <= toIndex; ++i)
      if (cliparts.containsKey(Integer.valueOf(i))) {
        ((ClipartItem)cliparts.get(Integer.valueOf(i))).release();
        cliparts.remove(Integer.valueOf(i));
      }
  }

  /**
   * Returns the items with ids from firstId up to but not including lastId, sorted by id; an
   * unknown pack id gives an empty Vector instead of an error.
   */
  public final Vector getPackCliparts(int id)
  {
    PackInfo packInfo = (PackInfo)this.packInfos.get(Integer.valueOf(id));
    return packInfo != null ? getClipartsInRange(new int[] { packInfo.firstId, packInfo.lastId }) : new Vector();
  }

  /**
   * True once anything beyond the 66 built-in stickers (ids 0 to 65) has been loaded.
   */
  public final boolean hasExtraCliparts()
  {
    return cliparts.size() > 66;
  }
}
