/*
 * Drives AudioCacheService through the intents that Host hands to it, with audio files served by a
 * TestServer. Results are read from four places: the local broadcasts that Host records, the
 * notification, the files on disk and the cache files read back by AudioCacheLoader. Each test
 * gets a new Host, which resets the static state, and a new server, which tearDown closes. Most
 * waits go through Host.until, which fails a test after 10 s.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with a suffix such as "DOWNLOADED" or "TO_PATH" to form the full broadcast
     * action or extra key.
     */
    private static final String BROADCAST = "com.prinovan.manathiluruthivendum.AudioCache.broadcast.";
    private static final String EXTRA = "com.prinovan.manathiluruthivendum.extra.";

    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Registered before any service starts, so no broadcast is missed; last() sees only these
        // actions.
        host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
        server = new TestServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * An explicit intent for the service, with the URI in the FROM_URI extra. It only queues the
     * start: the service gets it on the next Host.run.
     */
    private void start(String action, String uri) {
        host.app.startService(new Intent("com.prinovan.manathiluruthivendum.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Returns the stored path that the DOWNLOADED broadcast carries.
     */
    private String download(String uri) {
        start("DOWNLOAD", uri);
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null);
        return host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadStoresTheFileShowsProgressAndSavesTheCurrentCacheFile() throws Exception {
        host.audioCache.setCurrentFile("download.cache");
        // slow.wav stops partway until server.released is counted down, which lets the test see
        // the notification in mid-download.
        String uri = server.url("slow.wav");
        start("DOWNLOAD", uri);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification exists and reports some progress, not just the start at 0.
        host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // 16044 is the whole file's length in bytes, the same number checked against the stored
        // file below.
        assertEquals(16044, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) < 16044);
        // While bytes are still held back, the notification must be ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Lets the rest of slow.wav through, so the download can finish.
        server.released.countDown();
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null);
        String path = host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertEquals(uri, host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // DOWNLOADING already names the path where the finished file ends up.
        assertEquals(path, host.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(16044, new File(path).length());
        assertTrue(path.startsWith(host.audioCache.getCacheDirectory()));
        assertTrue(host.audioCache.isStored(uri));

        // Saving happens after DOWNLOADED, so the test waits for SAVED before it reads
        // download.cache back.
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        assertEquals(path, AudioCacheLoader.load(host.app, "download.cache").getPath(uri));
    }

    @Test
    public void downloadOfAStoredUriIsAlreadyInCache() {
        String uri = server.url("tone-b.wav");
        String path = download(uri);
        // Clears the first download's broadcasts, so last() below sees only the second request.
        host.broadcasts.clear();

        start("DOWNLOAD", uri);
        host.until(() -> host.last(BROADCAST + "ALREADY_IN_CACHE") != null);
        assertEquals(path, host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Lets anything still queued run before the check that no DOWNLOADING came.
        host.run();
        assertNull(host.last(BROADCAST + "DOWNLOADING"));
        // Nothing downloads, here or offline: no ongoing notification is left behind
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // With no active network, startDownload returns false and posts no notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.audioCache.startDownload(server.url("tone-c.wav")));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadsLeaveAnErrorAndNoFile() {
        // Both URIs must end in an ERROR broadcast, an ERROR item state and no stored file.
        for (String uri : new String[] {server.url("missing.wav"), server.url("page.html")}) {
            host.broadcasts.clear();
            start("DOWNLOAD", uri);
            host.until(() -> host.last(BROADCAST + "ERROR") != null);

            assertTrue(host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(uri));
            assertEquals(CacheItem.ItemState.ERROR, host.audioCache.getCacheItem(uri).state);
            assertFalse(host.audioCache.isStored(uri));
            // getItemPath still gives a path for a failed URI, but nothing may exist there.
            assertFalse(new File(host.audioCache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String uri = server.url("slow.wav");
        start("DOWNLOAD", uri);
        host.until(() -> host.last(BROADCAST + "DOWNLOADING") != null);

        // The cancel comes while slow.wav is held back; the release comes after it, and only then
        // does the test wait for CANCELLED.
        host.audioCache.cancelDownload(uri);
        host.run();
        server.released.countDown();
        host.until(() -> host.audioCache.getCacheItem(uri).state == CacheItem.ItemState.CANCELLED);
        assertFalse(new File(host.audioCache.getItemPath(uri)).exists());
        assertFalse(host.audioCache.isStored(uri));
    }

    @Test
    public void deleteRemovesTheStoredFileEvenOffline() {
        String uri = server.url("tone-c.wav");
        String path = download(uri);

        // Offline before the delete: a delete needs no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", uri);
        host.until(() -> host.last(BROADCAST + "DELETED") != null);
        assertEquals(uri, host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(host.audioCache.isStored(uri));
    }

    @Test
    public void savedCacheIsLoadedByAFreshServiceAndSwitchingFilesSavesTheOneLeft() throws Exception {
        host.audioCache.setCurrentFile("first.cache");
        String uri = server.url("tone-a.wav");
        String path = download(uri);
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        host.broadcasts.clear();

        // SAVE_CACHE with ONLY_IF_CHANGED: nothing changed since the save, so nothing is saved
        Intent save = new Intent("com.prinovan.manathiluruthivendum.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class);
        // A copy of save with ONLY_IF_CHANGED set. Nothing changed since the SAVED above, so this
        // start produces no SAVED. The plain save that follows does produce one.
        host.app.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertNull(host.last(BROADCAST + "SAVED"));
        host.app.startService(save);
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        host.broadcasts.clear();

        // Switching to another file saves the one left; the new one holds none of its items
        host.audioCache.setCurrentFile("second.cache");
        // The SAVED that comes after the switch names the file that was left, first.cache.
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        assertEquals("first.cache", host.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(host.audioCache.isStored(uri));

        // A fresh service that loads the first file holds its stored item
        AudioCacheService.putCache("first.cache", null);
        // Built outside Host, so it is a second instance beside host.audioCache. Its LOADED
        // broadcast reaches the same LocalBroadcastManager that Host listens on.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("first.cache");
        host.until(() -> host.last(BROADCAST + "LOADED") != null);
        assertTrue(fresh.isStored(uri));
        assertEquals(path, fresh.getItemPath(uri));
    }

    @Test
    public void downloadThatEndsAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        // Runs the queue so the file switch settles before the download starts.
        host.audioCache.setCurrentFile("started.cache");
        host.run();
        String uri = server.url("slow.wav");
        start("DOWNLOAD", uri);
        host.until(() -> host.last(BROADCAST + "DOWNLOADING") != null);

        // Switches files while slow.wav is held back. The finished download must still be recorded
        // in started.cache, not in other.cache.
        host.audioCache.setCurrentFile("other.cache");
        server.released.countDown();
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null);
        host.until(() -> host.app.getFileStreamPath("started.cache").exists());
        // Polls the file until it holds the item. A read that fails with IOException or
        // JSONException counts as not yet and is tried again.
        host.until(() -> {
            try {
                return AudioCacheLoader.load(host.app, "started.cache").isStored(uri);
            } catch (IOException | JSONException e) {
                return false;
            }
        });
    }

    @Test
    public void requestLoadMergesAnOlderCacheFileAndDeletesIt() throws Exception {
        host.audioCache.setCurrentFile("older.cache");
        String uri = server.url("tone-b.wav");
        download(uri);
        // Waits for older.cache to be saved with the item before switching files.
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        host.broadcasts.clear();
        host.audioCache.setCurrentFile("newer.cache");
        host.until(() -> host.last(BROADCAST + "SAVED") != null);
        assertFalse(host.audioCache.isStored(uri));
        host.broadcasts.clear();

        // The item from older.cache is merged into the current newer.cache, and the older file is
        // then deleted from storage.
        host.audioCache.requestLoad("older.cache");
        host.until(() -> host.last(BROADCAST + "LOADED") != null);
        assertTrue(host.audioCache.isStored(uri));
        host.until(() -> !host.app.getFileStreamPath("older.cache").exists());
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsDownloaded() {
        Intent play = new Intent("autoplay");
        // The service is expected to send this broadcast PendingIntent once the file is in.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent("com.prinovan.manathiluruthivendum.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", server.url("tone-c.wav"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.until(() -> host.last(BROADCAST + "DOWNLOADED") != null);
        // Local broadcasts go through LocalBroadcastManager, not the application, so the first
        // broadcast recorded on the application is the autoplay one.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pastItsSizeTheCacheDropsTheEldestItemAndItsFile() {
        String uri = server.url("tone-a.wav");
        String path = download(uri);
        // After the downloaded item, this loop adds getDefaultCacheSize() more, one past the size.
        // For example, with a size of 3 there are 4 items, so the eldest, the download, is dropped
        // and item0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            host.audioCache.setItemState("item" + i, CacheItem.ItemState.READY);
        }
        host.until(() -> host.last(BROADCAST + "DELETED") != null);
        assertEquals(uri, host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        // Dropping an item also deletes its stored file.
        assertFalse(new File(path).exists());
        assertFalse(host.audioCache.hasItem(uri));
        assertTrue(host.audioCache.hasItem("item0"));
    }
}
