package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A station's track list with its current index and play modes. The id is the owning screen's
 * class name, which also identifies the list across rebuilds, loads and expansions; the folder is
 * the asset folder that asset tracks are resolved against (folder + "/" + uri).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the list came to be; the screens build theirs automatically from the station data. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user moves on. AUTOMATIC: a track ended, so ONE_TRACK repeats it. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    public final String id;
    public final String folder;
    public final String description;
    public final String imageUrl;
    public final String author;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** The player's state while this list is played; the rows show it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.folder;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
    }

    /**
     * True when an entry of the station's arrays is an M3U list, so the playlist manager must expand
     * it (and keeps the result in a file) instead of the screen building the list at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare their list with the service's; nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (the download cache's key), or null for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The first index holding an item that isSameAs the given one, else -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, wrapping
     * to the first only with ALL_TRACKS. A track that ended under ONE_TRACK stays current. Returns
     * false, leaving the index, when there is no track to move to.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Like advance, backwards: wraps to the last track only with ALL_TRACKS. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            do {
                index = RANDOM.nextInt(size);
            } while (index == currentIndex);
        } else {
            index = currentIndex < 0 ? (step > 0 ? 0 : size - 1) : currentIndex + step;
            if (!isValidIndex(index)) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                index = (index + size) % size;
            }
        }
        currentIndex = index;
        return true;
    }

    /** Same playlist: the same id, whatever its contents. A null argument is never the same. */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * Builds a playlist. Screens set the id, folder and modes and add the tracks from the station's
     * resource arrays (fromResources); the playlist managers seed it with the id and folder of the
     * list to expand and call addTracks on their worker thread, which fetches each M3U list entry
     * from its server and can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public String description;
        public String imageUrl;
        public String author;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** addTracks with the four parallel string arrays (files, titles, descriptions, types). */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; entry i of each array describes track i. An entry of type
         * playlist is replaced by the tracks its M3U list names (remote tracks titled by the #EXTINF
         * lines, described by the entry). A list that can't be fetched fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                    }
                }
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        private void expand(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String title = null;
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(uri, title, description, null, null, null, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, with no current track; null when adding tracks failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one back with the time it
     * was written. The playlist managers run it on their worker thread and cancel a load by setting
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; getPlaylist then gives the playlist. Throws FileNotFoundException when there
         * is no such file and IOException (with the FAILED state) when it can't be read. A cancel
         * stops the read and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("folder", null));
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.author = json.optString("author", null);
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist loaded = builder.build();
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                timestamp = json.getLong("timestamp");
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("state", playlist.state.name())
                        .put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
