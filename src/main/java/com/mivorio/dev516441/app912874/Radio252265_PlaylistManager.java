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
 * Helper class for loading, expanding and saving playlists in the background.
 */
public class Radio252265_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.";
    private static final String SHARED_PREFS_PREFIX = "com.mivorio.dev516441.app912874.Radio252265.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";

    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =  ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =  ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * The static playlist is shared by every caller and service instance. It is replaced only by a
     * successful load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

	/**
	 * Create service intent to load playlist.
	 *
	 * @param context	The context for this service.
	 * @param fileName	Full path to playlist file.
	 * @return			The intent for this service.
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252265_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    // Zero disables the age check in loadPlaylist, so the file is used however old it is.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

    /**
     * Load playlist from local file on device.
     * @param fileName		The fully qualified path name for the playlist file.
     * @param maxAgeMillis	The expiration time for the file in milliseconds.
     * @return				A playlist or null if unable to load playlist
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
	    Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	    		long currentDateTime = System.currentTimeMillis();
	    		loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				// Check if file is too old
		    		long fileAgeMillis = currentDateTime - loader.timestamp;
	                // A maxAgeMillis of zero or less turns the age check off. Otherwise a file is
	                // loaded only if its age is between 0 and maxAgeMillis. A timestamp in the
	                // future gives a negative age and counts as stale. Example: with a one-day
	                // limit of 86400000 ms, a file 90000000 ms old is STALE and returns null.
	                if ((maxAgeMillis <= 0L) || ((fileAgeMillis >= 0L) && (fileAgeMillis <= maxAgeMillis))) {
					// Load file if age not checked or within max
		                playlist = loader.getPlaylist(this);
		    	        setStatus(PlaylistStatus.FRESH);
		                // AudioService is told of the load before currentPlaylist is set, even if
		                // a later cancel discards the result.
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
	    }
		return playlist;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     * @param playlist	The new current playlist.
     */
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a local file on device.
     * @param playlist		The playlist to save.
     * @param fileName		The fully qualified path name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null or empty file name, or no playlist, fails at once without touching the loader.
    	if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// loader is reused for saving. onDestroy relies on the SAVING status to leave this
    		// loader alone.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) return;
    		try {
    			loader.save(this, fileName);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(fileName);
    		} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(fileName, null);
    		}

    	}
    }

    /**
     * Set status of this thread and save in preferences.
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// Status is kept both in this instance and in shared preferences. The static isLoading,
    	// isSaving and isExpanding checks read only the preferences, so other components can query
    	// it without this instance.
    	status = newStatus;
    	saveStatus(SHARED_PREF_STATUS, newStatus);
    }

    /**
     * Broadcast that the playlist has been saved to disk.
     */
    private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, fileName);
		// broadcaster is set in onCreate, so broadcasts work only after the service has been
		// created.
		broadcaster.sendBroadcast(intent);
    }

    /**
     * Save settings to shared preferences.
     * @param key			Shared preference key.
     * @param status		The playlist status.
     */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus that follows
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Send an error message to a broadcast listener.
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so setStatus must always run before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Check whether the playlist is being expanded.
	 *
	 * @return	True if the playlist is being expanded.
	 */
    static boolean isExpanding (ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the current playlist.
     *
     * @return	The current playlist (maybe null)
     */
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }

    /**
     * Check whether the playlist is loading or expanding.
     *
     * @param	context The context of the current caller.
     * @return	True if the playlist is loading or expanding.
     */
    static boolean isLoading (ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading, since the playlist is not yet final.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    /**
     * Check whether the playlist is being saved or expanded.
     *
     * @param context	The context of the current caller.
     * @return			True if the playlist is being saved or expanded.
     */
    static boolean isSaving (ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as saving, because an expansion may end with a save.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
     * Read status of expansion from SharedPreferences.
     */
    private static PlaylistStatus readStatus (ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This preferences name and key must match the ones saveStatus uses.
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PREFIX, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS)) {
    		// valueOf throws IllegalArgumentException for a stored name that is not a
    		// PlaylistStatus constant. Renaming a constant breaks values already saved.
    		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	public Radio252265_PlaylistManager() {
		super("Radio252265_PlaylistManager");
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts stay inside this app's process.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the system detects that this Service is no longer used and is being destroyed.
	 * <p/>
	 * The service should clean up any resources it holds (threads, registered
	 * receivers, etc) at this point. Upon return, there will be no more calls
	 * in to this Service object and it is effectively dead.  Do not call this method directly.
	 */
	@Override
    public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save already under way is not marked
		// cancelled on destroy.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
	}

	/**
	 * Called by the system every time a client starts the service.  Do not call this method directly.
	 *
	 * @param intent			The Intent supplied to {@link Context#startService}
	 * 							starting the service.
	 * @param flags				Additional data about this start request.
	 * @param startId			An integer representing this specific request to
	 * 							start.
	 * @return					The result of the superclass implementation.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel loading or expansion of playlist
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
    	// The cancel intent is still queued to onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *				 Context#startService(Intent)}.
	 *				 This may be null if the service is being restarted after
	 *				 its process has gone away.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
       if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set first, so isLoading reports true while the request is checked and
            	// handled.
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent.
                // createLoadIntent always sends 0, which skips the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
                } else {
                	Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                	// A loaded playlist is thrown away if any cancel flag is set, and the load is
                	// then reported as CANCELLED_LOADING.
                	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                        	if (playlist != null) {
                    	    	// Broadcast loaded playlist to receiver
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		    currentPlaylist = playlist;
                    		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    			broadcaster.sendBroadcast(broadcastIntent);
                        	}
                        } else {
                        	// Broadcast that the playlist was not loaded
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	            		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		    // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND or
	            		    // ERROR_LOADING. It stays LOADING if the loader reported cancellation
	            		    // or an error without throwing.
	            		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	            			broadcaster.sendBroadcast(broadcastIntent);
                        }
        			} else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion reads this snapshot, and the result replaces currentPlaylist only on
            	// success.
            	Playlist source = currentPlaylist;
            	if (source != null) {
                	String playlistId = source.id;
                	boolean saveAfterExpanding = false;
                    Playlist playlist = null;
            		// A missing resource extra gives id 0, and getStringArray then throws
            		// Resources.NotFoundException.
            		int defaultStationsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int metadataRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);

            		// A null file name passes this test, so saving may still be requested.
            		// savePlaylist then rejects it with ERROR_SAVING.
            		if (!"".equals(fileName)) {
            			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}

                	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, source.id);
                		return;
            		} else if (source != null) {
            			Resources resources = getResources();
            			if (resources != null) {
                        	expander = new Playlist.PlaylistBuilder(source.id, source.folder);
                        	if (expander != null) {
                     		   // Get stations, titles, descriptions and track types for default playlist
                     		    String[] defaultStations = resources.getStringArray(defaultStationsRes);
                     		    String[] defaultTitles = resources.getStringArray(titlesRes);
                     		    String[] defaultDescriptions = resources.getStringArray(descriptionsRes);
                     		   String[] defaultMetadata = resources.getStringArray(metadataRes);
                          		Playlist.PlaylistBuilder builder = expander;
                        		builder.description = source.description;
                        		builder.imageUrl = source.imageUrl;
                        		playlist = builder.addTracks(defaultStations, defaultTitles, defaultDescriptions, defaultMetadata).build();
                   	       }
            			}
                    }
            		// Cancellation is checked only after the build, and a cancelled result is
            		// discarded.
            		if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError (null, source.id);
                	} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                    	    // Broadcast updated playlist to receiver
               			    Intent broadcastIntent = new Intent();
               				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
               			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               			    currentPlaylist = playlist;
               			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               				broadcaster.sendBroadcast(broadcastIntent);
                        }
                    	if (saveAfterExpanding) {
                        	savePlaylist(playlist, fileName);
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
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

}
