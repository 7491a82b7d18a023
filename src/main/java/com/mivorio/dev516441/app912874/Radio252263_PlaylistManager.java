/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age. EXPAND rebuilds the shared current playlist with tracks from
 * string-array resources. SAVE writes the current playlist to a file. Every outcome goes through
 * setStatus, which keeps the status in a field for outgoing broadcasts and in private
 * SharedPreferences, where the static isLoadingOrExpanding-style checks read it from any
 * ContextWrapper. Results go out as local broadcasts whose actions start with getActionPrefix(),
 * and CANCEL is caught in onStartCommand on the main thread, where it sets volatile state that the
 * worker checks after loading or building.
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

/**
 * An IntentService that loads, expands and saves playlists in the background and reports
 * the results through local broadcasts.
 *
 * @see android.app.IntentService
 */
public class Radio252263_PlaylistManager extends IntentService {
	/**
	 * @return the prefix used when building the names of the actions that can be
	 * sent to PlaylistManager and of the broadcasts it sends back.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.";
	}

	/**
	 * Actions that can be sent to a PlaylistManager so it can do the named job
	 */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Names for extras we're passing along with ACTION messages, either from a calling activity
     * to a PlaylistManager for it to act upon, or from PlaylistManager to the calling activity
     */
	private static final String EXTRA_FILENAME =
    			"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts. The value comes from the
	 * status field, so setStatus must run before the broadcast is built.
	 */
	private static final String EXTRA_STATUS =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS";
	/**
	 * Zero or less turns off the age check in loadPlaylist. A positive value is the oldest saved
	 * copy, in milliseconds, that is still accepted.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms,
	 * which still fits in the int arithmetic because it is below 2^31.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day in millisecs

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check, so any saved
	 * copy is accepted however old it is.
	 */
	static Intent createIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Preference file that holds only the "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREF_NAME = "com.mivorio.dev516441.app912874.Radio252263.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader of the current LOAD or SAVE job, kept in a field so onStartCommand and onDestroy
	 * can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist/setCurrentPlaylist. EXPAND and SAVE read it, and successful load and
     * expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Builder of the current EXPAND job, stored before its tracks are added so that a CANCEL
     * arriving meanwhile can call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a name that is not a PlaylistStatus constant, but setStatus only ever stores name() values.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus actualStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if(	sharedPrefs != null 
    		&& sharedPrefs.contains("STATUS")) {
    		actualStatus = PlaylistStatus.valueOf(
    				sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return actualStatus;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a service
	 * instance, for example from an activity.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}
	
    public Radio252263_PlaylistManager() {
        super("Radio252263_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so a write in progress is not marked cancelled. A
    	// pending or running load, and a running or pending expansion, are cancelled.
    	if(status != PlaylistStatus.SAVING
    		&& loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if(		expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Act upon an incoming message. 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	String fileName;
    	Playlist playlist;
    	
    	if (intent != null) {
            final String action = intent.getAction();
            // LOAD: a missing or empty file name ends in ERROR_LOADING. Otherwise the playlist is
            // loaded and the outcome is broadcast.
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day only when the extra is absent; createIntent always sets 0.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if(fileName != null && !"".equals(fileName)) {
	                playlist = loadPlaylist(fileName, maxAgeMillisecs);
	            	// Cancellation may come from the flag, the loader or the builder, any of which
	            	// onStartCommand can set while loadPlaylist is running.
	            	if(!cancelled
	                	&& (loader == null || !loader.isCancelled())
	            		&& (expander == null || !expander.isCancelled())) {
	            		// was not cancelled
	            		if(playlist != null) {
	            			broadcastPlaylistLoaded(fileName, playlist);
	            		}
	            		else {
	            			// Null covers stale, not found and read errors. The status extra set
	            			// by loadPlaylist, or LOADING if it set none, tells receivers which
	            			// case applied.
	            			broadcastPlaylistNotLoaded(fileName);
	            		}
	            	}
	            	else {
	            		// cancelled
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            	}
            	}
            	else {
            		// no file name to load from
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Copied to a local because the static field can be replaced through
        		// setCurrentPlaylist while the expansion runs.
        		Playlist sourcePlaylist = currentPlaylist;
        		if(sourcePlaylist != null) {
        			String playlistID = sourcePlaylist.id;
	                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty file name turns off saving after expansion. A null one does not,
	                // and savePlaylist then rejects it with ERROR_SAVING.
	                boolean saveAfterExpanding = "".equals(fileName) 
	                		? false
	                		: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	                
	                playlist = null;
	        		if(cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, sourcePlaylist.id);
	        			return;
	        		}
	        		else if (sourcePlaylist != null) {
	        			Resources resources = getResources();
	        			// The new builder is stored in the expander field before any tracks are
	        			// added, which lets a CANCEL reach it mid-build.
	        			if (resources != null 
	        				&& (expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder)) != null)
	        			{
	                        // Resource IDs default to 0 when an extra is missing. 0 is not a valid
	                        // resource, so getStringArray would throw Resources.NotFoundException;
	                        // callers must pass all four IDs.
	                        final String[] files = resources.getStringArray(filesResID);
	                        final String[] titles = resources.getStringArray(titlesResID);
	                        final String[] descriptions = resources.getStringArray(descriptionsResID);
	                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
	                        Playlist.PlaylistBuilder builder = expander;
	                        // Description and image URL carry over from the source playlist; the
	                        // ID and folder came in through the builder constructor.
	                        builder.description = sourcePlaylist.description;
	                        builder.imageUrl = sourcePlaylist.imageUrl;
	                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
	            		
	        		// Cancellation is checked on the builder first, so a cancelled build reports
	        		// CANCELLED_EXPANDING even if it produced a playlist.
	        		if(expander != null && expander.isCancelled()) {
	        			// cancelled expander
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
	        		}
	        		else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// The audio service is told about the source playlist, while the broadcast
	        			// below makes the expanded playlist current.
	        			AudioService.onPlaylistExpanded(sourcePlaylist);
	        			broadcastPlaylistExpanded(playlist);
	        			if(saveAfterExpanding) {
	        				// Saving runs on the same worker thread after the EXPANDED broadcast,
	        				// so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
	        				savePlaylist(playlist, fileName);
	        			}
	        		}
	        		else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistID);
	        		}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
        			
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		// SAVE writes whatever currentPlaylist holds at this moment. A null playlist or an
        		// empty name ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		playlist = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, fileName);
        	}
        	else if(ACTION_CANCEL.equals(action)) {
            	// nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist and is stored in the loader field, so
     * a CANCEL can mark it, while onDestroy leaves it alone during SAVING. An invalid argument or
     * an IOException falls through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if(	playlist != null
    		&& fileName != null
        	&& !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader == null) {
    			return;
    		}
        	try {
        		loader.save(this, fileName);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(fileName);
        		// Returning here skips the error path below.
        		return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(		intent != null 
			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Requests that the service stop, which leads to onDestroy cancelling whatever is
			// still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still handed to the superclass, which queues it; if it reaches
		// onHandleIntent, it is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

    private void broadcastError(String fileName, String playlistID) {
    	// tell anyone who cares that we've had an error loading/expanding or saving
    	// a playlist
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which job failed and how, because load, expand and save
		// errors all share one action.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    	if(playlist != null) {
			// tell anyone who cares that we've loaded a playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// sees the loaded playlist.
			currentPlaylist = playlist;
			if(fileName != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			}
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			// tell anyone who cares that we've expanded a playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for loading: the expanded playlist becomes current before receivers
			// hear of it.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only savePlaylist calls this, and only after checking that the name is non-null and
		// non-empty.
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and passed the age
     * check. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING as the status; a
     * cancelled or failed load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before load so that the load's own duration does not count
        		// toward the playlist's age.
        		final long whenStartedLoading = System.currentTimeMillis();
        		loader.load(this, fileName);
        		if(!loader.isCancelled() && !loader.hasFailed()) {
        			// wasn't cancelled and didn't fail, so check the age of what we loaded
        			long ageMillisecs = (whenStartedLoading - loader.timestamp);
        			if( maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge) ) {
        				// too old
                        setStatus(PlaylistStatus.STALE);
        			} else {
        				// new enough
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    	// let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        	} catch (FileNotFoundException e) {
        		// couldn't load because file doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
        		// couldn't load for reason other than file not existing
        		e.printStackTrace();
                // Reached for IOExceptions other than FileNotFoundException, which the earlier
                // catch takes; as a subclass, it has to be caught first.
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Updates both the field used by broadcasts and the preference read by the static checks. It
     * is called only from code running in onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref("STATUS", status);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(		prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, which is acceptable here because every caller
				// runs on the worker thread.
				editor.commit();
			}
		}
	}

}
