/*
 * Robolectric tests of AudioCacheService. Each test builds services through service(), sends them
 * commands or calls their methods, then runs the worker services they start (downloader, loader,
 * saver) synchronously with runStarted. The tests check cache entries, files on disk and the local
 * broadcasts the cache sends. Tracks come from a StationServer on port 8765; other cases use
 * loopback sockets that either hold back the answer or refuse connections. setUp clears the static
 * cache registry and registers the receiver; tearDown unregisters it and destroys every service
 * built.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev516441.app912874.";
    /**
     * Served by the StationServer started in setUp.
     */
    private static final String TRACK = "http://localhost:8765/tracks/copper-bells.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    /** AudioCache.broadcast.* actions in the order sent, without the prefix. */
    private final List<String> broadcasts = new ArrayList<>();
    /** Services started that are none of the cache's own, such as the autoplay target. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Every controller built by service(), so tearDown can destroy them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last part, e.g. DOWNLOADED, so tests compare short names.
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() {
        StationServer.start(8765);
        // The service's registry of caches is static and outlives a test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these six cache broadcasts; anything else sent is not recorded.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches only if the filter lists all of its categories, so broadcasts that
        // carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives a test, so the receivers are taken off it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private AudioCacheService service() {
        // Only create() runs; commands are then delivered by calling the service's methods.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** Runs the services started so far, as Android would, until none is left. */
    private void runStarted() {
        // Idling first delivers work already posted to the main looper, which may start more
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is taken once and run, then the looper is idled so its posted
        // results, and any services they start, are handled in the next round.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // onHandleIntent is called directly on the test thread, so the work has finished
                // before the loop goes on.
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            } else {
                otherStarts.add(i);
            }
        }
    }

    /** Waits (up to 5 s) for work on other threads that reports back through the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make the 5 s limit; each round idles the looper so callbacks
        // posted from other threads run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void download(AudioCacheService s, String uri, PendingIntent autoplay) {
        // startId 1; AUTOPLAY is true exactly when an autoplay intent is given.
        s.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Runs the FileDownloader and any loader or saver started after it, so the download has
        // ended on return.
        runStarted();
    }

    @Test
    public void downloadFillsTheCacheAndStartsAutoplay() throws Exception {
        AudioCacheService s = service();
        s.changeCurrentFile("audio_cache.dat");
        Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
        // The PendingIntent targets a PLAY action in this package; when fired it shows up as a
        // started service and lands in otherStarts.
        download(s, TRACK, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));

        CacheItem item = s.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.locked);
        // The expected bytes are read from a path relative to the test's working directory, the
        // same track the server sends.
        assertArrayEquals(Files.readAllBytes(new File("../stubs/station-files/tracks/copper-bells.ogg").toPath()),
                Files.readAllBytes(new File(s.getFilePath(item.fileName)).toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // The last download's end saves the changed cache.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A track already in the cache is not fetched again, and the service stays in the background.
        download(s, TRACK, null);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
        AudioCacheService s = service();
        // Backlog 1 on loopback: the connection is accepted but gets no answer until the test
        // writes to it.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String uri = "http://localhost:" + held.getLocalPort() + "/tracks/held.ogg";
            // downloadFile only starts the FileDownloader; the test runs it on its own worker
            // thread so it can block on the socket.
            s.downloadFile(uri);
            Intent request = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // The server holds its answer until the cancel has reached the downloader.
            try (Socket client = held.accept()) {
                // The cancel starts the downloader again; that intent is handed straight to
                // onStartCommand as a second start while the first is still blocked.
                s.cancelDownload(uri);
                downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
                // A complete four-byte answer arrives only after the cancel, so the checks below
                // show the finished transfer is not kept.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nContent-Length: 4\r\n\r\nOggS".getBytes());
            }
            // Waits up to 10 s for the worker; the idle then delivers what it posted to the main
            // looper.
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            CacheItem item = s.getCacheItem(uri);
            assertEquals(CacheItem.CacheState.CANCELLED, item.state);
            assertFalse(item.locked);
            assertFalse(new File(item.fileName).exists());
            assertFalse(broadcasts.contains("DOWNLOADED"));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService s = service();
        download(s, TRACK, null);
        File file = new File(s.getFilePath(TRACK));
        assertTrue(file.exists());

        s.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
        // The delete reports back from another thread, so the test polls for its broadcast.
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(s.getCacheItem(TRACK).locked);
        // After deletion the entry stays in the cache as READY and unlocked rather than being
        // removed.
        assertEquals(CacheItem.CacheState.READY, s.getCacheItem(TRACK).state);
    }

    @Test
    public void savedCacheLoadsWithTheSameEntries() {
        AudioCacheService s = service();
        s.changeCurrentFile("audio_cache.dat");
        runStarted();
        // One entry with a state, another with progress 4200 and the lock, so the reload checks
        // all three fields.
        s.setItemStatus(TRACK, CacheItem.CacheState.QUEUED);
        s.setItemProgress("http://localhost:8765/tracks/night-train.ogg", 4200);
        s.setItemLocked("http://localhost:8765/tracks/night-train.ogg", true);
        // The save runs in AudioCacheSaver, which runStarted executes, so SAVED has been sent
        // before the check.
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        runStarted();
        assertTrue(broadcasts.contains("SAVED"));

        // Clears the static registry again, so what the fresh service holds comes from the file
        // just saved.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = service();
        fresh.changeCurrentFile("audio_cache.dat");
        runStarted();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(TRACK).state);
        CacheItem item = fresh.getCacheItem("http://localhost:8765/tracks/night-train.ogg");
        assertEquals(4200, item.progress);
        assertTrue(item.locked);
    }

    @Test
    public void screenCacheFileIsMergedOnce() throws Exception {
        // A second cache file written directly with AudioCacheMap, holding TRACK as QUEUED.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        old.save(app.getFileStreamPath("Radio252250_cache.dat"));
        AudioCacheService s = service();
        s.changeCurrentFile("audio_cache.dat");
        runStarted();
        // An entry only in the current cache, to show the merge keeps existing entries.
        s.setItemStatus("http://localhost:8765/tracks/tide-tables.ogg", CacheItem.CacheState.QUEUED);

        s.loadAndMergeFile("Radio252250_cache.dat");
        runStarted();
        assertTrue(s.isCached(TRACK));
        assertTrue(s.isCached("http://localhost:8765/tracks/tide-tables.ogg"));
        // The merged file is deleted by work on another thread, so the test waits for it to go.
        await(() -> !app.getFileStreamPath("Radio252250_cache.dat").exists());

        s.loadAndMergeFile("Radio252250_cache.dat");
        // With the file gone, a second merge starts no service, which keeps the merge to one time.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadBroadcastsError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The port is closed again before use, so a connection to it is refused.
            closedPort = socket.getLocalPort();
        }
        AudioCacheService s = service();
        // A path the station server lacks, then a refused connection; each must end the same way.
        for (String uri : new String[] {"http://localhost:8765/tracks/missing.ogg", "http://localhost:" + closedPort + "/tracks/a.ogg"}) {
            // Cleared per case, so the check sees exactly one ERROR from that download and nothing
            // else.
            broadcasts.clear();
            download(s, uri, null);
            assertEquals(List.of("ERROR"), broadcasts);
            assertEquals(CacheItem.CacheState.ERROR, s.getCacheItem(uri).state);
            assertFalse(new File(s.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsNoLongerPending() {
        AudioCacheService s = service();
        s.changeCurrentFile("audio_cache.dat");
        runStarted();
        // A failed download, then a finished one, each ending after a switch to another file.
        String[] uris = {"http://localhost:8765/tracks/missing.ogg", TRACK};
        String[] nextFiles = {"other_cache.dat", "audio_cache.dat"};
        for (int i = 0; i < uris.length; i++) {
            String uri = uris[i];
            // Starts the download without running its worker, so it is still pending when the
            // cache file changes.
            s.startDownload(uri, false, false, null);
            assertTrue(s.isPending(uri));
            // runStarted then runs the download, which ends after the switch; the first switch
            // goes to another file, the second back to the original.
            s.changeCurrentFile(nextFiles[i]);
            runStarted();
            assertFalse(s.isPending(uri));
            assertTrue(shadowOf(s).isForegroundStopped());
        }
    }
}
