/*
 * Drives AudioCacheService and FileDownloader through their intents and bound methods against a
 * local HTTP server, with AppHost running the services and the main looper. setUp starts a server
 * that serves a fixed WAV payload (quickly, or slowly under /slow), a small HTML page and 404s,
 * and counts every request. It clears the static cache registry and records every cache and
 * downloader broadcast in order. Tests then start work, wait on recorded broadcasts or service
 * state through host.waitFor, and assert on statuses, files on disk, saved maps and notifications.
 * received filters that record by action and by URI.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.velvevia.lagu_nussa_dan_rara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The offline cache jobs, driven through AudioCacheService's intents and bound methods the way the
 * screen drives them, against tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefixes are joined with suffixes such as "DOWNLOAD" or "STATUS_CHANGE" to build the
     * exact action and extra names the services use.
     */
    private static final String ACTION = "com.example.lagu_nussa_dan_rara.offline.AudioCache.action.";
    private static final String EXTRA = "com.example.lagu_nussa_dan_rara.offline.extra.";
    private static final String CACHE = "com.example.lagu_nussa_dan_rara.offline.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.example.lagu_nussa_dan_rara.offline.FileDownloader.";
    /**
     * Static but refilled in every setUp; at 200,000 bytes it is large enough to produce several
     * progress steps.
     */
    private static final byte[] AUDIO = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            // Gives every offset a value that wraps through 0..255, so a truncated or shifted copy
            // fails assertArrayEquals.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the slow response run alongside other requests instead of blocking them.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", exchange -> {
            // Counts every request, including the page and the 404s, which is what lets the tests
            // prove a download skipped the network.
            this.requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith(".wav")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                    // The declared length always matches the full payload, so a client that stops
                    // early has read less than Content-Length.
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    // A slow track comes in small blocks, one every 20 ms
                    int block = path.startsWith("/slow") ? 1_000 : AUDIO.length;
                    // With 1,000-byte blocks this is 200 writes at 20 ms each, about four seconds,
                    // which leaves time to cancel; a fast track goes out in one write.
                    for (int sent = 0; sent < AUDIO.length; sent += block) {
                        out.write(AUDIO, sent, block);
                        out.flush();
                        Thread.sleep((block < AUDIO.length) ? 20 : 0);
                    }
                } else if (path.equals("/page")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // 6 is the byte length of "<html>".
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    // -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // The client went away
            }
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();

        // The registry of cache maps is static, so each test starts with none
        for (String name : new String[] {"audio_cache.dat", "other.dat"}) {
            // Registering null for a name clears that name's map in the static registry, so maps
            // from earlier tests cannot leak in.
            AudioCacheService.registerCache(name, null);
        }
        // AppHost also clears other statics and creates the service, so this must come after the
        // registry reset above and before anything binds or starts the service.
        this.host = new AppHost();
        this.cache = this.host.service(AudioCacheService.class);
        // Records every cache and downloader broadcast in arrival order; tests read from this list
        // and never wait on the receiver directly.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheTest.this.broadcasts.add(intent);
            }
        }, filter(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED",
                CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE", DOWNLOADER + "broadcast.CANCELLED",
                DOWNLOADER + "broadcast.ERROR"));
    }

    // Switches the service to the shared cache file, as the screen does when it connects, and
    // waits for the load's answer: an ERROR without a file, as there is no such file yet
    private void useSharedFile() {
        // The ERROR is waited for and then discarded, so it cannot be mistaken for a download's
        // error later on.
        this.cache.switchCache("audio_cache.dat", false);
        // Passing "" matches only an ERROR whose FILE (or, lacking it, FROM_URI) extra is an empty
        // string.
        this.host.waitFor(() -> !this.received(CACHE + "ERROR", "").isEmpty());
        this.host.settle();
        // After settling, any straggling broadcasts from the switch are gone as well, so
        // assertions see only what the test itself caused.
        this.broadcasts.clear();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    @Test
    public void downloadCachesTheTrackWithProgressAndSavesTheMap() throws Exception {
        this.useSharedFile();
        String uri = this.base + "/track.wav";
        NotificationManager notifications = this.app.getSystemService(NotificationManager.class);
        // An array gives the anonymous receiver a slot it can write; each PROGRESS broadcast
        // overwrites it, so the last one wins.
        int[] progressMax = {0};
        // Registered after the service's receiver, so it sees the notification that PROGRESS posted
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at the moment of each PROGRESS broadcast, while the download notification
                // is still posted.
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressMax[0] = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, filter(DOWNLOADER + "broadcast.PROGRESS"));

        this.startDownload(uri);
        this.waitFor(CACHE + "DOWNLOADED", uri);
        // Lets the final STATUS_CHANGE and the map save arrive after DOWNLOADED.
        this.host.settle();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : this.received(CACHE + "STATUS_CHANGE", uri)) {
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        // The first status must be QUEUED and the last DOWNLOADED, with DOWNLOADING somewhere
        // after the first.
        assertEquals("QUEUED", statuses.get(0));
        assertTrue(statuses.indexOf("DOWNLOADING") > 0);
        assertEquals("DOWNLOADED", statuses.get(statuses.size() - 1));
        // The progress bar's maximum equals the Content-Length the server sent, 200,000.
        assertEquals(AUDIO.length, progressMax[0]);
        String path = this.cache.getCachedPath(uri);
        assertTrue(this.cache.hasCache(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Reads the file on disk, proving the map was saved and not merely updated in memory.
        assertTrue(AudioCacheLoader.read(this.app, "audio_cache.dat").isCached(uri));
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Already cached: nothing is downloaded, so no download notification goes up
        this.startDownload(uri);
        this.host.settle();
        assertEquals(path, this.received(CACHE + "ALREADY_IN_CACHE", uri).get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Still one request, so the second DOWNLOAD was answered from the cache alone.
        assertEquals(1, this.requests.get());
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(this.cache).isForegroundStopped());
    }

    @Test
    public void aWebPageOrAnHttpErrorIsAnErrorAndCancelStopsADownload() {
        this.useSharedFile();
        String page = this.base + "/page";
        String missing = this.base + "/missing.mp3";
        // Both are queued before either finishes; the wait counts the downloader's own ERROR
        // broadcasts, one per track.
        this.startDownload(page);
        this.startDownload(missing);
        this.host.waitFor(() -> this.received(DOWNLOADER + "broadcast.ERROR", null).size() == 2);
        this.host.settle();
        // Each error names its track and carries the downloader's message
        assertTrue(this.received(CACHE + "ERROR", page).get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(this.received(CACHE + "ERROR", missing).get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, this.cache.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, this.cache.getItem(missing).status);

        String slow = this.base + "/slow.wav";
        this.startDownload(slow);
        // Waits for DOWNLOADING so that the cancel hits a transfer in progress; the slow track
        // takes about four seconds.
        this.host.waitFor(() -> this.cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // As the screen's "cancel download" does
        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, this.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", slow);
        // A CANCEL drops the requests made before its timestamp, so "now" covers the download that
        // is already running.
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", this.cache.currentFileName);
        this.cache.startService(cancel);
        this.waitFor(DOWNLOADER + "broadcast.CANCELLED", slow);
        this.host.settle();
        assertEquals(CacheItem.Status.CANCELLED, this.cache.getItem(slow).status);
        // A cancelled download leaves no partial file at its cached path.
        assertFalse(new File(this.cache.getCachedPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrJustClearsAnItemWhoseFileIsGone() {
        this.useSharedFile();
        String uri = this.base + "/track.wav";
        this.startDownload(uri);
        this.waitFor(CACHE + "DOWNLOADED", uri);
        String path = this.cache.getCachedPath(uri);

        // Deleting a cached file needs no network
        shadowOf(this.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        this.startService(ACTION + "DELETE", uri);
        this.waitFor(CACHE + "DELETED", uri);
        assertEquals(path, this.received(CACHE + "DELETED", uri).get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.cache.hasCache(uri));

        String gone = this.base + "/gone.wav";
        // Points the item at a temp path where no file was ever written, giving an entry marked
        // cached whose file is missing.
        this.cache.currentCache.setFilePath(gone, this.cache.currentCache.getTempPath(gone));
        this.cache.setCached(gone, true);
        this.startService(ACTION + "DELETE", gone);
        this.host.settle();
        assertFalse(this.cache.hasCache(gone));
        // Such an item is cleared without any DELETED broadcast.
        assertTrue(this.received(CACHE + "DELETED", gone).isEmpty());
    }

    @Test
    public void saveThenLoadBringsTheMapBack() throws Exception {
        this.useSharedFile();
        String uri = this.base + "/kept.wav";
        this.cache.currentCache.setFilePath(uri, this.cache.currentCache.getTempPath(uri));
        this.cache.setCached(uri, true);
        // The item is set up directly in the current map, so the save has a change to write
        // without any download.
        this.cache.setCacheStatus(uri, CacheItem.Status.DOWNLOADED);

        Intent save = new Intent(ACTION + "SAVE_CACHE", null, this.app, AudioCacheService.class);
        // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last one.
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        this.app.startService(save);
        this.waitFor(CACHE + "SAVED", null);
        // Nothing has changed since, so the same request saves nothing
        this.app.startService(save);
        this.host.settle();
        // Exactly one SAVED broadcast arrives for the two requests.
        assertEquals(1, this.received(CACHE + "SAVED", null).size());
        assertTrue(AudioCacheLoader.read(this.app, "audio_cache.dat").isCached(uri));

        AudioCacheMap before = this.cache.currentCache;
        // LOAD_CACHE needs no track; the FROM_URI extra is put as null.
        this.startService(ACTION + "LOAD_CACHE", null);
        this.waitFor(CACHE + "LOADED", null);
        // A load replaces the map instance and restores the item's status and file name from disk.
        assertNotSame(before, this.cache.currentCache);
        assertTrue(this.cache.hasCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getItem(uri).status);
        assertEquals(before.getFileName(uri), this.cache.getCachedFileName(uri));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesIntoThatFileAndAutoplays() throws Exception {
        String uri = this.base + "/track.wav";
        // Switches without waiting; a download started now belongs to other.dat.
        this.cache.switchCache("other.dat", false);
        this.host.settle();
        AtomicInteger played = new AtomicInteger();
        this.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.incrementAndGet();
            }
        }, new IntentFilter("test.PLAY"));
        // Immutable is enough because the sender adds no extras; the count shows how many times
        // the service fired it.
        PendingIntent play = PendingIntent.getBroadcast(this.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        this.cache.download(uri, false, true, play);
        // The screen connects meanwhile and switches the service to the shared file
        this.cache.startSave(this.cache.currentFileName);
        AudioCacheService.registerCache(this.cache.currentFileName, null);
        this.cache.switchCache("audio_cache.dat", false);

        this.waitFor(CACHE + "DOWNLOADED", uri);
        this.host.settle();
        assertEquals(1, played.get());
        // The finished download is recorded in other.dat, the file it was started for, not in the
        // shared file now in use.
        AudioCacheMap other = AudioCacheLoader.read(this.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertTrue(new File(other.getFilePath(uri)).exists());
        assertFalse(this.cache.isQueued(uri));
    }

    @Test
    public void openingTheScreenSwitchesMergesAndDeletesTheOldFileAndSyncs() throws Exception {
        // The screen's own cache file from before the shared one; one track's file is gone
        String old = "Audioplayer_1594093708_c08eec4237_cache.dat";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (String uri : List.of("nussa_pagi.wav", "rara_bermain.wav")) {
            map.setFilePath(uri, map.getTempPath(uri));
            map.setCached(uri, true);
        }
        // Only rara_bermain gets a real file; nussa_pagi's entry points at nothing.
        File kept = new File(map.getFilePath("rara_bermain.wav"));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), AUDIO);
        AudioCacheSaver.write(this.app, old, map);
        // Mounted external storage is needed before the screen will use its cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        var screen = Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class).setup();
        // The screen's start ends with the old file deleted; its entries are merged into the
        // shared map.
        this.host.waitFor(() -> !this.app.getFileStreamPath(old).exists());
        this.host.settle();
        assertEquals("audio_cache.dat", this.cache.currentFileName);
        // The screen records, per old file name, that the old file has been dealt with.
        assertTrue(this.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + old, false));
        // The merged track without a file is queued for download.
        assertTrue(this.cache.isQueued("nussa_pagi.wav"));

        // Back on the screen, the sync finds the merged tracks in the list
        screen.pause().stop();
        this.host.settle();
        screen.restart().resume();
        // After the sync, the track without a file is no longer cached while the one with a file
        // stays cached.
        this.host.waitFor(() -> !this.cache.hasCache("nussa_pagi.wav"));
        this.host.settle();
        assertTrue(this.cache.hasCache("rara_bermain.wav"));
        screen.pause().stop().destroy();
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedEntriesThatAreNotDownloading() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 3; the listener records each file deletion the map performs, along with its
        // success flag.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, success) -> deleted.add(uri + " " + success));
        String a = "http://h/a.wav";
        File file = new File(map.getTempPath(a));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setFilePath(a, file.getPath());
        map.setCached(a, true);
        map.setStatus("http://h/b.wav", CacheItem.Status.DOWNLOADING);
        map.setStatus("http://h/c.wav", CacheItem.Status.READY);
        // Touching a makes it the most recently used, so the order from eldest is b, c, a.
        map.getItem(a);

        // A fourth entry exceeds the capacity: b is skipped because it is downloading, so c, the
        // next eldest, is dropped.
        map.setStatus("http://h/d.wav", CacheItem.Status.READY);
        assertFalse(map.contains("http://h/c.wav"));
        assertTrue(map.contains(a));
        // The order is now b, a, d, e; b is skipped again, so a is dropped and its file is deleted
        // off the calling thread, hence the wait.
        map.setStatus("http://h/e.wav", CacheItem.Status.READY);
        this.host.waitFor(() -> !deleted.isEmpty());
        assertFalse(map.contains(a));
        assertTrue(map.contains("http://h/b.wav"));
        assertFalse(file.exists());
        assertEquals(List.of(a + " true"), deleted);
    }

    @Test
    public void theDownloaderRefusesWhatItCannotOrNeedNotFetch() throws Exception {
        this.useSharedFile();
        // A file already at the target path makes the downloader refuse with "already exists".
        File existing = new File(this.cache.getCachePath(), "existing.wav");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), AUDIO);
        this.startDownloader(this.base + "/track.wav", existing.getPath(), 1L);
        // A non-HTTP scheme is refused as "not a web address"; the errors are checked in the order
        // the requests were made.
        this.startDownloader("ftp://127.0.0.1/track.wav", existing.getPath() + "2", 1L);
        this.host.waitFor(() -> this.received(DOWNLOADER + "broadcast.ERROR", null).size() == 2);
        List<Intent> errors = this.received(DOWNLOADER + "broadcast.ERROR", null);
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("already exists"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("not a web address"));

        // A CANCEL drops the requests made before it, even before they start, but not later ones
        String uri = this.base + "/track.wav";
        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, this.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        // A cancel with timestamp 5 drops a request stamped 4, even one not yet started, and lets
        // a request stamped 6 through.
        cancel.putExtra(EXTRA + "TIMESTAMP", 5L);
        this.app.startService(cancel);
        this.startDownloader(uri, existing.getPath() + "3", 4L);
        this.startDownloader(uri, existing.getPath() + "4", 6L);
        this.host.waitFor(() -> new File(existing.getPath() + "4").exists());
        this.host.settle();
        assertEquals(1, this.received(DOWNLOADER + "broadcast.CANCELLED", uri).size());
        // Only the request stamped 6 reached the server; the refusals and the cancelled request
        // made none.
        assertEquals(1, this.requests.get());

        // Without a network the service queues nothing
        shadowOf(this.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without a network, download returns false and neither queues the track nor posts a
        // notification.
        assertFalse(this.cache.download(this.base + "/later.wav", false, false, null));
        assertFalse(this.cache.isQueued(this.base + "/later.wav"));
        assertEquals(null, shadowOf(this.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    private void startDownload(String uri) {
        this.startService(ACTION + "DOWNLOAD", uri);
    }

    private void startService(String action, String uri) {
        Intent intent = new Intent(action, null, this.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        this.app.startService(intent);
    }

    private void startDownloader(String uri, String toPath, long timestamp) {
        // No action is set; the downloader treats an intent without one as a download request.
        Intent intent = new Intent(this.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
        this.app.startService(intent);
    }

    private void waitFor(String action, String uri) {
        this.host.waitFor(() -> !this.received(action, uri).isEmpty());
    }

    /**
     * The broadcasts of the action received so far, for the URI when one is given.
     */
    private List<Intent> received(String action, String uri) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            String file = intent.getStringExtra(EXTRA + "FILE");
            // FILE takes precedence over FROM_URI, so cache-file broadcasts match by file name and
            // track broadcasts match by URI.
            String fromUri = (file != null) ? file : intent.getStringExtra(EXTRA + "FROM_URI");
            if (action.equals(intent.getAction()) && ((uri == null) || uri.equals(fromUri))) {
                found.add(intent);
            }
        }
        return found;
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries the DEFAULT category still matches; broadcasts without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
