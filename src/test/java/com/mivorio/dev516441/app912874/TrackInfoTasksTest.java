package com.mivorio.dev516441.app912874;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.util.ArrayList;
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
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(info);
        }
    };

    /** Runs the task as a screen does, then lets the main thread deliver its result. */
    private void await(TrackInfoTask<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        tell(DataSource.toDataSource(url, new HashMap<String, String>()), "Remote Song", "Remote Artist", "Remote Album", "2005", null);
        String broken = "http://localhost:8765/tracks/broken.mp3";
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
}
