/*
 * Keeps per-uri cache records in insertion order and bounds their count by size. Every new key
 * goes through put, which trims the oldest cached record (deleting its file and telling
 * deleteListener) once the count passes size. Setters and readers are synchronized on the map.
 * File names resolve against one static directory shared by all maps, so setDirectory must run
 * before paths are built. read and write move the records to and from a JSON array in the app's
 * private files, keeping their order.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.net.Uri;

import com.galvolix.thechainsmokerssongs2019.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, one per uri (the key), oldest first. The files live in the
 * one cache directory AudioCacheService gives.
 */
public class AudioCacheMap {
	/**
	 * With size 0, any record put into EMPTY is trimmed again at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told when the map deletes the file of a record it drops.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String filePath, boolean success);
	}

	/**
	 * Static, so setDirectory changes the directory of every map at once.
	 */
	private static String directory = "";

	/**
	 * Called by setStatus inside the map's lock, on the thread that set the status.
	 */
	public AudioCacheContract.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int size;
	/**
	 * Insertion order is the age order that trim relies on; setting an existing key again does not
	 * move it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	static void setDirectory(String directory) {
		AudioCacheMap.directory = directory;
	}

	/**
	 * The key's record, added when missing. Past size records the oldest cached record (else the
	 * oldest record) is dropped, and its file deleted.
	 */
	private CacheItem put(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		// Example with size 2 and records a (not kept) then b (kept), when c is added: the loop
		// drops b, the oldest kept record, and deletes its file. With no kept record it drops a
		// and deletes nothing.
		while (items.size() > size) {
			String key = items.keySet().iterator().next();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (entry.getValue().keep) {
					key = entry.getKey();
					break;
				}
			}
			CacheItem item = items.remove(key);
			String filePath = getPath(item);
			// A file is deleted only for a kept record that has a file name.
			if (item.keep && filePath.length() > 0) {
				boolean success = new File(filePath).delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(key, filePath, success);
				}
			}
		}
	}

	private static String getPath(CacheItem item) {
		// An empty file name gives an empty path rather than the directory itself.
		return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
	}

	public synchronized void setStatus(String key, CacheState status) {
		put(key).state = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		put(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheState status) {
		put(key).progress = progress;
		// Progress is written before setStatus, so a status listener reading the item sees the new
		// progress.
		setStatus(key, status);
	}

	public synchronized void setCached(String key, boolean cached) {
		// trim deletes files only for records marked this way.
		put(key).keep = cached;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.keep;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives the shared empty item and does not add a record, so callers need no
		// null check.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setFileName(String key, String fileName) {
		put(key).fileName = fileName;
	}

	/**
	 * The uri's last path segment, numbered when a record or a file in the directory has that name
	 * already: "song.mp3", "song-1.mp3", ...
	 */
	public synchronized String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than word characters, dots and hyphens become underscores, so "my
		// song.mp3" gives "my_song.mp3"; a uri with no path gives "audio".
		name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot, such as ".mp3", whole as the base,
		// with no extension.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String fileName = name;
		// Counts up from 1 until no record and no file in the directory uses the name: song.mp3
		// taken gives song-1.mp3, and if that is taken too, song-2.mp3.
		for (int i = 1; isUsed(fileName); i++) {
			fileName = base + "-" + i + extension;
		}
		return fileName;
	}

	private boolean isUsed(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		// Checks the disk as well, so files belonging to other maps that share the directory are
		// not reused.
		return new File(directory, fileName).exists();
	}

	/**
	 * The key's file in the cache directory, or "" when the key has no file name.
	 */
	public synchronized String getPath(String key) {
		return getPath(getItem(key));
	}

	/**
	 * The key whose file is at the path, or "" when none.
	 */
	public synchronized String getKey(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			String filePath = getPath(entry.getValue());
			// Records without a file name never match, not even an empty path.
			if (filePath.length() > 0 && filePath.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The other map's records come into this one, replacing this map's records of the same keys.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Locks this map and then the other. The other map's CacheItem objects are shared, not
		// copied, so later changes made through either map show in both.
		synchronized (other) {
			items.putAll(other.items);
		}
		// Trimming after the merge can drop records and delete their files when the combined count
		// passes this map's size.
		trim();
	}

	/**
	 * Reads the records from the app's file of that name (a JSON array, oldest first).
	 * Throws FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap read(Context context, String name, int size) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
		try {
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0; ) {
				text.append(buffer, 0, n);
			}
		}
		finally {
			reader.close();
		}
		JSONArray array = new JSONArray(text.toString());
		AudioCacheMap map = new AudioCacheMap(size, null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject record = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.keep = record.optBoolean("keep");
			// A missing state gives NONE; an unknown name makes valueOf throw
			// IllegalArgumentException, which fails the whole read.
			item.state = CacheState.valueOf(record.optString("state", CacheState.NONE.name()));
			item.fileName = record.optString("fileName");
			item.progress = record.optInt("progress");
			// Records are put directly without trim, so a file holding more than size records
			// keeps them all until the next new key.
			map.items.put(record.getString("key"), item);
		}
		return map;
	}

	/**
	 * Writes the records to the app's file of that name.
	 */
	public synchronized void write(Context context, String name) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject()
				.put("key", entry.getKey())
				.put("keep", item.keep)
				.put("state", item.state.name())
				.put("fileName", item.fileName)
				.put("progress", item.progress));
		}
		// The JSON is built before the file is opened, so a JSONException leaves the old file
		// untouched; MODE_PRIVATE replaces its contents.
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}
}
