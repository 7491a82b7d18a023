/*
 * Drives AudioService under Robolectric by sending it start commands and advancing the main
 * looper, then checks the state broadcasts, the shared Playlist's index and state, the foreground
 * notification and the error messages. setUp builds one station's playlist from resource arrays
 * and registers fake media info for every item so the shadow player can prepare and play it. setUp
 * also registers a local receiver that sorts broadcasts into ordered states and errors lists, and
 * only then creates the service and hands it the playlist. Tests compare whole ordered lists, so
 * each extra or missing broadcast, or a change in command order, fails them.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev516441.app912874.";
    /**
     * Length in milliseconds of every fake track; finishTrack idles 100 ms past it so the
     * completion surely fires.
     */
    private static final int TRACK_MILLIS = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists keep arrival order and are compared as a whole, so they must start empty for each
     * test.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Station 47: a live stream, an asset and two remote files.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The folder is the asset directory that dataSource opens asset items under.
        builder.id = P + "Radio252247";
        builder.folder = "Radio252247/radio_playlist_0";
        playlist = builder.fromResources(app, R.array.Radio252247_track_files, R.array.Radio252247_track_titles,
                R.array.Radio252247_track_descriptions, R.array.Radio252247_track_types).build();
        for (int i = 0; i < playlist.size(); i++) {
            // MediaInfo takes a duration and a preparation delay: each track lasts 5000 ms and
            // takes 100 ms to prepare, which the 200 ms idle in command covers.
            ShadowMediaPlayer.addMediaInfo(dataSource(playlist.getItem(i)), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matched by suffix: anything else the filter lets through, which is the error
                // action, goes to the errors list.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR"));
        // Only onCreate runs here; commands are delivered by calling onStartCommand directly in
        // command.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter holding the default category still matches intents that carry no category, and
        // also matches those that do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The data source the service gives the player, as the device's decoder would know it. */
    private DataSource dataSource(AudioItem item) throws IOException {
        // Remote items are looked up by their URI string alone.
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.uri);
        }
        // Asset items are opened under the playlist folder, e.g. "jingle-47.ogg" becomes
        // "Radio252247/radio_playlist_0/jingle-47.ogg"; the descriptor is closed once the
        // DataSource is built.
        try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
            return DataSource.toDataSource(fd);
        }
    }

    /**
     * Pass -1 as the index when the action needs none; the 200 ms idle lets the 100 ms preparation
     * delay run out so "Playing" is broadcast before the caller asserts.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3), 0, 1);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Idles 5100 ms, 100 ms past the track length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
    }

    @Test
    public void playStartsTheTrackAndItsNotificationOpensTheScreen() {
        // Index 1 is the asset jingle, so playback is local and isStreaming is false.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Harbour FM jingle", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // The notification's content intent must open the station screen flagged as coming from
        // the notification, with no auto-play extra.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Radio252247", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(open.hasExtra("AutoPlayTrack"));

        // Playing index 2, a remote item, switches tracks without a stop and turns streaming on.
        command(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws IOException {
        String uri = playlist.getItem(3).uri;
        // An empty file stands in the cache; the shadow player only needs media info registered
        // for its path.
        File file = new File(app.getCacheDir(), "night-train.ogg");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // The remote URI itself is made to fail, so "Playing" shows the service took the cached
        // path instead.
        ShadowMediaPlayer.addException(dataSource(playlist.getItem(3)), new IOException("not the cached file"));
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setFilePath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        // Registering under this name makes the cache visible to the service; the finally block
        // unregisters it so other tests see no cache.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            command(service.getPlayAction(), 3);
            assertEquals(Arrays.asList("Preparing", "Playing"), states);
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsPlayback() {
        command(service.getPlayAction(), 2);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() >= 0);
        command(service.getPlayAction(), 2);
        command(service.getStopAction(), -1);
        // Pause and resume each add one state; stop ends with "Stopped", a position of -1, no
        // track and no foreground notification.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatAndShuffle() {
        command(service.getPlayAction(), 2);
        command(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        command(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK the end of index 2 restarts index 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the end of index 2 moves on to 3, and the end of 3, the last of four, stops
        // playback.
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last index wraps to 0.
        command(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode next leaves index 0, since a shuffled advance never lands on the current
        // index.
        command(service.getNextAction(), -1);
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsAndReportsAnError() throws IOException {
        // Makes the player throw when given item 3's source, so preparation never finishes: the
        // states go from "Preparing" straight to "Stopped" and the error names the track's title.
        ShadowMediaPlayer.addException(dataSource(playlist.getItem(3)), new IOException("unreachable"));
        command(service.getPlayAction(), 3);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        assertEquals(Arrays.asList("Unable to play Night Train"), errors);

        // With no playlist held, play reports "No playlist" and adds no state.
        service.setPlaylist(null);
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Unable to play Night Train", "No playlist"), errors);
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItThroughItsManagerFirst() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "Radio252247_playlist.json");
        // The service holds no playlist, so the play intent has to bring its own way to load one.
        service.setPlaylist(null);
        Intent load = Radio252247_PlaylistManager.createLoadIntent(app, "Radio252247_playlist.json");
        // As the download cache sends it: the index is stale, the title names the track.
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 3)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "Dawn Chorus")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio252247_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // Instead of playing, the service fires the pending load intent, which starts the manager
        // service; no state is broadcast yet.
        service.onStartCommand(play, 0, 1);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertTrue(states.isEmpty());

        // Running the manager on the sent intent loads the saved file, after which the service
        // takes the playlist and plays the track found by title.
        Robolectric.buildIntentService(Radio252247_PlaylistManager.class, sent).create().handleIntent();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}
