/*
 * Tests the audio cache service with its file downloader, saver, loader and updater under
 * Robolectric. The server is a local HTTP server that answers with audio, HTML, a 404, or a
 * three-megabyte body held back by a latch. setUp resets the LocalBroadcastManager singleton and
 * the registered cache maps, and listen records the short action name of every cache and
 * downloader broadcast. Each test starts work through the service, takes the started intents from
 * the shadow application with started, and runs the target service by hand, either on the test
 * thread or on a worker. It idles the main looper so posted broadcasts arrive before asserting.
 */
package com.cynelor.laguamysearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the services read; FROM_URI, TIMESTAMP, TO_PATH and the others are
     * appended to it.
     */
    private static final String X = "com.cynelor.laguamysearch.extra.";
    /**
     * Body of every response except slow.mp3 and missing.mp3, so a finished download's file and
     * final progress can be compared against it and its length.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();
    private static final int MB = 1024 * 1024;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of each request in arrival order, so its size also counts how many requests
     * reached the server.
     */
    private final List<String> accepts = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    /**
     * slow.mp3 stalls after its first 2 MB until this is counted down by tearDown or the cancel
     * test, or for at most ten seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Download notification read at the latest PROGRESS broadcast, so after a download it holds
     * the last progress value posted.
     */
    private Notification progressNotification;
    /**
     * Set by the first listen, so a second call does not register another receiver that would
     * record every broadcast twice.
     */
    private boolean listening;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the support library's singleton outlives a test, with the receivers of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static field makes the next getInstance build a new manager with no
        // receivers.
        instance.setAccessible(true);
        instance.set(null, null);
        // Registering null for each cache file name the tests use drops any map left by an earlier
        // test, the same way the restart test simulates a new process.
        for (String name : new String[]{"audio_cache.dat", "a.dat", "b.dat"})
            AudioCacheService.registerCacheMap(name, null);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body, so the downloader gets an HTTP error
                // and no data.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.html answers 200 with an HTML type, which htmlAnswerAndHttpErrorEndInError
            // expects to end in ERROR like the 404.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // slow.mp3 sends 2 MB (one chunk), then waits for the gate before its last 1 MB
            boolean slow = path.equals("/slow.mp3");
            // The declared length must match what is written: 3 MB for slow.mp3 (2 MB, then 1 MB
            // after the gate), otherwise BODY.length.
            exchange.sendResponseHeaders(200, slow ? 3 * MB : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(new byte[2 * MB]);
                    out.flush();
                    // If the gate is never counted down, the wait times out after ten seconds and
                    // the last megabyte is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[MB]);
                } else {
                    out.write(BODY);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool gives each exchange its own thread, so a handler stalled on the gate does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The gate is counted down first so that a handler still waiting on it can finish before
        // stop(0) closes the server.
        gate.countDown();
        server.stop(0);
    }

    /** Records broadcasts; registered after the service's receivers, so it sees their effects. */
    private void listen() {
        if (listening)
            return;
        listening = true;
        // An intent that carries the DEFAULT category matches only if the filter lists that
        // category too.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED"})
            filter.addAction("com.cynelor.laguamysearch." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the action without the package prefix, for example
                // "AudioCache.broadcast.DOWNLOADED", which is the form the tests look for.
                received.add(intent.getAction().substring("com.cynelor.laguamysearch.".length()));
                // The notification is read at each PROGRESS broadcast, so the value kept is the
                // one posted before the last progress report.
                if (intent.getAction().endsWith("PROGRESS"))
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
            }
        }, filter);
    }

    /**
     * Creates a service for fileName's cache map, and only then calls listen, so the recorder is
     * registered after the service has set up its own receivers.
     */
    private AudioCacheService cacheService(String fileName) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile(fileName, false);
        listen();
        return service;
    }

    /**
     * Consumes started-service intents of other classes until it finds one for serviceClass, so
     * those skipped intents are lost to later calls; fails if none is left.
     */
    private Intent started(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        assertNotNull(serviceClass.getSimpleName() + " started", intent);
        return intent;
    }

    private <T extends android.app.Service> T run(Class<T> serviceClass, Intent intent) {
        // create followed by one onStartCommand with start id 1; the built service is returned so
        // the test can inspect its shadow.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    private void download(Intent intent) {
        // onHandleIntent runs on the test thread, so the download has finished when it returns,
        // and idle then delivers the broadcasts it posted.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the looper each round so
        // broadcasts sent from other threads are delivered; then asserts the condition once more.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static Intent cacheIntent(String action, String uri) {
        // AudioCache action intent with the target URL under FROM_URI.
        return new Intent("com.cynelor.laguamysearch.AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
    }

    private static Intent cancel(String uri, long timestamp) {
        // The timestamp is compared with the TIMESTAMP extra the service put on the download's
        // start intent, and the cache file name tells whose map the cancel concerns.
        return new Intent("com.cynelor.laguamysearch.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TIMESTAMP", timestamp).putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        AudioCacheService service = cacheService("audio_cache.dat");
        String url = base + "/song.mp3";
        // The service answers by starting FileDownloader, whose intent download then runs to
        // completion.
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        download(started(FileDownloader.class));

        String path = service.getFilePath(url);
        // The file is stored in the map's cache directory under the last path segment of the URL.
        assertEquals(new File(service.cacheMap.getCacheDir(), "song.mp3").getPath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        // Final progress equals the body length, e.g. 15 for the 15-byte BODY.
        assertEquals(BODY.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(received.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(service.isCached(url));
        // With its only download done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD for a cached URL answers ALREADY_IN_CACHE, and accepts staying at size
        // 1 shows no request was made.
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 2);
        idle();
        assertTrue(received.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, accepts.size());
        // nothing is downloaded, so the download notification does not come back
        assertTrue(shadowOf(service).isForegroundStopped());

        // deleting a download needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(cacheIntent("DELETE", url), 0, 3);
        // DELETED is awaited by polling rather than a single idle.
        await(() -> received.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        AudioCacheService service = cacheService("audio_cache.dat");
        // Both a 200 with an HTML type and a 404 must leave the item in ERROR with no file on
        // disk.
        for (String url : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
            download(started(FileDownloader.class));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // One ERROR broadcast is expected per failed URL, so two in all.
        assertEquals(2, received.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelFollowsTimestampRulesAndOtherDownloadKeepsForeground() throws Exception {
        AudioCacheService service = cacheService("audio_cache.dat");
        String slow = base + "/slow.mp3";
        String song = base + "/song.mp3";
        // The third call repeats a URL that is still pending, so only two FileDownloader intents
        // are started, and the null check confirms that the queue is empty.
        service.startDownload(slow);
        service.startDownload(song);
        service.startDownload(slow); // already pending: not sent again
        Intent first = started(FileDownloader.class);
        Intent second = started(FileDownloader.class);
        assertNull(shadowOf(app).getNextStartedService());

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, first).create().get();
        // The slow download runs on a worker thread because it blocks at the gate; the cancel
        // intents are delivered from the test thread while it waits.
        Thread worker = new Thread(() -> downloader.onHandleIntent(first));
        worker.start();
        // A PROGRESS broadcast means the first 2 MB chunk arrived and the download is now stalled
        // at the gate.
        await(() -> received.contains("FileDownloader.broadcast.PROGRESS"));
        long timestamp = first.getLongExtra(X + "TIMESTAMP", 0);
        // None of these three cancels may stop the running download: the first has a timestamp
        // older than the download's, the second has an empty URI with timestamp 0, and the third
        // names the other URL.
        downloader.onStartCommand(cancel(slow, timestamp - 1), 0, 2); // older than the download
        downloader.onStartCommand(cancel("", 0), 0, 3);
        downloader.onStartCommand(cancel(song, 0), 0, 4); // not the running one
        idle();
        assertFalse(received.contains("FileDownloader.broadcast.CANCELLED"));

        // A timestamp newer than the download's, for the running URL, is a valid cancel; both
        // valid cancels arrive before the gate opens.
        downloader.onStartCommand(cancel(slow, timestamp + 1), 0, 5);
        // a cancel with no extras at all cancels whatever runs
        downloader.onStartCommand(new Intent("com.cynelor.laguamysearch.FileDownloader.action.CANCEL"), 0, 6);
        // Releasing the gate lets the server send the last megabyte; the worker is given ten
        // seconds to see the cancel and end.
        gate.countDown();
        worker.join(10000);
        idle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(slow).status);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(received.contains("FileDownloader.broadcast.DOWNLOADED"));
        // the queued download still holds the foreground, and the downloader goes on with it
        assertFalse(shadowOf(service).isForegroundStopped());

        // The same downloader instance then runs the queued song.mp3 intent on the test thread.
        downloader.onHandleIntent(second);
        idle();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(song).status);
        // Only after the last pending download ends does the service leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // CANCEL intents that reach onHandleIntent are no downloads with missing parameters
        assertFalse(received.contains("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void savedCacheLoadsAfterRestartAndOwnCacheMergesOnce() throws Exception {
        AudioCacheService service = cacheService("audio_cache.dat");
        String url = base + "/song.mp3";
        // The item is marked downloaded and given a path directly, with no network involved.
        service.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);
        service.setItemDownloaded(url, true);
        service.cacheMap.setPath(url, "/music/song.mp3");
        // onDestroy starts the saver, which runs in the foreground until it broadcasts SAVED.
        service.onDestroy();
        AudioCacheSaver saver = run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        await(() -> received.contains("AudioCacheSaver.broadcast.SAVED"));

        AudioCacheService.registerCacheMap("audio_cache.dat", null); // a new process
        AudioCacheService restarted = cacheService("audio_cache.dat");
        // Creating a service for a file with no registered map starts the loader; running it fills
        // the new map from the saved file.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        await(() -> restarted.isDownloaded(url));
        CacheItem item = restarted.getItem(url);
        // The reloaded item comes back pinned, with the status and the path that were set before
        // the save.
        assertTrue(item.pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertEquals("/music/song.mp3", item.filePath);

        String old = base + "/old.mp3";
        // A separate map holding old.mp3 is saved under the activity's own cache file name.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setDownloaded(old, true);
        own.save(app, "Audio571694_cache.dat");
        // MERGE_AND_DELETE makes the loader add that file's entries to the current map and then
        // remove the file; the second await waits for both.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audio571694_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        await(() -> restarted.isCached(old) && !app.getFileStreamPath("Audio571694_cache.dat").exists());
        assertTrue(restarted.isCached(url));
        // After the merge deleted the file, isNotFound reports it as missing.
        assertTrue(AudioCacheService.isNotFound(app, "Audio571694_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = cacheService("a.dat");
        String url = base + "/song.mp3";
        // The download starts while a.dat is current; a.dat's map is then saved, the service
        // switches to b.dat and a.dat is unregistered, so no map for a.dat remains in memory when
        // the download finishes.
        service.startDownload(url);
        Intent download = started(FileDownloader.class);
        AudioCacheService.getCacheMap("a.dat").save(app, "a.dat");
        service.setCurrentFile("b.dat", false);
        AudioCacheService.registerCacheMap("a.dat", null);
        download(download);
        // The finished download is not recorded in b.dat, and the service keeps the foreground
        // until the update is done.
        assertFalse(service.isDownloaded(url));
        assertFalse(shadowOf(service).isForegroundStopped());

        // The downloader starts an updater, which writes the result into the saved a.dat file.
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
        await(() -> received.contains("AudioCache.broadcast.DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.load(app, "a.dat");
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, other.getItemStatus(url));
        // The stored path is the TO_PATH extra the service put on the download intent.
        assertEquals(download.getStringExtra(X + "TO_PATH"), other.getFilePath(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
