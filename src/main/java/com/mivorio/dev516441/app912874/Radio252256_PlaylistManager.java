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
 * Manages playlists using background thread (an IntentService).
 * <br/>
 * Playlists are loaded, expanded and saved on request of the actions
 * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE};
 * {@link #ACTION_CANCEL} stops the work in progress.
 * Results are sent as local broadcasts, and the latest status is
 * persisted in the shared preferences.
 * 
 * @see com.mivorio.dev516441.app912874.Playlist
 */
public class Radio252256_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix; getActionPrefix exposes it so receivers can match
	 * on it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.";
	
	/**
	 * Preferences file that holds the persisted status under the key "STATUS"; the static status
	 * helpers read it without a running service.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app912874.Radio252256.PlaylistManager";
	
	private static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + "action.";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "CANCEL";

	/** Intent broadcast after playlist has been loaded. Extras contain 
	 * the filename and the identifier of the playlist.
	 * @see extra#FILENAME
	 * @see extra#PLAYLIST_ID 
	 * */
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	/** 
	 * Intent broadcast after playlist has been saved.
	 * @see extra#FILENAME
	 */
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	/** Intent broadcast after playlist attempted to be loaded but failed 
	 * @see extra#STATUS
	 * @see extra#FILENAME
	 * */
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	/** 
	 * Intent broadcast after loading, expanding or saving failed or was cancelled
	 * @see extra#STATUS
	 * @see extra#FILENAME
	 * @see extra#PLAYLIST_ID
	 * */
	public static final String BCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	/** 
	 * Intent broadcast after playlist has been expanded. 
	 * @see extra#PLAYLIST_ID 
	 */
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

	
	/** Intent extras used by the playlist manager 
	 */
	private static final class extra {
		public static final String EXTRA_PREFIX = 
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.";	
		
		/** The playlist's filename, whether successfully loaded or not
		 * <br/><strong>Must</strong> be presented in Intent as String */
		public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		/** The Status of the Playlist Manager.
		 * <br/><strong>Must</strong> be presented in Intent as String */
		public static final String STATUS = EXTRA_PREFIX + "STATUS";
		/** The playlist's identifier.
		 * <br/><strong>Must</strong> be presented in Intent as String
		 */
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		/** Interval (in milliseconds - as determined by System.currentTimeMillis ) 
		 * beyond which a (saved) playlist will be considered stale.
		 * <br/><strong>Must</strong> be presented in Intent as a long */
		public static final String MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		/**
		 * These four resource-id extras must all be supplied for EXPAND; a missing one reads as 0.
		 */
		public static final String FILES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager" + ".extra.FILES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
		public static final String TITLES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager" + ".extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app912874.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
			
	}

	/**
	 * The most recently loaded or expanded playlist  
	 * */
	
	static private Playlist currentPlaylist = null;

	/** 
	 * Keeps track of playlist status, persisting latest value 
	 * across activity restarts etc
	 * (see {@link #persistStatus(String, PlaylistStatus)})
	 * */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * The shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Used by both load and save, so it holds whichever ran last. onDestroy checks the status to
	 * tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Used to start the Service to load the specified playlist, overriding
	 * the current playlist (if any).
	 * @param ctx
	 * @param filename The name of a saved playlist file.
	 * @return Intent correctly initialised for use by startService method. 
	 */
	static Intent createLoadIntent(final Context ctx,
			final String filename) {
		// Use a new instance of the Intent class
		Intent intent = new Intent(ACTION_LOAD, null, ctx,  
				Radio252256_PlaylistManager.class);
		intent.putExtra(extra.FILENAME, filename);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX;}
	
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Radio252256_PlaylistManager() {
		super("Radio252256_PlaylistManager");
	}

	
	static boolean isExpanding(ContextWrapper context ) {
		// Reads the persisted value, so it reports the last status written, even one written
		// before a process restart.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void  setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isLoadingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES_NAME, 
					MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS") )
		  status = PlaylistStatus.valueOf(
				  preferences.getString("STATUS", 
						  PlaylistStatus.UNKNOWN .name() ));
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here; only a pending or running load is.
		if (status != PlaylistStatus.SAVING && 
			playlistFile != null && (playlistFile.isPending()
					|| playlistFile.isRunning())  )
			cancelLoading();
		
		if (playlistExpander != null && 
				(playlistExpander.isPending() ||
				 playlistExpander.isRunning() ))
		  cancelExpanding();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(extra.FILENAME);

				long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = 
						loadPlaylist(filename, maxAge);
					// Any of the three cancel signals discards a finished load.
					if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()) ) {
					// Only update status if cancelled has not been set
					// to true

					if (playlist != null) {

						if (playlist != null) {
													
							// Send out the playlist when the load completes
							// successfully
							Intent response = new Intent();
							response.setAction(BCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							response.putExtra(extra.FILENAME, filename);
							response.putExtra(extra.PLAYLIST_ID, playlist.id); 										
							broadcaster.sendBroadcast(response);
						}
					} else {
						// Send out the filename when the load fails
						Intent response = new Intent();
						response.setAction(BCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING,
						// or still LOADING if the loader failed without throwing.
						response.putExtra(extra.STATUS, status.name());
						response.putExtra(extra.FILENAME, filename);
						broadcaster.sendBroadcast(response);
					}
				} else {
					// Cancelled during loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				} else {
					// No filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename.
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = 
					getCurrentPlaylist();
				Playlist expanded = null;
				final String sourceID;
				if (source != null) {
					sourceID = source.id;
					// getStringArray(0) throws Resources.NotFoundException, and nothing here
					// catches it.
					final int filesID = 
						intent.getIntExtra(extra.FILES_RES_ID, 0);
					final int typesID = 
						intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
					final int titlesID = 
						intent.getIntExtra(extra.TITLES_RES_ID, 0);
					final int descriptionsID = 
						intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
					final String filename =
						intent.getStringExtra(extra.FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and sets
					// ERROR_SAVING.
					final boolean save = !("".equals(filename)) && 
						intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
					// Only expand if cancelled has not been set
					// to true
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
								new Playlist.PlaylistBuilder(source.id, 
										source.folder);
							if (playlistExpander != null) {
								String[] files, types, titles, descriptions;
								files = resources.getStringArray(filesID);
								titles = resources.getStringArray(titlesID);
								descriptions = resources.getStringArray(
										descriptionsID);
								types = resources.getStringArray(typesID);
								// Carry the source playlist's settings over
								playlistExpander.shuffleMode = source.shuffleMode;
								playlistExpander.repeatMode = source.repeatMode;
								expanded = playlistExpander.addTracks(files, titles, 
										descriptions, types).build();
							}
						}
					}
					
					// Checked after build(), so a cancel that arrives during expansion discards
					// the result.
					if (playlistExpander == null ||
						!playlistExpander.isCancelled()) {
						if (expanded != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(source);
						
							if (expanded != null) {
		
								// Send out expanded playlist
								Intent response = new Intent();
								response.setAction(BCAST_PLAYLIST_EXPANDED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so that receivers calling
								// getCurrentPlaylist get the expanded playlist.
								setCurrentPlaylist(expanded);
								response.putExtra(extra.PLAYLIST_ID, 
										expanded .id ); 										
								broadcaster.sendBroadcast(response);
							} 
							if (save) 
							{
								// Runs after the broadcast. The final status becomes SAVED or
								// ERROR_SAVING, overwriting EXPANDED.
								savePlaylist(expanded, filename);
							}
		
						} else {
		
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceID);
					}
				} else {
					// No existing playlist specified
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No source ID
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
					intent.getStringExtra(extra.FILENAME);
				// Saves whatever is current; a null current playlist ends in ERROR_SAVING.
				savePlaylist(Radio252256_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}
	
	private Playlist loadPlaylist(final String filename, long maxAge) {
		// Load the playlist stored in a file 
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
				try {
					// Taken before reading, so the age is measured at the start of the load.
					final long time = System.currentTimeMillis();
					// Read the playlist file	
					playlistFile.load(this, filename);

					if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
						long timestamp = playlistFile.timestamp; 
						// Check for (in)valid date just loaded
						final long offset = time - timestamp;
						if (maxAge <= 0L || 
							(offset >= 0L && offset <= maxAge)) {
							// Only a fresh playlist is returned. A stale one yields null, and the
							// caller then broadcasts NOT_LOADED with STALE.
							playlist = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				} catch (FileNotFoundException e) {
					// This catch must stay before IOException, because FileNotFoundException is a
					// subclass of it.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
		return playlist;
	}

	private void cancelLoading() {
		if (playlistFile != null)
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
	}
	
	private void cancelExpanding() {
		if (playlistExpander != null)
			playlistExpander.cancel();
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent response = new Intent();
		response.setAction(BCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(extra.FILENAME, filename);
		broadcaster.sendBroadcast(response);
	}

	private void persistStatus(String key, 
			PlaylistStatus value) {
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, 
					MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name() );
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				edit.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist source, String filename) { 
		if (source != null && filename != null &&
			!"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling while SAVING.
			playlistFile = new Playlist.PlaylistLoader(source);
		if (playlistFile == null)
			return;
			try {
				playlistFile.save(this, filename);
	
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null source, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String sourceID) {
			Intent response = new Intent();
			response.setAction(BCAST_ERROR);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends the status as it is at send time, so callers set the status first.
			response.putExtra(extra.STATUS, status.name());
			if (filename != null)
			   response.putExtra(extra.FILENAME, filename);
			if (sourceID != null) {
				response.putExtra(extra.PLAYLIST_ID, sourceID); 
			}
			broadcaster.sendBroadcast(response);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so a cancel takes effect while the worker is still
				// busy.
				cancelled = true;
				cancelLoading();
				cancelExpanding();
				// Stops the service; onDestroy then cancels any loader or builder still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
