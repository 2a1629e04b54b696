/*
 * IntentService that loads, expands and saves playlists on its worker thread, one queued intent at
 * a time. The playlist it works on is shared through the static loadedPlaylist, which LOAD and
 * EXPAND set and EXPAND and SAVE read, so EXPAND and SAVE need a playlist loaded or set first.
 * Each step writes a PlaylistStatus both to a field and to SharedPreferences, so other components
 * can poll it through readStatus and the is... checks, and each outcome is sent as a local
 * broadcast. Cancellation arrives on the main thread in onStartCommand and onDestroy, which mark
 * the running task while the worker thread checks it, hence the volatile fields.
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

public class Audioplayer_1618927698_a413ddc5d8_PlaylistManager extends IntentService {
    private static final String PREFIX;
    /**
     * The current load or save task; replaced on each load and save so the main thread can mark
     * the latest one cancelled.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set on this instance; broadcastNotLoaded and broadcastError send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by an ACTION_CANCEL intent and never reset on this instance, so later LOAD and
     * EXPAND intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1618927698_a413ddc5d8_PlaylistManager() {
        super("Audioplayer_1618927698_a413ddc5d8_PlaylistManager");
    }
    public static String getPrefix() {
        return PREFIX;
    }
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
     * check runs only when maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1618927698_a413ddc5d8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    static { PREFIX = "com.prinovan.manathiluruthivendum.Audioplayer_1618927698_a413ddc5d8.PlaylistManager."; }

    /**
     * PREFIX is assigned in the static block just above; Java runs static initializers in textual
     * order, so these constants must stay below that block or they would be built from a null
     * PREFIX.
     */
    private static final String ACTION_LOAD = PREFIX +
            "action.LOAD";
    private static final String ACTION_SAVE = PREFIX +
            "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX +
            "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX +
            "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX +
            "broadcast.ERROR";

    /**
     * The extra keys are fixed strings, not derived from PREFIX, so changing PREFIX leaves them
     * unchanged.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.prinovan.manathiluruthivendum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L; // 1 day
    /**
     * PREFIX without its trailing dot, for example "...PlaylistManager." becomes
     * "...PlaylistManager".
     */
    private static final String SHARED_PREF_NAME = PREFIX.substring(0,
            PREFIX.length() - 1);
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Request cancellation; a SAVE operation is never cancelled.
        boolean cancellingLoad = status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.isPending() || fileTask.isRunning());
        // The state is set directly rather than through a method; the worker sees it through
        // fileTask.isCancelled().
        if (cancellingLoad) {
            fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // Unlike the file task, a running expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        

        super.onDestroy();
    }
    /**
     * Handles a request to load, expand or save a playlist on a background
     * thread. The intent's action is ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
     * or ACTION_CANCEL. ACTION_LOAD also needs a filename in the intent's
     * extras, under the EXTRA_FILENAME key.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, whereas createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // The cancel flag or either task may have been marked from the main thread while
            // loadPlaylist ran, so this check comes after the load and before any success
            // broadcast.
            if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist covers stale, missing and unreadable files; the broadcast carries
            // whichever status loadPlaylist left, such as STALE or NOT_FOUND.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist src = loadedPlaylist;
            if (src == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = src.id;
            // All four resource ids must be supplied: 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false, but savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean shouldSave = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist destPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (src != null) {
                Resources rs = getResources();
                if (rs != null) {
                    // Kept in a field so onStartCommand or onDestroy can cancel it while addTracks
                    // or build is running.
                    expander = new Playlist.PlaylistExpander(src.id, src.title);
                    if (expander != null) {
                        String[] fileNames = rs.getStringArray(
                                filesResId);
                        String[] titleNames = rs.getStringArray(
                                titlesResId);
                        String[] descriptions = rs.getStringArray(
                                descriptionsResId);
                        String[] trackTypes = rs.getStringArray(
                                trackTypesResId);
                        // The id and title go to the constructor; the other metadata is copied
                        // from the source playlist here.
                        expander.author = src.author;
                        expander.genre = src.genre;
						expander.description = src.description;
						expander.language = src.language;
                        destPlaylist = expander.addTracks(fileNames,
                                titleNames, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived during addTracks or build, so a cancelled expansion
            // never reports EXPANDED.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (destPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist, whereas broadcastExpanded replaces
                // loadedPlaylist with the expanded one before the optional save.
                AudioService.onPlaylistExpanded(src);
                broadcastExpanded(destPlaylist);
                if (shouldSave) {
                    savePlaylist(destPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

	
    /**
     * Reads the persisted status, so it reflects the last status any instance wrote, even after
     * the service has ended. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
     * string is no longer an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask == null) {
            return null;
        }
        try {
            // Time is taken before the load, so the age runs from when loading started.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.isFailed()) {
                return null;
            }
            long age = now - fileTask.timestamp;
            // Example with the one-day default: timestamp 1000, now 90000000, age 89999000 >
            // 86400000, so STALE. A negative age, meaning a timestamp in the future, also counts
            // as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only after a fresh load, not when the file is stale,
            // missing or failed.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
			
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Status SAVING makes onDestroy leave this task running, so a save is not cut short
            // when the service stops.
            setStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    // Setters
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        saveStatus(SHARED_PREF_STATUS_KEY, status);
    }
    // Getters
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Status checkers
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus statusVal) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, statusVal.name());
                edit.commit();
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches work already in progress instead of waiting behind it. stopSelf() then
        // leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, so onHandleIntent receives it later and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    // Broadcast methods
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // loadedPlaylist is set before sending, so receivers can read it through
        // getLoadedPlaylist.
        loadedPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the source as loadedPlaylist before receivers are told.
        loadedPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached; the filename and playlist id only when known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
