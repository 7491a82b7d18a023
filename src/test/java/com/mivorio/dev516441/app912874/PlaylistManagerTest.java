/*
 * Runs each of twenty stations' playlist managers through LOAD, EXPAND, SAVE and CANCEL and checks
 * the broadcasts they send and the status they store. For each station the manager class is found
 * by name, a local receiver records every broadcast under that station's prefix, and intents are
 * handled synchronously on the test thread. After each intent the main looper is idled so queued
 * local broadcasts reach the receiver, and received strips the prefix and clears the list, so each
 * check sees only the new broadcasts. The status is read back from the manager's shared
 * preferences. StationServer is started on port 8765, the port the tracks' URIs name.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** LOAD, EXPAND, SAVE and CANCEL of each station's playlist manager, with its broadcasts and statuses. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev516441.app912874.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Each run is named after the station, e.g. Radio252247 for 47.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio2522{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        // Each number must have a matching manager class, or Class.forName in setUp throws
        // ClassNotFoundException.
        for (int n : new int[] {47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 60, 61, 62, 63, 64, 65, 66, 68}) {
            stations.add(new Object[] {n});
        }
        return stations;
    }

    private final String station;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> manager;

    /**
     * For 47: station "Radio252247", prefix P + "Radio252247.PlaylistManager." and file
     * "Radio252247_playlist.json".
     */
    public PlaylistManagerTest(int n) {
        station = "Radio2522" + n;
        prefix = P + station + ".PlaylistManager.";
        file = station + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        StationServer.start(8765);
        manager = (Class<? extends IntentService>) Class.forName(P + station + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, always carrying the playlist file name.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private void handle(Intent intent) {
        // handleIntent runs the worker method on the test thread; the broadcasts it sends through
        // LocalBroadcastManager are posted to the main looper and only arrive once it is idled.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Leaves names such as "broadcast.PLAYLIST_LOADED".
            names.add(intent.getAction().substring(prefix.length()));
        }
        broadcasts.clear();
        return names;
    }

    private PlaylistStatus status() {
        // If no status was stored, valueOf gets null and throws NullPointerException.
        return PlaylistStatus.valueOf(app.getSharedPreferences(P + station + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private int array(String name) {
        // Resolves a station array by name, such as "Radio252247_track_files"; getIdentifier
        // returns 0 if there is none.
        return app.getResources().getIdentifier(station + "_" + name, "array", app.getPackageName());
    }

    /** Saves an empty playlist of this station, as a screen hands one over before expanding. */
    private void saveSeed() throws Exception {
        // A playlist with no tracks, only the station's id and folder.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(P + station, station + "/radio_playlist").build()).save(app, file);
    }

    @Test
    public void loadReadsTheSavedPlaylistOrReportsWhyNot() throws Exception {
        // No file has been saved yet, so LOAD reports NOT_FOUND.
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        saveSeed();
        handle(intent("LOAD"));
        Intent loaded = broadcasts.get(0);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), received());
        assertEquals(P + station, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());

        // The 5 ms sleep makes the saved file older than the 1 ms maximum age that follows, so
        // LOAD reports STALE.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandBuildsTheStationsTracksAndSavesThem() throws Exception {
        saveSeed();
        handle(intent("LOAD"));
        received();
        // The four array ids tell EXPAND where the tracks come from; the save flag makes it send
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("track_files")).putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        Playlist expanded = loader.getPlaylist(app);
        assertEquals(P + station, expanded.id);
        String[] types = app.getResources().getStringArray(array("track_types"));
        // An expandable station's list entry becomes the tracks its server's M3U list names.
        if (Playlist.isExpandable(app, array("track_types"), array("track_files"))) {
            assertTrue(expanded.size() > types.length);
        } else {
            // A station with nothing to expand keeps one item per entry of its arrays.
            assertEquals(types.length, expanded.size());
        }
        // Whichever way it went, no item may still be of the list type.
        for (int i = 0; i < expanded.size(); i++) {
            assertNotEquals(AudioItem.TrackType.PLAYLIST, expanded.getItem(i).type);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsALoad() throws Exception {
        saveSeed();
        handle(intent("LOAD"));
        // The file is deleted after LOAD, so its existence after SAVE shows SAVE wrote it anew.
        app.deleteFile(file);
        received();
        handle(intent("SAVE"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(file).exists());

        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("LOAD")).create();
        // CANCEL goes in through onStartCommand before the pending LOAD is handled; that LOAD must
        // then end with ERROR and the CANCELLED_LOADING status, in both the preferences and the
        // broadcast's STATUS extra.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(0);
        assertEquals(Arrays.asList("broadcast.ERROR"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }
}
