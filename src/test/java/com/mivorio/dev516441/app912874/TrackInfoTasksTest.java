/*
 * Tests the track-info AsyncTasks end to end. The asset and remote tag lookups read through
 * Robolectric's metadata retriever shadow, primed per data source with tags or an exception, and
 * the stream lookup talks to the local station server over HTTP. Every callback appends to one
 * shared results list and asserts it runs on the main looper. So each test runs a task, waits for
 * its background work with get(), then idles the main looper to deliver the result before checking
 * the list's contents and order.
 */
package com.mivorio.dev516441.app912874;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Filled in delivery order, so a test that runs two tasks reads them by index in the order it
     * awaited them.
     */
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(info);
        }
    };

    private final StreamInfoCallback streamCallback = new StreamInfoCallback() {
        @Override
        public void onStreamInfo(ShoutcastInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(info);
        }

        @Override
        public void onError(String url) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add("error " + url);
        }
    };

    /** The line inside the body of the live stream's status page, as the server reports it now. */
    private static String statusLine() throws Exception {
        try (InputStream in = new URL("http://localhost:8765/live/7.html").openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Skips the six characters of "<body>" so that only the comma-separated status fields
            // remain.
            return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
        }
    }

    /** Runs the task as a screen does, then lets the main thread deliver its result. */
    private void await(TrackInfoTask<?, ?> task) throws Exception {
        // get() blocks until the background work finishes, but the callback is posted to the main
        // looper. Without the idle, the results list would still be empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Primes the shadow retriever: a retriever given an equal data source returns these values for
     * the five keys, including any that are null.
     */
    private static void tell(DataSource source, String title, String artist, String album, String year, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, genre);
    }

    @Test
    public void assetTaskGivesTheAssetsTags() throws Exception {
        // Opened as the screens open it: the playlist folder, then the item's uri.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio252247/radio_playlist_0/jingle-47.ogg");
        tell(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Asset Song", "An Artist", "An Album", "1999", "Jazz");

        AssetInfoTask task = new AssetInfoTask(tagCallback);
        task.execute(afd);
        await(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(1, results.size());
        assertEquals("Asset Song", info.title);
        assertEquals("An Artist", info.artist);
        assertEquals("An Album", info.album);
        assertEquals("1999", info.year);
        assertEquals("Jazz", info.genre);
    }

    @Test
    public void remoteTaskGivesTheFilesTagsOrNullWhenUnreadable() throws Exception {
        String url = "http://localhost:8765/tracks/song.mp3";
        // Genre is left null, and the test does not check it.
        tell(DataSource.toDataSource(url, new HashMap<String, String>()), "Remote Song", "Remote Artist", "Remote Album", "2005", null);
        String broken = "http://localhost:8765/tracks/broken.mp3";
        // Setting this data source on the retriever throws, and the test expects the task to
        // report null for it as the second result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));

        RemoteInfoTask task = new RemoteInfoTask(tagCallback);
        task.execute(url);
        await(task);
        RemoteInfoTask failing = new RemoteInfoTask(tagCallback);
        failing.execute(broken);
        await(failing);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Remote Song", info.title);
        assertEquals("Remote Artist", info.artist);
        assertEquals("Remote Album", info.album);
        assertEquals("2005", info.year);
        assertNull(results.get(1));
    }

    @Test
    public void streamTaskGivesWhatTheServerReports() throws Exception {
        StationServer.start(8765);
        // One listener on the stream, so the counts are not all zero.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live/stream").openConnection();
        listener.getInputStream().read(new byte[64]);
        try {
            String before = statusLine();
            StreamInfoTask task = new StreamInfoTask(streamCallback);
            task.execute("http://localhost:8765/live/stream");
            await(task);
            String after = statusLine();

            ShoutcastInfo info = (ShoutcastInfo) results.get(0);
            // Rebuilt in the 7.html field order so it can be compared with the raw status line.
            // For example, one listener on a 128 kbps track gives "1,1,1,32,1,128,Title".
            String reported = info.currentListeners + "," + info.status + "," + info.peakListeners + "," + info.maxListeners
                    + "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle();
            // The song on air may change while the task runs.
            assertTrue(reported + " vs " + before, reported.equals(before) || reported.equals(after));
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.getSongTitle().length() > 0);
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void streamWithoutStatusPageFailsWithItsUrl() throws Exception {
        StationServer.start(8765);
        String url = "http://localhost:8765/tracks/copper-bells.ogg";
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(url);
        await(task);
        // Expects exactly one callback: the error, carrying the URL the task was given.
        assertEquals(Arrays.asList("error " + url), results);
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        StationServer.start(8765);
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        // The lookup finishes and its result waits for the main thread when the dialog is cancelled.
        task.executeOnExecutor(Runnable::run, "http://localhost:8765/live/stream");
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
