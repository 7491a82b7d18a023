/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it. SAVE writes the current playlist to a path. Each outcome goes
 * through setStatus, which keeps the status in a field and writes its enum name to private
 * SharedPreferences, so the static query helpers can read it from any context. Results go out as
 * local broadcasts, and the loaded or expanded playlist is kept in a static field. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the loader and builder while an
 * earlier intent is still being processed.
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

public class Radio252262_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, so it is volatile;
	 * broadcastError reads it to report the current status.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances; LOAD and EXPAND set it on success,
	 * setCurrentPlaylist sets it from outside, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio252262_PlaylistManager() {
		super("Radio252262_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;		
	}	
	
	/**
	 * Builds an explicit LOAD intent for this service; the caller still has to start the service
	 * with it.
	 */
	static Intent createLoadIntent(Context pkgContext, String fileName) {
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.LOAD", null, pkgContext, Radio252262_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", fileName);
		//a max age of 0 means the saved playlist is never considered stale
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}			
		
	/**
	 * Returns a playlist only if the loader finished without being cancelled or failing and the
	 * file's timestamp is within maxAgeMillis; otherwise returns null, with the status telling
	 * why. Example: maxAgeMillis 86,400,000 (24 h) and a timestamp 25 h old gives an age of
	 * 90,000,000, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age, which is also stale unless maxAgeMillis is 0 or less. If the loader is
	 * cancelled or fails without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {		
		Playlist playlist = null;				
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
			
	public static String getActionPrefix() {	           		
		//prefix of this service's actions, with a trailing period
		return "com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty path is reported as ERROR_SAVING with an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String fullDestPath) {
		if (playlist == null || fullDestPath == null || "".equals(fullDestPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullDestPath, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field lets a CANCEL in onStartCommand mark it; onDestroy skips
		// it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, fullDestPath);
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(fullDestPath);
		} catch (IOException e) {			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullDestPath, null);
		}
	}
	
	
	/**
	 * Updates both the field and the stored preference, so broadcasts from this instance and the
	 * static helpers see the same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(String fullDestPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_SAVED");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", fullDestPath);				
		broadcastManager.sendBroadcast(intent);	
	}	
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * and receivers querying the status see it.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null)
			return;
		
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		
		editor.putString(key, newStatus.name());
		editor.commit();		
	}	
	
	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String fullDestPath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.ERROR");		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
		if (fullDestPath != null)
			intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", fullDestPath);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";

		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(statusKey)) {
			String statusName = settings.getString(statusKey, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;		
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is left alone, so destroying the service does not cancel a
		// save; a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
			//24 hr times 1000 milliseconds/second = max age in millisecs before consider stale
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			
			if (!"".equals(fileName) && fileName != null) {
				final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked after loading and takes precedence, so a cancelled load
				// is reported as an error even if a playlist was returned.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
								|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (newPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = newPlaylist;
					loadedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);				
					broadcastManager.sendBroadcast(loadedIntent);						
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static once, so a concurrent setCurrentPlaylist cannot change the playlist
			// partway through the expansion.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = oldPlaylist.id;
			Playlist newPlaylist = null;
			
			// All four resource ids must be supplied; the default 0 is not a valid resource id,
			// and getStringArray throws for it.
			int filesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);			
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fullDestPath = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
			// An empty path turns saving off, but a null path with the flag set still goes to
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fullDestPath) && intent.getBooleanExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {				
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;					
					String[] trackTypes = null;				
				
					playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);				
					if (playlistExpander != null) {					
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);						
						trackTypes = res.getStringArray(trackTypesResId);								
						newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
						
			// The builder's cancel flag is checked after build, so a cancel that arrives mid-build
			// discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the old playlist before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					expandedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);				
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, fullDestPath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fullDestPath = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fullDestPath);
		} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.CANCEL".equals(action)) {
			//cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
