/*
 * Runs playlist work on an IntentService worker thread: a load reads a playlist file and checks
 * its age, an expand rebuilds the current playlist with tracks from string-array resources, and a
 * save writes a playlist out, each ending in a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers like isLoading can answer
 * without a service instance. The static currentPlaylist links the steps: load and expand replace
 * it, while expand and save read it, so expand needs a prior load or setCurrentPlaylist.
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

public class Radio252248_PlaylistManager extends IntentService
{
    /**
     * Returns the same text as ACTION_PREFIX, so callers can build or match the action and
     * broadcast names defined at the bottom of this class.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.";
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting for loads to finish also waits while
     * an expand is running.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * EXPANDING counts as saving too, because an expand can end with a save when its intent asks
     * for one.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Reads the status that setStatus stored; the stored text is a PlaylistStatus constant name,
     * which valueOf turns back into the enum, and UNKNOWN is returned when nothing has been stored
     * yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
        return playliststatus;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The action and extra literals here must stay equal to ACTION_LOAD, EXTRA_FILENAME and
     * EXTRA_MAX_AGE_MILLISECS, or onHandleIntent and handleActionLoad will not match them.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.action.LOAD", null, context, Radio252248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is.
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; cancelling these objects is how a running load, save or expand is
	 * interrupted.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

    /**
     * Mirrors the value setStatus also writes to preferences; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

	public Radio252248_PlaylistManager() {
		super("Radio252248_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left to run so a save in progress is not cut short; a load
        // is marked cancelled and any pending or running expand is cancelled.
        if(status != PlaylistStatus.SAVING)
            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent workIntent) {
        if(workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action))
                handleActionLoad(workIntent);
            else
			if (ACTION_EXPAND.equals(action))
                handleActionExpand(workIntent);
            else
			if (ACTION_SAVE.equals(action))
                handleActionSave(workIntent);
            else
            if(ACTION_CANCEL.equals(action))
                handleActionCancel(workIntent);
        }
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success stores the playlist as currentPlaylist and broadcasts PLAYLIST_LOADED with
     * filename and id; a loaded-but-rejected file gives PLAYLIST_NOT_LOADED carrying the status
     * loadPlaylist set, and a missing name or cancellation gives an error broadcast.
     */
    private void handleActionLoad(Intent intent) {
        Playlist playlist = null;
        String filename = null;
        setStatus(PlaylistStatus.LOADING);
        Intent broadcast = null;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the allowed age is 86400000 ms, which is 24 hours.
        long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if(filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            playlist = loadPlaylist(filename, maxPlaylistAge);
            // Cancellation is checked after the load returns, so even a playlist that loaded
            // completely is discarded if a cancel arrived meanwhile.
            if(cancelled == true || ((loader != null && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null)
                {
                    if(playlist != null)
                    {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_MANAGER_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null, for example a file 90000000 ms old with
                // the 86400000 ms default: status is STALE and that name goes out as EXTRA_STATUS.
                broadcast = new Intent();
                broadcast.setAction(ACTION_MANAGER_PLAYLIST_NOT_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
        }
    }

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Intent intent) {
        // Expand builds a new playlist from the current one's id, folder, description, author and
        // image URL plus tracks read from four string-array resources whose ids come as intent
        // extras.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        boolean isSaveAfterExpanding;
        basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
            String playlistId = basePlaylist.id;
            Playlist playlist = null;
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
             // Saving afterwards needs both the boolean extra and a non-empty filename.
             isSaveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else
				if((basePlaylist != null))
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                        if(expander != null)
                        {
                            // The four arrays are passed together to addTracks, which takes them
                            // as parallel lists of file names, titles, descriptions and track
                            // types.
                            String filenames[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypesStr[] = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.imageUrl = basePlaylist.imageUrl;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }
			
			if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
				if((playlist != null)) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist the expansion started from,
                    // before currentPlaylist is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if(playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_MANAGER_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs on this same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if(isSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionSave(Intent intent) {
        // Saves whatever currentPlaylist holds at the time this intent is handled, which may be
        // the result of an earlier load or expand.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
	}

	/**
	 * Handle action Cancel; the cancellation itself is done in onStartCommand.
	 */
	private void handleActionCancel(Intent intent)
    {
	}

	/**
	 * The field serves this instance, while the preference copy is what the static isLoading,
	 * isExpanding and isSaving read.
	 */
	private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                // commit writes synchronously, so a status read right after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MANAGER_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; receivers tell failures apart by the
	 * EXTRA_STATUS value.
	 */
	private void broadcastError(String filename, String playlistid) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MANAGER_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistid != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename fails without touching storage; otherwise
	 * success broadcasts PLAYLIST_SAVED and an IOException yields ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field, which onDestroy checks and leaves running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
				try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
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

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            try
            {
	            // The time is taken before the read, so the age is measured from when loading
	            // started.
	            long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
	                long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, which is
                    // treated as stale like an over-age file; for example, a maxAgeMillis of
                    // 86400000 with an age of 3600000 passes as FRESH.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

    /**
     * Action names are private for requests to this service and public for the broadcasts it sends
     * to listeners.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_MANAGER_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_MANAGER_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_MANAGER_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_MANAGER_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The extra prefix lacks the Radio252248 segment that ACTION_PREFIX has, so extra names must
	 * be built from this constant, not from getActionPrefix.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static  final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance, which may be destroyed between intents, and
     * stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
