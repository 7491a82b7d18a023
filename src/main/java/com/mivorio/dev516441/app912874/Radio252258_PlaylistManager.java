/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or
 * CANCEL intents: LOAD reads a playlist file and checks its age, EXPAND builds a larger playlist
 * from four string-array resources, and SAVE writes the current playlist. The static
 * currentPlaylist links the steps, because a successful load or expansion replaces it and
 * expansion and saving start from it. Every status change is also written to shared preferences,
 * so static helpers can report progress without a service instance. CANCEL is caught in
 * onStartCommand so that it stops in-flight work at once.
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

public class Radio252258_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is persisted under this file and key so that readStatus can see it from any
	 * component.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev516441.app912874.Radio252258.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service and by callers through the static accessors; it is
	 * replaced after a successful load or expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once CANCEL arrives every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status set on this instance; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current expansion and load/save jobs are kept here so that onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public Radio252258_PlaylistManager() {
		super("Radio252258_PlaylistManager");
	}
	/**
	 * Stores a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
	 * readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio252258_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Returns the playlist or null. Missing, unreadable and stale files each record their own
	 * status, while a cancelled or failed load returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started
				// rather than from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of zero or less skips the check. Otherwise a timestamp in the
					// future, or one older than the limit, is stale: with a limit of 86400000 and
					// a timestamp 90000000 ms before now, age is 90000000, so the status is STALE
					// and null is returned.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						/*
						* The request didn't fail, but the playlist is still too stale.
						*/
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is handed to AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, so they work from any component even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so either check reports busy during an
		// expansion.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Receivers get the status, plus the filename and playlist id only when they are known, to
	 * tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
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
	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread before returning.
				editor.commit();
			}
		}
	}
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
	 * an error broadcast and writes nothing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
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
	/**
	 * Every status change goes through here, which keeps the in-memory status and the persisted
	 * copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREF_KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While SAVING the loader is left unmarked; in any other status a pending or running
		// loader is marked cancelled, and a pending or running expansion is cancelled as well.
		if ((status != PlaylistStatus.SAVING) && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms (24 hours); intents from
				// createLoadIntent carry 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen through the flag, the loader or the expander turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// NOT_LOADED carries whatever status loadPlaylist left, such as STALE
							// or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from currentPlaylist; without one it fails with ERROR_EXPANDING
				// and no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so senders must supply every id.
					int filesXmlResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesXmlResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsXmlResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesXmlResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces the save off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the playlist's id and folder and copies its
								// image URL and description before tracks from the four arrays are
								// added.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesXmlResId);
									final String[] titles = resources.getStringArray(titlesXmlResId);
									final String[] descriptions = resources.getStringArray(descriptionsXmlResId);
									final String[] types = resources.getStringArray(typesXmlResId);
									expander.imageUrl = playlist.imageUrl;
									expander.description = playlist.description;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Checked before the result, since a cancel from onStartCommand can arrive
					// while addTracks is running.
					if ((expander != null) && expander.isCancelled()) {
						/*
						 * Expansion was cancelled.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves the expanded playlist rather than the starting one; a failed save
						// is reported on its own after the expansion broadcast has already gone
						// out.
						if (saveAfterExpanding == true) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled; if that is
				// null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
								// Handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				/**
				 * Handled here so that cancelling takes effect immediately
				 * instead of waiting in the queue behind the running work.
				 */
				cancelled = true;
				// Marks the jobs cancelled straight from the main thread, and the worker sees this
				// through the volatile fields.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// CANCEL is still handed to the IntentService queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
