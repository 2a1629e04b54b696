/*
 * Runs each download request on the IntentService worker in arrival order, passing
 * Downloader.fetch the request's Accept header and unacceptable MIME types. It broadcasts
 * DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying all the request's
 * extras. Cancels take a shortcut: onStartCommand marks the URI at once in cancelledUris, which
 * the progress callback checks after each buffer.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, one request at a time; a CANCEL of the same URI stops it
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.prinovan.manathiluruthivendum.FileDownloader.action.CANCEL";

	/**
	 * A concurrent set, because it is written on the main thread in onStartCommand and read on the
	 * worker thread. It takes no null, so a CANCEL needs FROM_URI.
	 */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must reach the download that runs, not wait behind it
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI"));
		}
		// The cancel is still queued, so handling it later clears the mark.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction())) {
			// The downloads queued before it are done: forget the cancel
			cancelledUris.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH");
		broadcast(intent, "DOWNLOADING");
		try {
			boolean done = Downloader.fetch(fromUri, new File(toPath),
					intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("com.prinovan.manathiluruthivendum.extra.UNACCEPTABLE_MIME_TYPES"),
					new Downloader.Progress() {
						// Starts at -1 so the first progress call is always broadcast.
						private long lastPercent = -1;

						@Override
						public boolean onProgress(long bytes, long total) {
							// With a known length, 8192 of 200000 bytes gives 4 and 16384 gives 8.
							// With a length of -1 or 0 this is the byte count itself, so every
							// buffer is broadcast.
							long percent = total > 0 ? bytes * 100 / total : bytes;
							if (percent != lastPercent) {
								lastPercent = percent;
								broadcast(new Intent(intent).putExtra("com.prinovan.manathiluruthivendum.extra.PROGRESS_BYTES", bytes)
										.putExtra("com.prinovan.manathiluruthivendum.extra.TOTAL_BYTES", total), "PROGRESS");
							}
							// A cancel stops the download after the next buffer; fetch then
							// deletes the partial file and returns false.
							return !cancelledUris.contains(fromUri);
						}
					});
			// done is false only when the progress callback stopped the download.
			broadcast(intent, done ? "DOWNLOADED" : "CANCELLED");
		} catch (IOException e) {
			// String.valueOf turns a null message into "null".
			broadcast(new Intent(intent).putExtra("com.prinovan.manathiluruthivendum.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())),
					"ERROR");
		}
	}

	// Broadcasts what became of the request, with all its extras
	private void broadcast(Intent request, String event) {
		Intent intent = new Intent("com.prinovan.manathiluruthivendum.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		localBroadcastManager.sendBroadcast(intent);
	}
}
