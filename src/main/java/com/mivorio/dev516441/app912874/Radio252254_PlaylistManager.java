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

/**
 * Requests run one at a time on the IntentService worker thread. The status is also written to
 * shared prefs, so other components can check progress through the static checks without binding.
 */
public class Radio252254_PlaylistManager extends IntentService {
	
	// ***
	// *** Static Members
	// ***
	
	/** Playlist Manager's current playlist */
	private static Playlist currentPlaylist;
	
	// ***
	// *** Instance Members
	// ***
	
	/** Our current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /** Broadcaster for sending "fire and forget" messages to local components */
    private LocalBroadcastManager localBroadcaster;
    
    /** The current playlist loader used to load and save playlists */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** The current playlist expander used to expand the current playlist into a Playlist */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Set to true when a cancel request comes in. Steps that run afterwards are skipped.
     */
    private volatile boolean cancelled;
	
	// ***
	// *** Static Methods
	// ***
	
	public static String getActionPrefix() {
		// Every action string used by this service starts with this prefix.
		return "com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.";
	}
	
	// Status checks based on the status stored in the shared prefs
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they still report the last step after the
		// service has stopped.
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return PlaylistStatus.LOADING == currentStatus ||
			   PlaylistStatus.EXPANDING == currentStatus;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return PlaylistStatus.SAVING == currentStatus ||
			   PlaylistStatus.EXPANDING == currentStatus;
	}
	
	/**
	 * Loads the current status from the playlist manager's shared prefs 
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the PlaylistStatus from preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name and "STATUS" key must match persistStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Creates an intent which can be passed to this service via startService()
	 * to request that the service load a specific playlist.
	 * @param c A Context-- e.g. an Activity 
	 * @param filename The filename of the playlist to load.
	 * @return An Intent, ready for use in startService().
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// The action must match the LOAD string that onHandleIntent compares against.
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.LOAD", null, c, 
				Radio252254_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means the loaded playlist never expires
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// Returns the current playlist 
	static Playlist getCurrentPlaylist() {
		return Radio252254_PlaylistManager.currentPlaylist;
	}
	
	/** Updates the current playlist global */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio252254_PlaylistManager.currentPlaylist = playlist;
	}
	
	// ***
	// *** Instance Methods
	// ***
	
	public Radio252254_PlaylistManager() {
		super("Radio252254_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the queued intent reaches
			// onHandleIntent. This lets a cancel reach the load or expand step that is running
			// now, not only later ones.
			if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				// Cancel the active step
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super. onHandleIntent ignores it when its turn
		// comes.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Loads the playlist stored in the specified file, unless it is older than the specified max age */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = now - playlistLoader.timestamp;
					// A max age of 0 or less turns the check off. A negative age means a timestamp
					// in the future and counts as stale. Example: with the 86400000 ms default, a
					// file 90000000 ms old is STALE and no playlist is returned.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						// Too old, bail
						setStatus(PlaylistStatus.STALE);
					} else {
						// Still fresh, continue on
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	/** Saves the current playlist to the specified filename */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. With a null
		// filename the error broadcast carries no FILENAME extra.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy. A pending or running load is, and the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours and applies only when the extra is absent.
				// createLoadIntent passes 0 instead.
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Try loading the specified playlist, bail if max age is exceeded
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Bail if we've been cancelled
					if (this.cancelled || 
							playlistLoader != null && playlistLoader.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null) {
						// Loaded!
						if (playlist != null) {
							// Broadcast the fact that we've loaded this playlist
							Intent finishedIntent = 
									new Intent();
							finishedIntent.setAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_LOADED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the current playlist
							currentPlaylist = playlist;
							finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
							finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							// Broadcast
							localBroadcaster.sendBroadcast(finishedIntent);
						}
					} else {
						// Playlist load didn't finish up
						Intent finishedIntent = 
								new Intent();
						finishedIntent.setAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Pass back the status and original filename (useful if we want to recreate the playlist)
						finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
						finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
						localBroadcaster.sendBroadcast(finishedIntent);
					}
				} else {
					// No filename!
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist if it exists and we haven't been cancelled
				Playlist playlistToExpand = Radio252254_PlaylistManager.currentPlaylist;
				String oldPlaylistId = null;
				if (playlistToExpand != null) {
					oldPlaylistId = playlistToExpand.id;
                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String newPlaylistFilename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off. A missing filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(newPlaylistFilename) && 
							intent.getBooleanExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
							if (playlistExpander != null) {
								// Load in the arrays
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(trackTypesResId);
								// Expand the file list into items
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build is seen only after build() returns, and the built
					// playlist is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						// Expansion finished
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know about the expansion
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						// Broadcast the fact that we've expanded this playlist
						if (expandedPlaylist != null) {
							Intent finishedIntent = 
									new Intent();
							finishedIntent.setAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the current playlist
							currentPlaylist = expandedPlaylist;
							finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Broadcast
							localBroadcaster.sendBroadcast(finishedIntent);
						}
						
						// Optionally save the playlist if expansion took place
						if (saveAfterExpanding) {
							// The save runs after EXPANDED has been broadcast. The status then
							// moves on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, newPlaylistFilename);
						}
					} else {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, this ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.CANCEL".equals(action)) {
				// This should have been handled by onStartCommand
			}
		}
	}
	
	// Broadcasts the results of a playlist save action
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent finishedIntent = 
				new Intent();
		finishedIntent.setAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_SAVED");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		// Broadcast
		localBroadcaster.sendBroadcast(finishedIntent);
	}
	
	// Broadcasts an error along with the current status
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent finishedIntent = 
				new Intent();
		finishedIntent.setAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.ERROR");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status right before calling, so STATUS describes the step that failed.
		finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			finishedIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcast
		localBroadcaster.sendBroadcast(finishedIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds the broadcasts and the prefs feed readStatus. commit() writes synchronously,
	 * so the stored status is updated before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
}
