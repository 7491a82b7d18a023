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

/**
 * Functions performed in a separate thread:
 * <ul>
 * <li>Loading a previously saved playlist</li>
 * <li>Populating a previously loaded playlist from the Playlist resource (if necessary)</li>
 * <li>Save a playlist (either one loaded from the Playlist resource, or one just created from a previously saved store...)</li>
 * </ul>
 */
public class Radio252257_PlaylistManager extends IntentService {

  /**
   * Extras use this prefix, which differs from getActionPrefix(): it has no "Radio252257."
   * segment. Receivers must read extras with these same keys, not keys built from the action
   * prefix.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app912874.PlaylistManager.";

  /**
   * getActionPrefix() only returns a literal, so calling it while static fields are being
   * initialised is safe.
   */
  private static final String ACTION_LOAD = Radio252257_PlaylistManager.getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = Radio252257_PlaylistManager.getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = Radio252257_PlaylistManager.getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = Radio252257_PlaylistManager.getActionPrefix() + "action.CANCEL";

  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_ERROR = Radio252257_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = Radio252257_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio252257_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = Radio252257_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = Radio252257_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  // Some private constants
  private static final String PREFERENCES = "com.mivorio.dev516441.app912874.Radio252257.PlaylistManager";
  /**
   * The status is stored as the enum constant's name and read back with valueOf. Renaming a
   * PlaylistStatus constant makes previously stored values throw IllegalArgumentException in
   * getStatus.
   */
  private static final String PREFKEY_STATUS = "STATUS";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile PlaylistLoader loader;

  private volatile PlaylistBuilder expander;

  /**
   * This flag is set only by a cancel request and is never reset. Every later intent handled by
   * this instance sees it as cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * The currently selected playlist
   */
  private static Playlist currentPlaylist;

  public Radio252257_PlaylistManager() {
    super("Radio252257_PlaylistManager");
  }

  /**
   * Returns an intent that can be started to load a saved playlist.
   *
   * @param context Context calling StartService
   * @param filename Name of file (in internal storage) containing a previously saved playlist.
   * @return the loaded intent
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio252257_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the age check in loadPlaylist. The 24-hour default in onHandleIntent
    // applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Loads a playlist
   *
   * @param filename name of file (in internal storage) containing previously saved playlist
   * @param maxAgeMillis if a value > 0 is passed, then playlist will be discarded (and null returned) if it is more than this
   *        number of milliseconds old. This can be used to force a download of a fresh copy of an out of date playlist.
   * @return the requested playlist if present and if less than maxAgeMillis old, null otherwise.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist result = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the playlist's age. For example, with a 24-hour limit (86,400,000 ms), a file
        // saved 2 hours earlier has an age of 7,200,000 ms and is FRESH.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // A timestamp later than now gives a negative age and is treated as STALE, not FRESH.
          if ((maxAgeMillis <= 0) || ((now - loader.timestamp >= 0) && (now - loader.timestamp <= maxAgeMillis))) {
            result = loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist only when it is FRESH. Stale files
            // produce no callback.
            AudioService.onPlaylistLoaded(result);
          } else {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Sets the currently loaded playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // TODO: Synchronize? thread-safe enough?
    Radio252257_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Prefix used by the playlist manager for actions and broadcasts.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.";
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null or empty filename is reported as ERROR_SAVING. The error broadcast then may carry no
    // filename extra.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    } else {
      this.setStatus(PlaylistStatus.SAVING);
      // Save it
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Both copies are updated. The field feeds broadcasts, and the preferences copy is what the
   * static isLoading, isSaving and isExpanding read from other components.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    this.saveStatus(PREFKEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(final String key, final PlaylistStatus status) {
    SharedPreferences preferences = this.getSharedPreferences(Radio252257_PlaylistManager.PREFERENCES, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is visible to getStatus callers once this
        // returns. This thread is the worker thread.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistid) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The error broadcast carries the current status, so callers must set the failure status
    // before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistid != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true if a playlist is currently being expanded.
   */
  static boolean isExpanding(final ContextWrapper context) {
    // This reads the persisted status, not this instance's field.
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  /**
   * Gets the currently selected playlist. Null if not currently set. Set by the {@link #setCurrentPlaylist(Playlist)} method.
   */
  static Playlist getCurrentPlaylist() {
    return Radio252257_PlaylistManager.currentPlaylist;
  }

  /**
   * Returns true if a playlist is currently being loaded or expanded, false otherwise.<br>
   * TODO: Test/debug if clients of this method ever see isLoading() return true when in reality no playlist is being loaded/expanded. May need to use a lock in that
   * same object that I use to set/get the currently selected playlist, or I could use the same lock to set/get the status property whose value is persisted in the
   * shared preferences.<br>
   * A boolean property could work, but then I have to deal with possibility of a crash occurring while a playlist manager task is executing, leaving that property
   * stuck in TRUE state. A trade-off between making it atomic or just checking the status persisted in the shared preferences.
   */
  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if a playlist is currently being saved or expanded (synchronously), false otherwise.
   */
  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Gets current {@link Playlist} status. The status is stored in the shared preferences so that it can be retrieved anywhere. This also means that it can be in an
   * incorrect state in case of a crash during playlist operations (e.g., status of LOADING, but no loading in progress)
   *
   * @return the current status value, or {@link PlaylistStatus#UNKNOWN} if it was never set.
   */
  private static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(Radio252257_PlaylistManager.PREFERENCES, MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(PREFKEY_STATUS)) {
      // valueOf throws if the stored string is not the name of a PlaylistStatus constant.
      status = PlaylistStatus.valueOf(preferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so an in-progress save is not interrupted. A pending
    // or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = PlaylistLoader.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When this extra is missing, the limit defaults to 24 hours (1000 * 60 * 60 * 24 =
        // 86,400,000 ms).
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if ((filename == null) || ("".equals(filename))) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        // Load a (JSON) playlist
        Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the null result. A cancelled load therefore reports
        // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
        if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
        } else if (playlist == null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, letting receivers tell why
          // nothing was loaded.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        } else {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            Radio252257_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // The current playlist is copied into a local so a concurrent setCurrentPlaylist cannot
        // change it mid-expansion.
        final Playlist current = Radio252257_PlaylistManager.currentPlaylist;
        if (current != null) {
          Playlist playlist = null;
          String playlistid = current.id;
          // All four resource ids must be supplied. getStringArray throws
          // Resources.NotFoundException for the default id 0.
          int playlistfilesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int playlisttitlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int playlistdescriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int playlisttracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is not the empty string, so with the flag set it still leads to
          // savePlaylist, which reports ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // Expand the playlist
          if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, current.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new PlaylistBuilder(current.id, current.folder);
              if (this.expander != null) {
                String[] files = resources.getStringArray(playlistfilesresid);
                String[] titles = resources.getStringArray(playlisttitlesresid);
                String[] descriptions = resources.getStringArray(playlistdescriptionsresid);
                String[] tracktypes = resources.getStringArray(playlisttracktypesresid);
                this.expander.author = current.author;
                this.expander.description = current.description;
                this.expander.imageUrl = current.imageUrl;
                playlist = this.expander.addTracks(files, titles, descriptions, tracktypes).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistid);
          } else if (playlist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // The audio service is passed the playlist as it was before expanding, not the built
            // one.
            AudioService.onPlaylistExpanded(current);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast so receivers see the
              // expanded playlist.
              Radio252257_PlaylistManager.currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Note: Save MUST be the last thing done on this branch
            if (save) {
              // savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING, replacing
              // EXPANDED.
              this.savePlaylist(playlist, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistid);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        // This saves whatever playlist is current when the intent is handled, not when it was
        // sent.
        Playlist playlist = Radio252257_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancelling must happen here, on the main thread. onHandleIntent handles intents one at a
      // time and would see this only after the running job finished.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping triggers onDestroy, which also cancels pending work. The intent is still queued
        // by super and ignored in onHandleIntent.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
