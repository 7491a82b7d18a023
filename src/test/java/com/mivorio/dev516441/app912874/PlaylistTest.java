/*
 * Tests Playlist, its builder and loader, and AudioItem without the service. Playlists come either
 * from one station's resource arrays or from the list helper, which makes n asset tracks named
 * t0.ogg, t1.ogg and so on. The tests cover item lookup and type checks, how advance and previous
 * move the index under each repeat and shuffle mode, a save and load round trip through an app
 * file, loader failure and cancellation, and expansion of a list entry through StationServer. The
 * last test round-trips one item through a Parcel.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        // The file names double as titles and descriptions, and every type is "asset".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder").addTracks(files, files, files, types);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void stationArraysGiveTheirTracksWithTheirTypes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "com.mivorio.dev516441.app912874.Radio252247";
        builder.folder = "Radio252247/radio_playlist_0";
        Playlist playlist = builder.fromResources(context, R.array.Radio252247_track_files, R.array.Radio252247_track_titles,
                R.array.Radio252247_track_descriptions, R.array.Radio252247_track_types).build();

        assertEquals(4, playlist.size());
        // A fresh playlist has no current track: index -1 and a null current item.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertTrue(playlist.getItem(0).isRemote());
        AudioItem jingle = playlist.getItem(1);
        assertTrue(jingle.isAsset());
        assertEquals("jingle-47.ogg", jingle.uri);
        assertEquals("Harbour FM jingle", jingle.title);
        assertFalse(jingle.isRemote());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertEquals(3, playlist.indexOfUri("http://localhost:8765/tracks/night-train.ogg"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // An index past the end yields null rather than throwing.
        assertNull(playlist.getItem(4));
        // Station 47's arrays hold nothing to expand; station 49's do.
        assertFalse(Playlist.isExpandable(context, R.array.Radio252247_track_types, R.array.Radio252247_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio252249_track_types, R.array.Radio252249_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModesAtTheEnds() {
        Playlist off = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // From index -1 a manual advance goes to 0.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With OFF an automatic advance from the last index fails and leaves the index at 2;
        // previous from 0 fails likewise.
        assertFalse(off.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // With ALL_TRACKS both ends wrap: 2 advances to 0, and 0 steps back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on automatic advance; a manual advance moves on, and fails at the
        // last index as with OFF.
        assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist shuffled = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(2);
        // Twenty shuffled advances over three tracks each land on a valid index other than the
        // current one.
        for (int i = 0; i < 20; i++) {
            int before = shuffled.getCurrentIndex();
            assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
            assertTrue(shuffled.isValidIndex(shuffled.getCurrentIndex()));
            assertNotEquals(before, shuffled.getCurrentIndex());
        }
        // An empty playlist cannot advance, even with repeat and shuffle on.
        assertFalse(list(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void savedPlaylistLoadsBackEqualWithItsTimestamp() throws IOException {
        Playlist saved = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        saved.setCurrentIndex(1);
        saved.state = AudioService.PlaybackState.Paused;
        // Taken before saving so the loader's timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // isSameAs accepts the loaded copy while isEqualTo does not.
        assertTrue(loaded.isSameAs(saved));
        assertFalse(loaded.isEqualTo(saved));
        assertEquals("folder", loaded.folder);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.areSame(saved.getItem(i), loaded.getItem(i)));
        }
        // The current index, both modes and the playback state survive the round trip.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.state);
    }

    @Test
    public void loadFailsOnAMissingOrUnreadableFileAndStopsWhenCancelled() throws IOException {
        try {
            // A file that does not exist fails with FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A truncated file must make load throw IOException and leave the loader marked as
            // failed.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
        new Playlist.PlaylistLoader(list(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)).save(context, "cancelled.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED returns from load without throwing and yields no
        // playlist.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, "cancelled.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void expandingResolvesAListEntryIntoTheTracksTheServerListsAndCanBeCancelled() {
        // Expansion fetches its list from this server.
        StationServer.start(8765);
        String[] files = context.getResources().getStringArray(R.array.Radio252249_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Radio252249_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Radio252249_track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.Radio252249_track_types);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("com.mivorio.dev516441.app912874.Radio252249", "Radio252249/radio_playlist_3");
        // A new builder is pending until tracks are added.
        assertTrue(expander.isPending());
        Playlist expanded = expander.addTracks(files, titles, descriptions, types).build();

        assertFalse(expander.isRunning() || expander.isCancelled());
        assertEquals("Radio252249/radio_playlist_3", expanded.folder);
        // Expansion gives six items: the asset at index 1 stays, and the server's tracks follow
        // from index 3, the first being a downloadable remote track.
        assertEquals(6, expanded.size());
        assertTrue(expanded.getItem(1).isAsset());
        AudioItem first = expanded.getItem(3);
        assertEquals("http://localhost:8765/tracks/dawn-chorus.ogg", first.uri);
        assertEquals("Dawn Chorus", first.title);
        assertTrue(first.isDownloadable());
        assertEquals("Orchard Song", expanded.getItem(5).title);

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", null);
        // Cancelling before adding tracks makes build return null.
        cancelled.cancel();
        assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
        assertTrue(cancelled.isCancelled());

        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", null);
        // A list URI the server does not serve also makes build return null.
        assertNull(missing.addTracks(new String[] {"http://localhost:8765/playlists/absent.m3u"}, new String[] {"x"},
                new String[] {""}, new String[] {"PlayList"}).build());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = list(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL).getItem(0);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read back what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertTrue(item.isSameAs(AudioItem.CREATOR.createFromParcel(parcel)));
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }
}
