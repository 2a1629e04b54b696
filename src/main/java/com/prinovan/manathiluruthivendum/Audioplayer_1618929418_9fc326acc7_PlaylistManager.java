/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step's status is written both
 * to an in-memory field and to private SharedPreferences, so the static isLoadingOrExpanding-style
 * helpers can query it from any component that has a context. The current playlist lives in a
 * static field, and the EXPAND and SAVE actions read it from there. Cancellation arrives through
 * onStartCommand on the main thread. It sets volatile flags and cancels the current loader or
 * expander while the worker thread may still be using them.
 */
package com.prinovan.manathiluruthivendum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prinovan.manathiluruthivendum.Playlist.PlaylistExpander;
import com.prinovan.manathiluruthivendum.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous background tasks
 * <p/>
 */
public class Audioplayer_1618929418_9fc326acc7_PlaylistManager extends IntentService {
    /**
     * saveStatus and readStatus both use this preferences file name and the key below, so they
     * must stay paired.
     */
    private static final String PREFS_NAME = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is used only when a LOAD intent carries
     * no max-age extra.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String EXTRA_FILENAME = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL_LOADING = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPAND = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * These four fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Once `cancelled` is set by a cancel request,
     * it stays true for the life of this service instance, so later LOAD and EXPAND intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistFile loader = null;
    private volatile PlaylistExpander expander = null;
    /**
     * This is the in-memory copy of the last status. broadcastError and the not-loaded broadcast
     * send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The currently loaded playlist. */
    private static Playlist loadedPlaylist = null;
    /** Manager of local broadcasts. */
    private LocalBroadcastManager broadcaster;

    /**
     * Create IntentService
     */
    public Audioplayer_1618929418_9fc326acc7_PlaylistManager(){
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1618929418_9fc326acc7_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618929418_9fc326acc7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a playlist loaded through
        // this intent is accepted however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Loads a playlist from a file.
     *
     * @param fileName The name of the file to load from.
     * @param maxAge the maximum age of the saved playlist in milliseconds; 0 or less means no limit.
     * @return the loaded playlist, or null if there was a problem loading the playlist.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load() is running on the worker thread.
        loader = new PlaylistFile();

        if (loader != null) {
            try {
                final long loadTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed loader returns null without setting a status here.
                // onHandleIntent then reports cancellation, or the status that was already set.
                if (loader.isCancelled() || loader.isFailed()) {
                    // The loader was cancelled or stopped, so result won't be used.
                    return result;
                }
                // Age is measured from the timestamp stored with the file. For example, with
                // loadTime 10,000, timestamp 4,000 and maxAge 5,000, the age is 6,000 > 5,000, so
                // the result is STALE and null. A negative age, meaning a timestamp in the future,
                // is also treated as stale.
                final long refreshAge = loadTime - loader.timestamp;
                if (maxAge > 0 && (refreshAge < 0 || refreshAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is notified only on a fresh load, after the status is persisted
                    // as FRESH.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    /**
     * Read the last known status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS_KEY)){
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant. With no stored key, the result is UNKNOWN.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, result.name()));
        }
        return result;
    }
    public static String getPrefix() {
        // The returned string matches the start of every ACTION_ and BROADCAST_ constant here, but
        // not the EXTRA_ keys, which use a shorter prefix.
        return "com.prinovan.manathiluruthivendum.Audioplayer_1618929418_9fc326acc7.PlaylistManager.";
    }


    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // This replaces the static playlist that later EXPAND and SAVE intents act on.
        Audioplayer_1618929418_9fc326acc7_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Save the playlist
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, gives ERROR_SAVING. If the file name is
        // null, the error broadcast simply omits the filename extra.
        if(playlist == null
                || fileName == null
                || "".equals(fileName) ){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }else {
            // SAVING is persisted before the write, so isSavingOrExpanding reports it and
            // onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                // The new loader replaces the field, so a later cancel request targets this save
                // loader.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

    }

    /** Set status and save for future reference. */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before saving, so any broadcast that follows reads the same status that
        // was persisted.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    /** Broadcast that the playlist was saved. */
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save the playlist status
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /** Broadcast loading, expanding or saving error. */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the cause, such as ERROR_SAVING or CANCELLED_EXPANDING, from this
        // extra rather than from a separate action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return true if expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the instance field, so they work
        // without a reference to the running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must be created here because every broadcast helper uses it and none
        // checks it for null.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled when the service is destroyed, but a
        // loader is left alone while the status is SAVING, so a save in progress can finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = PlaylistFile.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order, on its worker
        // thread, so loads, expansions and saves never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is validated, so an empty name briefly
                // reports LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(fileName != null && !"".equals(fileName)){
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after loading and takes precedence, so even a
                    // successfully loaded playlist is dropped and reported as CANCELLED_LOADING.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }else {
                        if (playlist != null) {
                            loadedPlaylist = playlist;
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // This broadcast carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four array resource IDs default to 0 and are passed straight to
                    // getStringArray, so callers must supply every one of them.
                    final int filesArrayId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFileName  = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null file name gives !"".equals(null) = true, so saving
                    // depends only on the extra, and savePlaylist then rejects the null name with
                    // ERROR_SAVING. An empty name disables saving.
                    final boolean doSave = ! "".equals(newFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // An earlier cancel request stops expansion before any resources are read.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the playlist's id and name, copies its title,
                            // subtitle, description and category, and then appends tracks built
                            // from the four parallel arrays.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null) {
                                final String[] filePaths = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.title = currentPlaylist.title;
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                                }
                        }
                    }
                    // A cancel that arrived during addTracks or build outranks a built playlist,
                    // which is then discarded.
                    if(expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is passed the playlist as it was before expansion, while the
                        // static field is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getLoadedPlaylist see the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if(doSave){
                            // Saving follows the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, newFileName);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a loaded playlist. Without one, the error carries neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String fileName  = intent.getStringExtra(EXTRA_FILENAME);
                // This always saves the static loaded playlist, and savePlaylist reports
                // ERROR_SAVING if nothing has been loaded.
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // request takes effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL_LOADING.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    // The loader's state is set directly. loadPlaylist and onHandleIntent check
                    // isCancelled once load() returns.
                    loader.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent, including the cancel intent, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
