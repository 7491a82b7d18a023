/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast (loaded, not loaded, expanded, saved or error).
 * The playlist that was loaded or expanded sits in a static field, so a later EXPAND or SAVE, even
 * in a new service instance, works on the result of an earlier LOAD, and other classes reach it
 * through getCurrentPlaylist and setCurrentPlaylist. Every step writes its status both to a
 * volatile field and to SharedPreferences, so the static isLoading, isSaving and isExpanding can
 * answer from any context. CANCEL is caught in onStartCommand on the main thread, where it sets a
 * flag and cancels the active loader or builder while the worker is still busy.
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

public class Radio252260_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it survives the service stopping itself once its queue is empty; EXPAND and SAVE
	 * read it instead of loading a file.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Used for loading and also for saving; onDestroy checks status so that a save in progress is
	 * not cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set it stays true for the life of this instance, so every later LOAD or EXPAND it
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio252260_PlaylistManager()
	{
		super("Radio252260_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Lifecycle callbacks run on the main thread before the intent is queued, so a cancel
		// takes effect at once rather than waiting behind the current request.
		if ((intent != null) && "com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			// Cancel any load or save in progress
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{

		// If an attempt to save playlist has started, let it be so it's not
		// corrupted
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// Stop any expanding
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent outIntent;
		String inAction;
		String filename;

		if (intent != null)
		{
			inAction = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.EXPAND".equals(inAction))
			{

				// Expands a playlist intent provides the required extra data
				// needed to do so. A broadcast is sent out when playlist has
				// been successfully expanded.

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the expansion and its error reports all use the
				// same source playlist.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist targetPlaylist = null;
				Resources rs = null;
				String savePlaylistFilename;
				String errorId;
				String[] files, titles, descriptions, trackTypes;
				int filesID, titlesID, descriptionsID, trackTypesID;
				boolean saveAfterExpand = false;
				if (sourcePlaylist != null)
				{
					errorId = sourcePlaylist.id;

					filesID = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesID = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsID = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesID = intent.getIntExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					savePlaylistFilename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
					// Saving needs both a filename that is not empty and the flag set; a missing
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					if ((!"".equals(savePlaylistFilename))
							&& intent.getBooleanExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpand = true;
					}

					// Attempt to expand current playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						rs = getResources();
						if (rs != null)
						{
							// The Playlist Builder starts from the properties
							// of the playlist that has already been loaded and
							// adds the tracks from the resource arrays.

							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null)
							{
								files = rs.getStringArray(filesID);
								titles = rs.getStringArray(titlesID);
								descriptions = rs.getStringArray(descriptionsID);
								trackTypes = rs.getStringArray(trackTypesID);
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								targetPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel during addTracks discards the result even
					// when targetPlaylist is not null.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorId);
					}
					else if (targetPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Notify listeners
						if (targetPlaylist != null)
						{
							outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = targetPlaylist;
							outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
							broadcastManager.sendBroadcast(outIntent);
						}

						// Save the expanded playlist if requested
						if (saveAfterExpand)
						{
							savePlaylist(targetPlaylist, savePlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorId);
					}
				}
				else
				{
					// Nothing has been loaded, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			/*
			 * ------------------------------------------------------------
			 * Load Action
			 * ------------------------------------------------------------
			 */
			else if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.LOAD".equals(inAction))
			{
				// Loads a playlist intent provides the filename, and maximum
				// age (in milliseconds) of the resource.

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				long maxAge;
				// Defaults to one day
				maxAge = intent.getLongExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					/*
					 * If loading or expanding the playlist was not canceled
					 * then notify listeners of change and send the name of the
					 * playlist.
					 */
					if ((!cancelled) && (((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))))
					{
						if (newPlaylist != null)
						{
							// Notify listeners
							if (newPlaylist != null)
							{
								outIntent = new Intent();
								outIntent.setAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers can fetch the new playlist
								// at once.
								currentPlaylist = newPlaylist;
								outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
								outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(outIntent);
							}
						}
						else
						{
							// The status extra carries whatever loadPlaylist last set, for example
							// STALE or NOT_FOUND, so a receiver can tell why nothing loaded.
							outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
							outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(outIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			/*
			 * ------------------------------------------------------------
			 * Save Action
			 * ------------------------------------------------------------
			 */
			else if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.SAVE".equals(inAction))
			{
				// Saves a partially or fully expanded playlist intent provides
				// the filename for the new resource.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports an error if none is
				// loaded or the filename is missing.
				filename = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			/*
			 * ------------------------------------------------------------
			 * Cancel Action
			 * ------------------------------------------------------------
			 */
			else if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.CANCEL".equals(inAction))
			{
				// Handled in onStartCommand()
			}
		}

	}

	/*
	 * Helper methods for setting and saving status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the preference are always updated together; commit writes synchronously,
		// so the static readers see the new value as soon as this returns.
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	/**
	 * Reads the persisted status rather than the field, so no service instance is needed; an
	 * expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper pContext)
	{
		PlaylistStatus status;

		status = readStatus(pContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * An expansion also counts as saving, because EXPAND may end by saving its result.
	 */
	static boolean isSaving(ContextWrapper pContext)
	{
		PlaylistStatus status;

		status = readStatus(pContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper pContext)
	{
		PlaylistStatus status;

		status = readStatus(pContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	private void persistStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences sp;
		SharedPreferences.Editor e;

		// This preferences file name must match the one readStatus uses.
		sp = getSharedPreferences("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			e = sp.edit();
			if (e != null)
			{
				e.putString(key, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant would make valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper pContext)
	{
		SharedPreferences sp;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		sp = pContext.getSharedPreferences("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent outIntent;

		outIntent = new Intent();
		outIntent.setAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_SAVED");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, so the file is used however old it is.
	 */
	static Intent createLoadIntent(Context pContext, String filename)
	{
		Intent intent;
		intent = new Intent("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.LOAD", null, pContext, Radio252260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns the parsed playlist only if the load was neither cancelled nor failed and the file
	 * is fresh enough; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING
	 * (a cancelled or failed load leaves the status unchanged). Example: with maxAge 86400000 and
	 * a timestamp 90000000 ms old, age exceeds maxAge, so the status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist;
		PlaylistStatus newStatus;
		playlist = null;
		// Assigned to the field so CANCEL and onDestroy can mark it cancelled during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{

			try
			{
				// The time is read before loading, so the time spent loading does not add to the
				// age.
				long date = System.currentTimeMillis();
				loader.load(this, filename);

				// Load of playlist canceled?
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					// A timestamp in the future gives a negative age, which counts as stale unless
					// maxAge is 0 or less.
					long age = (date - loader.timestamp);
					// If resource age hasn't been specified or if it's within
					// limits, go ahead and parse it, otherwise notify requestor
					// the playlist is stale.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Listed before IOException because FileNotFoundException is a subclass of it,
				// which keeps a missing file separate from other read errors.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}

		}
		return playlist;
	}

	/**
	 * The prefix that every action and broadcast string in this class starts with.
	 */
	public static String getActionPrefix()
	{

		return "com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that EXPAND and SAVE will use next.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist pSourcePlaylist, String pTargetFilename)
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if ((pSourcePlaylist == null) || (pTargetFilename == null) || ("".equals(pTargetFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pTargetFilename, null);

		}
		else
		{
			// SAVING is set before the loader is replaced, so onDestroy sees the status and does
			// not cancel this write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pSourcePlaylist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, pTargetFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(pTargetFilename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pTargetFilename, null);
			}
		}
	}

	/**
	 * The status extra comes from the field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String pFilename, String pPlaylistId)
	{
		Intent outIntent;
		outIntent = new Intent();
		outIntent.setAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS", status.name());
		if (pFilename != null)
		{
			outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", pFilename);
		}
		if (pPlaylistId != null)
		{
			outIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}

}
