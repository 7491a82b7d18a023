/*
 * Puts a PlaylistAdapter for one station into a RecyclerView, lays it out and inspects the row
 * views it produces. Each call to row installs a new adapter, so every row reflects the playlist
 * and cache as they are at that moment. menuGroups builds a row's context menu and returns the
 * group of each entry, which shows which entries the adapter added for the track's cache and
 * playback state. Tests register a cache under the name the adapter looks it up by, and unregister
 * it afterwards.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    private final RecyclerView list = new RecyclerView(activity);

    private View row(Playlist playlist, int position) {
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The click callback records the clicked position; the menu callback adds one entry in
        // group 6 with the row index as its id.
        list.setAdapter(new PlaylistAdapter(activity, clicks::add,
                (menu, index) -> menu.add(6, index, 0, R.string.audio_context_menu_track_info), playlist, R.layout.audio_list_row_radio252247));
        // 2000 pixels of height lets all four rows be laid out, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<Integer> menuGroups(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry must carry the same id as the first one, the row index the menu callback
            // used.
            assertEquals(menu.getItem(0).getItemId(), menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private Playlist station() {
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Radio252247_track_files,
                R.array.Radio252247_track_titles, R.array.Radio252247_track_descriptions, R.array.Radio252247_track_types).build();
        // Index 2 is the current track, so only that row shows the now-playing marker.
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void rowsShowTheirTrackAndTheCurrentOneAndReportClicks() {
        Playlist playlist = station();
        View current = row(playlist, 2);
        assertEquals("Dawn Chorus", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The Early Birds", ((TextView) current.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.VISIBLE, current.findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_now_playing).getVisibility());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(List.of(3), clicks);

        ((PlaylistAdapter) list.getAdapter()).setPlaylist(null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theCacheEntriesAreOfferedOnlyForADownloadableTrackAsItsStateAllows() {
        Playlist playlist = station();
        // An empty cache means no track has a cache entry yet.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Rows 0 and 1, the live stream and the asset, get only the base group; row 3, a
        // downloadable track, gets three more.
        assertEquals(List.of(6), menuGroups(row(playlist, 0)));
        assertEquals(List.of(6), menuGroups(row(playlist, 1)));
        assertEquals(List.of(6, 11, 12, 15), menuGroups(row(playlist, 3)));
        // Row 2 is current, so its groups also depend on playback state: Playing yields one group
        // more than Paused.
        playlist.state = AudioService.PlaybackState.Playing;
        assertEquals(List.of(6, 11, 12, 15, 16, 17, 18), menuGroups(row(playlist, 2)));
        playlist.state = AudioService.PlaybackState.Paused;
        assertEquals(List.of(6, 11, 12, 15, 17, 18), menuGroups(row(playlist, 2)));

        String uri = playlist.getUri(3);
        // A DOWNLOADING status changes the cache groups for that row.
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of(6, 13, 15), menuGroups(row(playlist, 3)));
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // Once DOWNLOADED, marked downloaded and given progress, the row offers a different set
        // again.
        cache.setDownloaded(uri, true);
        cache.setProgress(uri, 5000);
        assertEquals(List.of(6, 14, 15, 18, 19), menuGroups(row(playlist, 3)));
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
