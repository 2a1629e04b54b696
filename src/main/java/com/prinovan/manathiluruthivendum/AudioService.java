package com.prinovan.manathiluruthivendum;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

// Plays the tracks of a playlist, one after the other, from the audio cache where it holds them
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioService";

    // What plays: a copy of the playlist, the track and the player's cache file
    static volatile Playlist playlist;
    /**
     * -1 while nothing plays.
     */
    static volatile int index = -1;
    private static String cacheFilename;
    /**
     * The started instance, so that the static calls can stop it; null while none runs.
     */
    private static AudioService running;

    MediaPlayer player;

    // Plays track i of the playlist; asked again for the track that plays, it stops
    static void play(Context context, Playlist list, int i, String cacheFile) {
        // The same playlist id and index again turns playback off.
        if (playlist != null && list.id.equals(playlist.id) && i == index) {
            playlist = null;
            stopRunning();
            return;
        }
        playlist = list;
        index = i;
        cacheFilename = cacheFile;
        context.startService(new Intent(context, AudioService.class));
    }

    // A reload of the playlist that plays is taken in
    static void onPlaylistLoaded(Playlist loaded) {
        if (loaded != null && playlist != null && loaded.id.equals(playlist.id)) {
            playlist = loaded;
        }
    }

    // An expansion outdates the copy that plays: playback stops
    static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null && playlist != null && expanded.id.equals(playlist.id)) {
            playlist = null;
            // Posted to the main thread, so stop runs there whichever thread reports the
            // expansion.
            new Handler(Looper.getMainLooper()).post(AudioService::stopRunning);
        }
    }

    private static void stopRunning() {
        if (running != null) {
            running.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        playTrack();
        // Not restarted after being killed; what plays is only kept in the static fields.
        return START_NOT_STICKY;
    }

    private void playTrack() {
        // The previous player is released first, so two never play at once.
        release();
        Playlist list = playlist;
        // The service stops past the last track, after onCompletion counts on, or once the
        // playlist is dropped.
        if (list == null || index < 0 || index >= list.tracks.size()) {
            stop();
            return;
        }
        String path = list.tracks.get(index).path;
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        // A stored copy plays from the cache; otherwise the track's own path is used.
        if (cache != null && cache.isStored(path)) {
            path = cache.getPath(path);
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // Playback starts once prepared; prepareAsync does not block the main thread.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + path, e);
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        index++;
        playTrack();
    }

    private void stop() {
        release();
        playlist = null;
        index = -1;
        running = null;
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Only the running instance clears what plays, so a newer start is not wiped.
        if (running == this) {
            running = null;
            playlist = null;
            index = -1;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
