/*
 * IntentService that loads, expands and saves playlists on its worker thread, keeping the current
 * playlist in a static field shared with the static accessors. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences named NAME, so other components can poll
 * progress through readStatus and the is… helpers. Results are reported as local broadcasts. A
 * CANCEL intent is intercepted in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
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

public class Audioplayer_1618813541_db1b9426af_PlaylistManager extends IntentService
{
    private static final String TAG = "Audioplayer_1618813541_db1b9426af_PlaylistManager";
    private static final String NAME = "com.prinovan.manathiluruthivendum.Audioplayer_1618813541_db1b9426af.PlaylistManager";
    /**
     * Every action and broadcast name starts with this prefix, so callers can match them by
     * prefix; the extra keys do not, as they use EXTRA_PREFIX.
     */
    public static String getNamePrefix() {
		return NAME + ".";
	}

    private static final String ACTION_PREFIX = NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = NAME + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Key of the persisted status in the shared preferences
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; set by a successful load, a successful expand,
	 * or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later action in the
     * same instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1618813541_db1b9426af_PlaylistManager()
    {
        // TAG becomes the name of the IntentService worker thread.
        super(TAG);
    }

    /**
     * A max age of 0 turns off the staleness check, which needs maxAge > 0. An intent without this
     * extra would instead default to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
		Intent localIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618813541_db1b9426af_PlaylistManager.class);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }
	
	// Load a playlist from file
    private Playlist loadPlaylist(String fileName, long maxAge) 
	{
        // Kept in a field so CANCEL or onDestroy can mark it cancelled while the load runs.
        this.playlistFile = new Playlist.PlaylistFile();
		Playlist  localPlaylist = null;

        if (this.playlistFile != null)
        {
            try
            {
                // Current time, used to compute the file's age
                long startTime = System.currentTimeMillis();
                
				// Read the playlist file
				this.playlistFile.load(this, fileName);
                
                // A cancelled or failed load returns null without changing status, so status stays
                // LOADING, as set by the caller.
                if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
                {
                    /* Playlist file is stale if the given maximum age is greater
				       than zero and the file's age is less than zero or greater than
                       the given maximum age. */
					
                    long  fileAge = startTime - this.playlistFile.timestamp;

                    if ( (maxAge > 0L) && ( ( fileAge < 0L ) || ( fileAge > maxAge) ) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else 
					{
                        localPlaylist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before the caller publishes the playlist to
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(localPlaylist);
                    }
                }
            }
            catch (FileNotFoundException localFileNotFoundException) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
		return localPlaylist;
    }
	
    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper. It gives UNKNOWN when nothing has been stored yet. The stored strings come
     * from persistStatus as enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
        
        if ((sharedpreferences != null) && (sharedpreferences.contains(STATUS_KEY)))
        {
            status = PlaylistStatus.valueOf(sharedpreferences.getString(STATUS_KEY, status.name()));
        }
		
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist, null filename or empty filename all yield ERROR_SAVING and an error
     * broadcast. Success yields SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) { return; }
       
        try
        {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		}
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
        
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
		}
	}

    /**
     * Updates the field and the preferences together. Broadcasts read this.status, so this must
     * run before them.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        persistStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences pref = getSharedPreferences(NAME, MODE_PRIVATE);
        if ( (pref == null) ) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null ) return;
        
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the new status is stored before the following broadcast
        // goes out.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell which phase failed.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers report the last persisted status, not whether work is running right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean flag = false;
        if ( readStatus(contextWrapper) == PlaylistStatus.EXPANDING ) flag = true;

        return flag;
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean flag = true;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if ((playlistStatus != PlaylistStatus.LOADING) && (playlistStatus != PlaylistStatus.EXPANDING)) 
        {
            flag = false;
        }
        
        return flag;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean flag = true;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if ((playlistStatus != PlaylistStatus.SAVING) && (playlistStatus != PlaylistStatus.EXPANDING)) 
        {
            flag = false;
        }
        
        return flag;
    }

    @Override
    public void onCreate()
    {
		super.onCreate();
        // Every broadcast helper uses this manager; the IntentService lifecycle runs onCreate
        // before any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while SAVING, since playlistFile then holds the saver.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) 
        { 
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
        {
            this.expander.cancel();
        }
	
        super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents that arrive as null are skipped.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day if the extra is absent; createLoadIntent always sets it to 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
			if ((filename == null) || ("".equals(filename)))
            {
				
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else 
			{
				Playlist localPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist came back. An expander left over from an earlier expand in
				// this instance is checked too.
				if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (localPlaylist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (localPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = localPlaylist;
                    
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Snapshot of the static field, so a change made elsewhere during the expand does not
            // affect this run.
            Playlist playlist = currentPlaylist;
			
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else 
			{
				String playlistID = playlist.id;
                
				Playlist  expandedPlaylist = null;

				// Each id defaults to 0 when missing. All four must name string-array resources,
				// since getStringArray throws Resources.NotFoundException for an unknown id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                
				boolean saveAfterExpanding;
				
				// Example: with the flag true but no filename extra, "".equals(null) is false, so
				// saving is enabled. savePlaylist then reports ERROR_SAVING for the null filename.
				if (("".equals(filename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) 
				{
                    saveAfterExpanding = false;
                }
                else 
				{
                    saveAfterExpanding = true;
                }

                // A CANCEL received earlier stops the expand before any resources are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
				else if ( playlist != null ) 
                {
					Resources localResources = getResources();

                    if (localResources != null)
                    {
                        // Kept in a field so CANCEL or onDestroy can cancel it mid-build.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (this.expander != null)
                        {
                            String[] files = localResources.getStringArray(filesResId);
                            String[] titles = localResources.getStringArray(titlesResId);
                            String[] descriptions = localResources.getStringArray(descriptionsResId);
                            String[] trackTypes = localResources.getStringArray(trackTypesResId);
                      
                            // Metadata comes from the current playlist; the tracks come from the
                            // four resource arrays.
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
				
                // Cancellation takes precedence over a built result.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the playlist read at the start of this action, before
                    // currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null)
					{
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
					}
					
                    // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) 
					{
					  savePlaylist(expandedPlaylist, filename);
					}
                } 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistID);
				}
            }
        }
        else if (ACTION_SAVE.equals(action)) 
		{
	        
	        // savePlaylist sets SAVING again for valid input; invalid input goes straight to
	        // ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(currentPlaylist, fileName);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while onHandleIntent may be busy, so these flags let the worker
        // see the cancel. super.onStartCommand still queues the intent, but onHandleIntent has no
        // branch for CANCEL and ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.playlistFile != null) { this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
            if (this.expander != null) { this.expander.cancel(); }
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
