/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each request's progress is kept both in the
 * volatile status field and in a private preferences file. That lets the static isLoading,
 * isSaving and isExpanding checks read it from any context without a service instance. The static
 * currentPlaylist links the steps: a load sets it, an expand reads it and replaces it with the
 * built playlist, and a save writes it to a file. Cancel requests are caught in onStartCommand on
 * the main thread, ahead of the queue.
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

public class Radio252247_PlaylistManager extends IntentService {

    // Intent actions, broadcasts, extras and preference keys
    private static String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252247";
    /**
     * Actions and broadcast names share this prefix, which getActionPrefix returns so receivers
     * can match them.
     */
    private static String PLAYLIST_MANAGER = ACTION_PREFIX + ".PlaylistManager.";
    private static String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.";
    private static String LOAD_ACTION = PLAYLIST_MANAGER + "action.LOAD";
    private static String EXPAND_ACTION = PLAYLIST_MANAGER + "action.EXPAND";
    private static String SAVE_ACTION = PLAYLIST_MANAGER + "action.SAVE";
    private static String CANCEL_ACTION = PLAYLIST_MANAGER + "action.CANCEL";
    private static String BROADCAST_PREFIX = PLAYLIST_MANAGER + "broadcast.";
    private static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static String PLAYLIST_TRACKS_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static String PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static String PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static String PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static String PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static String SHARED_PREFS_NAME = ACTION_PREFIX + ".PlaylistManager";
    private static String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the builder
     * or loader the worker thread is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a cancel request in onStartCommand; checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio252247_PlaylistManager() {
        super("Radio252247_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio252247_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file loaded through
        // this intent is never reported STALE; without the extra, onHandleIntent would use one
        // day.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns playlist stored in file, or null if file could not be loaded
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long time = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load that throws nothing returns null and leaves the
                // status the caller set, normally LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = time - playlistFile.timestamp;
                    // Stale when a max age is set and the file's timestamp is in the future or
                    // older than allowed; e.g. maxAge 86,400,000 with a timestamp 90,000,000 ms
                    // back gives STALE and a null result.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        ret = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both on rejected input and on an IOException from save; the error broadcast
        // carries the filename as given, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // The preference copy is written with commit, which blocks until stored, so a readStatus
        // call right after sees the new value.
        writeStatusPref(PREF_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so every caller sets the failure status
        // before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // A missing preference gives UNKNOWN; stored values come from writeStatusPref as enum
        // names, which valueOf maps back.
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked CANCELLED only when the service is not saving, so a save in progress
        // is left to finish; a running builder is cancelled regardless.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Status is set before any work so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra the max age is 24 * 3600 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel on the service flag, on the loader or on a builder left from an
                    // earlier expand turns the result into CANCELLED_LOADING, even if a playlist
                    // was read.
                    if ((cancelled || ((playlistFile != null) && playlistFile.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null result without cancellation sends PLAYLIST_NOT_LOADED with the
                        // status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING if the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the build uses one playlist even if setCurrentPlaylist
                // is called meanwhile.
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist != null) {
                    String playlistId = expandablePlaylist.id;
                    // Each missing resource id extra reads as 0.
                    int tracksResId = intent.getIntExtra(PLAYLIST_TRACKS_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the extra set and a filename that is not empty; a null filename
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    }
                    else if (expandablePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and folder, copies its
                            // description, image URL and author, then adds tracks from four
                            // string-array resources read side by side.
                            expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.folder);
                            if (expander != null) {
                                String[] trackIds = resources.getStringArray(tracksResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = expandablePlaylist.description;
                                builder.imageUrl = expandablePlaylist.imageUrl;
                                builder.author = expandablePlaylist.author;
                                expandedPlaylist = builder.addTracks(trackIds, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion;
                        // currentPlaylist is replaced with the built one just below.
                        AudioService.onPlaylistExpanded(expandablePlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // With a save the status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left in currentPlaylist, or
                // fails with ERROR_SAVING if there is none.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before IntentService
        // queues it, so the cancel reaches a loader or builder the worker thread is still running.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
