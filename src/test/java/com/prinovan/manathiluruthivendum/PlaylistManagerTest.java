/*
 * Exercises each listed playlist manager service through its own prefixed intents, checking the
 * broadcast and the SharedPreferences STATUS that each load, expand, save and cancel ends with.
 * The Parameters rows hand each test a service class, its prefix, and method references for its
 * current-playlist accessors and status predicates, because the managers expose these under
 * different names. Tests start the service through host.app, gather the prefixed broadcasts
 * registered in setUp, and read STATUS from preferences named after the prefix. Expansion always
 * uses the db1b9426af arrays, so track titles and paths are the same for every manager.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

// Each of the six PlaylistManagers, through its own intents and broadcasts
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All managers share these extra keys, which carry no per-manager prefix, unlike actions and
     * broadcasts.
     */
    private static final String EXTRA = "com.prinovan.manathiluruthivendum.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row's prefix comes from that class's own static getter, whose name differs between
        // classes; the last two classes name their accessors getLoadedPlaylist and
        // setLoadedPlaylist.
        return Arrays.asList(
                manager(Audioplayer_1618812375_207d6502c2_PlaylistManager.class,
                        Audioplayer_1618812375_207d6502c2_PlaylistManager.getPackagePrefix(),
                        Audioplayer_1618812375_207d6502c2_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1618812375_207d6502c2_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1618812375_207d6502c2_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618812375_207d6502c2_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618812375_207d6502c2_PlaylistManager::isExpanding),
                manager(Audioplayer_1618813541_db1b9426af_PlaylistManager.class,
                        Audioplayer_1618813541_db1b9426af_PlaylistManager.getNamePrefix(),
                        Audioplayer_1618813541_db1b9426af_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1618813541_db1b9426af_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1618813541_db1b9426af_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618813541_db1b9426af_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618813541_db1b9426af_PlaylistManager::isExpanding),
                manager(Audioplayer_1618899527_9b8482e1a9_PlaylistManager.class,
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager.getIntentPrefix(),
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618899527_9b8482e1a9_PlaylistManager::isExpanding),
                manager(Audioplayer_1618899911_26cde9446a_PlaylistManager.class,
                        Audioplayer_1618899911_26cde9446a_PlaylistManager.getActionPrefix(),
                        Audioplayer_1618899911_26cde9446a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1618899911_26cde9446a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1618899911_26cde9446a_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618899911_26cde9446a_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618899911_26cde9446a_PlaylistManager::isExpanding),
                manager(Audioplayer_1618927698_a413ddc5d8_PlaylistManager.class,
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager.getPrefix(),
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618927698_a413ddc5d8_PlaylistManager::isExpanding),
                manager(Audioplayer_1618929418_9fc326acc7_PlaylistManager.class,
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager.getPrefix(),
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1618929418_9fc326acc7_PlaylistManager::isExpanding));
    }

    private static Object[] manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                                    Consumer<Playlist> setCurrent, Predicate<ContextWrapper> loadingOrExpanding,
                                    Predicate<ContextWrapper> savingOrExpanding, Predicate<ContextWrapper> expanding) {
        // The simple name comes first so the runner's {0} names each run after its manager; the
        // constructor takes it but does not keep it.
        return new Object[] {type.getSimpleName(), type, prefix, current, setCurrent, loadingOrExpanding, savingOrExpanding,
                expanding};
    }

    private final Class<? extends Service> type;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Predicate<ContextWrapper> loadingOrExpanding;
    private final Predicate<ContextWrapper> savingOrExpanding;
    private final Predicate<ContextWrapper> expanding;
    private Host host;

    public PlaylistManagerTest(String name, Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                               Consumer<Playlist> setCurrent, Predicate<ContextWrapper> loadingOrExpanding,
                               Predicate<ContextWrapper> savingOrExpanding, Predicate<ContextWrapper> expanding) {
        this.type = type;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.loadingOrExpanding = loadingOrExpanding;
        this.savingOrExpanding = savingOrExpanding;
        this.expanding = expanding;
    }

    @Before
    public void setUp() {
        host = new Host();
        // All five broadcast actions are listened to from the start, so a later check can see any
        // of them, including ones a test did not wait for.
        host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // Builds an explicit intent for the manager class whose action is prefix + "action." +
        // name, e.g. prefix + "action.LOAD".
        return new Intent(prefix + "action." + action, null, host.app, type);
    }

    private Intent expandIntent(String filename) {
        // Every manager expands the same db1b9426af arrays, whatever its own screen is;
        // SAVE_AFTER_EXPANDING makes a successful expansion be followed by a save to the given
        // filename.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.files_db1b9426af)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_db1b9426af)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_db1b9426af)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_db1b9426af)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Runs the intent and gives the broadcast it ends with
    private Intent send(Intent intent, String broadcast) {
        // Clearing first keeps a broadcast from an earlier step from satisfying the wait or being
        // returned.
        host.broadcasts.clear();
        host.app.startService(intent);
        host.until(() -> host.last(prefix + "broadcast." + broadcast) != null);
        return host.last(prefix + "broadcast." + broadcast);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        try {
            // Each String field is set to its own name plus " of the playlist", e.g. id becomes
            // "id of the playlist"; other fields keep their defaults.
            for (Field field : Playlist.class.getDeclaredFields()) {
                if (field.getType() == String.class) {
                    field.set(playlist, field.getName() + " of the playlist");
                }
            }
        } catch (IllegalAccessException e) {
            // Field.set throws IllegalAccessException when a field is not accessible from this
            // package, and that fails the test here.
            throw new AssertionError(e);
        }
        return playlist;
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) throws IllegalAccessException {
        // Only the String fields and the four per-track fields are compared; any other field of
        // Playlist goes unchecked.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class) {
                // The field name is the failure message, so a mismatch names the field.
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            assertEquals(expected.tracks.get(i).path, actual.tracks.get(i).path);
            assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
            assertEquals(expected.tracks.get(i).description, actual.tracks.get(i).description);
            assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
        }
    }

    private String status() {
        // The preferences file name is the prefix without its last character, so the prefix must
        // end in one separator, e.g. "X." gives "X"; the result is null when no STATUS was ever
        // written.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedAgain() throws IllegalAccessException {
        // The playlist to expand into is set directly on the manager before the intent is sent.
        setCurrent.accept(playlist());
        Intent expanded = send(expandIntent("main.playlist"), "PLAYLIST_EXPANDED");
        Playlist playlist = current.get();
        // The expansion keeps the id that playlist() set and reports it in the broadcast.
        assertEquals("id of the playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("id of the playlist", playlist.id);
        // The first three tracks come from the db1b9426af titles, and the first path is the tone-b
        // URL.
        assertEquals(Arrays.asList("Dusk", "Lamps", "Stars"),
                Arrays.asList(playlist.tracks.get(0).title, playlist.tracks.get(1).title, playlist.tracks.get(2).title));
        assertEquals("http://localhost:8000/tone-b.wav", playlist.tracks.get(0).path);
        // send returned at PLAYLIST_EXPANDED, and the save that follows is a separate step, so it
        // is waited for here before the file is checked.
        host.until(() -> host.last(prefix + "broadcast.PLAYLIST_SAVED") != null);
        assertTrue(host.app.getFileStreamPath("main.playlist").exists());

        // Clearing the current playlist makes the load rebuild it from main.playlist alone.
        setCurrent.accept(null);
        Intent loaded = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "main.playlist"), "PLAYLIST_LOADED");
        assertEquals("id of the playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(playlist, current.get());
        // A successful load leaves STATUS at FRESH.
        assertEquals("FRESH", status());
    }

    @Test
    public void failedLoadsExpansionsAndSavesAreBroadcastWithTheirStatus() throws InterruptedException {
        Intent notLoaded = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        setCurrent.accept(playlist());
        send(expandIntent("old.playlist"), "PLAYLIST_SAVED");
        // Sleeping 5 ms makes old.playlist older than the 1 ms MAX_AGE_MILLISECS below, so the
        // load reports STALE instead of loading it.
        Thread.sleep(5);
        Intent stale = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty filename reports ERROR with ERROR_LOADING, not PLAYLIST_NOT_LOADED with
        // NOT_FOUND.
        assertEquals("ERROR_LOADING", send(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        // With no current playlist, both expanding and saving fail, and no file is written.
        setCurrent.accept(null);
        assertEquals("ERROR_EXPANDING", send(expandIntent("none.playlist"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", send(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"), "ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelDuringALoadOrAnExpansionCancelsEachOnce() {
        // host.service gives the running instance, so onStartCommand can be called on it directly.
        Service manager = host.service(type);
        Looper looper = null;
        for (Looper each : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread IntentService[<name>], here the manager's
            // simple name, so this finds the looper its intents run on.
            if (each.getThread().getName().equals("IntentService[" + type.getSimpleName() + "]")) {
                looper = each;
            }
        }
        assertNotNull(looper);
        // Pausing the worker queues the three intents below, so none is handled before the cancel
        // has been started.
        shadowOf(looper).pause();
        setCurrent.accept(playlist());
        // Start ids 1, 2 and 3 order the load, the expansion and the cancel.
        manager.onStartCommand(intent("LOAD").putExtra(EXTRA + "FILENAME", "any.playlist"), 0, 1);
        manager.onStartCommand(expandIntent("any.playlist"), 0, 2);
        manager.onStartCommand(intent("CANCEL"), 0, 3);
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        host.run();
        List<String> errors = new ArrayList<>();
        // host.broadcasts was not cleared, so it holds every listened broadcast since setUp; the
        // list must be exactly the two cancellations, so CANCEL sends none of its own and neither
        // cancelled job broadcasts anything else.
        for (Intent each : host.broadcasts) {
            errors.add(each.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        // STATUS ends at the later of the two cancellations.
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void statusQueriesTellTheLastStatus() {
        setCurrent.accept(playlist());
        send(expandIntent("status.playlist"), "PLAYLIST_SAVED");
        // After expand-and-save, STATUS is SAVED and no status predicate holds.
        assertEquals("SAVED", status());
        assertFalse(loadingOrExpanding.test(host.app) || savingOrExpanding.test(host.app) || expanding.test(host.app));

        // Each row holds a STATUS value, then the expected loadingOrExpanding, savingOrExpanding
        // and expanding results; EXPANDING makes all three true, while LOADING and SAVING make
        // only their own true.
        String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "true", "false"}};
        for (String[] each : cases) {
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", each[0]).commit();
            // The STATUS value is the failure message, naming the case that failed.
            assertEquals(each[0], Boolean.parseBoolean(each[1]), loadingOrExpanding.test(host.app));
            assertEquals(each[0], Boolean.parseBoolean(each[2]), savingOrExpanding.test(host.app));
            assertEquals(each[0], Boolean.parseBoolean(each[3]), expanding.test(host.app));
        }
    }
}
