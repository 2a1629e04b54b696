/*
 * Saves a cache map as one line of JSON in the app's private files folder, as an IntentService
 * that runs in the foreground from creation. onHandleIntent takes the map AudioCacheService holds
 * for FILENAME and broadcasts SAVED. It broadcasts ERROR when there is no such map or the write
 * fails. startForeground and save are static, so AudioCacheUpdater reuses them.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Writes the service's cache map of FILENAME to that file; started as a foreground service
public class AudioCacheSaver extends IntentService {
	// Apart from the download notification, which the saver must not take away when it stops
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void startForeground(Service service) {
		// Uses notification id 1 on channel audio_cache, so every service calling this shares that
		// one notification.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		// MODE_PRIVATE replaces any earlier contents rather than appending.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			out.write(map.write().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// The event stays ERROR unless the write completes; a missing map skips the write
		// entirely.
		String event = "ERROR";
		try {
			if (map != null) {
				save(this, filename, map);
				event = "SAVED";
			}
		} catch (IOException | JSONException e) {
			// Failures are only logged here; receivers learn of them through the ERROR broadcast.
			Log.w("AudioCacheSaver", "Unable to save " + filename, e);
		}
		Intent result = new Intent("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
