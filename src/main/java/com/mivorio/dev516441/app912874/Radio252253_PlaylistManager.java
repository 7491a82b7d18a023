/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading/isExpanding/isSaving checks work
 * even while the service is stopped. The last loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE work on it, so a LOAD or a setCurrentPlaylist call must come first.
 * Cancel requests skip the queue in onStartCommand and flag the active loader or builder.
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

public class Radio252253_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate and used by every broadcast method, so results reach only receivers in
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager; //compatibility library

    private static final String PACKAGE_NAME = "com.mivorio.dev516441.app912874.Radio252253";

    public static final String PLAYLIST_MANAGER_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Package-private extras holding resource ids of string arrays for EXPAND; the four arrays are
     * passed together to addTracks.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";
    /**
     * Ignored when EXTRA_FILENAME is empty; see the EXPAND branch of onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_FILENAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read on
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never cleared in this instance; checked before expanding and
     * after loading.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; the loaded and expanded broadcasts and
     * setCurrentPlaylist set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio252253_PlaylistManager() {
        super("Radio252253_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the age check
        return intent;
    }

    /**
     * Both the action and the broadcast strings begin with this value, so one prefix check matches
     * all of them.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the loader is not cancelled while status is SAVING,
        // and only a loader still pending or running is flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED; //Cancel
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel(); //Cancel
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread straight away, while
            // queued intents wait until the worker thread finishes the current request;
            // super.onStartCommand still queues this intent, and onHandleIntent does nothing with
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED; //Cancel
                }
                if (expander != null) {
                    expander.cancel(); //Cancel
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day (1000 * 60 * 60 * 24 = 86,400,000
                // ms); createLoadIntent passes 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast, and
                // no loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over any result: even a playlist that loadPlaylist returned,
                // after it already set FRESH and notified AudioService, is reported as
                // CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // No playlist: the broadcast carries the status loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed without
                    // throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //Expand the current playlist with tracks from resources, then optionally save it
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                // Missing extras default to 0; each id must name a string-array resource, because
                // getStringArray is called on all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save is attempted and
                // savePlaylist reports ERROR_SAVING; an empty filename skips saving.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // The flag is never reset, so a cancel that came in during an earlier request also
                // stops this one with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building, so onStartCommand and onDestroy can
                        // cancel it mid-build.
                        expander = new Playlist.PlaylistBuilder(source.id, source.folder);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            // The builder constructor takes only id and folder, so the other
                            // metadata is copied across here.
                            builder.author = source.author;
                            builder.imageUrl = source.imageUrl;
                            builder.description = source.description;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder's cancellation is checked first, so any playlist it built is
                // discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist; broadcastPlaylistExpanded then makes
                    // the expanded one current.
                    AudioService.onPlaylistExpanded(source);
                    broadcastPlaylistExpanded(playlist);
                    // Saving runs inside the same request, so status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand(), which flags whatever loading or expanding
                //is in progress to stop
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Stored on every change so that other components can read it through readStatus.
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, because an expand request may end by saving.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //Reads the last status stored by the service, even if it is not running
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment before the load starts.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //If max age specified, check last updated date
                    final long playlistAgeMilliseconds = startTime - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before startTime gives STALE and a null result, and a timestamp later than
                    // startTime gives a negative age and is also stale; with a limit of 0 any age
                    // is accepted.
                    if ((maxAgeMilliseconds > 0) &&
                            ((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE); //Playlist is too old
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist to save; onDestroy
            // leaves it running because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException; the error broadcast carries the filename
        // when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load makes this playlist current for later EXPAND and SAVE requests.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read EXTRA_STATUS to tell which step failed; the filename and playlist id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
