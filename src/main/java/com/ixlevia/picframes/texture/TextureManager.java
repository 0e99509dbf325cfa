/*
 * Holds one registry of Texture objects keyed by integer id and turns ids into bitmaps on demand.
 * Id ranges carry the meaning: 0 to 40 are bundled, 119 to 460 belong to packs whose folder and
 * file come from fixed ranges, 500 to 599 are user photos whose paths persist in
 * CUSTOM_TEXTURE_PATH preferences, and 999 is one temporary slot. The constructor fills packRanges
 * before loadTextures, because loading purchased packs reads it. Last-use times are stored as
 * LAST_USED:<id> settings and read back when sorting.
 */
package com.ixlevia.picframes.texture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackDownloadTask;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Texture;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public final class TextureManager {

    /**
     * Created lazily by getInstance. The first call builds the whole registry, including the scan
     * for custom textures.
     */
    private static TextureManager instance;
    
    /**
     * Maps an Integer id to a Texture. addTexture keeps the first entry for an id, so replacing
     * one requires removing it first.
     */
    protected Hashtable textures;
    
    public static String recentTitle = "Recent";
    public static String allTitle = "All";

    /**
     * Parallel to builtInDrawables: index i pairs id builtInIds[i] with drawable
     * builtInDrawables[i], so both arrays need the same length and order.
     */
    private  static final int[] builtInIds =  {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
    private  static final int[] builtInDrawables =  
    {R.drawable.tex30,
     R.drawable.tex31,
     R.drawable.tex32,
     R.drawable.tex33,
     R.drawable.tex34,
     R.drawable.tex35,
     R.drawable.tex36,
     R.drawable.tex37, 
     R.drawable.tex38, 
     R.drawable.tex39, 
     R.drawable.tex40}; 
        
    /**
     * Set past the highest custom id restored in loadTextures, starting at 500, so new custom ids
     * continue after them.
     */
    private int nextCustomId = 500;
    
    /**
     * Maps a pack id to an inclusive {first, last} texture id pair. It is read by loadPack,
     * unloadPack, getPackRange and getPackTextures.
     */
    private Hashtable packRanges;
  
    protected TextureManager() {
        packRanges = new Hashtable();
        
        // These ranges match those in getDirectoryName and getFileName, which locate the files for
        // the ids loaded here.
        packRanges.put(15, new int[]{119, 169});
        packRanges.put(20, new int[]{171, 234});
        packRanges.put(26, new int[]{282, 349});
        packRanges.put(27, new int[]{350, 392});
        packRanges.put(29, new int[]{394, 436});
        packRanges.put(22, new int[]{235, 281});
        packRanges.put(37, new int[]{437, 446});
        packRanges.put(41, new int[]{447, 460});

        textures = new Hashtable();
        loadTextures();
    }

    public static TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }
    /**
     * Covers ids 0 to 40 inclusive, the ids that loadTextures creates first.
     */
    public static boolean isBuiltInTexture(int id) {
    	if(id>=0 && id <=40){
    		return true;
    	}
    	return false;
    }
    /**
     * The ranges are inclusive and leave 170 and 393 unmapped. Those ids, and any id outside 119
     * to 460, give null.
     */
    public static String getDirectoryName(int id) {
    	String s;
    	if (id >= 119 && id <= 169) {
    		s="textures3";
    		return s;
    	}
    	if (id >= 171 && id <= 234){
    		s="textures4";
    		return s;
    	}
    	if (id >= 235 && id <= 281) {
    		s="bigtextures1";
    		return s;
    	}
    	if (id >= 282 && id <= 349){
    		s="textures5";
    		return s;
    	}
    	if (id >= 350 && id <= 392) {
    		s="textures6";
    		return s;
    	}
    	if (id >= 394 && id <= 436){
    		s="textures7";
    		return s;
    	}
    	if (id >= 437 && id <= 446){
    		s="backgrounds1_1";
    		return s;
    	}
    	if (id >= 447 && id <= 460){
    		s="backgrounds2";
    		return s;
    	}
    	
    	return null;
    }
    /**
     * Indexes the pack's name array at id minus the range start; for example, id 130 reads
     * textures3Files[11]. Each array therefore needs at least last - first + 1 entries.
     */
    public static String getFileName(int id) {
    	String s;
    	if (id >= 119 && id <= 169) {
    		s= PackDownloadTask.textures3Files[id - 119];
    		return s ;
    	}
    	if (id >= 171 && id <= 234){
    		s=PackDownloadTask.textures4Files[id - 171];
    		return s;
    	}
    	if (id >= 235 && id <= 281) {
    		s=PackDownloadTask.bigTextures1Files[id - 235];
    		return s;
    	}
    	if (id >= 282 && id <= 349){
    		s=PackDownloadTask.textures5Files[id - 282];
    		return s;
    	}

    	if (id >= 350 && id <= 392) {
    		s=PackDownloadTask.textures6Files[id - 350];
    		return s;
    	}
    	if (id >= 394 && id <= 436){
    		s=PackDownloadTask.textures7Files[id - 394];
    		return s;
    	}
    	if (id >= 437 && id <= 446){
    		s=PackDownloadTask.backgrounds1Files[id - 437];
    		return s;
    	}
    	if (id >= 447 && id <= 460){
    		s=PackDownloadTask.backgrounds2Files[id - 447];
    		return s;
    	}
    	
    	return null;
    }
    
    public static boolean isValidTexture(int id) {
    	if((getDirectoryName(id) != null) && (getFileName(id) != null)){
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Any id below 500, negative ids included, counts as predefined.
     */
    public static boolean isPredefined(int id) {
        if(id<500){
            return true;
        }else return false;    	 
    }

    public static boolean isBackground(int id) {
    	    if ((id >= 437 && id <= 446) || (id >= 447 && id <= 460))
    	    	return true;
    	    else return false;
    }


    public static boolean isBigTexture(int id) {
        if ((id >= 30 && id <= 40) || (id >= 235 && id <= 281))
        {
        	return true;
        }else return false;	
    }
    
    /**
     * The temporary id 999 also counts as custom here.
     */
    public static boolean isCustomTexture(int id) {
        if ((id >= 500 && id <= 599)  || id ==999)
        {
        	return true;
        }else return false;	
    }

    
 
    /**
     * The id must already be registered, because the looked-up Texture is used directly. Its
     * last-use time is stored as a string.
     */
    public static void markAsUsed(int id) {
    	Texture texture = getInstance().getTexture(id);
    	texture.markUsed();
        long lastUsed = texture.getLastUsed();
        PSApplication.getInstance().getSettings().putString("LAST_USED:" + id, String.valueOf(lastUsed));
   }


    
    /**
     * Orders items by the string comparison of their saved LAST_USED values, greatest first; for
     * example, keys "", "100" and "200" come out as 200, 100, then "". Items that share a key,
     * such as every never-used item with "", overwrite one another in the map, so only the last
     * one survives that pass. The final loop appends each item still missing, in its original
     * order.
     */
    private static Vector sortByLastUsed(Vector aItems)
    {
      Vector v = new Vector();
      SettingsStore prefs = PSApplication.getInstance().getSettings();
      SortedMap sortedMap = new TreeMap(); 
      for(int i=0; i<aItems.size(); i++){
        AdapterItem item=(AdapterItem) aItems.elementAt(i);
        String savedItem=prefs.getString("LAST_USED:" + item.getId(), "");
        String key=savedItem;
        Object value=item;
        sortedMap.put(key,value);
      }

      Iterator iterator = sortedMap.keySet().iterator();
      while (iterator.hasNext()) {
        Object key = iterator.next();
        AdapterItem item=(AdapterItem) sortedMap.get(key);
        v.insertElementAt(item, 0);
      }

      for(int i=0; i<aItems.size(); i++){
        if(!v.contains(aItems.get(i))){
          v.addElement(aItems.get(i));
        }
      }
        return v;
    }
    
    /**
     * Looks up textures by using the pack's range
     * @param range - an array of size 2 that defines the starting and the ending of the range
     * @return
     */
    private Vector getTexturesInRange(int[] range) {
        // Walks the inclusive range in id order and skips ids that are not registered.
        Vector v = new Vector();

         for (int p = range[0]; p <= range[1]; p++) {
             if (textures.containsKey(p))
                 v.add(textures.get(p));
        }
        return v;
    }

    private void addTexture(Texture texture) {
        if (!textures.containsKey(texture.getId())) { 
            textures.put(texture.getId() , texture);
        }
    }

    public static void clearTextures() {
        Texture.clearCache();
    }

    /**
     * Only pack 22 creates its textures with the built-in flag set. The first constructor that
     * throws ends the load, so later ids in the range stay unregistered.
     */
    private void loadTextureRange(int start, int end, int packId) {
    	
    	 boolean isbuiltin = (packId == 22);
         while (start <= end) {
        	 
             try {
                Texture texture = new Texture(start, packId, isbuiltin );
                addTexture(texture);
            } catch (Exception e) {
                break;
            }
             start++;
         }
    }
 
    /**
     * Only meaningful for ids 235 to 281, because the index is id minus 235. Returns an empty
     * string if building the path throws.
     */
    public static String getBigTexturePath(int texturesId) {
        String texturePath = "";
        	try {
                String dataDir = FileIOTools.getDataDir(PSApplication.getInstance());
                String dir = FileIOTools.createDirectoryForPack(dataDir,	"bigtextures1");
                texturePath = dir + PackDownloadTask.bigTextures1Files[texturesId - 235];
                return texturePath;
        	} catch (Exception e) {
        		e.printStackTrace();
        		return texturePath;
        	}
    }
    
    
    /**
     * An id that is not in builtInIds leaves imgId at 0, so the URI ends in /drawable/0.
     */
    public static String getResourceUri(int texturesId) {
        int imgId = 0;
        for(int i=0; i<builtInIds.length;i++)
        {
          if(texturesId==builtInIds[i]){
             imgId= builtInDrawables[i];
            break;
          } 
        }
        
    	String imgUri = 	

    	"android.resource://" +
    	PSApplication.getInstance().getPackageName() + "/drawable/" +
    	imgId; 
        return imgUri;
    }

    
    private void addBackgrounds2() {
    	String[] backgrounds = PackDownloadTask.backgrounds2Files;
    	String backgroundPrefix = "/backgrounds2/";
        int i = 447;
    	for (String background : backgrounds) {
    	  String textureDir = backgroundPrefix + background;
    	  Texture texture = new Texture(i++, textureDir, 41);
          addTexture(texture);
    	}
    }
    
    private void loadTextures() {
       // Ids 30 to 40 use the constructor with the extra true flag; the remaining ids up to 40 use
       // the two-argument form with pack 0.
       for(int i=0; i<=40;i++){
    	   if((i>=builtInIds[0]) && (i<=(builtInIds[builtInIds.length - 1]))){
    		   addTexture(new Texture(i, 0, true));  
    	   }
    	   else
    	   {
    	      addTexture(new Texture(i, 0)); 
    	   }
       }
       int[] textureIds = PackManager.textureIds;
        for (int i = 0; i < textureIds.length; i++) {
        	boolean isPurchased = PackManager.getInstance().getPack(textureIds[i]).isPurchased();
        	if(isPurchased)    		
        	loadPack(textureIds[i]);
        }
        
        // load custom
        for (int i = 500; i <= 600; i++) {
            try {
                Bitmap icon = com.ixlevia.picframes.data.Texture.getIconCache().getBitmap(String.valueOf(i));
                if (icon != null) {
                	Texture texture = new Texture(i, 99);
                	texture.setIcon(icon); 
                    texture.setPath(PSApplication.getInstance().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE).getString(String.valueOf(i), null));
                    if (texture.getPath()!= null && new File(texture.getPath()).exists())
                    {
                        addTexture(texture);
                        nextCustomId = i + 1;
                    }
                    else
                    {
                        com.ixlevia.picframes.data.Texture.removeIcon(String.valueOf(i));
                        removeTexture(i);
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                break;
            }
        } 
    }
   
    /**
     * Adds a custom photo as a texture using the path to the file
     * @param pathTexture
     * @return id of the custom texture
     */
    public final int addCustomTexture(String pathTexture) {
        // Slots cycle through 500 to 598, and reaching 599 restarts at 500, replacing whatever
        // texture held that slot. From 598 the call returns 598, and the next call returns 500.
        // The old entry and icon are removed before the path is committed synchronously.
        if (nextCustomId >= 599)
            nextCustomId = 500;
        removeTexture(nextCustomId);
        com.ixlevia.picframes.data.Texture.removeIcon(String.valueOf(nextCustomId));
        SharedPreferences prefs = PSApplication.getInstance().getSharedPreferences("CUSTOM_TEXTURE_PATH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(nextCustomId), pathTexture);
        editor.commit();
        addTexture(new Texture(nextCustomId, pathTexture));
        nextCustomId++;
        return nextCustomId - 1;
    }
    
    /**
     * Zero sizes, as passed by getBitmap, mean no subsampling. Pack files are read from the pack
     * folder under the data directory, and a failure there leaves the result null.
     */
    public final Bitmap loadBitmap(int id, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        String dirName = getDirectoryName(id);
        String fileName = getFileName(id);
        if (dirName != null && fileName != null) {    	
            // Load from separate file
            try {
                String dataDir = FileIOTools.getDataDir(PSApplication.getInstance());
                String dir = FileIOTools.createDirectoryForPack(dataDir, dirName);
                String filePath = dir + fileName;
                BitmapFactory.Options options = BitmapUtils.getFileOptions(filePath, maxWidth, maxHeight);
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Load from resources or from the texture's own file
            Texture texture = getTexture(id);
            if (texture != null) {
            	if(!texture.isFromFile()){
                    // Bundled textures are found by the drawable name tex<id> in the app package.
                    int resId = PSApplication.getInstance().getResources().getIdentifier(String.format("com.ixlevia.photostudiofd:drawable/tex%1$s", Integer.toString(id)), null, null);
                    BitmapFactory.Options options = BitmapUtils.getResourceOptions(resId, maxWidth, maxHeight);
                    bitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), resId, options);
            	}else{
                  BitmapFactory.Options options = BitmapUtils.getFileOptions(texture.getPath(), maxWidth, maxHeight);
                  bitmap = BitmapFactory.decodeFile(texture.getPath(), options);
            	}
            } else {
                // An unregistered id yields a blank 100x100 ARGB_8888 bitmap rather than null.
                bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }
    
    /**
     * Gets all loaded textures except custom ones and backgrounds, sorted by id
     * @param withoutCustom - also skip textures that are marked as used
     * @return
     */
    public final Vector getTextures(boolean withoutCustom) {
       Comparator cmp = new Comparator() {
    	    public int compare(Object p_1, Object p_2) {
    	        int first = ((Texture) p_1).getId();
    	        int second = ((Texture) p_2).getId();
    	        return (first < second) ? -1 : (first == second) ? 0 : 1;
    	      }
    	    };
       	

     Vector v = new Vector();
       Enumeration e = textures.elements();
       
       while (e.hasMoreElements()){
    	   Texture tex = (Texture)e.nextElement();

    	   // Ids of 500 and above, which include the temporary 999, are always skipped, as are
    	   // backgrounds. Used textures are skipped only when withoutCustom is true. The result is
    	   // sorted by ascending id.
    	   if ((withoutCustom && tex.isUsed()))
           	continue;
        // excluding custom textures  
       if(tex.getId() >= 500) continue;
      // excluding backgrounds  
      if(TextureManager.isBackground(tex.getId()))
      continue;    	   
           v.addElement(tex);
           
       }
        
        Collections.sort(v, cmp);
        return v;
    }

    public final void loadPack(int packId) {
    	// Packs 37 and 41 are loaded from their name arrays, counting ids from 437 and 447,
    	// without reading packRanges. Any other pack needs a packRanges entry, or an
    	// AssertionError is thrown.
    	if(packId == 37){
        	String[] backgrounds = PackDownloadTask.backgrounds1Files;
        	String backgroundPrefix = "/backgrounds1_1/";
            int i = 437;
        	for (String background : backgrounds) {
        	  String textureDir = backgroundPrefix + background;
        	  Texture texture = new Texture(i++, textureDir, 37);
                addTexture(texture);
        	}

        	return;
    	}
    	if(packId == 41){
    		addBackgrounds2();
    	}else{
            int[] range = (int[])packRanges.get(packId);
            if (range == null) {
                throw new AssertionError("Please add fonts parameters for pack: " + packId);
            }
            loadTextureRange(range[0], range[1], packId);
    	}
    }

    /**
     * Adds a photo as a texture using the path to the file
     * @param pathTexture
     * @return id of the temporary texture
     */
    public final int addTemporaryTexture(String pathTexture) {
        // Always uses slot 999. The removal is needed because addTexture ignores an id that is
        // already present.
        Texture texture = new Texture(999, pathTexture);
        removeTexture(999);
        addTexture(texture);
        return 999;
    }
    
    public final Bitmap getBitmap(int id) {    	
    	return loadBitmap(id , 0 , 0);
    }
    
    /**
     * Reads only the bounds, from the same three sources as loadBitmap. An unregistered id, or a
     * pack file that throws, returns (0, 0).
     */
    public final Point getTextureSize(int id) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        String dirName = getDirectoryName(id);
        String fileName = getFileName(id);
        Point sz = new Point();
        if (dirName != null && fileName != null) {
            try {
                String dataDir = FileIOTools.getDataDir(PSApplication.getInstance());
                String dir = FileIOTools.createDirectoryForPack(dataDir, dirName);
                String filePath = dir + fileName;
                BitmapFactory.decodeFile(filePath, o);
                sz.x =o.outWidth;
                sz.y =o.outHeight;
            } catch (Exception e) {
            }
        } else {
            Texture texture = getTexture(id);
            if (texture != null) {
            	if(!texture.isFromFile()){
                    int resId = PSApplication.getInstance().getResources().getIdentifier(String.format("com.ixlevia.photostudiofd:drawable/tex%1$s", Integer.toString(id)), null, null);
                    BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), resId, o);
            	}else{
                  BitmapFactory.decodeFile(texture.getPath(), o);
            	}
                sz.x =o.outWidth;
                sz.y =o.outHeight;
            } 
        }
        return sz;
    }

    /**
     * Gets a vector with the loaded textures that are backgrounds, big (built-in ones too), used or custom
     * @return
     */
    public final Vector getSortedTextures() {
        // Keeps a texture if it is a background, big, used or custom (999 included), then orders
        // the result with sortByLastUsed.
        Vector v = new Vector();
        Enumeration e = textures.elements();
        while (e.hasMoreElements()) {
            Texture tex = (Texture) e.nextElement();
        if((!TextureManager.isBackground(tex.getId())) && (!tex.isBig()) && (!tex.isUsed()) && (!TextureManager.isCustomTexture(tex.getId()))
        		)
        continue;
            v.addElement(tex);
        }
        // sort by lastUsed
         return sortByLastUsed(v);
    }

    /**
     * Also drops the cached icon for slot 999.
     */
    public final void removeTemporaryTexture() {
        removeTexture(999);
        Texture.removeIcon(String.valueOf(999));
    }

    public final Texture getTexture(int id) {
        return (Texture)textures.get(id);
    }
    
    private void removeTexture(int id) {
    	if(textures.containsKey(id))
    		textures.remove(id);
    }
    
    /**
     * An unknown pack throws AssertionError. Text cookies tied to ids in the range are removed
     * before the textures.
     */
    public final void unloadPack(int packId) {
        int[] range = (int[])packRanges.get(packId);
        if (range == null) {
            throw new AssertionError("Please add texture parameters for pack: " + packId);
        }
        int start = range[0];
        int end = range[1];
        TextCookieStore.getInstance().removeCookiesInTextureRange(start, end);
        
        while (start<=end) {
        	removeTexture(start);
            start++;
        }
    
    }

    public final int[] getPackRange(int packId) {
        return (int[])packRanges.get(packId);
    }

    /**
     * An unknown pack gives an empty Vector rather than null.
     */
    public final Vector getPackTextures(int packId) {
        int[] range = (int[])packRanges.get(packId);
        return (range == null ? new Vector() : getTexturesInRange(range));
    }


}
