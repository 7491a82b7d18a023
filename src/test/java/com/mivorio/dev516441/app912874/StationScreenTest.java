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
            Radio252255.class,
            Radio252256.class,
            Radio252257.class);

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
            assertTrue(started.toString(), String.join(" ", started).matches(".*action\\.LOAD .*action\\.EXPAND .*action\\.SAVE.*"));
        }
    }
}
