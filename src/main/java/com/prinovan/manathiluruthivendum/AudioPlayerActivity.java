/*
 * Shared base of the player screens. On create it binds the audio cache service, registers for the
 * manager's and cache's local broadcasts, and asks the manager to load the playlist file; a
 * PLAYLIST_NOT_LOADED reply builds the playlist from the track arrays instead. Every other
 * broadcast it listens for, apart from manager errors and download progress, redraws the list from
 * the manager's current playlist, with cache marks taken from the bound AudioCacheService. Tapping
 * a track hands the playlist to AudioService, and the context menu sends download and delete
 * intents to the cache service. Track info fetches one track at a time into a temporary file,
 * reads its tags and shows them in dialog 2, which the subclasses build with trackInfoDialog.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * What the six audio-player screens do alike: each lists the playlist of its own PlaylistManager,
 * plays its tracks through AudioService and keeps them in its own file of the audio cache.
 */
abstract class AudioPlayerActivity extends Activity {
    private static final String TAG = "AudioPlayerActivity";
    /**
     * Action and extra names are these prefixes plus a suffix, so they must match the strings that
     * the manager, the cache service and the downloader use; otherwise the filter and the intents
     * miss each other.
     */
    private static final String EXTRA_PREFIX = "com.prinovan.manathiluruthivendum.extra.";
    private static final String MANAGER_EXTRA_PREFIX = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.";
    private static final String CACHE_PREFIX = "com.prinovan.manathiluruthivendum.AudioCache.";
    /**
     * A fixed action, not built from managerPrefix, so progress from any download reaches every
     * screen that has registered for it.
     */
    private static final String DOWNLOAD_PROGRESS = "com.prinovan.manathiluruthivendum.FileDownloader.broadcast.PROGRESS";

    /**
     * The service that gets this screen's EXPAND and CANCEL intents; managerPrefix builds those
     * actions and the manager broadcasts the receiver listens for.
     */
    private final Class<? extends Service> managerClass;
    private final String managerPrefix;
    /**
     * expandPlaylist reads indexes 0 to 3, so the array needs at least four resource ids in the
     * documented order.
     */
    private final int[] trackArrays;
    private final boolean withTrackInfo;
    final String playlistFile;
    final String cacheFile;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each use in this class
     * checks for null first.
     */
    AudioCacheService audioCache;
    private TextView statusView;
    private ArrayAdapter<AudioItem> tracks;
    /**
     * Non-null while a track-info download runs. requestTrackInfo refuses new requests until
     * onTrackDownloaded clears it on failure or forgetTrackInfoRequest clears it.
     */
    private volatile Downloader trackInfoDownloader;
    private File trackInfoFile;

    /**
     * @param trackArrays the string arrays of the tracks' files, titles, descriptions and types
     * @param withTrackInfo whether the track menu has Track info
     */
    AudioPlayerActivity(Class<? extends Service> managerClass, String managerPrefix, int[] trackArrays,
                        boolean withTrackInfo) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.trackArrays = trackArrays;
        this.withTrackInfo = withTrackInfo;
        // Taken from the runtime subclass, so each screen gets its own pair of files: a subclass
        // named X uses X.playlist and X.cache.
        this.playlistFile = getClass().getSimpleName() + ".playlist";
        this.cacheFile = getClass().getSimpleName() + ".cache";
    }

    // The manager's static calls
    abstract Intent createLoadIntent(String filename);

    /**
     * May be null before loading; showTracks skips the redraw in that case.
     */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    /**
     * onDestroy sends no CANCEL while this returns true.
     */
    abstract boolean isSavingOrExpanding();

    /**
     * Empty by default: the menu entry that leads here is added only when withTrackInfo is set.
     */
    void showTrackInfo(AudioItem item) {
    }

    /**
     * One filter feeds manager, cache and progress broadcasts into this receiver, so the branches
     * dispatch on the action; LocalBroadcastManager delivers them on the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist file exists, so the playlist is built from the resources.
            if (action.equals(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.equals(managerPrefix + "broadcast.ERROR")) {
                statusView.setText(getString(R.string.playlist_error, intent.getStringExtra(MANAGER_EXTRA_PREFIX + "STATUS")));
            } else if (action.equals(DOWNLOAD_PROGRESS)) {
                // Progress is stored as a whole percent: 512 of 2048 bytes gives 512*100/2048 =
                // 25. The multiply happens in long before the cast, and a zero total is skipped,
                // which avoids a division by zero.
                long total = intent.getLongExtra(EXTRA_PREFIX + "TOTAL_BYTES", 0);
                if (audioCache != null && total > 0) {
                    audioCache.setItemProgress(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                            (int) (intent.getLongExtra(EXTRA_PREFIX + "PROGRESS_BYTES", 0) * 100 / total));
                }
            } else {
                // A cache error shows its message, or failing that the file name, as a toast; the
                // list is then redrawn like it is for every other cache or manager event.
                if (action.equals(CACHE_PREFIX + "broadcast.ERROR")) {
                    String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                    if (message == null) {
                        message = intent.getStringExtra(EXTRA_PREFIX + "FILE");
                    }
                    // No toast when both extras are null or the text is empty.
                    if (message != null && message.length() > 0) {
                        Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                showTracks();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the cache service's ServiceBinder. The cache is pointed at this
            // screen's file before the rows are redrawn with their marks.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCache.setCurrentFile(cacheFile);
            // Rows drawn before the connection have no cache marks; this redraws them.
            tracks.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        statusView = findViewById(R.id.status);
        statusView.setText(R.string.playlist_loading);
        // Two-line rows: the title on the first line, and the description plus the cache mark on
        // the second.
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.description + cacheMark(item.path));
                return view;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the track that is already playing stops it, because AudioService.play
                // treats a repeat of the same playlist id and index as a stop.
                AudioService.play(AudioPlayerActivity.this, getPlaylist(), position, cacheFile);
            }
        });
        registerForContextMenu(list);

        // Listens for four manager events, five cache events and download progress; any action
        // added here falls into one of the receiver's branches.
        IntentFilter filter = new IntentFilter(DOWNLOAD_PROGRESS);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(managerPrefix + "broadcast." + event);
        }
        for (String event : new String[] {"LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(CACHE_PREFIX + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so the manager's first broadcast is not
        // missed. bindService is asynchronous, so audioCache stays null until onServiceConnected.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // unbindService needs the bindService made with the same connection in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        // A save or expansion in progress gets no CANCEL.
        if (!isSavingOrExpanding()) {
            startService(new Intent(managerPrefix + "action.CANCEL", null, this, managerClass));
        }
        super.onDestroy();
    }

    // The first start: the playlist has no file yet, so it is made from the track arrays and saved
    private void expandPlaylist() {
        // The id is the subclass's simple name, which is what AudioService.play compares to
        // recognise the same playlist.
        Playlist playlist = new Playlist();
        playlist.id = getClass().getSimpleName();
        playlist.name = playlist.id;
        playlist.title = getTitle().toString();
        // Set before EXPAND is sent, so later broadcasts find a non-null playlist in showTracks.
        setPlaylist(playlist);
        // The four resource ids are passed in the order fixed by trackArrays, together with the
        // target file name and the save flag.
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0])
                .putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1])
                .putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", playlistFile)
                .putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Replaces all rows with the manager's playlist. The status line stays at the loading text
     * until the manager reports that it is neither loading nor expanding, and nothing changes
     * while the playlist is null.
     */
    private void showTracks() {
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            statusView.setText(isLoadingOrExpanding() ? getString(R.string.playlist_loading) : "");
            tracks.clear();
            tracks.addAll(playlist.tracks);
        }
    }

    // What the audio cache holds of a track: downloaded, or the % of a running download
    private String cacheMark(String path) {
        if (audioCache == null) {
            return "";
        }
        // A stored file takes precedence over any download state; otherwise a track at 40% shows "
        // · 40%".
        if (audioCache.isStored(path)) {
            return " · " + getString(R.string.downloaded);
        }
        CacheItem item = audioCache.getCacheItem(path);
        return item.state == CacheItem.ItemState.DOWNLOADING ? " · " + item.progress + "%" : "";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The item ids are the string resource ids, and onContextItemSelected switches on them.
        menu.add(0, R.string.download, 0, R.string.download);
        menu.add(0, R.string.cancel_download, 0, R.string.cancel_download);
        menu.add(0, R.string.delete_download, 0, R.string.delete_download);
        if (withTrackInfo) {
            menu.add(0, R.string.track_info, 0, R.string.track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = tracks.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            // Download and delete go to the cache service as intents, so they work before the
            // binding connects. Cancel needs the bound service and does nothing while it is null.
            case R.string.download:
                startService(new Intent(CACHE_PREFIX + "action.DOWNLOAD", null, this, AudioCacheService.class)
                        .putExtra(EXTRA_PREFIX + "FROM_URI", item.path));
                return true;
            case R.string.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(item.path);
                }
                return true;
            case R.string.delete_download:
                startService(new Intent(CACHE_PREFIX + "action.DELETE", null, this, AudioCacheService.class)
                        .putExtra(EXTRA_PREFIX + "FROM_URI", item.path));
                return true;
            case R.string.track_info:
                showTrackInfo(item);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // Track info: the wait dialog, while the track is fetched into a temporary file
    final void requestTrackInfo(AudioItem item, Downloader.DownloadListener listener) {
        // Only one request runs at a time; a second tap while one is running does nothing.
        if (trackInfoDownloader != null) {
            return;
        }
        // Dialog 3 is the wait message built in onCreateDialog.
        showDialog(3);
        // Every request uses the same file name in the cache directory; deleteTrackInfoFile
        // removes the file.
        trackInfoFile = new File(getCacheDir(), "track_info");
        trackInfoDownloader = new Downloader(item.path, trackInfoFile, listener);
        trackInfoDownloader.start();
    }

    // Each screen's onTrackInfoDownloaded: the tags of the fetched file go to the metadata callback; a file
    // that can't be read as audio runs the fallback, a failed download the error task
    final void onTrackDownloaded(DownloadResult result, final MetadataCallback metadataCallback, Runnable fallback,
                                 Runnable error, String errorMessage) {
        // On failure the request is forgotten here. On success it stays set until
        // forgetTrackInfoRequest is called.
        if (result.file == null) {
            Log.w(TAG, "Unable to get track info: " + errorMessage);
            trackInfoDownloader = null;
            runOnUiThread(error);
            return;
        }
        final TrackInfo trackInfo;
        try {
            trackInfo = readTags(result.file.getPath());
        } catch (RuntimeException e) {
            runOnUiThread(fallback);
            return;
        }
        // The callback runs on the UI thread, and trackInfo is null when the file had none of the
        // four tags.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                metadataCallback.onTrackInfo(trackInfo);
            }
        });
    }

    // null when the file has none of the tags
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // When all four tags are null the result is null, which separates "no tags" from tags
            // with empty values.
            boolean none = trackInfo.title == null && trackInfo.artist == null && trackInfo.album == null
                    && trackInfo.genre == null;
            return none ? null : trackInfo;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Unable to release the metadata retriever", e);
            }
        }
    }

    // Deletes the temporary file of the finished request
    static void deleteTrackInfoFile(AudioPlayerActivity player) {
        if (player.trackInfoFile != null) {
            player.trackInfoFile.delete();
        }
    }

    // Forgets the finished request, so that another can start
    static void forgetTrackInfoRequest(AudioPlayerActivity player) {
        player.trackInfoDownloader = null;
    }

    // Drops the previous info dialog, so that dialog 2 is built from the new fields
    static void removeTrackInfoDialog(AudioPlayerActivity player) {
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog 3 is built here; subclasses build dialog 2 themselves and pass other ids up.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    // Dialog 2: each of the screen's fields under its label; dismissing it runs onDismiss
    final Dialog trackInfoDialog(int labelsResId, final Runnable onDismiss, String... values) {
        // Labels pair with values by index, so the label array must have no more entries than
        // values; a null value shows as empty text. For example, labels Title and Artist with the
        // values "Song" and null give "Title: Song\nArtist:" after trim.
        String[] labels = getResources().getStringArray(labelsResId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            text.append(labels[i]).append(": ").append(values[i] != null ? values[i] : "").append('\n');
        }
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null).create();
        // OK and back both dismiss the dialog, so the screen's flag is reset either way.
        dialog.setOnDismissListener(d -> onDismiss.run());
        return dialog;
    }
}
