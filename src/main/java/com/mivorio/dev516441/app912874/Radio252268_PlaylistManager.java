/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A cancel request is handled earlier, in
 * onStartCommand on the main thread, by setting flags that the worker checks; this is why the
 * loader, expander, cancelled and status fields are volatile. Every status change is written both
 * to the in-memory field and to SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries can read it without a reference to the service. The current playlist lives in a
 * static field that the loaded and expanded broadcasts replace and the save and expand requests
 * read.
 */
package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252268_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share this prefix. Extras use EXTRA_PREFIX instead, so senders
     * must use these constants rather than build keys by hand.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers inside this app's process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns the age check in loadPlaylist off. If the extra is absent,
     * MAX_PLAYLIST_AGE is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Each of these carries the id of a string-array resource used when expanding. An absent extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status at the moment the not-loaded or error broadcast is
     * sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 24*60*60*1000 = 86,400,000, which fits in int arithmetic before it is widened to long.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; //max age of last-loaded playlist (in milliseconds) before it will be considered stale (one day)

    /**
     * The worker thread writes these, and onStartCommand and onDestroy read them on the main
     * thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only set to true, by a cancel request. No code here clears it, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last persisted status. The not-loaded and error broadcasts copy it into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The status is stored in this preferences file under PREF_STATUS, as the enum's name().
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app912874.Radio252268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is shared with any caller in the process
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;

    public Radio252268_PlaylistManager() {
        super("Radio252268_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too. The answer is the
     * persisted value, whatever state the service is in now.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age is set to 0, so loadPlaylist accepts the saved file however old it is. Naming
     * the class makes the intent explicit and aimed at this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio252268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs an exact constant name,
     * which saveStatus always writes with name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every send* and broadcastError call depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //if a loader exists, signal it to stop if it's loading
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        //if an expander exists, signal it to stop if it's running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            final String passedActionName = intent.getAction();
            if (ACTION_LOAD.equals(passedActionName)) {
                setStatus(PlaylistStatus.LOADING);
                //load playlist of tracks to play
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
                // A null or empty filename skips loading: the status becomes ERROR_LOADING and an
                // error broadcast is sent.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAge);
                    //proceed only if neither the service nor the loader or expander was cancelled
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null here means loadPlaylist already stored NOT_FOUND, STALE or
                        // ERROR_LOADING, and the not-loaded broadcast carries that status.
                        if (playlist != null) {
                            //loading occurred normally, parsing completed, isCancelled returned false, broadcast it
                            sendPlaylistLoadedBroadcast(filename, playlist);
                        } else {
                            //playlist could not be loaded (missing, stale or failed), broadcast it
                            sendPlaylistNotLoadedBroadcast(filename);
                        }
                    } else {
                        //loading was cancelled, broadcast it
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(passedActionName)) {
                setStatus(PlaylistStatus.EXPANDING);
                //expand playlist (i.e. populate tracks data)
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    //expand playlist (i.e. populate tracks data)
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, so
                    // with the flag true, savePlaylist runs, rejects it, and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (this.cancelled) {
                        //expanding was cancelled, broadcast it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            //populate data for each track
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (expander != null) {
                                String[] fileList = res.getStringArray(fileListResId);
                                String[] titleList = res.getStringArray(titleListResId);
                                String[] descriptionList = res.getStringArray(descriptionListResId);
                                String[] trackTypesList = res.getStringArray(trackTypesListResId);
                                //set any values from original playlist
                                expander.description = playlist.description;
                                //now expand the track list data
                                expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypesList).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        //expanding was cancelled, broadcast it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        //notify through broadcast that playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The
                        // broadcast below stores the expanded one as the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpandedBroadcast(expandedPlaylist);
                        //also save expanded playlist if relevant flag was passed
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(passedActionName)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is the static current playlist. If it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(passedActionName)) {
                //cancelling is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String passedActionName = intent.getAction();
            // This runs on the main thread while the worker may still be busy with an earlier
            // intent, so the flags reach the running load or expand. stopSelf() with no start id
            // stops the service whatever other requests are pending.
            if (ACTION_CANCEL.equals(passedActionName)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, and onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each call replaces the loader field, so a cancel always reaches the newest loader. The time
     * is taken before the load, so the age is measured from when the request started. For example,
     * with a max age of 86,400,000 and a file timestamp 90,000,000 ms old, the file is STALE and
     * null is returned. A negative age, meaning a timestamp in the future, is also stale unless
     * the check is off.
     */
    private Playlist loadPlaylist(String filepath, long maxFileAge) {
        Playlist loadedPlaylist = null;
        //initialize loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                //load playlist file
                loader.load(this, filepath);

                //parse loaded data into a playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                loadedPlaylist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename sets ERROR_SAVING and sends an error
        // broadcast without touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            //initialize loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    //save playlist file
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    //notify through broadcast that playlist was saved
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String prefName, PlaylistStatus prefStatus) {
        SharedPreferences.Editor editor = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                //save playlist status in preferences
                editor.putString(prefName, prefStatus.name());
                // commit() writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast methods read the status field, so every setStatus call must come before the
     * broadcast that reports it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(this.BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //set other static and dynamic extra data
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcasts the Intent to receivers in this application
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //set other static and dynamic extra data
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(this.BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //set other static and dynamic extra data
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcasts the Intent to receivers in this application
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(this.BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //set other static and dynamic extra data
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status is always included. Filename and playlist id are added only when they are
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(this.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //set other static and dynamic extra data
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this application
        broadcastManager.sendBroadcast(localIntent);
    }

}
