/*
 * Exercises AudioCacheService and FileDownloader under Robolectric against local HTTP servers from
 * Host.serve. Each test queues downloads through the service, then either drains the started
 * services with runStartedServices or calls FileDownloader by hand. It then checks item statuses,
 * files on disk and the broadcasts recorded in seen. setUp fills a byte pattern, resets Host,
 * selects a.cache, runs the work that selection starts, and only then clears seen, so each test
 * sees only its own broadcasts.
 */
package com.galberia.hainistuiwimboharmonize;

import static com.galberia.hainistuiwimboharmonize.Host.actions;
import static com.galberia.hainistuiwimboharmonize.Host.app;
import static com.galberia.hainistuiwimboharmonize.Host.idle;
import static com.galberia.hainistuiwimboharmonize.Host.runStartedServices;
import static com.galberia.hainistuiwimboharmonize.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names, which the tests spell out
     * as strings.
     */
    private static final String P = "com.galberia.hainistuiwimboharmonize.";
    /**
     * 200000 bytes filled with a varying pattern (i*7, truncated to a byte), so a truncated or
     * zero-filled copy fails assertArrayEquals.
     */
    private final byte[] audio = new byte[200000];
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 7);
        Host.reset();
        server = Host.serve("audio/wav", audio);
        // Records broadcasts whose actions carry the AudioCache.broadcast. prefix with one of
        // these names; actions(seen) gives the short names in the order they arrived.
        seen = Host.record(P + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("a.cache");
        runStartedServices();
        // Clearing after the selection's work has run keeps its broadcasts out of every test's
        // expectations.
        seen.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an immutable PendingIntent that would play uri from a.cache. Only an autoplay
     * download receives it, and the helper asserts that the service accepts the download.
     */
    private String download(String uri, boolean autoplay) {
        PendingIntent pi = PendingIntent.getService(app(), 0, AudioService.createPlayIntent(app(), uri, "a.cache"),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri, false, autoplay, autoplay ? pi : null));
        return uri;
    }

    @Test
    public void downloadFetchesTheFileAndPlaysIt() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String uri = download(Host.url(server, "/track.wav"), true);
        // download returns before any transfer happens: the item stays QUEUED until
        // runStartedServices performs the queued work.
        assertEquals(CacheItem.Status.QUEUED, client.getItem(uri).status);
        // The partial file's path is the final path plus .part, and both lie inside the cache
        // directory.
        assertEquals(client.getFilePath(uri) + ".part", client.getPartialPath(uri));
        assertTrue(client.getFilePath(uri).startsWith(client.getCacheDirectory()));

        List<Intent> others = runStartedServices();

        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(uri).status);
        assertTrue(client.isInCache(uri) && client.isDownloaded(uri));
        // The finished file matches the served bytes exactly, and the .part file has been removed.
        assertArrayEquals(audio, Files.readAllBytes(new File(client.getFilePath(uri)).toPath()));
        assertFalse(new File(client.getPartialPath(uri)).exists());
        assertTrue(actions(seen).containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        // The autoplay PendingIntent fires once the download completes, starting AudioService with
        // ACTION_PLAY for the same uri.
        assertEquals(1, others.size());
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        assertEquals(uri, others.get(0).getStringExtra(AudioService.EXTRA_URI));

        seen.clear();
        // A second request for a uri that is already cached broadcasts only STATUS_CHANGE then
        // ALREADY_IN_CACHE, and the service leaves foreground mode.
        download(uri, false);
        idle();
        assertEquals(java.util.Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions(seen));
        assertTrue("a cached file takes no download slot", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndNeedsANetwork() throws Exception {
        // The server answers 200 with text/html, and the download must still end in ERROR and
        // leave nothing cached.
        HttpServer html = Host.serve("text/html; charset=utf-8", "<html></html>".getBytes());
        String uri = download(Host.url(html, "/page"), false);
        runStartedServices();
        html.stop(0);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertTrue(actions(seen).contains("ERROR"));
        assertFalse(service.isInCache(uri));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download is refused at once and the service leaves foreground
        // mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.download(Host.url(server, "/other.wav"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Holds the slow server between two writes of the audio, so the download is still running
        // when it is cancelled.
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the response chunked with no declared size, so the client cannot
            // treat it as complete after the first write.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.flush();
                // Waits at most 10 seconds for the cancel before writing the second half.
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(audio);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        String uri = download(Host.url(slow, "/slow.wav"), false);
        final Intent request = shadowOf(app()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download request taken from the queue runs on its own thread, so the test thread
        // stays free to cancel it mid-transfer.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        final File partial = new File(service.getPartialPath(uri));
        // A non-empty .part file shows that the first write has arrived.
        waitFor(() -> partial.length() > 0);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);

        service.cancelDownload(uri);
        Intent cancel = shadowOf(app()).getNextStartedService();
        // cancelDownload only starts an intent; this delivers it to the very downloader instance
        // whose onHandleIntent is running on the worker thread.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the server so that its handler and the worker thread can both end before the
        // checks.
        cancelled.countDown();
        worker.join(10000);
        idle();
        slow.stop(0);

        // A cancelled download leaves neither the partial file nor the final file behind.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(partial.exists());
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final String uri = download(Host.url(server, "/track.wav"), false);
        runStartedServices();
        File file = new File(service.getFilePath(uri));
        seen.clear();

        // deleteCachedFile returns true once a deletion is started; the DELETED broadcast comes
        // later, hence waitFor.
        assertTrue(service.deleteCachedFile(uri));
        waitFor(() -> actions(seen).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        // After deletion the item is still known, now in READY status, and a second delete of the
        // same uri is refused.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.deleteCachedFile(uri));

        // A file that can't be deleted: a folder that is not empty stands where the file was.
        download(uri, false);
        runStartedServices();
        file.delete();
        assertTrue(new File(file, "inside").mkdirs());
        seen.clear();
        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(delete, 0, 1);
        waitFor(() -> actions(seen).contains("ERROR"));
        // The ERROR broadcast carries the unable_to_delete_file message formatted with the file's
        // path, and the uri stays cached.
        assertEquals(app().getString(R.string.unable_to_delete_file, file.getPath()),
                seen.get(seen.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void theCacheIsSavedAndLoadedAcrossRuns() throws Exception {
        String uri = download(Host.url(server, "/track.wav"), false);
        runStartedServices();
        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        // With ONLY_IF_CHANGED and nothing changed since the last save, no service is started at
        // all.
        assertNull("nothing changed since the last save", shadowOf(app()).getNextStartedService());
        seen.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Thread.sleep(5);
        // The status change lands between the SAVE_CACHE request and its run, and the later
        // ONLY_IF_CHANGED save must still pick it up.
        service.setItemStatus(uri, CacheItem.Status.READY);
        runStartedServices();
        assertTrue(actions(seen).contains("SAVED"));
        seen.clear();
        service.onStartCommand(onlyIfChanged, 0, 3);
        runStartedServices();
        assertEquals("a change made while saving is saved next", java.util.Arrays.asList("SAVED"), actions(seen));

        // A new run: nothing is registered, and selecting the file loads what was saved.
        AudioCacheService.putCacheMap("a.cache", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("a.cache");
        assertFalse(next.isInCache(uri));
        // The new service reads a.cache from disk only when the work started by setCurrentFile
        // runs.
        runStartedServices();
        assertTrue(next.isInCache(uri));
        assertEquals(service.getFilePath(uri), next.getFilePath(uri));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        seen.clear();
        // Loading a file that does not exist broadcasts ERROR and nothing else.
        load.putExtra(P + "extra.FILENAME", "missing.cache");
        next.onStartCommand(load, 0, 1);
        runStartedServices();
        assertEquals(java.util.Arrays.asList("ERROR"), actions(seen));
    }

    @Test
    public void switchingFilesKeepsEachFilesItems() throws Exception {
        String uri = download(Host.url(server, "/track.wav"), false);
        runStartedServices();
        seen.clear();
        // Switching away saves a.cache into the app's files directory and hides its items;
        // switching back shows them again without a new download.
        service.setCurrentFile("b.cache");
        runStartedServices();
        assertTrue(new File(app().getFilesDir(), "a.cache").exists());
        assertFalse(service.isInCache(uri));
        service.setCurrentFile("a.cache");
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void anotherCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A map of capacity 10 with no deletion listener, saved under another name so that it is
        // merged into the current file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("http://example.invalid/x.wav", "x.wav");
        other.setDownloaded("http://example.invalid/x.wav", true);
        AudioCacheSaver.save(app(), "other.cache", other);
        // Requesting a file other than the current one merges its items into the current map and
        // broadcasts LOADED.
        service.requestLoad("other.cache");
        runStartedServices();
        assertTrue(service.isInCache("http://example.invalid/x.wav"));
        assertTrue(actions(seen).contains("LOADED"));
        // The merged file is deleted afterwards, not within the request itself.
        waitFor(() -> !new File(app().getFilesDir(), "other.cache").exists());
        AudioCacheSaver.save(app(), "other.cache", other);
        service.requestLoad("other.cache");
        // Saving it again and requesting it once more starts nothing, because each file name is
        // merged only once.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String uri = download(Host.url(server, "/track.wav"), true);
        // The download request is held back while the current file switches to b.cache, then run
        // by hand.
        Intent request = shadowOf(app()).getNextStartedService();
        service.setCurrentFile("b.cache");
        runStartedServices();
        seen.clear();
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        List<Intent> others = runStartedServices();

        assertTrue(actions(seen).contains("DOWNLOADED"));
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        // The finished download is still recorded in a.cache, both in the static map and, once
        // that entry is dropped, in the saved file read back with capacity 10.
        assertTrue(AudioCacheService.getCacheMap("a.cache").isCached(uri));
        AudioCacheService.putCacheMap("a.cache", null);
        try (InputStream in = app().openFileInput("a.cache")) {
            assertTrue(AudioCacheMap.read(in, 10).isCached(uri));
        }
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchFreesItsSlot() throws Exception {
        // One download fails on HTML and the other is cancelled, and both end only after the
        // switch to b.cache.
        HttpServer html = Host.serve("text/html", "<html></html>".getBytes());
        String failing = download(Host.url(html, "/page"), false);
        Intent failingRequest = shadowOf(app()).getNextStartedService();
        String cancelled = download(Host.url(server, "/track.wav"), false);
        Intent cancelledRequest = shadowOf(app()).getNextStartedService();
        service.cancelDownload(cancelled);
        Intent cancel = shadowOf(app()).getNextStartedService();
        service.setCurrentFile("b.cache");
        runStartedServices();
        Robolectric.buildService(FileDownloader.class, failingRequest).create().get().onHandleIntent(failingRequest);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancelledRequest).create().get();
        // The cancel reaches this downloader before its request runs.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(cancelledRequest);
        idle();
        html.stop(0);

        // Neither uri stays pending and foreground mode ends, so both download slots are freed
        // even though their file is no longer current.
        assertFalse(service.isPending(failing) || service.isPending(cancelled));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records each deletion as the uri followed by its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // Two entries backed by real empty files fill the map to capacity.
        for (String uri : new String[]{ "http://h/1.wav", "http://h/2.wav" }) {
            map.setFileName(uri, map.createFileName(uri));
            new FileOutputStream(map.getFilePath(uri)).close();
            map.setDownloaded(uri, true);
        }
        File oldest = new File(map.getFilePath("http://h/1.wav"));
        map.setStatus("http://h/3.wav", CacheItem.Status.QUEUED);
        waitFor(() -> deleted.size() == 1);
        assertEquals("http://h/1.wav true", deleted.get(0));
        assertFalse(oldest.exists());
        assertFalse(map.hasItem("http://h/1.wav"));
        assertTrue(map.isCached("http://h/2.wav") && map.hasItem("http://h/3.wav"));
        // getItem for an evicted uri still returns an item, in READY status.
        assertSame(CacheItem.Status.READY, map.getItem("http://h/1.wav").status);
    }
}
