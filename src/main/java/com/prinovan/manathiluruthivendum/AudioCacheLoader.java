/*
 * Loads one cache file on the IntentService worker thread and hands the map to AudioCacheService
 * under its filename. It then broadcasts the outcome locally as LOADED, FILE_NOT_FOUND or ERROR.
 * The broadcast echoes FILENAME and the request's MERGE_AND_DELETE flag, which is false if the
 * request lacks it.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// Reads a cache file of the app's files folder into the service's cache maps
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
				StandardCharsets.UTF_8))) {
			// Only the first line is read. An empty file gives the text "null", which is not a
			// JSON array, so it fails with JSONException.
			return AudioCacheMap.read(String.valueOf(reader.readLine()), AudioCacheService.getDefaultCacheSize());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
		String event;
		try {
			// putCache is not reached when load throws, so a failed load hands nothing to the
			// service.
			AudioCacheService.putCache(filename, load(this, filename));
			event = "LOADED";
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			event = "ERROR";
		}
		Intent result = new Intent("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		result.putExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
