/*
 * Keeps the user's saved text styles as TextCookie objects, both in an in-memory table keyed by id
 * and as a JSON array in text_cookies.txt under the application data directory. The lazily created
 * singleton resolves the directory, then loads the file, rewrites it as valid JSON and fills the
 * table. Removals re-read the file, keep the entries whose ids are not removed, write those back,
 * and drop the same ids from the table. Saving caps the collection by evicting the least recently
 * used cookie. Removals by font or texture range also reset stored editor settings that may point
 * at content no longer available.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.picframes.texture.TextureManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextCookieStore {
	private static TextCookieStore instance = null;
	private final String cookiesFileName = "text_cookies.txt";
	/**
	 * Upper bound on stored cookies; saveCookie evicts one once the table holds more than this.
	 */
	private final int maxCookies = 49;
	private Hashtable cookies = new Hashtable();
	private String dataDir;

	/**
	 * dataDir must be set before load runs, because every file access builds its path from it.
	 */
	private TextCookieStore() {
		try {
			dataDir = FileIOTools.getDataDir(PSApplication.getInstance().getBaseContext());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		load();
	}

	/**
	 * Created lazily on the first call; nothing synchronizes this creation.
	 */
	public static TextCookieStore getInstance() {
		if (instance == null) {
			instance = new TextCookieStore();
		}
		return instance;
	}

	/**
	 * File entries whose id is in the list are left out of the rewritten file and removed from the
	 * table; if the file cannot be read, neither changes.
	 */
	private void removeCookiesByIds(ArrayList idsRemove) {
		JSONArray arr = new JSONArray();
		String jsonString = readJsonFromFile();
		try {
			if (jsonString != null) {
				JSONArray jArr = new JSONArray(jsonString);
				JSONObject jObj;
				for (int i = 0; i < jArr.length(); i++) {
					jObj = jArr.getJSONObject(i);
					long id = jObj.getLong("id");
					int idx = idsRemove.indexOf(id);
					if (idx == -1) {
						arr.put(jObj);
					}
					else {
						removeFromMap(id);
					}
				}
				writeJsonToFile(arr);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void removeFromMap(final long id) {
		cookies.remove(id);
	}

	private HashSet copyToSet() {
		HashSet set = new HashSet();
		Hashtable table = cookies;
		// Only the table's values are copied, in arbitrary order; getCookieList then sorts them.
		for (Iterator it = table.values().iterator(); it.hasNext(); set.add((TextCookie) it.next()));
		return set;
	}

	private void load() {
		JSONArray jArr = null;
		String jsonString = readJsonFromFile();
		try {
			// A missing or unparseable file becomes an empty array, which is written back so later
			// reads find valid JSON.
			jArr = jsonString != null ? new JSONArray(jsonString) : new JSONArray();
		}
		catch (JSONException e) {
			e.printStackTrace();
			jArr = new JSONArray();
		}
		writeJsonToFile(jArr);
		try {
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				TextCookie cookie = new TextCookie();
				cookie.readFromJson(jObj);
				// Entries before a malformed one are kept; the first JSONException stops the
				// loading of all later entries.
				putCookie(cookie);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getFilePath() {
		StringBuilder builder = new StringBuilder();
		builder.append(dataDir);
		builder.append(File.separatorChar);
		builder.append(cookiesFileName);
		return builder.toString();
	}

	/**
	 * Both branches give a fresh Vector of the table's cookies, sorted by last use with the most
	 * recent first.
	 */
	public final Vector getCookieList(boolean historyOnly) {
		Vector list = null;
		if (historyOnly) {
			HashSet set = copyToSet();
			list = new Vector(set);
		}
		else {
			list = getAllCookies();
		}
		Collections.sort(list, new Comparator() {
			@Override
			public final int compare(Object first, Object second) {
				// Returning 1 when first was used earlier places it after second; equal times give
				// 0 and keep their relative order, because Collections.sort is stable.
				int retValue = 0;
				long diffLastUsed = ((TextCookie) first).getLastUsed() - ((TextCookie) second).getLastUsed();
				if (diffLastUsed < 0L) {
					retValue = 1;
				}
				else if (diffLastUsed > 0L) {
					retValue = -1;
				}
				return retValue;
			}
		});
		return list;
	}

	public final void removeCookiesInRange(int minFontId, int maxFontId) {
		ArrayList idsRemove = new ArrayList();
		for (Iterator it = cookies.values().iterator(); it.hasNext();) {
			TextCookie cookie = (TextCookie) it.next();
			int fontId = cookie.getFontTypefaceId();
			if (fontId >= minFontId && fontId <= maxFontId) {
				idsRemove.add(cookie.getId());
			}
		}

		// After removing cookies whose font lies in the inclusive range, a stored editor font id
		// that is not below the current font count is reset to 0; for example, with 10 fonts a
		// saved id of 10 is reset.
		if (idsRemove.size() > 0) {
			removeCookiesByIds(idsRemove);
			int textEditorFontId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT");
			int fontCount = FontManager.getInstance().getFontCount();
			if (textEditorFontId >= fontCount) {
				PSApplication.getInstance().getSettings().putLong("TEXT_EDITOR_FONT", 0L);
			}
		}
	}

	public final void removeCookie(long cookieId) {
		JSONArray arr = new JSONArray();
		String jsonString = readJsonFromFile();
		// When the file cannot be read, only the in-memory entry is removed.
		if (jsonString != null) {
			try {
				JSONArray jArr = new JSONArray(jsonString);
				JSONObject jObj;
				for (int i = 0; i < jArr.length(); i++) {
					jObj = jArr.getJSONObject(i);
					long id = jObj.getLong("id");
					if (id != cookieId) {
						arr.put(jObj);
					}
				}
				writeJsonToFile(arr);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		removeFromMap(cookieId);
	}

	public final void putCookie(TextCookie cookie) {
		// Only this insertion takes the lock on the store; other methods read and change the table
		// without it.
		synchronized (this) {
			cookies.put(cookie.getId(), cookie);
		}
	}

	public final void writeJsonToFile(JSONArray arr) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(getFilePath());
			writer.write(arr.toString());
			writer.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final Vector getAllCookies() {
		Vector list = new Vector();
		Hashtable table = cookies;
		for (Iterator it = table.values().iterator(); it.hasNext(); list.add((TextCookie) it.next()))
			;
		return list;
	}

	public final void removeCookiesInTextureRange(int minTextureId,
			int maxTextureId) {
		ArrayList idsRemove = new ArrayList();
		for (Iterator it = cookies.values().iterator(); it.hasNext();) {
			TextCookie cookie = (TextCookie) it.next();
			int textureId = cookie.getTextureId();
			if (textureId >= minTextureId && textureId <= maxTextureId) {
				idsRemove.add(cookie.getId());
			}
		}
		// Cookies in the inclusive texture range are removed first. Then the text editor substrate
		// texture is reset to -1, and the collage texture to 0, when the pack holding that texture
		// exists but is not installed.
		if (idsRemove.size() > 0) {
			removeCookiesByIds(idsRemove);
			int textEditorSubstrateTextureId = -1;
			if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
				textEditorSubstrateTextureId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
				if (textEditorSubstrateTextureId != -1) {
					String textureDir = TextureManager.getInstance().getDirectoryName(textEditorSubstrateTextureId);
					AddOnPack pack = PackManager.getInstance().getPackByName(textureDir);
					if (pack != null && !pack.isInstalled()) {
						PSApplication.getInstance().getSettings().putLong("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", -1L);
					}
				}
			}
			int collagePicframesTextureId = PSApplication.getInstance().getSettings().getInt("COLLAGE_PICFRAMES_TEXTURE_ID");
			String textureDir = TextureManager.getInstance().getDirectoryName(collagePicframesTextureId);
			AddOnPack pack = PackManager.getInstance().getPackByName(textureDir);
			if (pack != null && !pack.isInstalled()) {
				PSApplication.getInstance().getSettings().putLong("COLLAGE_PICFRAMES_TEXTURE_ID", 0L);
			}
		}
	}

	public final void saveCookie(TextCookie cookie) {
		cookie.updateLastUsed();
		// The last-used time doubles as the id, so a cookie saved again gets a new id.
		cookie.setId(cookie.getLastUsed());
		cookie.save();
		// The list is sorted newest first, so its last element is the least recently used cookie,
		// which is removed from both the file and the table.
		if (cookies.size() > maxCookies) {
			Vector allCookies = getCookieList(false);
			TextCookie firstCookie = (TextCookie) allCookies.lastElement();
			long cookieId = firstCookie.getId();
			removeCookie(cookieId);
		}
	}

	/**
	 * Returns null when the file cannot be opened or read.
	 */
	public final String readJsonFromFile() {
		String jsonString = null;
		String path = getFilePath();
		try {
			InputStream is = new FileInputStream(path);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			jsonString = new String(buffer, "UTF-8");
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return jsonString;
	}

	public final int getCount() {
		return cookies.size();
	}
}
