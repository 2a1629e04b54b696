/*
 * Keeps the active audio cache map in memory as a bound and started Android service, and
 * coordinates separate loader, saver, updater and downloader services through local broadcasts.
 * Callers pick a cache file with setCurrentFile or requestLoad, then download, cancel or delete
 * items by URI. Each status change reported by the map stamps lastModifiedTime and is rebroadcast
 * as STATUS_CHANGE. Four inner receivers registered in onCreate handle results from those
 * services: they swap or merge cache maps, clear the loadingFilename and savingFilename guards,
 * and start a queued load once a save ends. They also count foreground downloads, so the service
 * saves and leaves foreground mode when that count reaches zero. Maps pass between services
 * through the static cacheMaps table, keyed by cache file name.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Name of the cache file that currentCache belongs to; it is empty until a cache is selected,
	 * and broadcast extras are compared against it to decide whether an event concerns the active
	 * cache.
	 */
	private String currentFilename = "";

	/**
	 * Cache file whose load waits for a running save; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR, and it is cleared whenever its load starts or finishes.
	 */
	private String queuedFilename = "";

	/**
	 * Set by startLoader to the file being loaded; it blocks a second concurrent start for the
	 * same name and filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts so only
	 * that load is reported.
	 */
	private String loadingFilename;

	/**
	 * Turns the map's deletion results into DELETED or ERROR broadcasts; it is reattached to
	 * whichever map becomes current, so deletions in the active cache keep reporting here.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDelete(String fileName, String path, boolean result) {
			if (result) {
				broadcastDeleted(fileName, path);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction with the default size so the field is non-null before onCreate runs;
	 * onCreate replaces it only when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * File a saver was started for; startSaver drops further requests for this name until the
	 * saver receiver clears it.
	 */
	private String savingFilename;

	/**
	 * There are unsaved changes exactly when lastModifiedTime is later than lastSavedTime; status
	 * changes and loads bump lastModifiedTime, and a matching SAVED broadcast bumps lastSavedTime.
	 */
	private long lastSavedTime;
	private long lastModifiedTime;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs of downloads this service started or saw begin; the set is replaced by null when it
	 * empties, so the null check in isPendingDownload also serves as the empty test.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of showForegroundNotification calls not yet matched by a finished, cancelled or
	 * failed tracked download; at zero the service saves and calls stopForeground.
	 */
	private int foregroundCount;

	/**
	 * Optional external listener that receives every status change after it has been broadcast.
	 */
	private AudioCacheListener.StatusListener statusListener;

	/**
	 * Attached to every map that becomes current; any item status change counts as a modification,
	 * so the next saveIfModified writes it.
	 */
	private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {

		@Override
		public void onStatusChanged(String filename, CacheItem.ItemState state) {
			lastModifiedTime = System.currentTimeMillis();
			// Broadcast status change
			broadcastStatusChange(filename, state);
			// Pass status changes to the listener also
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, state);
			}
		}
	};

	/**
	 * Each call increments the counter and reposts under the same notification id, so concurrent
	 * downloads share one foreground notification while the counter tracks how many are running.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Handles loader results. LOADED with MERGE_AND_DELETE (sent by requestLoad) folds another
	 * cache file into the active map and deletes that file. A plain LOADED for the current file
	 * switches to the loaded map. CANCELLED, FILE_NOT_FOUND and ERROR are reported only when they
	 * match loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				// A result without a file name cannot be matched to any cache and is ignored.
				if (filename == null || filename.length() <= 0) {
					return;
				}
				boolean deleteFile = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE", false);
				if (deleteFile) {
					boolean merged = false;
					// Example: requestLoad("old") while "new" is current. The map for "old"
					// receives the current entries, becomes currentCache and is stored under
					// "new". Then the "old" file is deleted, marked not found, and its cacheMaps
					// entry is removed.
					if (filename.length() > 0 && !filename.equals(currentFilename)) {
						AudioCacheMap map = getCache(filename);
						if (map != null) {
							if (map != null) {
								// Reattaching this service's listeners makes deletes and status
								// changes of the adopted map broadcast from here.
								map.deleteListener = deleteListener;
								map.cacheStatusListener = cacheStatusListener;
								if (map != currentCache) {
									if (currentCache != null) {
										// The current map's entries are merged into the loaded one
										// before it replaces currentCache, so items tracked in
										// this session are kept.
										map.mergeFrom(currentCache);
									}
								}
								currentCache = map;
								// Stored under currentFilename rather than filename, so a later
								// save of the active file writes the merged map.
								AudioCacheService.putCache(currentFilename, currentCache);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								// Delete the file asynchronously
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

									@Override
									public void onResult(boolean result) {
										// Do nothing...
									}
								});
								task.execute(path);
							}
							// Flag "file not found" and remove map from cache
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							merged = true;
						}
					}
					// Only a completed merge counts as a modification, which makes the merged
					// content eligible for the next saveIfModified.
					if (merged) {
						lastModifiedTime = System.currentTimeMillis();
						// Broadcast that the file was loaded
						broadcastLoaded(filename);
					}
				} else {
					// A plain LOADED for any file other than the current one is ignored, because
					// the service has since switched to another file.
					if (filename.equals(currentFilename)) {
						// Switch to the loaded cache, merging the current one
						selectCache(filename, true);
						// Check if this is the queued load
						if (filename.equals(queuedFilename)) {
							// Un-queue it
							queuedFilename = "";
						}
						lastModifiedTime = System.currentTimeMillis();
						// Broadcast that the file was loaded
						broadcastLoaded(filename);
						// Clear loading filename
						loadingFilename = "";
					}
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				// Only cancellation of the load this service started is rebroadcast.
				if (filename != null && filename.equals(loadingFilename)) {
					// Broadcast
					broadcastCancelled(filename);
					// Clear filename
					loadingFilename = "";
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE", false);
				// For a merge load, the missing file is remembered as not found so requestLoad
				// skips it later; no error is broadcast in that case.
				if (deleteFile) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					// Broadcast
					broadcastError();
					// Clear filename
					loadingFilename = "";
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				boolean deleteFile = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently; only the tracked regular load
				// reports one.
				if (!deleteFile && filename != null && filename.equals(loadingFilename)) {
					// Broadcast
					broadcastError();
					// Clear filename
					loadingFilename = "";
				}
			}
		}

	}

	/**
	 * Handles saver results for the file in savingFilename. Each outcome is rebroadcast, clears
	 * the guard so another save can start, and then starts the queued load, if any. Only SAVED
	 * stamps lastSavedTime, so after a cancelled or failed save the changes still count as
	 * unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				// Results for a file other than savingFilename are ignored, because only one save
				// at a time is tracked.
				if (filename != null && filename.equals(savingFilename)) {
					// After this stamp, hasUnsavedChanges stays false until the next status change
					// or load.
					lastSavedTime = System.currentTimeMillis();
					// Broadcast
					broadcastSaved(filename);
					// Clear filename
					savingFilename = "";
					// Check if something is queued
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// Start loading the queued cache
						startLoader(queuedFilename);
						// Clear the queued filename
						queuedFilename = "";
					}
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast
					broadcastCancelled(filename);
					// Clear filename
					savingFilename = "";
					// Check if something is queued
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// Start loading the queued cache
						startLoader(queuedFilename);
						// Clear the queued filename
						queuedFilename = "";
					}
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Broadcast
					broadcastError();
					// Clear filename
					savingFilename = "";
					// Check if something is queued
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// Start loading the queued cache
						startLoader(queuedFilename);
						// Clear the queued filename
						queuedFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Handles results from the updater service, which FileDownloaderReceiver starts to record a
	 * download in an inactive cache file. Each event names the downloaded URI in the KEY extra,
	 * and each tracked key releases one foreground slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.PATH");
					// Check if autoplay is requested
					boolean autoplay = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY", false);
					// When autoplay was requested, the PendingIntent carried in the extras is
					// fired before the bookkeeping below; a cancelled intent is skipped.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// A cancelled autoplay intent is ignored
							}
						}
					}
					// A tracked key is removed from pendingDownloads and releases one foreground
					// slot; an untracked key still gets the DOWNLOADED broadcast but leaves the
					// counter unchanged.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast
						broadcastDownloaded(key, path);
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						// saveIfModified runs before stopForeground, so the saver starts while the
						// service is still in foreground mode.
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					} else {
						// Broadcast
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases the tracked key and its foreground slot;
				// nothing is broadcast.
				String key = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.KEY");
				if (key != null && key.length() > 0) {
					// Check if we kept track of this pending download
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					}
				}
			} else if ("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update is handled like a cancelled one: the tracked key and its slot
				// are released and nothing is broadcast.
				String key = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.KEY");
				if (key != null && key.length() > 0) {
					// Check if we kept track of this pending download
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					}
				}
			}

		}

	}

	/**
	 * Handles downloader events. An event is applied to currentCache when its AUDIO_CACHE_FILENAME
	 * names the active file, or when the URI is already in the current map. DOWNLOADING adds the
	 * URI to the pending set; DOWNLOADED, CANCELLED and ERROR remove it and release a foreground
	 * slot. PROGRESS only updates the notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check the cache filename, if any
			// Check if this is targeted for an inactive file
			String audioCacheFilename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME makes activeCache false, so such events are applied
			// only if hasItem finds the URI.
			boolean activeCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
			if ("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// If we aren't active, check the cache
				if (activeCache || currentCache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH");
					// Set state to downloading
					currentCache.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
					// Add to our pending downloads
					addPendingDownload(fromUri);
					// Broadcast
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// If we aren't active, check the cache
				if (activeCache || currentCache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH");
					// Set flag
					currentCache.setFlag(fromUri, true);
					// Set state to downloaded
					currentCache.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
					// Check if autoplay is requested
					boolean autoplay = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// A cancelled autoplay intent is ignored
							}
						}
					}
					// Check if we kept track of this pending download
					boolean foreground = (activeCache || isPendingDownload(fromUri));
					// The URI leaves the pending set whether or not it counted toward the
					// foreground total.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Broadcast
					broadcastDownloaded(fromUri, toPath);
					// Take this "off the books"
					if (foreground) {
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					}
				}
				// If we are not the active cache, start the updater service
				// to record the download in the inactive cache file
				if (!activeCache) {
					String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME");
					String fromURI = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
					String toPath = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH");
					if (filename != null && filename.length() > 0 && fromURI != null && fromURI.length() > 0 && toPath != null
							&& toPath.length() > 0) {
						// All original extras are copied first, including AUTOPLAY and
						// AUTOPLAY_INTENT; the file name, KEY (the source URI) and PATH (the
						// target path) are then set under the updater's names.
						Intent updaterIntent = new Intent("com.prinovan.manathiluruthivendum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this
								.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.prinovan.manathiluruthivendum.extra.KEY", fromURI);
						updaterIntent.putExtra("com.prinovan.manathiluruthivendum.extra.PATH", toPath);
						// ContextCompat calls startForegroundService on Android 8.0 and later, and
						// startService on earlier versions.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			if ("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// If we aren't active, check the cache
				if (activeCache || currentCache.hasItem(fromUri)) {
					// Both byte counts default to 0 when the extra is missing.
					long amount = intent.getLongExtra("com.prinovan.manathiluruthivendum.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.prinovan.manathiluruthivendum.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH");
					// The text is the last path segment, for example "/data/audio/track.mp3" has
					// its last '/' at index 11 and yields "track.mp3"; a backslash is tried only
					// when there is no '/', and a missing path shows empty text.
					String name = toPath;
					if (name == null) {
						name = "";
					}
					if (name != null) {
						int separatorIndex = name.lastIndexOf('/');
						if (separatorIndex < 0) {
							separatorIndex = name.lastIndexOf('\\');
						}
						if (separatorIndex >= 0 && separatorIndex < name.length()) {
							name = name.substring(separatorIndex + 1);
						}
					}
					// Update the notification
					NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
					// The long byte counts are cast to int for setProgress, so sizes past
					// 2147483647 bytes do not fit.
					Notification notification = notificationBuilder.setContentText(name).setProgress((int) total, (int) amount, false)
							.build();
					// Uses the same id as the foreground notification, so the progress replaces
					// that notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Cancellation marks the item CANCELLED and releases its slot, with the same
			// foreground rule as DOWNLOADED.
			if ("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// If we aren't active, check the cache
				if (activeCache || currentCache.hasItem(fromUri)) {
					// Set state to cancelled
					currentCache.setState(fromUri, CacheItem.ItemState.CANCELLED);
					// Check if we kept track of this pending download
					boolean foreground = (activeCache || isPendingDownload(fromUri));
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Take this "off the books"
					if (foreground) {
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					}
				}
			}
			if ("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// If we aren't active, check the cache
				if (activeCache || currentCache.hasItem(fromUri)) {
					// Set state to error
					currentCache.setState(fromUri, CacheItem.ItemState.ERROR);
					// Without a message, broadcastError sends an ERROR with an empty FILE extra
					// instead.
					String message = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.ERROR_MESSAGE");
					// Broadcast; a message is sent in the file extra
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.prinovan.manathiluruthivendum.extra.FILE", message);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					// Check if we kept track of this pending download
					boolean foreground = (activeCache || isPendingDownload(fromUri));
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Take this "off the books"
					if (foreground) {
						// Decrement the number of running "foreground" tasks
						foregroundCount--;
						if (foregroundCount <= 0) {
							// Reset it (just in case)
							foregroundCount = 0;
							// Save, if necessary
							saveIfModified();
							// Stop foreground mode
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Static table shared by all instances and read by the other cache services; it is created
	 * lazily by putCache, and a ConcurrentHashMap allows concurrent access but rejects null keys
	 * and values.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty or null names are ignored, and a null cache removes the entry, which keeps null values
	 * out of the ConcurrentHashMap.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name or before any putCache has created the table.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return null;
		}
		if (cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Stores notfound_<filename> in the private "AudioCacheService" preferences, the same key
	 * requestLoad reads; apply writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Publishes the map in cacheMaps under filename and passes only the name to AudioCacheSaver,
	 * so the saver must find the map there. A second request for the file already being saved is
	 * dropped until the saver reports back.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, map);
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes the map held for filename current and records the name. If no map is held, a new empty
	 * map becomes current at once and a load is started; the LOADED result later merges this
	 * interim map into the loaded one.
	 */
	private void selectCache(String filename, boolean merge) {
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.cacheStatusListener = cacheStatusListener;
			putCache(filename, currentCache);
			startLoader(filename);
		} else {
			map.deleteListener = deleteListener;
			map.cacheStatusListener = cacheStatusListener;
			// Merging is skipped when it was not asked for, and when the held map is already
			// current, which would merge a map into itself.
			if (merge && currentCache != null && map != currentCache) {
				map.mergeFrom(currentCache);
			}
			currentCache = map;
		}
		currentFilename = filename;
	}

	/**
	 * Starts a save of the current file only when status changes have arrived since the last
	 * successful save.
	 */
	private void saveIfModified() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder wrapping this instance, which gives them access to the
		// public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.setContext(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android 8.0 and later; the id "audio_cache" must
		// match the one used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(mChannel);
		}
		// The shared EMPTY map is replaced, so listeners are never attached to that shared
		// instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.cacheStatusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.prinovan.manathiluruthivendum.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Guards are reset when a receiver is registered, so leftover state cannot block
				// the first save or load.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.prinovan.manathiluruthivendum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result updates state during teardown. A last save is
	 * then started if needed. Finally the listeners are detached, because the map may stay
	 * referenced in cacheMaps and must stop calling back into this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfModified();
		if (currentCache != null) {
			currentCache.cacheStatusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; START and SET_ITEM only ensure the service is running.
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		String action = intent.getAction();
		if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.START")) {

		} else if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
			// A missing FILENAME falls back to the current file name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED false, a save is forced; with it true, the save runs only when
			// hasUnsavedChanges is true.
			boolean proceed = (onlyIfChanged == false || hasUnsavedChanges() == true);
			if (proceed) {
				// Force a save
				saveCache(filename);
			}
		} else if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.prinovan.manathiluruthivendum.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Example: modified at 5000 and saved at 4000 gives true; a SAVED at 6000 makes it false. Both
	 * start at 0, so a new service reports no changes.
	 */
	private boolean hasUnsavedChanges() {
		return (lastModifiedTime > lastSavedTime);
	}

	/**
	 * filename must be non-null. The same name returns at once. A switch from a named file stores
	 * the old map, starts its save, and then selects the new file without merging. The first
	 * selection, with currentFilename empty, merges whatever was collected so far into the new
	 * file's map.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename) == true) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					putCache(currentFilename, currentCache);
					saveCache(currentFilename);
				} else {
					selectCache(filename, true);
					return;
				}
			}
			selectCache(filename, false);
		}
	}

	/**
	 * Built once and reused, so later calls only change the text and progress; the title, icon and
	 * ongoing flag set here remain.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Files marked not found and the current file are skipped. The load is started with
	 * MERGE_AND_DELETE, so its LOADED result takes the merge branch of the loader receiver.
	 * loadingFilename is not set, so these loads bypass the guard in startLoader.
	 */
	public final void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (notFound == false) {
				if (filename.equals(currentFilename) == false) {
					// Load the cache...
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
					intent.putExtra("com.prinovan.manathiluruthivendum.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Starts a plain load whose LOADED result switches to the loaded map; a second request for the
	 * name already loading is ignored.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Avoid reloading the same cache twice concurrently
		if (filename.equals(loadingFilename)) {
			return;
		}
		// Start a loader
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// The queued load is now running
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Returns an empty string only when the service is destroyed and currentCache is null.
	 */
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * The state travels as its enum constant name under STATUS, and the item under FILE.
	 */
	private void broadcastStatusChange(String filename, CacheItem.ItemState status) {
		// Broadcast status change
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.STATUS", status.name());
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message under ERROR_MESSAGE, unlike the downloader error path, which puts its
	 * message in FILE.
	 */
	final void broadcastErrorMessage(String filename, String errorMessage) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no specific file or message applies.
	 */
	final void broadcastError() {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Announces that a cache file has been loaded or merged into the active map.
	 */
	final void broadcastLoaded(String filename) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Set the state and % of the item by key
	public final void setItemProgressState(String uri, int progress, CacheItem.ItemState state) {
		if (currentCache != null) {
			currentCache.setProgressState(uri, progress, state);
		}
	}

	// Set the state of the item by key
	public final void setItemState(String key, CacheItem.ItemState state) {
		if (currentCache != null) {
			currentCache.setState(key, state);
		}
	}

	// Set the % progress of the item by key
	public final void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	// Set the flag of the item by key
	public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(key, flag);
		}
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a download was started. It
	 * returns false for a null cache or an empty URI, or when no network is available. Each
	 * started download takes one foreground slot, which the receivers release when it ends.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Check if we are already "in the books"
		if (isPendingDownload(uri)) {
			return true;
		}
		if (currentCache != null && uri != null && uri.length() > 0) {
			// Get existing path
			if (!overwrite && currentCache.isStored(uri)) {
				String fileName = currentCache.getPath(uri);
				if (new File(fileName).exists()) {
					// Mark the item as ready
					currentCache.setState(uri, CacheItem.ItemState.READY);
					// Broadcast that we already have this in cache
					broadcastAlreadyInCache(uri, fileName);
					// Done
					return true;
				}
			}
			// Check for network connectivity
			if (!ConnectivityUtils.isNetworkAvailable()) {
				return false;
			}
			// Get the notification ready
			Notification notification = getNotificationBuilder().setContentText("").build();
			// The foreground notification is posted before the downloader starts, so the count is
			// already raised when its first broadcast arrives.
			showForegroundNotification(notification);
			// Set the state to queued
			currentCache.setState(uri, CacheItem.ItemState.QUEUED);
			// Create the output directory, if necessary
			new File(currentCache.getDirectory()).mkdirs();
			// Populate the local path
			String path = currentCache.createPath(uri);
			// Set the new path
			currentCache.setPath(uri, path);
			// Download the file
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", uri);
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH", currentCache.getPath(uri));
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY", autoplay);
			// Set cache filename
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.prinovan.manathiluruthivendum.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.prinovan.manathiluruthivendum.extra.OVERWRITE", false);
			// Responses typed text/html are refused, while the Accept header above asks for audio.
			ArrayList<String> disallowTypes = new ArrayList<>();
			disallowTypes.add("text/html");
			intent.putStringArrayListExtra("com.prinovan.manathiluruthivendum.extra.UNACCEPTABLE_MIME_TYPES", disallowTypes);
			startService(intent);
			// The URI is marked pending right after starting the downloader; the DOWNLOADING
			// broadcast adds it again with no effect.
			addPendingDownload(uri);
			return true;
		}
		return false;
	}

	/**
	 * Plain download: reuses an existing file and neither overwrites nor autoplays.
	 */
	public final boolean startDownload(String uri) {
		return download(uri, false, false, null);
	}

	public final String getItemPath(String uri) {
		if (currentCache != null) {
			return currentCache.getPath(uri);
		}
		return "";
	}

	public final boolean isStored(String uri) {
		if (currentCache != null) {
			return currentCache.isStored(uri);
		}
		return false;
	}

	public final boolean hasItem(String uri) {
		if (currentCache != null) {
			return currentCache.hasItem(uri);
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * updates the state and releases the pending entry and its foreground slot.
	 */
	public final void cancelDownload(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			CacheItem.ItemState state = currentCache.getState(uri);
			if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
				Intent intent = new Intent("com.prinovan.manathiluruthivendum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", uri);
				// Just to "signal" a unique Intent
				intent.putExtra("com.prinovan.manathiluruthivendum.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.prinovan.manathiluruthivendum.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	public final String getItemName(String uri) {
		if (currentCache != null) {
			return currentCache.getName(uri);
		}
		return "";
	}

	/**
	 * Returns true for any stored item even though the deletion finishes later. The callback
	 * resets the flag and the state or reports the error. A file that is already missing is reset
	 * at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0
				&& currentCache.isStored(uri) == true) {

			final String filename = uri;
			final String localPath = currentCache.getPath(uri);

			if (localPath != null && localPath.length() > 0) {
				// Do this asynchronously
				File file = new File(localPath);
				if (file.exists() == true) {
					// Delete the file asynchronously
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public void onResult(boolean result) {
							// Update the state accordingly
							if (result) {
								currentCache.setFlag(filename, false);
								currentCache.setState(filename, CacheItem.ItemState.READY);
								broadcastDeleted(filename, localPath);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, localPath));
							}
						}
					});
					task.execute(localPath);
				} else {
					// Set flag to false...
					currentCache.setFlag(filename, false);
					// Set state to ready for re-download
					currentCache.setState(filename, CacheItem.ItemState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Reuses FROM_URI for the item key and TO_PATH for the removed file's path.
	 */
	final void broadcastDeleted(String fileName, String path) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", fileName);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fileName, String path) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", fileName);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileName, String path) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", fileName);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fileName, String path) {
		// Broadcast
		Intent intent = new Intent();
		intent.setAction("com.prinovan.manathiluruthivendum.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.FROM_URI", fileName);
		intent.putExtra("com.prinovan.manathiluruthivendum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null URI or an empty set, which is held as null.
	 */
	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * The set is created on first use; ArraySet keeps small sets compact.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns CacheItem.empty() instead of null when the service is destroyed and currentCache is
	 * null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getCacheItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

}
