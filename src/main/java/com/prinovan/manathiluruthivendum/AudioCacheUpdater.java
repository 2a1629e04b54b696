/*
 * Marks one URI as downloaded in a given cache file and writes the file back, running in the
 * foreground with the saver's notification. The map comes from AudioCacheService if it holds that
 * file, else from disk. If the file does not exist yet, it starts empty. The outcome goes out as a
 * local SAVED or ERROR broadcast.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file that is not the service's current one
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.prinovan.manathiluruthivendum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Any other action returns without a broadcast.
			return;
		}
		String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.KEY");
		String event = "SAVED";
		try {
			// A map the service holds is changed in place, so any status listener set on it is
			// told of the DOWNLOADED state.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map of the default size, which save then
					// creates.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.PATH"));
			map.setFlag(key, true);
			// Path, flag and state are set together; the flag is what lets read restore DOWNLOADED
			// later.
			map.setState(key, CacheItem.ItemState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		} catch (IOException | JSONException e) {
			// A corrupt file or a failed write ends here, and nothing is saved.
			event = "ERROR";
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras
		Intent result = new Intent("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
