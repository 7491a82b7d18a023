/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, picking the job
 * from the intent action and reporting each outcome as a local broadcast. Every status change goes
 * both to the volatile status field and to SharedPreferences, so the static isExpanding-style
 * helpers can read it without a service instance. The current playlist lives in the static
 * loadedPlaylist: LOAD fills it, EXPAND builds from it and replaces it, and SAVE writes it out.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags that the worker
 * checks between steps.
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

public class Radio252252_PlaylistManager extends IntentService {
	/**
	 * Filename extra, read from incoming LOAD, EXPAND and SAVE intents and also written onto
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";

	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";

	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Every broadcast adds this category, so a receiver's IntentFilter must list CATEGORY_DEFAULT
	 * or it will not match.
	 */
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and is shared with other classes through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public Radio252252_PlaylistManager() {
		super("Radio252252_PlaylistManager");
	}


	/**
	 * Sets the max age to 0, which makes loadPlaylist accept a file of any age; the one-day
	 * default in onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio252252_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and passes the age
	 * test. Example: with maxAge 86400000 and a file timestamp 5000 ms before now, age is 5000 and
	 * the result is FRESH. A timestamp in the future gives a negative age, which counts as STALE.
	 * Every other path returns null, and status tells the cases apart; a failed load leaves status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so that time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {
					
					long age = now - playlistLoader.timestamp;
					
					if (maxAgeMilliSecs <= 0 || 
						(age >= 0 &&
						 age <= maxAgeMilliSecs)) {
					
						result = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a PlaylistLoader, which does the writing.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename) {
		if (playlist == null ||
			targetFilename == null ||
			"".equals(targetFilename)) {
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, targetFilename);
			updateStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(targetFilename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		}
	}
	/**
	 * Sets the field first, then persists it, so static readers see the new value once commit
	 * returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String targetFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, targetFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the enum name under the key; commit writes synchronously, which blocks the worker
	 * thread until the write is done.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager",  MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The filename and id extras are added only when non-null, so receivers must tolerate them
	 * being absent.
	 */
	private void broadcastError(String targetFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (targetFilename != null) {
			intent.putExtra(EXTRA_FILENAME, targetFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Reads the persisted status, not the field. The stored value stays until the next
	 * updateStatus, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager",  MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager instance
        broadcastManager = LocalBroadcastManager
            .getInstance(this);
    }


	/**
	 * Cancels a running loader unless status is SAVING, so a save in progress is left to finish. A
	 * running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() ||
			 playlistLoader.isPending())) {
			
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
			playlistExpander.isPending())) {
				
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				if (targetFilename != null && !"".equals(targetFilename)) {
					Playlist playlist = loadPlaylist(targetFilename, maxAgeMilliSecs);
					
					// A cancelled expander left over from an earlier EXPAND in the same instance
					// also makes this load report CANCELLED_LOADING.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
										
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(targetFilename, null);
					}
					else {
					
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(BROADCAST_CATEGORY);
								// Stored before sending, so receivers that call getLoadedPlaylist
								// see the new playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, targetFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							// Here status is STALE, NOT_FOUND, ERROR_LOADING or LOADING, which
							// tells receivers why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, targetFilename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(targetFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a prior LOAD or setLoadedPlaylist; otherwise it ends with
				// ERROR_EXPANDING and a null playlist id.
				Playlist source = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (source != null) {
					playlistId = source.id;
					
					// Each array id is needed: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesArrayResourceId =            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResourceId =           intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResourceId =     intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResourceId =		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(targetFilename)) &&
													   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						
						if (source != null) {
							Resources rsrc = getResources();
							if (rsrc != null) {
								// The builder keeps the source's id and folder and copies its
								// author, image and description. addTracks gets the four resource
								// arrays.
								playlistExpander = new PlaylistBuilder(source.id, source.folder);
			
								if (playlistExpander != null) {
									String[] files = rsrc.getStringArray(filesArrayResourceId);
									String[] titles = rsrc.getStringArray(titlesArrayResourceId);
									String[] descriptions = rsrc.getStringArray(descriptionsArrayResourceId);
									String[] trackTypes = rsrc.getStringArray(trackTypesArrayResourceId);
									playlistExpander.author = source.author;
									playlistExpander.imageUrl = source.imageUrl;
									playlistExpander.description = source.description;
									expandedPlaylist = playlistExpander.
															addTracks(files, titles, descriptions, trackTypes).
															build();
								}
							}
						}
					}
					
					// Catches a cancel that arrived while the builder was running.
					if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while loadedPlaylist below is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Chained saving moves status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, targetFilename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; savePlaylist sets SAVING again once the
				// arguments check out.
				updateStatus(PlaylistStatus.SAVING);
				
				Playlist source = loadedPlaylist;
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(source, targetFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Declared after its use in onHandleIntent, which is fine because static finals are set at
	 * class initialisation, before any instance method runs.
	 */
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	/**
	 * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the job in
	 * progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
