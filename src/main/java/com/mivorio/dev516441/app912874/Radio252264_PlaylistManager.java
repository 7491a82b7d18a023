/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that callers reach through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static is...() helpers can answer from any context without binding to
 * the service. Outcomes go out as local broadcasts carrying the status name, the file name or the
 * playlist id. A cancel request is acted on in onStartCommand on the main thread. It sets volatile
 * flags that the worker checks once the loader or builder returns.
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

public class Radio252264_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix exposes it so receivers
     * can match broadcasts from this service.
     */
    private static final String ACTION_BASE = "com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file and key holding the last status name, written by saveStatusPref and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app912874.Radio252264.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a cancel request on the main thread and read on the worker; nothing here clears it,
     * so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value written to preferences; error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio252264_PlaylistManager() {
        super("Radio252264_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Request for the load branch of onHandleIntent; the 0 max age fails the maxAgeMillisecs > 0
     * test in loadPlaylist, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Radio252264_PlaylistManager.ACTION_LOAD, null, context, Radio252264_PlaylistManager.class);
        intent.putExtra(Radio252264_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // Never stale.
        intent.putExtra(Radio252264_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Answers from the persisted status, not the service field, so it works while the service is
     * not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if ((playlistStatus != PlaylistStatus.LOADING) && (playlistStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if ((playlistStatus != PlaylistStatus.SAVING) && (playlistStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    /**
     * Returns UNKNOWN when no status has been saved; otherwise valueOf maps the stored name back,
     * and throws IllegalArgumentException if the name matches no constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio252264_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio252264_PlaylistManager.PREF_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(Radio252264_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load, but leaves the loader alone while the status is
        // SAVING, since savePlaylist stores its save loader in this same field.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the cancel intent is still passed
        // to super and queued.
        if (intent != null && Radio252264_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent newIntent;
            String fileName;
            boolean saveAfter;
            if (Radio252264_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Status stays LOADING for the whole load; loadPlaylist may replace it with FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(Radio252264_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(Radio252264_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Null and empty names both end as ERROR_LOADING with no load attempted; a null
                // name also leaves EXTRA_FILENAME off the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel flag, or a cancelled loader or builder, outranks the result, so a
                    // playlist that did load is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The loaded playlist becomes the shared current one before the
                            // broadcast is sent, so receivers calling getCurrentPlaylist see it.
                            newIntent = new Intent();
                            newIntent.setAction(Radio252264_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            newIntent.putExtra(Radio252264_PlaylistManager.EXTRA_FILENAME, fileName);
                            newIntent.putExtra(Radio252264_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // A null result without a cancel carries whatever status loadPlaylist
                        // left, for example STALE for a file older than the max age.
                        newIntent = new Intent();
                        newIntent.setAction(Radio252264_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory("android.intent.category.DEFAULT");
                        newIntent.putExtra(Radio252264_PlaylistManager.EXTRA_STATUS, status.name());
                        newIntent.putExtra(Radio252264_PlaylistManager.EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (Radio252264_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of the current playlist, so a later replacement does not
                // change what this request expands.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String origId = originalPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each id must name a string-array resource; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Radio252264_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio252264_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio252264_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio252264_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(Radio252264_PlaylistManager.EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name with the flag set still
                    // goes to savePlaylist, which ends it as ERROR_SAVING.
                    if ("".equals(fileName)) {
                        saveAfter = false;
                    } else {
                        saveAfter = intent.getBooleanExtra(Radio252264_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the build starts skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so a cancel from onStartCommand or
                            // onDestroy can reach it during addTracks and build.
                            this.playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
                            if (this.playlistExpander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the modes, so the expanded playlist keeps them.
                                this.playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                newPlaylist = this.playlistExpander.addTracks(audioFiles, titles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built playlist; a null builder means
                    // resources were unavailable, which falls to ERROR_EXPANDING below because
                    // newPlaylist is then null.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told with the original playlist, before
                            // currentPlaylist is switched to the new one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (newPlaylist != null) {
                                newIntent = new Intent();
                                newIntent.setAction(Radio252264_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist;
                                newIntent.putExtra(Radio252264_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(newIntent);
                            }
                            // Saving runs in the same worker call, so SAVED or ERROR_SAVING
                            // follows the EXPANDED status and broadcast.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }
                // No current playlist to expand, so the error carries neither file name nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (Radio252264_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null current playlist or a missing name
                // ends as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(Radio252264_PlaylistManager.EXTRA_FILENAME));
            } else {
                // A cancel was already handled in onStartCommand and needs no further work here.
                Radio252264_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // The guard runs before any loader is made, so bad input never replaces playlistLoader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader goes into the shared field, which is why onDestroy spares it while the
        // status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader == null) {
            return;
        }
        try {
            // An IOException maps to ERROR_SAVING; on success SAVED is set before the saved
            // broadcast goes out.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        // A fresh loader for each call, stored in the field so onStartCommand can mark it
        // cancelled while load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so age is measured from the moment the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled or failed load returns null with no new status, leaving LOADING for
            // onHandleIntent to act on.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                return null;
            }
            long age = now - this.playlistLoader.timestamp;
            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
            // 90000000, over the limit, so the result is STALE and null; a timestamp ahead of now
            // gives a negative age and is stale too, and a maxAge of 0 skips both tests.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }
        // Still null on every exception path.
        return playlist;
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell load, expand,
     * save and cancel failures apart; file name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio252264_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Radio252264_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Radio252264_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Radio252264_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio252264_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Radio252264_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Field and preference are written together, so readStatus in other components matches the
     * service's own view.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus prefValue) {
        SharedPreferences prefs = getSharedPreferences(Radio252264_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefName, prefValue.name());
                // commit writes synchronously, so a readStatus in this process sees the new value
                // as soon as setStatus returns.
                ed.commit();
            }
        }
    }
}
