/*
 * Runs once per screen class in MainActivity.PLAYERS and checks that a screen lists exactly the
 * "title: description" pairs of its own resource arrays and writes a <class name>.playlist file.
 * When the screen is reopened after that file exists, the test checks that the playlist is
 * reported as loaded. The id parameter picks the arrays, the class parameter builds the activity,
 * and open() is shared by both tests.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Each of the six player screens, opened on a clean app and then again
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> player : MainActivity.PLAYERS) {
            // The id is the text after the last underscore, e.g. Audioplayer_1618812375_207d6502c2
            // gives 207d6502c2, which names arrays such as titles_207d6502c2.
            String id = player.getSimpleName().substring(player.getSimpleName().lastIndexOf('_') + 1);
            screens.add(new Object[] {id, player});
        }
        return screens;
    }

    private final String id;
    private final Class<? extends Activity> player;
    private Host host;

    public PlayerScreenTest(String id, Class<? extends Activity> player) {
        this.id = id;
        this.player = player;
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    // "title: description" of each track of the screen's arrays
    private List<String> arrayTracks() {
        String[] titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier("titles_" + id, "array", host.app.getPackageName()));
        String[] descriptions = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier("descriptions_" + id, "array", host.app.getPackageName()));
        List<String> tracks = new ArrayList<>();
        // Descriptions are read at the same index as titles, so the descriptions array must be at
        // least as long as the titles array.
        for (int i = 0; i < titles.length; i++) {
            tracks.add(titles[i] + ": " + descriptions[i]);
        }
        return tracks;
    }

    private ActivityController<? extends Activity> open() {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(player).setup();
        // The shown list must equal the arrays' list in both order and length.
        host.until(() -> Host.shownTracks(screen.get()).equals(arrayTracks()));
        return screen;
    }

    @Test
    public void firstStartListsTheTracksOfItsArraysAndSavesThem() {
        open();
        host.until(() -> host.app.getFileStreamPath(player.getSimpleName() + ".playlist").exists());
    }

    @Test
    public void secondStartListsTheSameTracksFromTheSavedFile() {
        ActivityController<? extends Activity> first = open();
        host.until(() -> host.app.getFileStreamPath(player.getSimpleName() + ".playlist").exists());
        // Destroying the first screen before reopening means the second listing comes from a new
        // activity.
        first.destroy();
        host.run();
        Host.forgetPlaylists();
        // Broadcast actions carry the screen's class name, e.g.
        // com.prinovan.manathiluruthivendum.<class>.PlaylistManager.broadcast.PLAYLIST_LOADED,
        // while the playlist id extra uses the shared unprefixed key.
        String prefix = "com.prinovan.manathiluruthivendum." + player.getSimpleName() + ".PlaylistManager.";
        host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED");

        open();
        // The loaded playlist's id is the screen's class name, the same name its saved file has.
        assertEquals(player.getSimpleName(), host.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(
                "com.prinovan.manathiluruthivendum.PlaylistManager.extra.PLAYLIST_ID"));
        assertNull(host.last(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
    }
}
