/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread;
 * each request is an intent whose action string shares a common prefix. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under "STATUS", so
 * other components can poll it through the static readStatus-based helpers. Results go out as
 * local broadcasts that carry that status, a filename or a playlist id. A static current playlist
 * is shared with callers: expanding and saving read it, and successful load and expand broadcasts
 * replace it. Cancel requests arrive through onStartCommand on the main thread and flag the
 * worker's loader and expander.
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

public class Audioplayer_1618899911_26cde9446a_PlaylistManager extends IntentService {
    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile. The loader is replaced on each load and on each save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Process-wide playlist shared with callers. ACTION_EXPAND and ACTION_SAVE read it, and it is
     * replaced just before a loaded or expanded broadcast is sent.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1618899911_26cde9446a_PlaylistManager() {
        super(Audioplayer_1618899911_26cde9446a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a saved file of any age.
     */
    static Intent createLoadIntent(final Context context, final
        String filename) {
        Intent intent = new Intent(context,
            Audioplayer_1618899911_26cde9446a_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Entry point to load a playlist
    private static final
        String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Entry point to expand a playlist
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    // Entry point to save a playlist
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    // Entry point for cancelling operation
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    // Broadcast when a playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // Broadcast when a playlist has not been loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when a playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when a playlist has been successfully saved
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast when an error occurs
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    // Extra to identify playlist
    private static final
        String EXTRA_FILENAME = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a saved playlist in milliseconds. When the extra is missing, onHandleIntent
     * defaults it to one day; a value of 0 or less disables the check.
     */
    private static final
        String EXTRA_MAX_AGE_MILLISECS =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra for op status
    private static final
        String EXTRA_STATUS = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.STATUS";

    // Extras to be used with expander
    private static final String EXTRA_FILES_RES_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared prefix for every action and broadcast string; the static constants above call it
     * during class initialization.
     */
    public static String getActionPrefix() {
        return "com.prinovan.manathiluruthivendum.Audioplayer_1618899911_26cde9446a.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1618899911_26cde9446a_PlaylistManager.currentPlaylist =
            playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1618899911_26cde9446a_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted in the same preferences file, and returns UNKNOWN
     * when nothing has been stored. valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(
                "com.prinovan.manathiluruthivendum.Audioplayer_1618899911_26cde9446a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultValue));
        }
        return status;
    }

    /**
     * True while a load or expansion is recorded as in progress. Because the value is persisted,
     * it stays true after the process dies mid-operation until another status is written.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status ==
            PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status ==
            PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can rely on it.
        // LocalBroadcastManager keeps these broadcasts inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone so an ongoing save is not marked cancelled;
        // otherwise any loader or expander still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so a load, an expand and
        // a save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no extra, the limit is 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result: even a successfully loaded
                    // playlist is discarded when the cancel flag, the loader or the expander
                    // reports cancellation.
                    if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here carries a status of STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                        // Receivers get that status name in the extra.
                        if (playlist == null) {
                            Intent notLoadedIntent =
                                new Intent();
                            notLoadedIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the static current playlist using four parallel string-array resources
                // whose ids arrive as int extras defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist =
                    Audioplayer_1618899911_26cde9446a_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel received before expansion starts skips the work and reports
                    // CANCELLED_EXPANDING.
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlistId, playlist.title);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist inherits the original's info fields
                                    // and options. addTracks receives the four arrays in file,
                                    // title, description, type order, and build produces the
                                    // result.
                                    expander.primaryInfo = playlist.primaryInfo;
                                    expander.extraInfo = playlist.extraInfo;
                                    expander.secondaryInfo = playlist.secondaryInfo;
                                    expander.options = playlist.options;
                                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // A cancel that lands during addTracks or build wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set before the optional save, so a following save moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // This call also makes the expanded playlist the static current one.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        final String filename = intent.
                            getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; a null playlist or
                // an empty filename yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1618899911_26cde9446a_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent reads this flag after a load finishes and before an expansion
                // starts.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            // This local shadows the field; only the catch blocks set it, and it is applied once
            // after them.
            PlaylistStatus status = null;
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves playlist null and the status unchanged unless
                // an exception sets it below.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long dateSavedMillisecs = loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms earlier
                    // is STALE. A timestamp later than now gives a negative age and is also STALE.
                    long age = now - dateSavedMillisecs;
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is notified only for a fresh load that was not cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String
        filename) {
        if (playlist == null || (filename == null || "".
            equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader, which is why onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus("STATUS", value);
    }

    private void persistStatus(String key, final PlaylistStatus value) {
        SharedPreferences preferences =
            getSharedPreferences(
                "com.prinovan.manathiluruthivendum.Audioplayer_1618899911_26cde9446a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus calls made after this returns see the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before the broadcast, as for a load, so receivers read
            // the expanded version.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The current status name is sent, so callers must call setStatus first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
