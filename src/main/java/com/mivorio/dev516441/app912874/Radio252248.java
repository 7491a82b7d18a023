/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks downloaded and cached files. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by the Radio252248_PlaylistManager service, which passes the result back through its
 * static current-playlist holder and a local broadcast. onStart binds both services and registers
 * three local receivers; onStop saves, cancels the cache reconciliation task, unbinds and
 * unregisters them, so every change of visible state happens between those two calls. An autoplay
 * request, from an intent extra or a fresh launch, runs once when both the playlist and the player
 * service are available, whichever arrives last. Row context menus set ringtones through a
 * two-stage permission flow, manage cache downloads and open a track info dialog that fetches
 * metadata in the background.
 */
package com.mivorio.dev516441.app912874;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for the control buttons and passed three times to the
 * PlaylistAdapter in refreshPlaylistView, as the activity, the item click listener and the context
 * menu listener.
 */
public class Radio252248 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is only used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper adLoader = new MivorioActivity.ActivityHelper();

// Service binding

	private boolean serviceBound = false;
	/**
	 * True between a bindService call and its onServiceConnected; together with serviceBound it
	 * keeps onStart from binding twice and lets onStop unbind a bind that has not completed yet.
	 */
	private boolean serviceBinding = false;

// Views

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

// Action menu items

	private MenuItem refreshMenuItem;

// Data/message passers
	int themeColor = -1;
	private int toolbarSwatchColor;
	/**
	 * Ringtone kind and track index of an action waiting on a permission dialog or the system
	 * settings screen; kinds are 1 ringtone, 2 notification, 3 alarm, and -1 in either field means
	 * nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerSource = PlayerType.STREAM;
	/**
	 * Last text put into the track title view; saved under StatusText so the title survives a
	 * restart, and compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	private int displayRotation = -1;

// State variables

	private boolean ringtoneItemEnabled = true;
	private boolean notificationItemEnabled = true;
	private boolean alarmItemEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuVisible = true;
	// Blinks the current time while playback is paused
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Shows or hides the view according to blinkVisible and then flips the flag, so
				// consecutive ticks alternate; the null check covers ticks before
				// setCurrentTimeText has looked the view up.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
	 * then replays it. Saved as StartProgressWhenActionReady.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh item stays in the options menu; it becomes true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only for a fresh launch not opened from the notification; cleared by whichever of
	 * refreshPlaylistView or onServiceConnected first runs with both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Chooses the playlist path in onCreate, the save in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;

// Data structures

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ActiveLoader trackInfoLoader;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run there and may touch views and dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private PlaylistLoadTask playlistLoadTask;

	/**
	 * Reconciles the cache state of each playlist item with the files on disk and, when the player
	 * is bound, with what the player is doing now. It runs off the main thread, reading the
	 * activity's fields through radio, and returns whether any item changed so onPostExecute can
	 * repaint the list. It is started from cacheConnection and cancelled in onStop.
	 */
	final class PlaylistLoadTask extends AsyncTask<Void, Void, Boolean> {
		Radio252248 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			boolean changed = false;
			Playlist list = radio.playlist;

			// With no playlist or no bound cache service there is nothing to compare, and false
			// leaves the list unrepainted.
			if (list == null) {
				// Nothing to do
				return changed;
			}

			if (radio.audioCacheService == null) {
				return changed;
			}

			// Both settings are read once per run, so a change made during the loop takes effect
			// only on the next run.
			boolean useCache = CacheSettings.isCacheEnabled();
			boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();

			AudioService audioService = radio.audioService;
			if (audioService != null) {
				// currentItem is only compared when the player is on this same playlist; for any
				// other playlist the status updates below are skipped by the
				// playingCurrentPlaylist checks.
				boolean playingCurrentPlaylist = list.isSameAs(audioService.getPlaylist());
				AudioItem currentItem = playingCurrentPlaylist ?
						audioService.getCurrentItem() :
						AudioItem.empty();

				int size = list.size();
				for (int i = 0; i < size; ++i) {
					// Checked before each item so cancel(true) from onStop stops the pass between
					// items instead of finishing the list.
					if (isCancelled()) {
						break;
					}

					AudioItem item = list.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurItem = item.isSameAs(currentItem);
						// Only change items which are currently cached, as they are the only ones
						// with a potential save location.
						if (radio.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								// Saved file - unlock it if the file no longer exists.
								if (!(useCache &&
										radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
									// Because the whole test is negated, a locked item is also
									// unlocked when caching is turned off or the item has no file
									// name, not only when its file is gone.
									radio.audioCacheService.setItemLocked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Downloaded file - lock it if it exists, otherwise reset its state.
								if (useCache &&
										radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									radio.audioCacheService.setItemLocked(uri, true);
								} else {
									// A DOWNLOADED item without a usable file goes back to NONE;
									// changed is set in both branches because either way its row
									// must repaint.
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A queued item starts downloading only when auto-download is on and
							// it can be downloaded as a file, which excludes live streams.
							if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any item other than the player's
								// current one is stale, so it is reset to STOPPED.
								if (!playingCurrentPlaylist || !isCurItem) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the player's own
						// state even when it is not cached; a stopped player leaves its status as
						// it is.
						if (playingCurrentPlaylist && isCurItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Just clean up the cache.
				int size = list.size();
				for (int i = 0; i < size; ++i) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = list.getItem(i);
					if (item != null) {
						String uri = item.uri;
						// Only change items which are currently cached, as they are the only ones
						// with a potential save location.
						if (radio.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								// Saved file - unlock it if the file no longer exists.
								if (!(useCache &&
										radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
									radio.audioCacheService.setItemLocked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Downloaded file - lock it if it exists, otherwise reset its state.
								if (useCache &&
										radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									radio.audioCacheService.setItemLocked(uri, true);
								} else {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task never repaints; the whole adapter is notified because any row may
			// have changed.
			if (!isCancelled()) {
				if (changed && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

/************************************************************************************************
 * Activity lifecycle methods
 ***********************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in this order: inflate and wire the controls, set up the list, restore
		// saved UI state, read the autoplay extras, and only then choose how the playlist is
		// obtained, since that choice depends on the restored flags.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252248_activity_title);

		// Set up button references
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If the stub cannot inflate, it is hidden so no empty control area is left on screen.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when not already held; a missing button is left null and
		// simply gets no listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list size does not change with its contents, which lets RecyclerView skip some
		// layout work.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet chosen.
		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// Set when track info was showing or being fetched before the restart
		boolean trackInfoRestored = false;
		if (savedInstanceState != null) {
			// Restore UI state
			trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoRestored;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request that was in flight also counts as restoring, which later
			// removes the 24 hour age limit on the saved playlist.
			if (pendingTrackInfoItem != null) {
				trackInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle writes statusText back, so the restored text is also kept for the
				// next save.
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean handledStartIntent = false;
		Intent startupIntent = getIntent();
		if (startupIntent != null) {
			// Read only on a fresh start; -1 means no specific track. For example AutoPlayTrack 2
			// on first launch makes the first ready point play index 2 once.
			autoPlayTrack = (savedInstanceState == null) ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Launches from the notification must not restart playback, so they suppress the
			// default autoplay below.
			handledStartIntent = startupIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only on a fresh start that did not come from the notification
		autoPlayPending = savedInstanceState == null && !handledStartIntent;

		// While the manager is already loading, for example after a restart mid-load, no second
		// request is started; the pending load reports through PlaylistManagerReceiver.
		if (!Radio252248_PlaylistManager.isLoading(this)) {
			boolean useExpandedPlaylist = Playlist.isExpandable(this,
					R.array.Radio252248_track_types,
					R.array.Radio252248_track_files);
			playlistExpandable = useExpandedPlaylist;
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis = 0;	// No age limit if just restored.
				// Zero puts no limit on a restored session; otherwise 24*60*60*1000 gives
				// 86,400,000 ms, which is sent as MAX_AGE_MILLISECS with the load request.
				if (!trackInfoShowing && !trackInfoRestored) {
					// If not restoring at all, use 24 hours as a max age for initial load.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}

				// Load the playlist; if it cannot be loaded, expansion will be launched
				Intent loadIntent = new Intent(
						"com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.action.LOAD",
						null,
						this,
						Radio252248_PlaylistManager.class);

				loadIntent.putExtra(
						"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
						"Radio252248_playlist.json");

				loadIntent.putExtra(
						"com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				// The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
				// the latter makes the receiver call expandPlaylist.
				startService(loadIntent);

			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio252248/radio_playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio252248_track_files,
						R.array.Radio252248_track_titles,
						R.array.Radio252248_track_descriptions,
						R.array.Radio252248_track_types);
				// Folder, source, modes and id are the same values expandPlaylist uses, so both
				// paths build playlists that carry the same id and folder.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

					playlist = resourceBuilder.build();

					// Installs the adapter; if the player service is not bound yet, the pending
					// autoplay waits for onServiceConnected.
					refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here; when restoring they already came from
			// the saved bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio252248_track_types,
						R.array.Radio252248_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the progress action visible for an expansion still in progress;
			// showRefreshAction defers it until the menu exists.
			if (Radio252248_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the common content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persists the scroll position, player state and current index so the list can be restored
		// later.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save UI state
		super.onSaveInstanceState(outState);

		// Only a request still in flight is saved; onCreate treats its presence as a restore.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is captured only while the dialog and its view exist; otherwise the
		// last known value is not written.
		if (trackInfoShowing && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerSource = PodcastPreferences.getPlayerType(this);

		// Both services are bound together and unbound together in onStop; BIND_AUTO_CREATE
		// creates the player service if it is not running.
		if (!serviceBound && !serviceBinding) {
			// Bind to the service in case it has not yet been created.
			serviceBinding = true;
			Intent playerIntent = new Intent(
					"com.mivorio.dev516441.app912874.audio.action.START",
					null,
					this,
					AudioService.class);
			// Player type 3 is the same value this activity assigns to audioService.playerType
			// everywhere else.
			playerIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when null, and onStop unregisters and nulls them, so each
		// start and stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the player service has connected.
		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request code is the ringtone kind passed by handlePermissionResult, so 1, 2 and 3
		// map back to the ringtone, notification and alarm types.
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending action is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Radio252248_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop playlist load task
		if (playlistLoadTask != null) {
			// Stops the reconciliation pass, which reads this activity's fields from its own
			// thread.
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		// Also unbinds a bind still in flight, since serviceBinding is set as soon as bindService
		// is called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the views are looked up again on the next start and title updates see them as
		// fresh.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		// Leaves the time visible instead of frozen in a hidden blink phase.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		// Stop track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Release local references.
		audioService = null;

		super.onDestroy();
	}

/************************************************************************************************
 * UI responder methods
 ***********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon when visible, and removed
		// from the menu otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a showRefreshAction that ran before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		final Context context = this;
		switch (menuItemId) {
			// Saves the scroll state before asking the manager to rebuild the playlist from the
			// resource arrays.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// The shuffle cases break instead of returning, so the base class also sees the
			// selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat cases are handled only when a playlist exists; otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

			// With the player on a track the message is the listening_to text for its now-playing
			// title, followed by a space and the item's URI when it is remote; with no player
			// track it is built from the playlist's current item, and an empty result falls back
			// to the app name.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg = msg + " ";
						}
						msg = msg + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				return true;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// The playlist is handed to the service before the play action, which starts at the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Radio252248.this,
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					startService(intent);
				} else {
					// Without a bound service nothing is sent and the analytics calls below are
					// skipped.
					return;
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it steps the track itself; otherwise only
				// the local index moves and the list repaints to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPrevAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio252248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev, with a MANUAL advance on the local playlist.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio252248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				// Clicking the shuffle button will toggle shuffle mode on and off.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Clicking the repeat button cycles through no repeat, repeat one, and repeat all
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored entirely.
		if (position >= 0) {
			playTrackAt(position);
		} else {
			return;
		}
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index and the group id carries the action, matching
		// menu.add(group, trackIndex, ...) in onCreateItemContextMenu; -1 goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Make the current item the ringtone
				if (ringtoneItemEnabled) {
					// With system settings writable the flow moves on to the storage permission;
					// otherwise the user is sent to the settings screen and the answer arrives in
					// onActivityResult with code 50.
					if (canWriteSettings()) {
						handlePermissionResult(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;

			case 2:
				// Make the current item the notification sound
				if (notificationItemEnabled) {
					if (canWriteSettings()) {
						handlePermissionResult(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;

			case 3:
				// Make the current item the alarm sound
				if (alarmItemEnabled) {
					if (canWriteSettings()) {
						handlePermissionResult(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;

			case 4: {
				// Share the current item
				if (shareItemEnabled) {
					// shareBody stays null after a failure toast, which skips the share intent
					// below.
					String shareBody = null;
					if (playlist != null) {
						AudioItem curItem = playlist.getItem(trackIndex);
						if (curItem != null) {
							shareBody = buildNowPlayingText(curItem);
							if (shareBody == null || shareBody.length() == 0) {
								shareBody = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, themeColor));
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG)
								.show();
					}
					if (shareBody != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						startActivity(shareIntent);
					}
				}
			}
			return true;

			case 6:
				// Show track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						// The item is stored before the dialog is shown because onPrepareDialog
						// reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GET_METADATA);
					}
				}
				return true;
		}

		// Cache and playback commands from the list row menu
		switch (groupId) {
			// Downloads the track and hands the cache service a PendingIntent that will play this
			// index from this playlist when caching is done, with a nested PendingIntent that
			// reloads the saved playlist file.
			case 11: {
				// Download the track and play it once it is cached
				if (playlist == null) {
					return true;
				}
				AudioItem track = playlist.getItem(trackIndex);
				// Live streams and items that cannot be downloaded are ignored without a message.
				if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
					return true;
				}
				int requestCode = RequestCodes.next();
				String title = track.title;
				Intent streamIntent = new Intent(
						"com.mivorio.dev516441.app912874.audio.action.PLAY",
						null,
						this,
						AudioService.class);
				streamIntent.putExtra(
						"com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
						trackIndex);
				streamIntent.putExtra(
						"com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
						3);
				if (playlist != null) {
					streamIntent.putExtra(
							"com.mivorio.dev516441.app912874.extra.PLAYLIST_ID",
							playlist.id);
				}
				streamIntent.putExtra(
						"com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
						Radio252248_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					streamIntent.putExtra(
							"com.mivorio.dev516441.app912874.extra.TITLE",
							title);
				}
				Intent loadIntent = Radio252248_PlaylistManager.createLoadIntent(
						this,
						"Radio252248_playlist.json");

				// Each PendingIntent gets its own code from RequestCodes.next, because
				// PendingIntents with equal intents and equal codes are matched regardless of
				// extras.
				streamIntent.putExtra(
						"com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0));
				PendingIntent streamPlayIntent = PendingIntent.getService(
						this,
						requestCode,
						streamIntent,
						0);
				if (streamPlayIntent == null) {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					return true;
				}
				// Without a bound cache service the same request goes out as a DOWNLOAD intent
				// carrying the URI, autoplay flag and play intent.
				if (audioCacheService != null) {
					audioCacheService.startDownload(
							track.uri,
							false,
							true,
							streamPlayIntent);
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev516441.app912874.extra.FROM_URI",
							track.uri);
					intent.putExtra(
							"com.mivorio.dev516441.app912874.extra.AUTOPLAY",
							true);
					intent.putExtra(
							"com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT",
							streamPlayIntent);
					startService(intent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Queues the file for download; the unbound path sends a DOWNLOAD intent with AUTOPLAY
			// false instead.
			case 12: {
				// Have the cache manager add this to its queue
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev516441.app912874.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(track.uri);
						}
					}
				}
				return true;
			}

			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13: {
				if (playlist == null || audioCacheService == null) {
					return true;
				}
				// Have the cache manager remove this from its queue
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
				return true;
			}

			case 14:
			case 15:
			{
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;

			// Pause is sent only when the service plays this playlist and the index is the
			// playlist's current one; autostart is turned off first.
			case 16: {
				if (audioService == null || playlist == null) {
					return true;
				}
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean itemExists = playlist.isCurrentIndex(trackIndex);
				if (playingCurrentPlaylist && itemExists) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				}
			} return true;

			// Same conditions as pause, with the stop action.
			case 17: {
				if (audioService == null || playlist == null) {
					return true;
				}
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean itemExists = playlist.isCurrentIndex(trackIndex);
				if (playingCurrentPlaylist && itemExists) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Radio252248.this,
							audioService.getClass());

					startService(intent);
				}
			} return true;

			// Resets the stored progress of the track to 0, stopping playback first when it is the
			// current track of the playing playlist, then repaints so the row shows the reset.
			case 18: {
				boolean playListChanged = false;

				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean itemExists = playlist.isCurrentIndex(trackIndex);
					if (playingCurrentPlaylist && itemExists) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						playListChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						playListChanged = true;
					}
					if (playListChanged) {
						// force repaint
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} return true;

			case 19: {
				if (playlist == null) {
					return true;
				}
				AudioItem track = playlist.getItem(trackIndex);
				if (track == null) {
					return true;
				}
				// Without a bound cache service the deletion is requested through a DELETE intent
				// instead.
				if (audioCacheService == null) {
					Intent intent = new Intent(
							"com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", track.uri);
					startService(intent);
					return true;
				}
				// Have the cache manager remove this from its cache
				audioCacheService.removeFile(track.uri);
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Nothing is added for an invalid index, which leaves the menu empty; the track info item
		// is added only when the item exists.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneItemEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationItemEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmItemEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the settings screen opened by requestWriteSettingsPermission; on return
			// the pending action continues only if writing is now allowed and both pending fields
			// are set, and is dropped otherwise.
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						handlePermissionResult(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252248_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared static helper with a fixed "material"
		// argument.
		return adLoader.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, in which case the control bar keeps its background and only the tint
		// below is applied.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

/************************************************************************************************
 * Menu action handler and other helpers
 ***********************************************************************************************/

	private static String getAnalyticsEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private String buildNowPlayingText(AudioItem track) {
		// Builds the listening_to text for a track. Example: title Song, artist A, no album, year
		// Y gives "Song (A, Y)", with a space and the URI appended when the item is remote. With
		// no title the URI alone is used and no details are added; a null track gives listening_to
		// with an empty string.
		String trackTitle = "";
		if (track != null) {
			trackTitle = track.title;

			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = track.uri;
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = "";
				}
			} else {
				boolean hasArtist = track.artist != null && track.artist.length() > 0;
				boolean hasAlbum = track.album != null && track.album.length() > 0;
				boolean hasYear = track.year != null && track.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + track.artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + track.album;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + track.year;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + track.album;
						if (hasYear) {
							trackTitle = trackTitle + ", " + track.year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + track.year;
					}
					trackTitle = trackTitle + ")";
				}

				// Append the stream address where it can be shared.
				if (track.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode is set on both the local playlist and the service's playlist, which may be the
		// same object, then saved as PLAYLIST_MODE, which getPlaylistMode reads first next time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist thePlaylist = null;
		if (audioService != null) {
			thePlaylist = audioService.getPlaylist();
		}
		if (thePlaylist != null) {
			thePlaylist.shuffleMode = mode;
		}

		// Remember the last shuffle mode.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before a following
				// getPlaylistMode call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter while the local playlist field is set
		// directly; the value is also stored as REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Remember the last repeat mode.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
		if (text == null ||
				text.length() == 0) {
			return;
		}

		// One Toast is reused, so rapid toggles replace the text instead of queueing several
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Called from stream-info callbacks, so the task fields are cleared at once and all dialog
		// work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GET_METADATA);
					String msg;
					// Null or the shared empty instance, compared by reference, means no stream
					// details: the dialog then shows only the item's title and description.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						msg = "";
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += newline + newline + info.getSongTitle();
						}
						// A non-zero status selects the online text; the lines are joined with the
						// platform line separator.
						msg = getString(
								info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)
								+ newline;
						msg += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners)
								+ newline;
						msg += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners)
								+ newline;
						msg += getString(
								R.string.metadata_max_listeners,
								info.maxListeners)
								+ newline;
						msg += getString(
								R.string.metadata_bitrate,
								info.bitrate);
					}

					trackInfoShoutcast = msg;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);

					String html = item.uri;
					isNewTrackInfoHtml(html);
				}
			});
		}
	}

	private boolean isNewTrackInfoHtml(String html) {
		// True when the URI differs from lastTrackInfoHtml, which is only set by a failed stream
		// lookup, so a URI that failed last time gets empty info instead of a new request.
		return html != null && !html.equals(lastTrackInfoHtml);
	}

	private void handlePermissionResult(int ringtoneType, int trackIndex) {
		// Remember that we are in the middle of this permission
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = trackIndex;
		// The request code passed below is the ringtone kind, which onRequestPermissionsResult
		// maps back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio252248.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// We already have permission
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// The pending action is stored before the dialog so onActivityResult can resume it after
		// the settings screen.
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// Opens the system screen where the user grants this package
								// permission to modify system settings.
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		// ringtoneType here is a RingtoneManager constant, not a menu kind. Checks run in order:
		// storage mounted, playlist present, valid index, not a live stream, and a phone radio for
		// the ringtone type; each failure shows its own toast and stops.
		boolean enabled = isExternalStorageMounted();
		if (enabled) {
			if (playlist != null) {
				AudioItem ringtone = null;
				if (playlist.isValidIndex(trackIndex)) {
					ringtone = playlist.getItem(trackIndex);
				}
				if (ringtone != null) {
					if (ringtone.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The work is done by SetRingtoneService, which gets the item, the playlist
					// folder and the type; its result broadcasts reach SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", ringtone);
					intent.putExtra(
							"com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The index is set first so the playlist handed to the service already points at the
			// chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is read from the adapter; when there is no adapter or no item at that index
		// nothing plays.
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Radio252248.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view reference lets updatePlaybackUi set the new track's title.
			trackTitleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				// Callers only pass the three RingtoneManager types; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service plays this playlist.
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is set here only when the view has not been looked up yet, so text
					// set by broadcasts is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 means no position is known and shows as 0:00.
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying && currentTimeView != null) {
						// Starts the once-per-second progressUpdater while playing.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below Android M there is no runtime check for writing settings.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone, so only a reported
		// PHONE_TYPE_NONE hides ringtone options.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Holds the shuffle and repeat choices under a fixed name, apart from the per-activity
	 * preferences used for scroll state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view; before the menu exists the request is remembered
		// and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			// Shown once the menu item exists
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a deferred request is not replayed later.
		refreshPending = false;
	}

	/**
	 * Used as-is when no text colour is passed and the theme has no toolbar theme.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	private void applyToolbarColors(int textColor) {
		// -1 means take the text colour from the toolbar theme; any other value is used directly.
		if (textColor == -1) {
			int usingAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (usingAttr != 0) {
				toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, usingAttr));
			}
		} else {
			toolbarColor = textColor;
		}

		toolbarAccentColor = toolbarColor;
		int usingAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (usingAttr != 0) {
			// Set colors from the theme
			toolbarAccentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, usingAttr), toolbarColor);
		}

		ImageView img;

		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(toolbarColor);
		}

		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(toolbarColor);
		}

		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private int autoPlayTrack = -1;

	/**
	 * Updates the time and seek bar once, then reschedules itself 1000 ms later while playing, on
	 * the seek bar when held and on the time view otherwise; a stopped or paused player ends the
	 * chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored preference wins, then the local playlist, then the service, then SEQUENTIAL.
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The base playlist is handed over through Radio252248_PlaylistManager.setCurrentPlaylist before
	 * the service starts. Only resource ids go in the intent. The indicator stays on until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Radio252248_PlaylistManager.class);
		// The base playlist uses the same folder, source, modes and id as the resource playlist
		// built in onCreate.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio252248/radio_playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio252248_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio252248_track_files);
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio252248_track_titles);
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio252248_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio252248_track_types);
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
				"Radio252248_playlist.json");

		// Asks the manager to save the expanded playlist itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio252248));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();

		// Handle any pending autoplay
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending the method ends here without touching the flags.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, so the top row is stored.
		if (scrollPosition == -1) {
			scrollPosition = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", scrollPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.action.SAVE",
				null,
				this,
				Radio252248_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
				"Radio252248_playlist.json");
		// The playlist is handed over through the manager's static holder before the service
		// starts, since the intent carries only the file name.
		Radio252248_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentTrackPlaying = false;
		// Pause is shown only while playing this playlist; in every other case the play button is
		// shown, so exactly one of the two is visible when both exist.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isCurrentTrackPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

/************************************************************************************************
 * Service connectors
 ***********************************************************************************************/

	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// The binder holds a reference to the service; the null checks below cover it
			// returning null.
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused &&
							blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			// When the service already runs this playlist, its copy replaces the local one so both
			// share one object; when the service has an empty or no playlist, it is given ours. A
			// different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist bundlePlaylist = audioService.getPlaylist();
				if (bundlePlaylist != null && bundlePlaylist.size() != 0) {
					if (playlist.isSameAs(bundlePlaylist)) {
						// Use the service's copy of the playlist.
						playlist = bundlePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(bundlePlaylist);
						}
					}
				} else {
					// No playlist running in the player - give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Here the pending autoplay runs under the same stopped/paused check made in
				// refreshPlaylistView, and both requests are cleared.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(bundlePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// The cache file is switched to the shared one and this activity's own cache file is
			// merged in before the reconciliation pass starts.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeFile("Radio252248_cache.dat");
			// If the player has not connected yet, the task finds audioService null and only
			// reconciles cache files.
			playlistLoadTask = new PlaylistLoadTask();
			playlistLoadTask.radio = Radio252248.this;
			playlistLoadTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	// This runs on the main thread, and is used for handling intents when they complete.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore any action that does not pertain to our UI
				return;
			}
			// The state extra holds a PlaybackState name; valueOf throws for any other value.
			if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// Stopped resets seek bar and time, shows play, ends blinking and clears
						// the title unless it already reads no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused starts the blink; Playing and Preparing stop it and make the time
					// visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					default:
						break;
				}
				// Update the icon state of the items.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev516441.app912874.extra.SEEK_POSITION",
							0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text shows no_track; a non-empty text is blanked while the player is
			// stopped and the title is not already no_track.
			if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
				return;
			}
			if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// This runs on the main thread, and is used for handling intents when they complete.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	// This runs on the main thread, and is used for handling intents when they complete.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// samePlaylist is worked out before the local playlist is replaced; a service with no
			// playlist counts as the same. The loaded playlist always gets repeat OFF and the
			// saved shuffle mode, is pushed to the service, shown, and saved back.
			if ("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio252248_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylistToService(
							playlist);

					refreshPlaylistView();

					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused &&
									blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand it again.
				expandPlaylist();
				return;
			}
			// Handled like a load, except the manager already saves after expanding, and the
			// progress action is hidden even when no playlist came back.
			if ("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (
						audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist expandedPlaylist = Radio252248_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyPlaylistToService(
							playlist);

					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			if ("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev516441.app912874.Radio252248.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				// valueOf throws for a status name that is not a PlaylistStatus; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {

					default:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
				}
			}
		}

		private void applyPlaylistToService(
				Playlist incomingPlaylist) {
			// Update the service if it is active.
			if (audioService != null && incomingPlaylist != null) {
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null) {
					Playlist.prepare();
					if (!runningPlaylist.isEqualTo(playlist)) {
						if (!runningPlaylist.isSameAs(incomingPlaylist)) {
							return;
						}
						// Keep the track that the service is on.
						int positionIndex = runningPlaylist.getCurrentIndex();
						AudioItem item;
						if (positionIndex == -1 ||
								!(AudioItem.areSame(
										incomingPlaylist.getItem(positionIndex),
										audioService.getCurrentItem()))) {
							item = audioService.getCurrentItem();
							if (item != null) {
								positionIndex = incomingPlaylist.indexOf(item);
								if (positionIndex == -1) {
									positionIndex = incomingPlaylist.indexOfUri(item.uri);
								}
							} else {
								positionIndex = -1;
							}
						}

						if (incomingPlaylist.isValidIndex(positionIndex)) {
							incomingPlaylist.setCurrentIndex(
									positionIndex);
						}
					}
					// The incoming playlist takes the service's playback state whenever the
					// service had a playlist.
					incomingPlaylist.state = audioService.getState();
				}
				audioService.setPlaylist(incomingPlaylist);
				audioService.playerType = 3;
			}
		}
	}

/************************************************************************************************
 * Track Info Dialog
 ***********************************************************************************************/

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Cancelling the progress dialog cancels the running metadata task and forgets the
			// request.
			case DIALOG_GET_METADATA: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_METADATA);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
			}
			break;

			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both the OK button and a cancel clear trackInfoShowing, so a
								// restart does not reopen the dialog.
								trackInfoShowing = false;
							}
						};
				builder.setPositiveButton(android.R.string.ok, clickListener);
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void showPermissionDialog(
			String description,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(description);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.yes, clickListener);
		builder.setNegativeButton(android.R.string.no, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * volatile because the stream-info error callback writes it while the main thread reads it.
	 */
	volatile String lastTrackInfoHtml;

	boolean trackInfoShowing;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown only when its value is non-empty and
		// hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				// Format the dialog
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the last scroll position of the text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GET_METADATA) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// For live streams a lookup starts only when the URI is not the last one that
				// failed; otherwise empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoCallback streamInfoListener
								= new StreamInfoCallback() {
							@Override
							public void onStreamInfo(ShoutcastInfo metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url) {
								lastTrackInfoHtml = url;
								showTrackInfo(item, null);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback metadataLoadListener
							= new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result leaves artist, album and year empty, and the
							// description always comes from the item.
							final String artist = info == null ? null : info.artist, album = info == null ? null : info.album,
									year = info == null ? null : info.year, description = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_METADATA);
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										trackInfoTitle = item.title;
										trackInfoArtist = artist != null ? artist : "";
										trackInfoAlbum = album != null ? album : "";
										trackInfoYear = year != null ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = description != null ? description : item.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(metadataLoadListener);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String audioFolder = (playlist != null) ? playlist.folder : "Radio252248/radio_playlist_1";
							// Example: folder Radio252248/radio_playlist_1 and URI a.mp3 open the
							// asset Radio252248/radio_playlist_1/a.mp3.
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException ex) {
							// If the asset cannot be opened, the dialog still opens with the
							// item's title and description only.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// Show what is known about the track without its metadata
										removeDialog(DIALOG_GET_METADATA);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask metadataLoadTask = new RemoteInfoTask(metadataLoadListener);
						trackInfoTask = metadataLoadTask;
						metadataLoadTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed in a posted runnable
				// instead of during its own prepare call.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_METADATA);
						}
					});
				}
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	final static int DIALOG_GET_METADATA = 3;
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Created on first use by showToast and then reused.
	 */
	private Toast toast = null;
}
