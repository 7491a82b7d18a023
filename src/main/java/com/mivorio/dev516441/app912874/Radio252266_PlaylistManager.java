/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every phase change goes through setStatus,
 * which keeps the status field and a private SharedPreferences entry in step. Because of that, the
 * static isLoading, isSaving and isExpanding checks can read the state from any context without a
 * running instance. The last loaded or expanded playlist is kept in a static field, and SAVE and
 * EXPAND work on it, so a LOAD or setCurrentPlaylist has to come first. A CANCEL request arrives
 * on the main thread through onStartCommand and flags the running loader or builder.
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

public class Radio252266_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread assigns loader, expander and status
	 * while onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; each successful load or expand broadcast
	 * replaces it, and SAVE and EXPAND read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, and senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from an activity;
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING ||
				status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING ||
				status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted; an intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								null, context, Radio252266_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio252266_PlaylistManager() {
		super("Radio252266_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is reused by savePlaylist, so while SAVING it holds the saver and is
		// left alone; otherwise a pending or running load is marked cancelled. The builder is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))	{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier LOAD or EXPAND is still being handled on the worker thread. The cancelled flag
		// is never cleared for the rest of this instance's life.
		if (intent!=null) {
			String intentAction = intent.getAction();
			if ((getActionPrefix()+"action.CANCEL").equals(intentAction)) {
				cancelled = true; // check when operation completes
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
			// The default is one day: 1000 x 60 x 60 x 24 = 86,400,000 ms.
			final long maxAgeMilliSecs =
					intent.getLongExtra(
							"com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
							1000l*60l*60l*24l);
			// A missing or empty filename fails before any loader is made, and when it is null the
			// error broadcast carries no FILENAME extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename,
														maxAgeMilliSecs);
			// Cancellation is checked after loading returns, because the flag can be set from the
			// main thread at any point during the load.
			if (cancelled || (loader != null && loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;				
			}
			// Here status holds NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or it
			// stays LOADING when the loader reported failure. That status is sent as
			// PLAYLIST_NOT_LOADED rather than broadcast.ERROR.
			if (loadedPlaylist == null) {

				Intent localIntent = new Intent();
		        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS",
		        					status.name());
		        localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
		        					filename);
		        broadcastManager.sendBroadcast(localIntent);
		        

				return;
			} else {
				// broadcastPlaylistLoaded also makes the result the current playlist.
				broadcastPlaylistLoaded(loadedPlaylist,
										filename,
										loadedPlaylist.id);
				return;
			}
		} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
			// none or the filename is missing or empty.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent
								.getStringExtra(
									"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			// Expansion builds on the current playlist, so without one there is nothing to expand.
			if (currentPlaylist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before building so that error broadcasts name the playlist the expansion
			// started from.
			final String originalPlaylistId
								= currentPlaylist.id;
			final String filename;
			final boolean saveAfterExpanding;
			// Each resource ID defaults to 0 when absent, and Resources.getStringArray throws for
			// an ID that does not exist.
			int filesRes =
					intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
										0);
			int titlesRes =
					intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
										0);
			int descrRes =
					intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
			int typesRes =
					intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
			filename = 
					intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				// Saving happens only when the caller asked for it and the filename is not the
				// empty string.
				saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder takes the current id and folder, and the next lines copy the
					// description, image URL and author, so the result keeps the current metadata
					// and gains the tracks from the four arrays.
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
														currentPlaylist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descr = res.getStringArray(descrRes);
						String[] types = res.getStringArray(typesRes);
						expander.description = currentPlaylist.description;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.author = currentPlaylist.author;
						result = expander.addTracks(files, titles, descr, types).build();
					}
				}
			}
			// Checked after build because cancel() can be called from the main thread during
			// addTracks or build.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (result == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
			}
			// On success the result becomes the current playlist inside broadcastPlaylistExpanded,
			// and it is then written to the file if that was requested.
			broadcastPlaylistExpanded(result, originalPlaylistId);
			if (saveAfterExpanding) {
				savePlaylist(result, filename);
			}
		} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Creates a fresh loader in the shared field so that cancel requests reach it, reads the file,
	 * and rejects the file if its timestamp falls outside the allowed age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so the age measures the file and not how long the
			// read took.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long ageInMilliSeconds =
					(now - 
							loader.timestamp);
			// Example with the one-day default: a file stamped 25 hours ago gives 90,000,000 ms,
			// which is more than 86,400,000, so the result is STALE. A timestamp later than now
			// gives a negative age and is also STALE. A max age of 0 or less skips this check.
			if (maxAgeMilliSecs > 0 &&
				(ageInMilliSeconds < 0 ||
				ageInMilliSeconds >
					maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * commit writes synchronously, so a readStatus called right afterwards sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
										"com.mivorio.dev516441.app912874.Radio252266.PlaylistManager",
										MODE_PRIVATE
										);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivorio.dev516441.app912874.Radio252266.PlaylistManager",
					MODE_PRIVATE
					);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
							prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()
									)
									);
		}
		return status;
	}

	/**
	 * Every phase change must go through here so that the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	/**
	 * Replaces the current playlist only when one is given; without one the broadcast carries no
	 * extras.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename, String originalPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
			currentPlaylist = playlist;
        	localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        	localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String originalPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
			currentPlaylist = playlist;
        	localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Reuses the loader field for the save, which is why onDestroy leaves the loader alone while
	 * SAVING. Success sets SAVED and broadcasts PLAYLIST_SAVED, and an IOException sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
       	localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * Receivers tell failures apart by the STATUS extra, which is the current status name;
	 * FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);        	
        }
        if (originalPlaylistId != null ) {
            localIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent);
   }
}
