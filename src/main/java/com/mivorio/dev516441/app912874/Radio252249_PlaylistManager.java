/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any ContextWrapper without a service instance. The static
 * currentPlaylist is the shared hand-off: a successful load or expand, or setCurrentPlaylist,
 * replaces it, and expand and save act on it. A CANCEL intent is acted on in onStartCommand, which
 * flags cancellation and stops the active loader or builder.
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

public class Radio252249_PlaylistManager extends IntentService {
    /**
     * Returns the common prefix of the action and broadcast constants below; each of them starts
     * with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.";
    }

    // Extras
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Milliseconds a stored playlist may age before a load reports it STALE; 0 or less turns the
     * check off, and onHandleIntent uses one day when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four resource ids name the string arrays read by ACTION_EXPAND; a missing extra reads as
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's filename is not the empty string; the expanded playlist
     * is then saved under that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.SAVE";
    /**
     * Public so callers can send it; it takes effect in onStartCommand, not on the worker thread.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.CANCEL";

    // Broadcast events for local listeners
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Preferences file and key that hold the last status
    private static final String PREFS_NAME = "com.mivorio.dev516441.app912874.Radio252249.PlaylistManager";
    /**
     * Holds the PlaylistStatus name written by setStatus and parsed back by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an explicit intent for this service that loads fileName with age checking turned off,
     * so any stored playlist that loads without failure counts as fresh.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Radio252249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Don't check the age of the playlist
        return intent;
    }

    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for this service instance, so later LOAD and
     * EXPAND requests it handles also end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio252249_PlaylistManager() {
        super("Radio252249_PlaylistManager");
    }

    /**
     * Shared by every instance and by the static accessors, so it outlives a single service run.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the stored playlist only when the loader finishes without cancelling or failing and
     * the age test passes; every other path returns null. A cancelled or failed load leaves the
     * status at LOADING for onHandleIntent to report. Example: timestamp 1000, now 5000 and maxAge
     * 3000 give age 4000, so the status becomes STALE and null is returned; with maxAge 0 the same
     * file would be FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist playlist = null;

        try {
            // Taken before load, so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // How old is the stored playlist?
                long age = now - loader.timestamp;
                // A negative age means the stored timestamp lies after now; that is treated as
                // stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // This playlist is fresh
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, which is what
            // yields NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Builder for the current expand run; volatile because onStartCommand and onDestroy cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds whichever loader ran last, for loading or for saving; onDestroy tells the two apart by
     * the SAVING status.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaces the playlist that EXPAND and SAVE act on, without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist pList) {
        currentPlaylist = pList;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * carrying the filename. Otherwise the save runs through a loader built around the playlist
     * and stored in the loader field; an IOException also ends in ERROR_SAVING, while success
     * leaves SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = true;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            success = false;
        } else {
            // Setting SAVING first keeps onDestroy from cancelling this loader mid-write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (success) {
            broadcastPlaylistSaved(fileName);
        } else {
            // Overwrites SAVING or any earlier status so the error broadcast carries ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preference together, so the static readers and the broadcasts
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
                spEditor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step runs.
                spEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id extras are
     * added only when not null, so receivers must allow for their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end by
     * saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name, which setStatus ensures, or valueOf throws IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only a pending or running load is marked
        // CANCELLED.
        if (PlaylistStatus.SAVING != status && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. LOAD, EXPAND and SAVE each
     * record a starting status before any work, so the static status checks see the request as in
     * progress while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day; createLoadIntent always passes 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

            // Cancellation is checked before the result, so a playlist that loaded just before a
            // cancel is dropped with CANCELLED_LOADING; an expander cancelled in an earlier run on
            // this instance also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                if (loadedPlaylist == null) {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed loader,
                    // which leaves LOADING; EXTRA_STATUS lets receivers tell these apart.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_STATUS, status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notifyIntent);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    return;
                }
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so a setCurrentPlaylist call during the expand does not
            // change which playlist is used.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // The caller supplies the array resources of the tracks
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            boolean shouldSave = false;
            // A null filename passes this test; if saving was asked for, savePlaylist then ends it
            // in ERROR_SAVING.
            if (!"".equals(fileName)) {
                shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the current playlist's id, folder, author,
                        // description and image URL, with the four resource arrays passed to
                        // addTracks.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                        if (expander != null) {
                            // All four ids must name array resources; with the 0 default
                            // getStringArray throws Resources.NotFoundException.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Checked after building, so a cancel that arrives mid-build discards the result.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before saving, so the saved playlist
                        // is the one receivers can already fetch.
                        currentPlaylist = newPlaylist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }

                    // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (shouldSave) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand; nothing to do here.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * the loader or builder of the request now running on the worker thread. The CANCEL intent is
     * still passed to super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels anything still pending
            // or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
