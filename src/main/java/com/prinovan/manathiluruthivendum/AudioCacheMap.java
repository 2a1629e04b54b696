/*
 * Keeps cache items by URI in insertion order. A setter creates an item the first time it names a
 * URI, and once there are more items than size the earliest-added one is evicted. Getters never
 * create: an unknown URI reads as a blank item. The map goes to and from a one-line JSON array
 * through write and read, which the loader, saver and updater services use. Changes of state or
 * progress are reported to cacheStatusListener, and deleting an evicted item's file is reported to
 * deleteListener on the main thread.
 */
package com.prinovan.manathiluruthivendum;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

// The cached audio files by URI, at most "size" of them: past it the eldest item and its file go
public class AudioCacheMap {
	/**
	 * With size 0, any item a setter adds is evicted at once, so this map keeps nothing.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener {
		void onDelete(String fileName, String path, boolean result);
	}

	DeleteListener deleteListener;
	AudioCacheListener.StatusListener cacheStatusListener;

	private final int size;
	/**
	 * Insertion order, not access order, so the eldest is the first URI added; reads do not
	 * refresh an item.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	// The item of this URI, added if it is new
	private synchronized CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
			// Checked after the put, so with size 3 the fourth new URI removes the first one
			// added, which is the iterator's first value.
			if (items.size() > size) {
				Iterator<CacheItem> eldest = items.values().iterator();
				// The delete runs on its own thread; the entry leaves the map at once without
				// waiting for it.
				dropFile(eldest.next());
				eldest.remove();
			}
		}
		return item;
	}

	private void dropFile(final CacheItem item) {
		// Items with no path, or whose file no longer exists, are dropped without a delete or a
		// deleteListener call.
		if (item.path.length() > 0 && new File(item.path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

				@Override
				public void onResult(boolean result) {
					if (deleteListener != null) {
						// The item's URI goes in as fileName; result is false when the file could
						// not be deleted.
						deleteListener.onDelete(item.uri, item.path, result);
					}
				}
			}).execute(item.path);
		}
	}

	private void notifyStatus(String uri, CacheItem.ItemState state) {
		if (cacheStatusListener != null) {
			cacheStatusListener.onStatusChanged(uri, state);
		}
	}

	// Takes in the other map's items that this one lacks
	void mergeFrom(AudioCacheMap other) {
		// Iterates a copy of the other map's items so that map is not held locked. Adding here can
		// evict this map's eldest items past size.
		for (CacheItem item : other.snapshot()) {
			if (!hasItem(item.uri)) {
				CacheItem copy = item(item.uri);
				copy.name = item.name;
				copy.path = item.path;
				copy.state = item.state;
				copy.progress = item.progress;
				copy.flag = item.flag;
			}
		}
	}

	private synchronized CacheItem[] snapshot() {
		return items.values().toArray(new CacheItem[0]);
	}

	synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI reads as a fresh blank item: empty name and path, READY, not stored.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.ItemState getState(String uri) {
		return getCacheItem(uri).state;
	}

	void setState(String uri, CacheItem.ItemState state) {
		item(uri).state = state;
		notifyStatus(uri, state);
	}

	void setProgress(String uri, int progress) {
		CacheItem item = item(uri);
		item.progress = progress;
		// Reports the unchanged current state, so listeners see a progress change as a status call
		// with the same state.
		notifyStatus(uri, item.state);
	}

	void setProgressState(String uri, int progress, CacheItem.ItemState state) {
		// Progress is set first so the single notification from setState already sees it.
		item(uri).progress = progress;
		setState(uri, state);
	}

	void setFlag(String uri, boolean flag) {
		item(uri).flag = flag;
	}

	boolean isStored(String uri) {
		return getCacheItem(uri).flag;
	}

	String getPath(String uri) {
		return getCacheItem(uri).path;
	}

	void setPath(String uri, String path) {
		CacheItem item = item(uri);
		item.path = path;
		item.name = new File(path).getName();
	}

	String getName(String uri) {
		return getCacheItem(uri).name;
	}

	// The file that a download of this URI goes to
	String createPath(String uri) {
		// Example: a URI ending in song.mp3 maps to the hex of uri.hashCode(), then "_song.mp3",
		// in the music folder's subfolder. The hash prefix keeps same-named files of different
		// URIs apart, and a URI with no last segment gets the name "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getAbsolutePath();
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Manathiluruthivendum")
				.getAbsolutePath();
	}

	// The items as the cache file keeps them
	String write() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : snapshot()) {
			// Only uri, path and flag are stored; read rebuilds the name from the path and resets
			// progress and state.
			array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("flag", item.flag));
		}
		return array.toString();
	}

	static AudioCacheMap read(String text, int size) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(size, null);
		JSONArray array = new JSONArray(text);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			String uri = object.getString("uri");
			map.setPath(uri, object.getString("path"));
			map.setFlag(uri, object.getBoolean("flag"));
			// State comes from flag alone: stored items read as DOWNLOADED, others as READY. A new
			// map has no status listener, so nothing is notified. An array longer than size evicts
			// earlier entries and deletes their files if they exist.
			map.item(uri).state = map.isStored(uri) ? CacheItem.ItemState.DOWNLOADED : CacheItem.ItemState.READY;
		}
		return map;
	}
}
