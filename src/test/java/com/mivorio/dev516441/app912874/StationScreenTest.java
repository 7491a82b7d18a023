package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Jobs 1-4 and 9 of every station screen, run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest extends StationTestBase {
    static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(
            Radio252247.class,
            Radio252248.class,
            Radio252249.class,
            Radio252250.class,
            Radio252251.class,
            Radio252252.class,
            Radio252253.class,
            Radio252254.class,
            Radio252258.class,
            Radio252260.class,
            Radio252261.class,
            Radio252262.class,
            Radio252263.class,
            Radio252264.class,
            Radio252265.class,
            Radio252266.class,
            Radio252268.class);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        Object[][] params = new Object[SCREENS.size()][];
        for (int i = 0; i < params.length; i++) {
            params[i] = new Object[] {SCREENS.get(i)};
        }
        return Arrays.asList(params);
    }

    public StationScreenTest(Class<? extends MivorioActivity> screen) {
        super(screen);
    }

    @Test
    public void opensWithTheStationsTracksAndPlaysTrackZero() {
        open();
        Playlist station = new Playlist.PlaylistBuilder(app).fromResources(app, res("array", "track_files"),
                res("array", "track_titles"), res("array", "track_descriptions"), res("array", "track_types")).build();
        assertEquals(station.size(), list().getAdapter().getItemCount());
        assertEquals(screen.getName(), audio.getPlaylist().id);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        if (Playlist.isExpandable(app, res("array", "track_types"), res("array", "track_files"))) {
            // The expanded list is saved by the EXPAND request itself (SAVE_AFTER_EXPANDING) or by a SAVE.
            assertTrue(started.toString(), String.join(" ", started).matches(".*action\\.LOAD .*action\\.EXPAND.*"));
            assertTrue(new java.io.File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
            // The manager saves the expanded list itself (SAVE_AFTER_EXPANDING), or on a SAVE.
            assertTrue(started.toString(), String.join(" ", started).matches(".*action\\.LOAD .*action\\.EXPAND.*"));
            assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
            // The save is a SAVE action or the manager's own save after expanding (SAVE_AFTER_EXPANDING).
            assertTrue(started.toString(), String.join(" ", started).matches(".*action\\.LOAD .*action\\.EXPAND .*"));
            assertTrue(new java.io.File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
        }
    }
}
