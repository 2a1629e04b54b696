/*
 * Runs on the entries at indices 1 to 5 of MainActivity.PLAYERS, five screens. On each, it
 * registers title, artist and album tags for the file the screen fetches into its cache as
 * track_info, then reads the info text of track 0. A TestServer on port 8000 serves the fetch in
 * each run and is closed afterwards.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Track info on each of the five screens that have it, of a track whose tags are known
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // subList(1, 6) takes indices 1 through 5 and leaves out the first entry; PLAYERS must
        // have at least six entries or it throws.
        for (Class<?> player : Arrays.asList(MainActivity.PLAYERS).subList(1, 6)) {
            screens.add(new Object[] {player.getSimpleName(), player});
        }
        return screens;
    }

    private final Class<? extends Activity> player;
    private Host host;
    private TestServer audioHost;

    public TrackInfoTest(String name, Class<? extends Activity> player) {
        this.player = player;
    }

    @Before
    public void setUp() throws IOException {
        host = new Host();
        audioHost = new TestServer(8000);
    }

    @After
    public void tearDown() {
        audioHost.close();
    }

    @Test
    public void knownTagsShowInTheInfoDialogWithTheTracksFields() {
        Activity screen = Robolectric.buildActivity(player).setup().get();
        host.until(() -> !Host.shownTracks(screen).isEmpty());
        // The tags a device's decoder would read off the fetched file
        DataSource fetched = DataSource.toDataSource(new File(screen.getCacheDir(), "track_info").getPath());
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");

        String info = host.trackInfo(screen, 0);
        String track = Host.shownTracks(screen).get(0);
        assertTrue(info, info.contains("Artist: Tag artist") && info.contains("Album: Tag album"));
        // The shown entry is "title: description"; the text before the first colon must appear as
        // a field value that ends a line, e.g. ": Dusk\n".
        assertTrue(info, info.contains(": " + track.substring(0, track.indexOf(':')) + "\n"));
        // The title line may hold either the tag or the track's description, the text after ": "
        // in the shown entry.
        assertTrue(info, info.contains("Title: Tag title") || info.contains(track.substring(track.indexOf(':') + 2)));
    }
}
