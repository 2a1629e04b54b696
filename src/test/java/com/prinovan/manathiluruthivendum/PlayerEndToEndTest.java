/*
 * Drives one player screen through taps and track-menu actions while a TestServer on port 8000
 * serves the audio that the TRACKS URLs point at. Each setup registers both URLs with the shadow
 * media player as one-second media, opens the screen and requires both tracks to be listed.
 * playing() then reads back the data source of the service's player, so each test checks which
 * source is sounding after an action.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

// One player screen against the audio host on this machine (the stand-in's place: port 8000)
@RunWith(RobolectricTestRunner.class)
public class PlayerEndToEndTest {
    /**
     * Both URLs name port 8000, the port that setUp binds the TestServer to.
     */
    private static final String[] TRACKS = {"http://localhost:8000/tone-a.wav", "http://localhost:8000/tone-b.wav"};

    private Host host;
    private TestServer audioHost;
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        audioHost = new TestServer(8000);
        for (String track : TRACKS) {
            // Registered before the screen opens, so any player the service prepares for these
            // URLs finds its media info.
            playable(track);
        }
        screen = Robolectric.buildActivity(Audioplayer_1618812375_207d6502c2.class).setup().get();
        host.until(() -> Host.shownTracks(screen).size() == 2);
    }

    @After
    public void tearDown() {
        audioHost.close();
    }

    // A second of audio, as a device's decoder would find in it
    private static void playable(String source) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so playback starts
        // at once and ends after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void tap(int position) {
        ListView list = screen.findViewById(R.id.tracks);
        list.performItemClick(null, position, position);
        host.run();
    }

    private String playing() {
        host.run();
        MediaPlayer player = host.service(AudioService.class).player;
        // Null when the service has no player or its player is not playing; otherwise the string
        // form of its data source, which the tests compare with DataSource.toDataSource of the
        // expected path.
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource().toString() : null;
    }

    @Test
    public void aTapPlaysTheTrackAndTheNextFollows() {
        tap(0);
        assertEquals(DataSource.toDataSource(TRACKS[0]).toString(), playing());
        // Advancing the main looper by the 1000 ms registered in playable() completes the first
        // track, so the second must be playing next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource(TRACKS[1]).toString(), playing());
    }

    @Test
    public void downloadedTrackIsMarkedAndPlaysFromItsFileUntilItsDownloadIsDeleted() {
        Host.trackMenu(screen, R.string.download, 0);
        host.until(() -> Host.shownTracks(screen).get(0).endsWith("downloaded"));
        File file = new File(host.audioCache.getItemPath(TRACKS[0]));
        assertEquals(16044, file.length());
        // The downloaded file is a different data source from its URL, so it needs its own media
        // info before the shadow player can play it.
        playable(file.getPath());
        tap(0);
        assertEquals(DataSource.toDataSource(file.getPath()).toString(), playing());
        tap(0);

        Host.trackMenu(screen, R.string.delete_download, 0);
        host.until(() -> !Host.shownTracks(screen).get(0).endsWith("downloaded"));
        assertFalse(file.exists());
        tap(0);
        // Once its download is deleted, the same track plays from its URL again.
        assertEquals(DataSource.toDataSource(TRACKS[0]).toString(), playing());
    }

    @Test
    public void aFailedDownloadShowsTheError() {
        // The server answers 404 for tone-b.wav, the second track, so its download fails and the
        // toast must carry that status.
        audioHost.withheld.add("tone-b.wav");
        Host.trackMenu(screen, R.string.download, 1);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        assertFalse(Host.shownTracks(screen).get(1).endsWith("downloaded"));
    }
}
