/*
 * Opens the screen whose tracks include Dusk and Lamps, with a TestServer on port 8000, and checks
 * the track info text from host.trackInfo along three paths. These are a fetched file with no
 * tags, a fetched file whose metadata read throws, and a fetch that fails with 404. The expected
 * text is FIELDS_WITHOUT_TAGS, and the first test also checks that only one info dialog is up at a
 * time.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

// Track info of a file with no tags, of a file that isn't audio, and of a URL that fails
@RunWith(RobolectricTestRunner.class)
public class TrackInfoPathsTest {
    /**
     * With no tags, Artist, Album, Genre and Comment stay empty, while Title and Description come
     * from track 0's own fields.
     */
    private static final String FIELDS_WITHOUT_TAGS = "Title: Dusk\nArtist: \nAlbum: \nGenre: \nComment: \n"
            + "Description: A calm tone for the evening";

    private Host host;
    private TestServer audioHost;
    private Audioplayer_1618813541_db1b9426af screen;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        audioHost = new TestServer(8000);
        screen = Robolectric.buildActivity(Audioplayer_1618813541_db1b9426af.class).setup().get();
        host.until(() -> !Host.shownTracks(screen).isEmpty());
    }

    @After
    public void tearDown() {
        audioHost.close();
    }

    @Test
    public void fileWithNoTagsShowsTheTracksFieldsOnceAtATime() {
        assertEquals(FIELDS_WITHOUT_TAGS, host.trackInfo(screen, 0));
        // The fetched copy in the cache directory is gone once the info is shown.
        assertFalse(new File(screen.getCacheDir(), "track_info").exists());

        // While the dialog is up, Track info does nothing
        AlertDialog dialog = Host.trackInfoDialog();
        Host.trackMenu(screen, R.string.track_info, 1);
        host.run();
        // The same dialog object still being the latest shows that no second dialog was created.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Once it is dismissed, Track info shows the other track
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissal clears the request flag, which lets the next Track info through.
        assertFalse(screen.trackInfoRequested);
        assertTrue(host.trackInfo(screen, 1).startsWith("Title: Lamps\n"));
    }

    @Test
    public void fileThatIsNotAudioShowsTheFallbacksFields() {
        DataSource fetched = DataSource.toDataSource(new File(screen.getCacheDir(), "track_info").getPath());
        // The retriever throws for the cached file, and the shown fields are the same as with no
        // tags.
        ShadowMediaMetadataRetriever.addException(fetched, new IllegalArgumentException("not audio"));
        assertEquals(FIELDS_WITHOUT_TAGS, host.trackInfo(screen, 0));
    }

    @Test
    public void urlThatFailsToastsAndShowsNoDialog() {
        // tone-b.wav is the file behind track 0 here, so withholding it makes the fetch get a 404.
        audioHost.withheld.add("tone-b.wav");
        assertNull(host.trackInfo(screen, 0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The toast is generic; the HTTP status is kept in lastErrorMessage.
        assertTrue(screen.lastErrorMessage.contains("HTTP 404"));
        // The wait dialog is gone
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
