/*
 * Runs each test once for every screen class in SCREENS, opening the screen and checking it
 * against the shared audio service's state. Rows, buttons and menu items are driven through their
 * views, and run() then lets the resulting work finish. Timed behaviour, such as the elapsed-time
 * label and the blink while paused, is advanced with idle, which moves the main looper's clock.
 * playOtherStation puts a playlist that no screen owns onto the service, so tests can check that a
 * screen leaves another station's playback alone.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Every station screen, run through its own code: the list and playback on opening, the playback controls, the options menu, Up and the notification. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest extends StationTestBase {
    /**
     * Shared with StationContextMenuTest, so a screen listed here is covered by both suites.
     */
    static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(
            Radio252247.class,
            Radio252248.class,
            Radio252249.class,
            Radio252250.class,
            Radio252251.class,
            Radio252252.class,
            Radio252253.class,
            Radio252254.class,
            Radio252255.class,
            Radio252256.class,
            Radio252257.class,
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
        // Wraps each class in a one-element array, the shape the runner passes to the constructor.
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
        // Builds the expected playlist from the screen's own resource arrays, found by name
        // through res, to compare its size with the adapter's.
        Playlist station = new Playlist.PlaylistBuilder(app).fromResources(app, res("array", "track_files"),
                res("array", "track_titles"), res("array", "track_descriptions"), res("array", "track_types")).build();
        assertEquals(station.size(), list().getAdapter().getItemCount());
        // The service's playlist id is the screen's full class name.
        assertEquals(screen.getName(), audio.getPlaylist().id);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        if (Playlist.isExpandable(app, res("array", "track_types"), res("array", "track_files"))) {
            // The expanded list is saved by the EXPAND request itself (SAVE_AFTER_EXPANDING) or by a SAVE.
            assertTrue(started.toString(), String.join(" ", started).matches(".*action\\.LOAD .*action\\.EXPAND.*"));
            // The saved file is named after the screen's simple class name, for example
            // Radio252247_playlist.json.
            assertTrue(app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        }
    }

    @Test
    public void opensWithoutCuttingOffAnotherStationThatPlays() {
        Playlist other = playOtherStation();
        // 200 ms of main-looper time lets the other station settle into playing before the screen
        // opens.
        idle(200);
        assertTrue(audio.isPlaying());
        open();
        assertSame(other, audio.getPlaylist());
        assertTrue(audio.isPlaying());
    }

    /** Plays a one-track list that no screen owns, as another station would. */
    private Playlist playOtherStation() {
        // Built without a context, with one track whose address is a stream on localhost and whose
        // type is stream.
        Playlist other = new Playlist.PlaylistBuilder("other", "").addTracks(new String[] {"http://localhost:8765/live/stream"},
                new String[] {"other"}, new String[] {""}, new String[] {"stream"}).build();
        audio.setPlaylist(other);
        // Starts playback by calling onStartCommand directly with the service's play action and
        // track index 0.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 99);
        run();
        return other;
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        // A hidden control fails here instead of being clicked without effect.
        assertEquals(View.VISIBLE, view.getVisibility());
        // performClick returns true only when a click listener is attached.
        assertTrue(view.performClick());
        run();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row that shows the now-playing mark. */
    private int markedRow() {
        // Searches only the rows currently attached as children; returns -1 when none of them
        // shows the mark.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (row.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE) {
                return list().getChildAdapterPosition(row);
            }
        }
        return -1;
    }

    @Test
    public void aTapOnARowPlaysItAndTheControlsFollowTheService() {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        run();
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        // While the service plays, the play button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        idle(3000);
        // After 3 s of looper time, the elapsed-time label has moved off 0:00.
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        Set<Integer> seen = new HashSet<>();
        // Eight samples 250 ms apart (2 s in all) while paused; a blinking label yields exactly
        // two visibility values.
        for (int i = 0; i < 8; i++) {
            idle(250);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals("the time label blinks", 2, seen.size());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheSelection() {
        open();
        // With the screen's own station playing, next and prev move the service's index: 0 to 1, 1
        // to 2, then back to 1.
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        Playlist other = playOtherStation();
        // Once another station plays, next moves only the screen's now-playing mark down one row,
        // and the other playlist stays on index 0.
        int marked = markedRow();
        click(R.id.next);
        assertSame(other, audio.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        assertEquals(marked + 1, markedRow());
    }

    @Test
    public void optionsMenuSetsTheModesOnTheServicesPlaylistAndShares() {
        open();
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        Object[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // Indices 0 to 2 are repeat modes and 3 and 4 are shuffle modes, so each check reads
            // the matching field.
            assertEquals(modes[i], i < 3 ? audio.getPlaylist().repeatMode : audio.getPlaylist().shuffleMode);
        }
        // The menu sets the modes silently; the repeat and shuffle indicators step them on from the
        // current mode with a toast.
        int[] indicators = {R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_shuffle};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        // The menu loop ended on repeat OFF and shuffle SEQUENTIAL, so repeat steps from OFF to
        // ONE_TRACK, then ALL_TRACKS, then OFF, and shuffle goes from SEQUENTIAL to SHUFFLE and
        // back.
        Object[] stepped = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (int i = 0; i < indicators.length; i++) {
            click(indicators[i]);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(stepped[i], i < 3 ? audio.getPlaylist().repeatMode : audio.getPlaylist().shuffleMode);
        }
        // In every screen this entry only says so in a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Only an expandable station's refresh must send an EXPAND request.
        if (Playlist.isExpandable(app, res("array", "track_types"), res("array", "track_files"))) {
            started.clear();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            run();
            assertTrue(started.toString(), String.join(" ", started).contains("action.EXPAND"));
        }

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text starts with the listening_to string formatted with the now-playing text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, audio.getNowPlayingText())));
    }

    @Test
    public void upReturnsHomeAndTheNotificationReopensTheScreen() {
        open();
        // Reads the PendingIntent behind the service's foreground notification; it must open this
        // screen's class.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), reopen.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up starts the home activity and finishes this screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        AudioItem playing = audio.getCurrentItem();
        // The old instance is fully torn down before the notification's intent builds a new one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen, reopen).setup();
        activity = controller.get();
        run();
        assertEquals(audio.getPlaylist().size(), list().getAdapter().getItemCount());
        // The same AudioItem instance is still current after reopening, playback continues and the
        // pause control shows.
        assertSame(playing, audio.getCurrentItem());
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
