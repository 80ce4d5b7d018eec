/*
 * Robolectric tests of AudioCacheService, driven by started intents, by direct calls and by a
 * bound CacheController, against a local HttpServer on a free port. Every response declares a
 * length of 20 bytes and sends them in two halves of 10; paths starting with /slow wait on the
 * release latch between the halves, so a download can be caught part way through. Paths ending in
 * .html are served as text/html and all others as audio/mpeg. A local receiver records every
 * broadcast as a status name for STATUS_CHANGE, and otherwise as the lowercased last part of the
 * action, so upper-case entries are statuses and lower-case ones are events.
 */
package com.valratro.walker.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.valratro.walker.offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Counted down once the cancel test has issued its cancel, and in tearDown before the server
     * stops, so a handler waiting on it can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For example, the action ending in broadcast.DOWNLOADED is recorded as "downloaded",
            // while a STATUS_CHANGE whose status extra is QUEUED is recorded as "QUEUED".
            events.add(action.endsWith("STATUS_CHANGE") ? intent.getStringExtra(X + "extra.STATUS")
                    : action.substring(action.lastIndexOf('.') + 1).toLowerCase());
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Platform.reset();
        // Port 0 lets the system pick a free port; base is then built from the port that the
        // server actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A declared length of 20 gives a known total, so a first read of 10 bytes shows up as
            // a progress of 10.
            exchange.sendResponseHeaders(200, 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            try {
                if (path.startsWith("/slow")) {
                    // Waits at most ten seconds, so a latch that is never released cannot hang the
                    // handler; an interruption is ignored and the rest is still sent.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
            }
            out.write(new byte[10]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = Platform.bindable(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these broadcasts are recorded, and the expected lists below are built from them.
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        // An intent that carries a category matches only a filter that lists it, so the default
        // category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(X + "AudioCache.action." + action);
        // The type of value picks the putExtra overload, and any value that is not a String is
        // cast to Boolean.
        app.startService(value instanceof String ? intent.putExtra(X + "extra." + extra, (String) value)
                : intent.putExtra(X + "extra." + extra, (Boolean) value));
        Platform.run();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper on each pass
        // so that posted broadcasts get delivered, then fails if the condition still does not
        // hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void writeCacheFile(String filename, String uri) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setFlag(uri, true);
        cache.write(app, filename);
    }

    private boolean downloadedInFile(String filename, String uri) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.read(app, filename);
        return cache.isDownloaded(uri);
    }

    @Test
    public void downloadsOnceAndNotOffline() throws Exception {
        String url = base + "a.mp3";
        Intent download = new Intent(app, AudioCacheService.class).setAction(X + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        Platform.run();
        // Each status change is expected just before the matching event, from QUEUED through
        // DOWNLOADED.
        assertEquals("[QUEUED, DOWNLOADING, downloading, DOWNLOADED, downloaded]", events.toString());
        assertEquals(20, new File(service.getFilePath(url)).length());
        assertFalse(new File(service.getTempPath(url)).exists());
        // The autoplay PendingIntent is expected to be fired once the download completes.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        assertTrue(service.downloadItem(url));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request for a URL that is not cached returns false and adds
        // no events, while the cached URL above still returns true.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(base + "b.mp3"));
        Platform.run();
        assertEquals("[READY, already_in_cache]", events.toString());
        // Neither request leaves the "downloading" notification up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtml() {
        String url = base + "page.html";
        service.downloadItem(url);
        Platform.run();
        // The text/html type is refused after DOWNLOADING, so no file is left behind.
        assertEquals("[QUEUED, DOWNLOADING, downloading, ERROR, error]", events.toString());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        service.downloadItem(url);
        Platform.start(shadowOf(app).getNextStartedService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows a progress of 10, when the first half has arrived and
        // the server is still holding back the second.
        await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 10;
        });
        // The cancel is issued before release lets the second half through, so the download cannot
        // finish first.
        service.cancelDownload(url);
        Platform.start(shadowOf(app).getNextStartedService());
        release.countDown();
        Platform.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesFileOrReportsError() throws Exception {
        String url = base + "a.mp3", stuck = base + "b.mp3";
        for (String uri : new String[] {url, stuck}) {
            service.setItemFlag(uri, true);
            new File(service.getCacheDirectory()).mkdirs();
        }
        assertTrue(new File(service.getFilePath(url)).createNewFile());
        // A directory that holds a file cannot be deleted
        assertTrue(new File(service.getFilePath(stuck), "x").mkdirs());
        start("DELETE", "FROM_URI", url);
        await(() -> events.size() == 2);
        start("DELETE", "FROM_URI", stuck);
        await(() -> events.size() == 3);
        assertEquals("[READY, deleted, error]", events.toString());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isDownloaded(url));
        assertTrue(service.isDownloaded(stuck));
    }

    @Test
    public void savesOnlyIfChanged() throws Exception {
        service.setActiveFile("c4");
        Platform.run();
        service.setItemFlag(base, true);
        service.setItemStatus(base, CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The first error comes from setActiveFile finding no file c4, as in
        // loadsFileOrReportsMissing; only one saved follows, because the second request finds
        // nothing changed.
        assertEquals("[error, DOWNLOADED, saved]", events.toString());
        assertTrue(downloadedInFile("c4", base));
    }

    @Test
    public void loadsFileOrReportsMissing() throws Exception {
        service.setActiveFile("c5");
        Platform.run();
        assertEquals("[error]", events.toString());
        writeCacheFile("c5", base);
        start("LOAD_CACHE", "FILENAME", "");
        assertEquals("[error, loaded]", events.toString());
        assertTrue(service.isDownloaded(base));
    }

    @Test
    public void switchesActiveFile() throws Exception {
        // What the unnamed map holds goes into the first named file
        service.setItemFlag(base + "u", true);
        service.setActiveFile("c6a");
        Platform.run();
        service.setItemFlag(base + "a", true);
        writeCacheFile("c6b", base + "b");
        service.setActiveFile("c6b");
        Platform.run();
        // error for the missing c6a, saved when leaving c6a, and loaded for c6b.
        assertEquals("[error, saved, loaded]", events.toString());
        assertTrue(downloadedInFile("c6a", base + "a") && downloadedInFile("c6a", base + "u"));
        assertTrue(service.isDownloaded(base + "b"));
        assertFalse(service.isDownloaded(base + "a"));
    }

    @Test
    public void mergesAndDeletesFile() throws Exception {
        service.setItemFlag(base + "a", true);
        writeCacheFile("c7", base + "b");
        service.mergeAndDelete("c7");
        Platform.run();
        assertTrue(service.isDownloaded(base + "a") && service.isDownloaded(base + "b"));
        // Polled, because the file may be removed only after run returns.
        await(() -> !app.getFileStreamPath("c7").exists());

        // A missing file is only recorded, and not asked for again
        service.mergeAndDelete("c7missing");
        Platform.run();
        assertEquals("[loaded]", events.toString());
        service.mergeAndDelete("c7missing");
        // The second merge of the missing file starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsDownloadForInactiveFile() throws Exception {
        String url = base + "a.mp3";
        service.setActiveFile("c8a");
        Platform.run();
        service.downloadItem(url);
        service.setActiveFile("c8b");
        Platform.run();
        assertTrue(events.contains("downloaded"));
        // The download finishes after the switch, and it is recorded in c8a, the file that was
        // active when it was requested, not in the active map.
        assertTrue(downloadedInFile("c8a", url));
        assertFalse(service.isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsThroughBinderAndEviction() throws Exception {
        List<CacheController> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to carry the service as a CacheController.
                bound.add(((ServiceBinder<CacheController>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(getMainLooper()).idle();
        CacheController cache = bound.get(0);
        String first = base + "0";
        cache.setItemStatus(first, CacheItem.CacheStatus.QUEUED);
        cache.setItemPriorityStatus(first, 3, CacheItem.CacheStatus.ERROR);
        assertEquals(3, cache.getItem(first).priority);
        // Neither a status nor a priority makes the item cached or downloaded; the flag set below
        // does.
        assertFalse(cache.isCached(first) || cache.isDownloaded(first));
        cache.setItemFlag(first, true);
        assertTrue(cache.isCached(first) && cache.isDownloaded(first));
        assertTrue(cache.getFilePath(first).startsWith(cache.getCacheDirectory()));
        new File(cache.getCacheDirectory()).mkdirs();
        assertTrue(new File(cache.getFilePath(first)).createNewFile());
        // Adding as many more items as the default cache size pushes the first item out, which
        // deletes its file and broadcasts deleted.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemPriority(base + i, i);
        }
        await(() -> events.size() == 3);
        assertEquals("[QUEUED, ERROR, deleted]", events.toString());
        assertFalse(new File(cache.getFilePath(first)).exists() || cache.isCached(first));
    }
}
