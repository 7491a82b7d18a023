/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every status
 * change is kept in a field and also written to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding queries can read it from any context. A loaded or expanded
 * playlist is held in a static field that later EXPAND and SAVE requests read, so those requests
 * depend on an earlier successful LOAD or on setLoadedPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or builder and stops the
 * service.
 */
package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252251_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once CANCEL arrives, each later LOAD or
     * EXPAND handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can reach the load or save in
     * progress; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.";
    }

    public Radio252251_PlaylistManager() {
        super("Radio252251_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
     * this extra gets a one-day default of 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.LOAD", null,
                context, Radio252251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the loader is neither cancelled nor failed and the age
     * check passes, otherwise null. On success it marks FRESH and notifies AudioService. A cancel
     * returns null with no status change, and the caller then reports CANCELLED_LOADING. A failure
     * without an exception also leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;

        playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // The time is taken before loading, so the time spent reading the file is not
                // added to the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) {
                    return playlist;
                }

                if (!playlistLoader.hasFailed()) {
                    // A positive max age rejects playlists that are too old or dated in the future.
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000, which exceeds the limit, so the status becomes STALE
                    // and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exc) {
                // A missing file gets its own status, separate from read errors; the caller sends
                // it in the PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Uses commit, which blocks until the value is written.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. While writing, the status is SAVING, which also keeps onDestroy from cancelling
     * the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The field now points at the saving loader, so a CANCEL during the save sets the
            // state on this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException exc) {
                // An IO failure falls through to the shared error path below.
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name goes in the STATUS extra so receivers can tell which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status rather than the field, so it works without a running service
     * instance and reports the last status written.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String key = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(key);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast below goes through it;
        // LocalBroadcastManager delivers only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; any other pending or running loader is marked
        // cancelled, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String filename;
        long maxAgeMillis;
        String action = intent.getAction();

        if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.LOAD".equals(action)) {

            // The status is set before the extras are read, so isLoading reports true at once.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
            maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after the load because CANCEL is handled on the main thread
            // while the load runs. The flag, the loader's state or a cancelled builder all send
            // CANCELLED_LOADING.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The STATUS extra carries the reason: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
            // when the loader failed without an exception.
            if (playlist == null) {
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
                notifyIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notifyIntent);
                return;
            }

            if (playlist != null) {
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored statically so that later EXPAND and SAVE requests can use it.
                loadedPlaylist = playlist;
                notifyIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
                notifyIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcastManager.sendBroadcast(notifyIntent);
            }

            return;
        } else if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;
            Playlist sourcePlaylist;

            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean saveAfter;

            // Expansion works only on the playlist from an earlier LOAD; without one, control
            // drops to ERROR_EXPANDING below with no playlist id.
            sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;

                // Four resource ids of string arrays, default 0, whose arrays are passed together
                // to addTracks.
                filesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
                saveAfter = intent.getBooleanExtra(
                        "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Example: a null filename leaves saveAfter true, because !"".equals(null) is
                // true; savePlaylist then rejects the name and sends ERROR_SAVING.
                saveAfter = saveAfter && !"".equals(filename);

                if (cancelled) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    playlist = null;

                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // build.
                            this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.folder);

                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // Catches a CANCEL that arrived while the tracks were being built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, while loadedPlaylist is replaced by
                    // the newly built one just below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(
                                "com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        notifyIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see the
                    // expansion before the save result.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is held statically; if there is none, savePlaylist sends
            // ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filenameSave = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filenameSave);
        } else if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, which leads to onDestroy cancelling whatever is still
                // pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
