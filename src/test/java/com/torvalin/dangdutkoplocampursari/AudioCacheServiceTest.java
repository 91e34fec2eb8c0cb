/*
 * Each test points java.io.tmpdir at a fresh temporary folder, fills a media folder served by a
 * StandInServer on a free port, and records every local broadcast the service and its loader send.
 * Tests start actions by intent, then either wait with await, which lets Host run until a matching
 * intent is recorded, or poll service state through Host.runUntil. await never empties the
 * received list, so a test clears it before waiting for a result that an earlier step may already
 * have broadcast.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * AudioCacheService with its downloader, loader, saver and updater, started and bound as the host
 * does it, fetching from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.torvalin.dangdutkoplocampursari.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every broadcast in arrival order; await and statuses read it, and tests clear it between
     * phases.
     */
    private final List<Intent> received = new ArrayList<>();
    private String tmpdir;
    private File media;
    private StandInServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // The cache folder is in the app's cache folder, which the system names in java.io.tmpdir.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", temp.newFolder("cache").getPath());
        media = temp.newFolder("media");
        // remote.wav is large at 200000 bytes and other.wav small at 1000; page.html is an HTML
        // page that the error test expects to fail as a download.
        write(new File(media, "remote.wav"), 200000);
        write(new File(media, "other.wav"), 1000);
        write(new File(media, "page.html"), 100);
        // Port 0 lets the server take a free port, which url reads back through server.port().
        server = StandInServer.start(0, media);
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String s : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "CANCELLED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + s);
        }
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // With CATEGORY_DEFAULT listed, broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the property so tests run later in the same JVM see the real temporary folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private String url(String name) {
        return "http://localhost:" + server.port() + "/files/" + name;
    }

    private void start(String action, String extra, String value) {
        // The intent names the service class, so it reaches AudioCacheService whatever the action;
        // the extra key is PREFIX plus "extra." plus the given name.
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
    }

    /** Runs the host until the service broadcast the result (with the extra's value when given). */
    private Intent await(final String result, final String extra, final String value) {
        final String action = PREFIX + "AudioCache.broadcast." + result;
        final Intent[] found = new Intent[1];
        Host.runUntil(() -> {
            for (Intent i : received) {
                // When extra is given, value must not be null, since equals is called on it.
                if (i.getAction().equals(action) && (extra == null || value.equals(i.getStringExtra(PREFIX + "extra." + extra)))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The failure message lists every recorded intent, showing what came instead.
        assertNotNull("no " + result + " " + value + " in " + received, found[0]);
        return found[0];
    }

    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            // Collects the STATUS values for one file key in arrival order, so a test can check
            // the whole sequence.
            if (i.getAction().endsWith("STATUS_CHANGE") && key.equals(i.getStringExtra(PREFIX + "extra.FILE"))) {
                list.add(i.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return list;
    }

    private void download(String url) {
        start("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADED", "FROM_URI", url);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceAndDropsTheNotification() {
        service.switchCache("cache.dat", false);
        // Switching to a cache file that does not exist yet broadcasts ERROR.
        await("ERROR", null, null); // no file yet
        String url = url("remote.wav");
        start("DOWNLOAD", "FROM_URI", url);
        Intent done = await("DOWNLOADED", "FROM_URI", url);
        File file = new File(done.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The cached file has the 200000 bytes written to remote.wav and sits under the cache path
        // by the url's base name.
        assertEquals(200000, file.length());
        assertEquals(new File(service.getCachePath(), "remote.wav"), file);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        // Exactly three status changes are expected for this url, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // Once the download ends the service has left the foreground and its download notification
        // is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        start("DOWNLOAD", "FROM_URI", url);
        // A second request for a cached url downloads nothing and moves the item to READY.
        await("ALREADY_IN_CACHE", "FROM_URI", url);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

        // A request that starts no download leaves the next download to drop the notification.
        received.clear();
        download(url("other.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // The finished download also leads to a save of the current cache file, cache.dat.
        await("SAVED", "FILENAME", "cache.dat");
    }

    @Test
    public void aForcedDownloadFetchesTheChangedFileAgain() throws IOException {
        String url = url("remote.wav");
        download(url);
        // The served file shrinks to 1000 bytes; without OVERWRITE the request would answer
        // ALREADY_IN_CACHE, as the first test shows.
        write(new File(media, "remote.wav"), 1000);
        received.clear();
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.OVERWRITE", true));
        await("DOWNLOADED", "FROM_URI", url);
        // The cached copy now holds the changed file's 1000 bytes.
        assertEquals(1000, new File(service.getItemPath(url)).length());
    }

    @Test
    public void htmlPagesMissingFilesAndUnreachableServersEndInError() throws IOException {
        int closed;
        // Binding port 0 and closing the socket yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Three failures: an HTML page, a file the server lacks and a port with no listener.
        String[] urls = {url("page.html"), url("missing.wav"), "http://localhost:" + closed + "/files/x.wav"};
        for (String url : urls) {
            start("DOWNLOAD", "FROM_URI", url);
            // Each url is driven to ERROR before the next is started, and none may leave a file
            // behind.
            Host.runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            assertEquals(url, CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(url, service.getCacheItem(url).isCached);
            assertFalse(url, new File(service.getItemPath(url)).exists());
        }
        // After the failures an ERROR broadcast must have been sent and the service must have left
        // the foreground.
        await("ERROR", null, null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("remote.wav");
        download(url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());
        // The file is checked before and after, so the test proves DELETE removed it rather than
        // that it never existed.
        start("DELETE", "FROM_URI", url);
        await("DELETED", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).isCached);
    }

    @Test
    public void aSavedCacheLoadsBackWithItsItems() {
        service.switchCache("saved.dat", false);
        await("ERROR", null, null); // no file yet: the load ends before the download begins
        // An item that is only QUEUED checks that states other than DOWNLOADED survive the save
        // and the load.
        service.setItemStatus("http://x/queued.mp3", CacheItem.CacheState.QUEUED);
        String url = url("remote.wav");
        download(url);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        await("SAVED", "FILENAME", "saved.dat");
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // Away to another cache and back: the map is read from the file.
        AudioCacheService.registerCache("saved.dat", null);
        service.switchCache("other.dat", false);
        assertFalse(service.hasItem(url));
        // Cleared so await cannot be satisfied by an earlier LOADED.
        received.clear();
        service.switchCache("saved.dat", false);
        await("LOADED", "FILENAME", "saved.dat");
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("remote.wav", item.fileName);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://x/queued.mp3").state);
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        service.switchCache("busy.dat", false);
        await("ERROR", null, null); // no file yet
        service.setItemStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);
        // The service takes both requests before the saver has run.
        for (String action : new String[]{"SAVE_CACHE", "LOAD_CACHE"}) {
            // onStartCommand is called directly, so both requests are taken in one turn before the
            // saver service can run.
            service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
                    .putExtra(PREFIX + "extra.FILENAME", "busy.dat"), 0, 0);
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the saver was started: the load of busy.dat is held until the save finishes, and
        // both results must then arrive.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        await("SAVED", "FILENAME", "busy.dat");
        await("LOADED", "FILENAME", "busy.dat");
        assertTrue(service.hasItem("http://x/a.mp3"));
    }

    @Test
    public void aCacheFileLoadedBesideTheCurrentOneLoadsAgain() {
        service.switchCache("kept.dat", false);
        await("ERROR", null, null); // no file yet
        service.setItemStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "kept.dat");
        await("SAVED", "FILENAME", "kept.dat");
        service.switchCache("other.dat", false);
        for (int n = 1; n <= 2; n++) {
            // A final copy of n for the lambda; received is not cleared, so round one waits for
            // one loader LOADED and round two for two.
            final long loads = n;
            // Each round registers null for kept.dat and then waits for another loader LOADED,
            // after which getCache must again hold the saved item.
            AudioCacheService.registerCache("kept.dat", null);
            start("LOAD_CACHE", "FILENAME", "kept.dat");
            Host.runUntil(() -> received.stream()
                    .filter(i -> i.getAction().equals(PREFIX + "AudioCacheLoader.broadcast.LOADED")).count() >= loads);
            AudioCacheMap map = AudioCacheService.getCache("kept.dat");
            assertNotNull("load " + n, map);
            assertTrue(map.hasItem("http://x/a.mp3"));
        }
        // Loading kept.dat beside the current cache does not switch away from other.dat.
        assertEquals("other.dat", service.currentFilename);
    }

    @Test
    public void switchingMergesAndAMergedCacheFileIsDeleted() {
        service.switchCache("first.dat", false);
        service.setItemStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);
        service.switchCache("second.dat", false);
        service.setItemStatus("http://x/b.mp3", CacheItem.CacheState.PAUSED);
        // Switching back with true keeps b.mp3 from second.dat, still PAUSED, beside first.dat's
        // own a.mp3.
        service.switchCache("first.dat", true);
        assertTrue(service.hasItem("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem("http://x/b.mp3").state);

        // A screen's own cache file merged into the shared one, then deleted.
        start("SAVE_CACHE", "FILENAME", "first.dat");
        await("SAVED", "FILENAME", "first.dat");
        service.switchCache("shared.dat", false);
        service.setItemStatus("http://x/c.mp3", CacheItem.CacheState.STOPPED);
        // The loader is started directly with MERGE_AND_DELETE, folding first.dat into the current
        // shared.dat and then deleting the file.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "first.dat")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        await("LOADED", "FILENAME", "first.dat");
        File file = app.getFileStreamPath("first.dat");
        // The deletion may come after LOADED, so the test waits for the file to go.
        Host.runUntil(() -> !file.exists());
        assertFalse(file.exists());
        // The name is then reported as not found, while the current cache stays shared.dat and
        // holds all three items.
        assertTrue(AudioCacheService.isNotFound(app, "first.dat"));
        assertEquals("shared.dat", service.currentFilename);
        for (String key : new String[]{"http://x/a.mp3", "http://x/b.mp3", "http://x/c.mp3"}) {
            assertTrue(key, service.hasItem(key));
        }
    }

    @Test
    public void aDownloadForAnotherCacheLandsInThatCachesFile() throws Exception {
        service.switchCache("before.dat", false);
        String url = url("remote.wav");
        // The download is requested while before.dat is current, and the switch happens before it
        // can finish.
        service.requestDownload(url);
        service.switchCache("after.dat", false);
        Intent done = await("DOWNLOADED", "FROM_URI", url);
        // The result goes to before.dat's saved file, not to the current map, with the same path
        // the DOWNLOADED broadcast named.
        assertFalse(service.hasItem(url));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("before.dat"), 10);
        CacheItem item = saved.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(done.getStringExtra(PREFIX + "extra.TO_PATH"), item.path);
        assertTrue(new File(item.path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
