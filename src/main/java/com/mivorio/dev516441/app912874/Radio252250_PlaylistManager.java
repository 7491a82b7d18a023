/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and stores its progress status in shared preferences so the
 * static isLoading, isExpanding and isSaving helpers can read it without a service instance. A
 * load reads a file through a PlaylistLoader, rejects results that are too old, and puts the
 * result in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * four string-array resources, replaces currentPlaylist with it, and can save it afterwards. A
 * save writes currentPlaylist to a file. Expand and save need an earlier successful load or a
 * setCurrentPlaylist call. A cancel intent is handled on the main thread in onStartCommand, which
 * sets flags that the worker checks after its long steps.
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

@SuppressWarnings("unused")
public class Radio252250_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It
     * holds the last status set, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev516441.app912874.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_NAME =
            "com.mivorio.dev516441.app912874.Radio252250.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives. Only a
     * successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent and never cleared, so it also affects later intents handled by
     * the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by loading and saving; each loadPlaylist or savePlaylist call replaces it with a new
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio252250_PlaylistManager() {
        super("Radio252250_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state =
                        Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf without a start id ends the service, and onDestroy then cancels an
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop whatever work is still running; a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state =
                    Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, for example when the system restarts the service.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the file name is checked, so isLoading briefly reports true
            // even for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty name fails at once with ERROR_LOADING. For a null name the error
            // broadcast carries no file name extra.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // A cancel can arrive while loadPlaylist is blocked, so the flag and both workers are
            // checked afterwards. Any of them overrides whatever status loadPlaylist set with
            // CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Broadcast a result
            if (playlist != null) {
                // Only a successful load replaces the shared playlist; a failed load leaves the
                // previous one in place.
                currentPlaylist = playlist;
                final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. If
                // the loader failed without throwing, the status stays LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            Playlist composingPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Copying to a local keeps this expand on one playlist even if setCurrentPlaylist runs
            // meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Missing extras default to 0, which is not a valid resource id, so callers must
                // supply all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that a cancel or onDestroy can stop the build.
                        // The new playlist keeps the original id and folder.
                        expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.folder);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            composingPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            composingPlaylist = null;
                        }
                    }
                }
                // A cancel during the build reports CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (composingPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is replaced only in the broadcast step below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (composingPlaylist != null) {
                        // Broadcast a result
                        final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = composingPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, composingPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(composingPlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This local shadows the static field and snapshots it for the save.
            final Playlist currentPlaylist = Radio252250_PlaylistManager.currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded, the null playlist becomes ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Radio252250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero maximum age turns off the staleness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null and leaves the reason in status for a stale, missing or unreadable file, and
     * also after cancellation or a failed load. The time is captured before loading, so load time
     * does not count toward the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillisecs > 0) {
                        final long age = now - loader.timestamp;
                        // For example, with the one-day default of 86400000 ms, a file saved
                        // 90000000 ms ago is STALE. A timestamp in the future gives a negative age
                        // and is also STALE.
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader that writes it. The result is reported as a SAVED
     * broadcast or an error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here matters for onDestroy, which skips cancelling the loader while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory and persisted copies in step. The persisted copy is what the static
     * query helpers read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit is synchronous and runs on the worker thread, so the status is stored
                // before the broadcast that follows it.
                edit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving below also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
