/*
 * Plays tracks through AudioService under Robolectric's ShadowMediaPlayer, which plays only data
 * sources given media info, here 1000 ms each. Each test starts from a new Host, which clears
 * AudioService's static playlist. playing() runs the queued starts first, then reads what the
 * service's player holds.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The URLs are never fetched; they only have to match the media info registered in setUp.
     */
    private static final String[] TRACKS = {"http://127.0.0.1/one.wav", "http://127.0.0.1/two.wav"};

    private Host host;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        playlist = new Playlist();
        // onPlaylistLoaded and onPlaylistExpanded are matched on this id in the last test.
        playlist.id = "played";
        for (String track : TRACKS) {
            // A device's decoder would find a second of audio in each
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
            playlist.tracks.add(new AudioItem(track, "", track, "song"));
        }
    }

    // What the service plays now, or null
    private DataSource playing() {
        // Hands the queued play intents to the service before reading its player.
        host.run();
        MediaPlayer player = host.service(AudioService.class).player;
        if (player == null || !player.isPlaying()) {
            return null;
        }
        return shadowOf(player).getDataSource();
    }

    private void play(int index) {
        // The cache file name is the one under which the second test puts its map, which lets the
        // service find stored tracks.
        AudioService.play(host.app, playlist, index, "played.cache");
    }

    @Test
    public void playsTheChosenTrackThenTheNextAndStopsAfterTheLastOrWhenAskedAgain() {
        play(0);
        assertEquals(DataSource.toDataSource(TRACKS[0]), playing());
        // 1000 ms is the length of each track, so the first one completes and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource(TRACKS[1]), playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the last track ends, nothing plays; there is no wrap to the start.
        assertNull(playing());

        play(1);
        assertEquals(DataSource.toDataSource(TRACKS[1]), playing());
        // Asking for the track that is playing stops it.
        play(1);
        assertNull(playing());

        // After the system destroyed the service, the track that played plays again when asked
        play(0);
        assertEquals(DataSource.toDataSource(TRACKS[0]), playing());
        host.destroy(AudioService.class);
        // The next start creates a new service, which still plays the requested track.
        play(0);
        assertEquals(DataSource.toDataSource(TRACKS[0]), playing());
    }

    @Test
    public void aStoredTrackPlaysFromTheAudioCache() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Marks TRACKS[1] as stored at this path, so play(1) should open the path instead of the
        // URL.
        cache.setPath(TRACKS[1], "/cache/two.wav");
        cache.setFlag(TRACKS[1], true);
        AudioCacheService.putCache("played.cache", cache);
        // The player opens the cached path, which therefore needs media info of its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/two.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        play(1);
        assertEquals(DataSource.toDataSource("/cache/two.wav"), playing());
    }

    @Test
    public void aReloadOfThePlaylistIsTakenInAndAnExpansionStopsIt() {
        play(0);
        assertEquals(DataSource.toDataSource(TRACKS[0]), playing());
        Playlist reloaded = new Playlist();
        reloaded.id = "played";
        // A playlist with the same id replaces the static one.
        AudioService.onPlaylistLoaded(reloaded);
        assertEquals(reloaded, AudioService.playlist);

        Playlist other = new Playlist();
        other.id = "other";
        // An expansion of a different playlist leaves playback alone; one of the same id stops it.
        AudioService.onPlaylistExpanded(other);
        assertEquals(DataSource.toDataSource(TRACKS[0]), playing());
        AudioService.onPlaylistExpanded(reloaded);
        assertNull(playing());
    }
}
