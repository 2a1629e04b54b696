/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from the current one plus tracks from string-array
 * resources. SAVE writes the current playlist to a file. Results go out as local broadcasts, and
 * every status change is also stored in SharedPreferences so other components can query progress
 * through the static readers; the loaded or expanded playlist lives in a static field that EXPAND
 * and SAVE read, so one of LOAD or setCurrentPlaylist must come first.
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

public class Audioplayer_1618812375_207d6502c2_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * in this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this service
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by all service instances and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Preferences file that holds the last status under KEY_STATUS; readStatus opens the same file
     * by this name.
     */
    private static final String PREFS_NAME = "com.prinovan.manathiluruthivendum." +
        "Audioplayer_1618812375_207d6502c2.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Extra keys used both in command intents and in outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID appear in broadcasts.
     */
    private static final String EXTRA_FILENAME = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.prinovan.manathiluruthivendum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_LOAD = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.action.SAVE";
    
    /**
     * Broadcast actions for receivers to register for; each is sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = 
        "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.broadcast.ERROR";
        
    public Audioplayer_1618812375_207d6502c2_PlaylistManager() {
        super("Audioplayer_1618812375_207d6502c2_PlaylistManager");
    }
    
    /**
     * Returns the prefix, trailing dot included, that every action and broadcast string above
     * begins with.
     */
    public static String getPackagePrefix() {
        return "com.prinovan.manathiluruthivendum.Audioplayer_1618812375_207d6502c2.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted; without this extra onHandleIntent would use
     * 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618812375_207d6502c2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = 
            LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
     * Handling CANCEL here lets it reach a job already running on the worker thread instead of
     * waiting behind it in the queue.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                this.cancelled = true;
                // Marks the loader and tells the expander to stop; the worker sees this through
                // the isCancelled checks made after load or build returns.
                if (this.fileLoader != null){
                    this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null){
                    this.expander.cancel();
                }
                
                this.stopSelf();
            }
        }
        
        // The CANCEL intent still goes to super, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy(){
        // A loader used for saving is left alone, so a write in progress is not marked cancelled
        // when the service is destroyed; any other pending or running loader or expander is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.fileLoader != null && 
            (this.fileLoader.isPending() || 
             this.fileLoader.isRunning())) {
            this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && 
            (this.expander.isPending() || 
             this.expander.isRunning())){
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Called on the single worker thread for one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set and stored first so isLoadingOrExpanding reports true while the
                // file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the sender gives no max age.
                long maxAgeMillisecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                        86400000L);
                    
                // A missing or empty name fails at once with ERROR_LOADING, and no load is tried.
                if (filename == null || "".equals(filename)){
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = this.loadPlaylist(filename, 
                                                      maxAgeMillisecs);
                
                // Cancellation wins over any result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast if the service flag, the loader or an expander
                // left from an earlier EXPAND was cancelled.
                if (this.cancelled || 
                    (this.fileLoader != null 
                        && this.fileLoader.isCancelled()) ||
                    (this.expander != null
                        && this.expander.isCancelled())){
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent notLoaded = new Intent();
                    
                    notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, 
                        filename);
                    
                    this.localBroadcastManager.sendBroadcast(notLoaded);
                }
                else if (playlist != null) {
                    Intent loaded = new Intent();
                    
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The playlist itself stays in the static field; the broadcast carries only
                    // the file name and playlist id.
                    Audioplayer_1618812375_207d6502c2_PlaylistManager.currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, 
                        filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, 
                        playlist.id);
                    
                    this.localBroadcastManager.sendBroadcast(loaded);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left here; with nothing
                // there it fails with ERROR_EXPANDING and sends no ids.
                Playlist playlist = Audioplayer_1618812375_207d6502c2_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Captured before expansion so the error broadcasts below can still name the
                // source playlist.
                String playlistId = playlist.id;

                // Each id names a string-array resource; an absent extra gives 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename other than empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = 
                    !"".equals(filename) && 
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                Playlist expanded = null;
                    
                // A cancel received before this point ends the job before any resources are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null){
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks or build runs.
                        this.expander = 
                                    new Playlist.PlaylistExpander(playlist.id,
                                                                  playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                    
                            //  Initialize the expander's properties.
                            //
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.author = playlist.author;
                            this.expander.settings = playlist.settings;
                            
                            // Tracks from the four arrays are added and build produces the new
                            // playlist, which stays null if this step is skipped.
                            expanded = this.expander
                                           .addTracks(files, titles, descriptions, trackTypes)
                                           .build();
                                           
                        }
                    }
                }
                
                // Cancellation is checked before the result, so a playlist built just as CANCEL
                // arrived is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    
                    Intent expandedIntent = null;
                    
                    if (expanded != null) {
                        // AudioService receives the playlist read from the static field before
                        // expansion; the static field and the broadcast then switch to the
                        // expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        expandedIntent = new Intent();
                        
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        Audioplayer_1618812375_207d6502c2_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            expanded.id);
                        
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    
                    // The save runs on this thread after the EXPANDED broadcast, so receivers see
                    // EXPANDED before SAVED or an error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the static field holds; savePlaylist reports a missing
                // playlist or filename as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audioplayer_1618812375_207d6502c2_PlaylistManager.currentPlaylist,
                                  filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Reads the file through a new PlaylistFile kept in fileLoader so other threads can cancel it,
     * and returns the playlist only when it is neither cancelled, failed nor stale. Sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING; after a cancel or failure it returns null and leaves the
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, 
                                  long maxAgeMillisecs){
        Playlist result = null;
        
        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader != null) {
                
            try {
                // The clock is read before loading, so the age does not include the time spent
                // reading the file.
                long end = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (!this.fileLoader.isCancelled() && 
                    !this.fileLoader.isFailed()) {
                    long start = this.fileLoader.timestamp;
                    long age = end - start;
                    
                    // Example: with max age 86400000 and a file timestamp 90000000 ms before the
                    // clock reading, age is 90000000, which is larger, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age, also
                    // STALE; a max age of 0 or below skips the test.
                    if (maxAgeMillisecs > 0L &&
                        (age < 0L || age > maxAgeMillisecs)){
                        this.setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    else {
                        result = this.fileLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // any PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e){
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e){
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
        
    /**
     * Writes the playlist to filename through a new PlaylistFile held in fileLoader, which
     * onDestroy leaves running while the status is SAVING. Sends PLAYLIST_SAVED on success and
     * ERROR with ERROR_SAVING on a missing argument or an IOException.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist == null || 
            filename == null ||
            "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        // Set again here because the EXPAND path calls this with the status still EXPANDED.
        this.setStatus(PlaylistStatus.SAVING);
        this.fileLoader = new Playlist.PlaylistFile(playlist);
        
        if (this.fileLoader == null) {
            return;
        }
        
        try {
            this.fileLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field used in broadcasts and the stored copy
     * read by the static queries match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Puts the current status field in the broadcast, so callers set the failing status first. The
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, 
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Works from any context and returns UNKNOWN when nothing has been stored yet. The stored
     * string is turned back with valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(PREFS_NAME, 
                                  Context.MODE_PRIVATE);
        
        if (prefs != null && 
            prefs.contains(KEY_STATUS)) {
            result = 
                PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, 
                                                   PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    private void saveStatus(final String name, PlaylistStatus status) {
        SharedPreferences prefs = 
            this.getSharedPreferences(PREFS_NAME, 
                                      MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes before returning, so a status read right afterwards sees the new
                // value; it runs on the worker thread, where blocking does not hold up the main
                // thread.
                editor.commit();
            }
        }
    }
    
    /**
     * These queries read the stored status, not the live field, so they work outside the service
     * and still report the last status after it stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.LOADING || 
                 status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.SAVING || 
                 status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.EXPANDING;
        
        return result;
    }
    
    /**
     * Returns the playlist last loaded, expanded or set in this process, or null if none has been.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1618812375_207d6502c2_PlaylistManager.currentPlaylist = playlist;
    }
}
