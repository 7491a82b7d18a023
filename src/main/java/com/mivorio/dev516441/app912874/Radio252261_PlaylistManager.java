/*
 * Runs playlist jobs one at a time on a background queue: LOAD reads a playlist file, EXPAND
 * builds a full playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Each job records its progress through setStatus, which keeps a volatile field and a
 * SharedPreferences entry equal, so the static status queries work from any component without a
 * service instance. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so a successful LOAD must come first. Results go out as local broadcasts, and a CANCEL
 * intent seen in onStartCommand stops the current loader or builder mid-job.
 */
package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app912874.Playlist.PlaylistBuilder;
import com.mivorio.dev516441.app912874.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252261_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * The builder of the current or last expansion, kept so onDestroy and a CANCEL request can
	 * cancel it from the main thread.
	 */
	private volatile PlaylistBuilder expander;
	
	/**
	 * The loader of the current or last load or save; each job replaces it, and onDestroy and
	 * CANCEL mark it cancelled.
	 */
	private volatile PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance: LOAD sets it, EXPAND reads it and replaces it
	 * with the expanded result, and SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String PREFIX = "com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.";

	/**
	 * The code here writes only the STATUS key to this preferences file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app912874.Radio252261.PlaylistManager";

	// Extras use a prefix without the Radio252261 part
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX
			+ "action.SAVE";	
	private static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";	

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";	
    private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX
			+ "broadcast.ERROR";
	
	public static String getPrefix() {
		return PREFIX;
	}

	public Radio252261_PlaylistManager() {
		super("Radio252261_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish, but a pending or running load is marked cancelled and
	 * a pending or running expansion is cancelled, so the worker's checks see it.
	 */
	@Override
	public void onDestroy() {
		// If saving let it complete
		// If loading or expanding stop it
		if (this.status != PlaylistStatus.SAVING && this.loader != null	&& (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = PlaylistLoader.State.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper Context) {
		PlaylistStatus status = readStatus(Context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets callers avoid queueing work while the current playlist is still changing.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is missing; the stored text goes through valueOf, so it must be
	 * a PlaylistStatus constant name, as setStatus writes.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,	Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
            savedStatus = (PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
		return savedStatus;
	}

	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(
				Radio252261_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the job goes on
				// to its next step.
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Radio252261_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio252261_PlaylistManager.EXTRA_FILENAME,
				filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which job failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Radio252261_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Radio252261_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(
					Radio252261_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra(
					Radio252261_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every status change goes through here so the field and the stored pref stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the file is fresh
	 * enough; status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed load returns null without changing status; onHandleIntent
				// then picks the broadcast.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// don't process further
				} else {
					long age = now - this.loader.timestamp;
					// A max age of 0, as createLoadIntent sends, skips the check. With the one-day
					// default of 86,400,000 ms, a file stamped two days ago gives an age of
					// 172,800,000, which is over the limit, so status becomes STALE and null is
					// returned; a stamp in the future gives a negative age and is stale too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// return null (stale)
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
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

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a save that completes sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean done = false;
		if (playlistToSave != null && filename != null
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlistToSave);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				done = true;
				this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!done) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * A max age of 0 accepts the file however old it is; without this extra, onHandleIntent would
	 * apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent params = new Intent(
				Radio252261_PlaylistManager.ACTION_LOAD, null,
				context, Radio252261_PlaylistManager.class);
		params.putExtra(
				Radio252261_PlaylistManager.EXTRA_FILENAME,
				filename);
        params.putExtra(
				Radio252261_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long)(0));
		return params;
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

	/**
	 * As an IntentService, incoming requests are queued and handled one
	 * at a time on the handler thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays null unless the EXPAND branch builds a playlist.
		Playlist expandedPlaylist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio252261_PlaylistManager.ACTION_LOAD
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Radio252261_PlaylistManager.EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is one day, 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(
						Radio252261_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					// If file not found then Playlist will be null
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// If cancelled during load, don't process further
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Loaded OK. Broadcast, playlist can then be
							// expanded async
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Radio252261_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								setLoadedPlaylist(loadedPlaylist);
								broadcastIntent
										.putExtra(
												Radio252261_PlaylistManager.EXTRA_FILENAME,
												filename);
								broadcastIntent
										.putExtra(
												Radio252261_PlaylistManager.EXTRA_PLAYLIST_ID,
												loadedPlaylist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why nothing was loaded, such as
							// STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio252261_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									Radio252261_PlaylistManager.EXTRA_STATUS,
									this.status.name());
							broadcastIntent
									.putExtra(
											Radio252261_PlaylistManager.EXTRA_FILENAME,
											filename);
							this.broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (Radio252261_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistId = null;
				// EXPAND needs a playlist left in the static field by an earlier LOAD.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					playlistId = loadedPlaylist.id;
					// The four array resource ids default to 0, so the caller must supply all of
					// them for getStringArray to find the arrays.
					int filesResId = intent
							.getIntExtra(
									Radio252261_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									Radio252261_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									Radio252261_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									Radio252261_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(Radio252261_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// saveAfterExpanding is read only when the filename is not the empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										Radio252261_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					// If cancelled before expanding started, don't bother
					// building playlist
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder gets the loaded playlist's id and folder, and its
							// description, author and image URL are copied over before the tracks
							// are added.
							this.expander = new PlaylistBuilder(
									loadedPlaylist.id,
									loadedPlaylist.folder);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								this.expander.description = loadedPlaylist.description;
								this.expander.author = loadedPlaylist.author;
								this.expander.imageUrl = loadedPlaylist.imageUrl;
								expandedPlaylist = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// May have been cancelled during expanding - don't
					// broadcast or process further
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						// If the expanded playlist is OK
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(loadedPlaylist);
							if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(Radio252261_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so EXPAND followed by SAVE writes the expanded
                                // version.
                                setLoadedPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(
                                        Radio252261_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                this.broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
							// Save only when the caller asked for it
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null,
									loadedPlaylist.id);
						}
					}
				}
			} else if (Radio252261_PlaylistManager.ACTION_SAVE
					.equals(action)) {
				String filename;
				// Saves whatever is in the static field; with no loaded playlist or no filename,
				// savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
				filename = intent
						.getStringExtra(Radio252261_PlaylistManager.EXTRA_FILENAME);
				// Sets ERROR_SAVING if save fails
				this.savePlaylist(playlist, filename);
			} else if (Radio252261_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
                // Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, unlike the queued onHandleIntent, so a
	 * CANCEL reaches a job that is already running. super still queues the intent, and its branch
	 * in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio252261_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
                    this.loader.state = PlaylistLoader.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
