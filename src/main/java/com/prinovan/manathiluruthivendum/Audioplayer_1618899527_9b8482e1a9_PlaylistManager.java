/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, handling one queued intent at a time. Each step records its status both
 * in a volatile field and in private shared preferences. The static helpers read the preference
 * copy, so callers outside the service can see the last status. Results reach the rest of the app
 * as local broadcasts, and the loaded or expanded playlist is kept in a static field. CANCEL is
 * handled as soon as it arrives rather than waiting in the queue.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618899527_9b8482e1a9_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for every action and broadcast name; getIntentPrefix exposes it to receivers.
	 */
	private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.prinovan.manathiluruthivendum." + "Audioplayer_1618899527_9b8482e1a9" + ".PlaylistManager."; 
	private static final String PREFS_NAME = "com.prinovan.manathiluruthivendum.Audioplayer_1618899527_9b8482e1a9.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_INTENT_PREFIX + "action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; 
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; 
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_PREFIX = "com.prinovan.manathiluruthivendum." +  "PlaylistManager" + ".extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Holds the most recent loader or saver, so onDestroy and a CANCEL request can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private LocalBroadcastManager broadcaster; 

	/**
	 * Updated only through setStatus, which keeps it in step with the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true in this class, by a CANCEL intent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The playlist most recently loaded, expanded or set; EXPAND and SAVE both act on it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1618899527_9b8482e1a9_PlaylistManager() {
		super("Audioplayer_1618899527_9b8482e1a9_PlaylistManager");
	}

	/**
	 * A maxAge of 0 turns off the staleness check in loadPlaylist, because that check only applies
	 * when the value is above zero.
	 */
	static Intent	createLoadIntent(final Context context, final String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618899527_9b8482e1a9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return(intent);

	}

	/**
	 * Returns null, not an exception, when the file is stale, missing, unreadable, cancelled or
	 * failed. Each case except cancel and failure sets its own status; those two leave the status
	 * at the LOADING value the caller set. Example: maxAge 86,400,000 with a timestamp 90,000,000
	 * ms old gives STALE. A timestamp later than now, giving a negative age, is also STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist.PlaylistFile	playlistFile = null;
		Playlist				p = null;
		try {
			long		now = 0;

			this.playlistFile = new Playlist.PlaylistFile();
			playlistFile = this.playlistFile;

			if (playlistFile != null) {
				
				// The time is read before the load starts, so the age is measured from the start
				// of the load.
				now = System.currentTimeMillis();
				
				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long	age = now - playlistFile.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The other components are told only about a fresh playlist; stale ones
						// are never handed on.
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} 

		} catch(final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 	

		return(p);

	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored strings are written only through
	 * name(), so valueOf can map them back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return(status);
	}

	public static String getIntentPrefix() {
		return PLAYLIST_MANAGER_INTENT_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. On success
	 * the early return skips the error broadcast at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch(final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes the preference at once, so the static status helpers see the change straight
	 * away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);

	}

	private void saveStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is included so receivers can tell which kind of failure or cancel
	 * happened.
	 */
	private void broadcastError(String fileName, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);	
		}

		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);	
		}
		broadcaster.sendBroadcast(intent);			

	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * These three checks read the stored preference, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the file is not marked cancelled; otherwise a pending or
		// running load is stopped when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to 24 hours, which is 86,400,000 ms;
				// createLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel from onStartCommand can arrive during the load, so it is checked
					// before any success result is sent.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()|| playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a failed or cancelled read.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);							
						}

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				String playlistID = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					playlistID = playlistToExpand.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray is called on every one of them.
					int	filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int	titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int	descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int	trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String	fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty file name turns saving off here. A missing (null) name passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					boolean	saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String	files[] = resources.getStringArray(filesResID);
								String	titles[] = resources.getStringArray(titlesResID);
								String	descriptions[] = resources.getStringArray(descriptionsResID);
								String	trackTypes[] = resources.getStringArray(trackTypesResID);
								
								// The expanded playlist keeps the original's description, album,
								// artist and artwork; only the tracks come from the resources.
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.album = playlistToExpand.album;
								playlistExpander.artist = playlistToExpand.artist;
								playlistExpander.artwork = playlistToExpand.artwork;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that reaches the expander mid-build wins over any partly built
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, and before any save that follows.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);							
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING before the extra is read; savePlaylist then sets it
				// again or reports failure.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel flag and a
	 * stop reach work that is already running. The super call still queues the CANCEL intent,
	 * which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();

			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
