/*
 * Runs playlist jobs on the service's single worker thread: loading a stored playlist, expanding
 * the cached playlist from four string-array resources, and saving it. Each job records its
 * progress as a status name in private shared preferences, so static helpers can query it from any
 * context, and ends by sending a local broadcast that carries that status. A successful load or
 * expand replaces the static currentPlaylist, and later expand and save jobs read it as their
 * input. Cancel intents are caught in onStartCommand before they are queued, and flag the volatile
 * loader and expander so the running job ends early.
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

public class Radio252255_PlaylistManager extends IntentService {
	
	
	/**
	 * Static, so it outlives a single service run; it is set when a load or expand succeeds and by
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist; // cache this
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus; its name goes into every error and not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Also replaced by savePlaylist, so it holds whichever loader ran last, load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander; // member var so it can be easily cancelled
	
	/**
	 * Set only by a cancel action on the main thread; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	

	public Radio252255_PlaylistManager() {
		super("Radio252255_PlaylistManager");
	}


	/**
	 * A max age of 0 makes loadPlaylist accept the stored copy whatever its timestamp, whereas an
	 * intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.LOAD", null, context, Radio252255_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// override, so we know when a cancel action is received.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.CANCEL".equals(action)) {
				// Setting the flag here rather than in onHandleIntent matters: the worker thread
				// is busy with the current job and would only see the cancel intent after that job
				// finished.
				cancelled = true;
				
				// tell a running loader to stop as soon as possible,
				// so that the worker thread can move on to the next job.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;		
				}
				
				// likewise for a running expander.
				if (expander != null) {
					expander.cancel();
				}
				
				// The service stops, and onDestroy also cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; when it reaches onHandleIntent it
		// matches the empty CANCEL branch and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loadPlaylist returns, so CANCELLED_LOADING overwrites any
					// FRESH or STALE status that loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null)
							broadcastPlaylistLoaded(filename, pl);
					} else {
						// The status sent here is NOT_FOUND, STALE or ERROR_LOADING as set by
						// loadPlaylist; if the loader reported failure without throwing, it is
						// still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the parent
				// partway through the job.
				Playlist plParent = currentPlaylist;
				if (plParent != null) {
					Playlist pl = null;
					String playlistId = plParent.id;
					// Missing resource ids arrive as 0 and are passed to getStringArray unchanged.
					final int resIdFiles = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescrips = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTypes = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);			
					final String filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plParent.id);
						return;
					} else if (plParent != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(plParent.id, plParent.folder);
							if (expander != null) {
								String[] aTrackFiles = res.getStringArray(resIdFiles);
								String[] aTitles = res.getStringArray(resIdTitles);
								String[] aDescriptions = res.getStringArray(resIdDescrips);
								String[] aTrackTypes = res.getStringArray(resIdTypes);
								expander.author = plParent.author;
								expander.description = plParent.description;
								expander.imageUrl = plParent.imageUrl;
								// The four arrays go in together; the builder also gets the
								// parent's id, folder, author, description and image URL.
								pl = expander.addTracks(aTrackFiles, aTitles, aDescriptions, aTrackTypes).build();
							}
						}
					}
					// Checked after build so a cancel from onStartCommand during addTracks is
					// reported as CANCELLED_EXPANDING rather than as success or error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// successfully expanded
						AudioService.onPlaylistExpanded(plParent);					
						if (pl != null)
							broadcastPlaylistExpanded(filename, pl);
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// final status reflects the save, not EXPANDED.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached now; if nothing is cached, savePlaylist reports
				// ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			} else if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}		
	}

	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and its age passes
	 * the limit; every other path returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		try {
			// Taken before the load so that time spent reading the file does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				// Age of the stored copy: a timestamp 2 h before now gives 7200000, within the
				// one-day default of 86400000. A future timestamp gives a negative age, which
				// counts as stale unless maxAgeMilliSecs is 0 or less.
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs <= 0L || 
					((age >= 0L) && (age <= maxAgeMilliSecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller's cancel check, so it can receive
						// a playlist that is then reported as CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
				} else {
					// do not return the playlist, as it has exceeded age limit.
					setStatus(PlaylistStatus.STALE);
				}
			}
			return playlist;
		} catch (FileNotFoundException x) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Matches the action and broadcast action strings used here; extra keys use a different prefix
	 * without the class name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.";
	}

	/**
	 * Sends the same action for every failed or cancelled job, so receivers tell the job and the
	 * reason apart from the STATUS extra; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field now holds the save loader, which onDestroy skips cancelling while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}				
		}
	}


	/**
	 * Every status change is written through to preferences so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}


	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out.
				edit.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistExpanded(String filename, Playlist pl) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache is updated before sending so receivers that call getCurrentPlaylist get the
		// new playlist.
		currentPlaylist = pl;
		broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = pl;
		broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING so that a save already in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Stored values come from PlaylistStatus.name(), so valueOf maps them back; a name
				// not in the enum would throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

}
