/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, which
 * reports state back through local broadcasts that AudioServiceReceiver turns into UI updates. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio252262_PlaylistManager, whose results arrive through PlaylistManagerReceiver and
 * replace the shown playlist. onStart binds AudioService and AudioCacheService and registers the
 * receivers, and onStop undoes each of those steps, so service references and broadcasts are only
 * live between the two calls. Per-track context menu actions cover track info dialogs, sharing,
 * cache downloads and setting a track as ringtone, notification or alarm sound after the needed
 * permissions. Once the cache service connects, CacheSyncTask reconciles its entries with the
 * playlist in the background.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

@SuppressWarnings("WeakerAccess")
public class Radio252262 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static helper shared by every instance; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it once from AppInfo
	 * and the share texts pass it on.
	 */
	int appAccentColor = -1;

	/**
	 * pendingType holds one of the *_PERMISSION_REQUEST_CODE values and pendingItemId a track
	 * index while the user is sent through the write-settings screen or the storage permission
	 * prompt; -1 in both means nothing is pending, and every outcome resets them.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text put in the track title view; it is saved in instance state, and the receivers
	 * compare it with the no_track string to decide whether a stop should blank it.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set when
	 * bindService is called; together they keep onStart from binding twice while a connection is
	 * pending and let onStop unbind even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on every blink tick so the time view alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean timeBlinkVisible = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * progressPending is set when the refresh animation is asked for before the menu item exists,
	 * so onCreateOptionsMenu can start it later.
	 */
	private boolean progressPending;
	/**
	 * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; playlistExpandable
	 * marks a playlist that comes through the playlist manager, which enables the save in onStop
	 * and the ad refresh in onRestart.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;

	/**
	 * One-shot auto-play requests: a specific track index from the launch intent, or the first
	 * track on a fresh launch; whichever of updateList and onServiceConnected first sees both a
	 * playlist and a service consumes them.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	private Playlist playlist;

	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private ActiveLoader cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick toggles the time view's visibility; the null check is needed because the view is
	 * only looked up lazily by setTimeText.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop. A position of -1 shows 0:00. The next
	 * tick is posted on the seek bar if present, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millisecs = audioService.getPosition();
					if (millisecs != -1) {
						seekBar.setProgress(millisecs);
						String text = TimeFormatter.format(millisecs);
						setTimeText(text);
					} else {
						seekBar.setProgress(millisecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int millisecs = audioService.getPosition();
					if (millisecs != -1) {
						setTimeText(TimeFormatter.format(millisecs));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A single Toast reused by showToast, so quick repeated toggles replace the shown text instead
	 * of queuing new toasts.
	 */
	private android.widget.Toast toast = null;

	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no PlaybackState, so the service
				// must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing stops the blinker and forces the time view visible, because a paused
					// blink may have left it hidden.
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// The seek bar is cleared in onStop, so it is looked up again before being
						// reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the status line unless it already reads no_track, which
						// keeps that message on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, and resets the position display to zero.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change repaints the rows so they reflect the service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. If the service is stopped and the
				// status is not no_track, the new text is blanked instead; for example, a title
				// broadcast arriving after a stop leaves the line empty rather than showing the
				// old track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setStatusText(text);
			} else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the status line; a bare ERROR broadcast
				// changes nothing.
				String error = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Prevents setting a playlist for the service if a different playlist is being used.
				boolean usingCurrentPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Each loaded playlist starts with repeat off and the shuffle order saved in
				// preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Radio252262_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					// setCurrentPlaylistOnService keeps the service's current track aligned with
					// the new list, updateList rebinds the adapter, and savePlaylist writes the
					// loaded list back through the manager.
					setCurrentPlaylistOnService(playlist);
					updateList();
					savePlaylist();
					if (usingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Redraws controls and time for the new list and restarts the blinker if the
					// service is paused on it.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Prevents setting a playlist for the service if a different playlist is being used.
				boolean usingCurrentPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Radio252262_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					setCurrentPlaylistOnService(playlist);
					updateList();
					if (usingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();

			} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has an
					// effect, ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}

	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}    // end of onReceive
	}    // end of AudioCacheServiceReceiver

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the helper accepts the "material" key for this
		// activity.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the play, pause, stop, previous, next, shuffle and repeat controls; every service
	 * action goes out as a startService intent built from the action names the bound service
	 * provides.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands the shown playlist to the service, then starts at the
					// playlist's current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the rows are repainted, so a later
				// play starts from the new position.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE using the order stored in preferences,
				// with a toast naming the new state.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}    // end of onClick

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list scroll position and the playlist's state and current index in the
		// activity preferences, read back by restoreListScroll.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the system write-settings screen: the pending sound request resumes only
			// if the permission is now granted and both pending values are set; otherwise the
			// request is dropped.
			case WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingItemId != -1) {
						requestAndSetAs(pendingType, pendingItemId);
					}
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean retainingInstance;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	AudioItem trackInfoItem;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3; bindRequested is set first so a second
		// onStart before the connection arrives does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop will not try to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so one start/stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Updates the controls right away in case the service is already bound from an earlier
		// start.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop, unless the manager reports a save or expansion
		// already in progress.
		if (playlistExpandable) {
			if (!Radio252262_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache sync task is cancelled so it does not repaint after the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was at least requested and clears both flags so the next onStart
		// binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setStatusText and the Stopped handler look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252262_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252262_activity_title);

		// Inflates radio_controls in place of the music_controls stub; NO_ID keeps the id that the
		// inflated root has in its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop are wired here; all three route to onClick.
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

		// The layout must contain the recycler view, as it is used without a null check; rows have
		// fixed size, which lets the RecyclerView skip relayout when items change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1) {
			appAccentColor = AppInfo.getAccentColor(this);
		}

		// Set when track info was shown or being fetched before the restart
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWN_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString(TRACK_INFO_LAST_BAD_URL);
			trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_DESCRIPTION_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		boolean fromNotification = false;

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh create, so recreating after
			// rotation does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track only happens on a fresh launch that did not come from the
		// notification.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new load is started and the result
		// arrives through PlaylistManagerReceiver; on a recreation the flags come from the saved
		// state instead.
		if (Radio252262_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(
					this, R.array.Radio252262_track_types, R.array.Radio252262_track_files);
				needRefresh = playlistExpandable = expandable;
			}
			if (Radio252262_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// For an expandable playlist the saved JSON file is loaded with an age limit of
			// 86,400,000 ms, which is 24 hours, or 0 while track info is being restored.
			boolean expandable = playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio252262_track_types, R.array.Radio252262_track_files);
			if (expandable) {
				// Expanding from resources is allowed, attempt to load saved expanded playlist.
				needRefresh = true;
				long maxAge = 86400000L;   // Modification age must be less than 24 hours
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				Intent intent = new Intent(
					"com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.LOAD", null, this,
					Radio252262_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252262_playlist.json");
				intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// Otherwise the playlist is built directly from the resource arrays, with the same
				// folder and class-name id that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio252262/radio_playlist_14";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252262_track_files,
					R.array.Radio252262_track_titles, R.array.Radio252262_track_descriptions,
					R.array.Radio252262_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}    // end of if (expandable) ...else
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyColors to take the colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Managed dialog ids for the track info dialog and the progress dialog shown while info is
	 * fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two track info dialogs; the info dialog's view is kept in trackInfoView so
		// onPrepareDialog and onSaveInstanceState can reach its fields.
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				int layoutId = R.layout.audio_track_info;
				trackInfoView = inflater.inflate(layoutId, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so onSaveInstanceState
							// stops recording the dialog as shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the fetch and removes the dialog, so the next
				// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog; the info dialog is filled from the trackInfo* fields and the
		// progress dialog starts the fetch that later fills them.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// A missing or empty title is shown as track_has_no_title.
							String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
							titleView.setText(title);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each field group of heading, line and text is hidden when its value is
						// null or empty and shown with the value otherwise; the same pattern
						// repeats for album, year, stream info and description.
						if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() <= 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied in a posted runnable so it
								// runs after the dialog lays out its text; only the description
								// branch does this.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									Runnable scrollRunnable = new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									};    // end of scrollRunnable
									scrollView.post(scrollRunnable);
								}
							}
						}
					}    // end of if (trackInfoView != null)
				}    // end of if (showingTrackInfo)
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// Live streams fetch stream metadata unless their URL is the one that failed last;
				// for example, after a failure sets lastBadUrl to the stream's URL, asking again
				// shows the dialog at once with ShoutcastInfo.empty().
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String uri = item.uri;
						if (isNewUrl(uri)) {
							// trackInfoItem stays set during the fetch so onSaveInstanceState can
							// keep it across a restart.
							trackInfoItem = item;
							StreamInfoCallback callback = new StreamInfoCallback() {
								@Override
								public void onStreamInfo(ShoutcastInfo track) {
									showTrackInfo(item, track);
								}

								@Override
								public void onError(String url) {
									// The failing URL is recorded before the dialog is shown
									// without stream metadata.
									lastBadUrl = url;
									showTrackInfo(item, null);
								}
							};
							StreamInfoTask metadataTask = new StreamInfoTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = item;
						// File tracks use a tag reader whose callback closes the progress dialog
						// and opens the info dialog with blank stream metadata.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The file's tags fill the dialog; a null result leaves them blank.
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								trackInfoTask = null;
								trackInfoItem = null;
								trackInfoTitle = item.title;
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}
						};
						// Bundled assets are opened relative to the playlist folder; for an item
						// uri "a.mp3" the path becomes "Radio252262/radio_playlist_14/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : "Radio252262/radio_playlist_14";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and
								// the progress dialog is removed in a posted runnable, after
								// onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										}
									};    // end of runnable
									handler.post(runnable);
								}
							}
						} else {
							// Any other track is read from its URI by RemoteInfoTask.
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item to fetch there is nothing to wait for, so the progress
					// dialog is removed on the next loop pass.
					if (handler != null) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						};    // end of runnable
						handler.post(runnable);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed from the menu otherwise.
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}    // end of share menuItem != null
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set; an animation requested before the
		// menu existed starts now that the item can be found.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share: {
				// The share text comes from the service's track when it has one, adding the URI
				// for remote items, otherwise from the playlist's current item; an empty text
				// falls back to listening_to with the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareMessage = shareText.length() == 0 ? getString(R.string.listening_to,
					AppInfo.getAppName(this, appAccentColor)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt from resources.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Both shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items are handled only when a playlist exists; otherwise the base class
			// receives them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}    // end of onOptionsItemSelected

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row that no longer has a position, are ignored.
		if (position < 0) {
			return;
		}
		playItem(position);
		getEventName();
		getActivityTitleForAnalytics();
	}    // end of onItemClick

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Adds one entry per enabled action in groups 6 track info, 1 ringtone, 2 notification, 3
		// alarm and 4 share; each entry's item id is the row position, which onContextItemSelected
		// reads back as the track index.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices that report a phone radio.
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}    // end of onCreateContexMenu

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries with id -1 carry no track index and go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 opens the progress dialog; its onPrepareDialog step starts fetching info for the
		// chosen track.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}
		boolean trackEvent = false;
		switch (groupId) {
			case 1: {
				// Groups 1 to 3 set the sound at once when write-settings access is granted, which
				// is always true below Android M, and otherwise ask the user for it first.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestAndSetAs(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestAndSetAs(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestAndSetAs(ALARM_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					// Share builds the same listening_to text as the options menu for the chosen
					// row, with toasts when the playlist or item is missing.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareMessage = text.length() == 0 ? getString(R.string.listening_to,
								AppInfo.getAppName(this, appAccentColor)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Group 11 downloads a non-stream track and plays it when done, through a
					// pending play intent that carries the index, playlist id, manager prefix,
					// optional title and a pending playlist load intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes, so the
						// play and load intents do not replace each other.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
							Radio252262_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
						}
						Intent loadIntent = Radio252262_PlaylistManager.createLoadIntent(this, "Radio252262_playlist.json");
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The bound cache service is called directly; without it a DOWNLOAD
							// intent with the same auto-play data starts the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}
							trackEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Group 12 downloads only, again preferring the bound cache service over a
					// DOWNLOAD intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Group 13 cancels a download, and only when the cache service is bound.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15: {
				playItem(itemId);
				trackEvent = true;
				break;
			}
			case 16: {
				// Groups 16 and 17 pause or stop, but only when the row is the current track of
				// the playlist the service holds.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// Group 18 resets the saved progress of the track to 0, stopping playback first if
				// the row is the service's current track, and repaints the rows when anything
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Group 19 deletes the cached file, through the bound service or a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.removeFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}    // end of onContextItemSelected

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_SHOWN_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_LAST_BAD_URL = "LastBad7Html";
	private static final String STATUS_DESCRIPTION_KEY = "StatusText";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch that was still running is kept by saving its item; the progress dialog recreated
		// after restart then starts the fetch again in onPrepareDialog.
		if (trackInfoItem != null) {
			outState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
		}
		outState.putString(TRACK_INFO_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(TRACK_INFO_SHOWN_KEY, showingTrackInfo);
		// The dialog's scroll offset is read only while it is shown, so a closed dialog does not
		// overwrite the stored value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_DESCRIPTION_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback does not try to show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}    // end of onDestroy

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantIntColor, int mutedIntColor) {
		// -1 means no vibrant colour was found, so the toolbar colour and the controls background
		// stay as they were; the muted colour goes to applyColors, where -1 again means use the
		// theme.
		if (vibrantIntColor != -1) {
			toolbarColor = vibrantIntColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(mutedIntColor);
	}

	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int contrastColor = 0xDFFFFFFF;

	/**
	 * Chooses the control colour: for -1 the toolbar theme's text colour, keeping the previous
	 * value when the theme cannot be found, otherwise the given colour. It then tints play, pause,
	 * stop and the title and time texts with it.
	 */
	private void applyColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
				accentColor = defaultColor;
			}
		} else {
			accentColor = defaultColor;
		}

		contrastColor = accentColor;
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// The contrast colour starts as the accent and becomes the theme's secondary text
			// colour when the toolbar theme exists.
			contrastColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), accentColor);
		}    // end of if (themeId != 0)

		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		buttonView = (ImageView) findViewById(R.id.stop);
		if (buttonView != null) {
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android M the settings permission is granted at install time, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isPhoneDevice() {
		// Only PHONE_TYPE_NONE counts as no phone; an unavailable TelephonyManager still counts as
		// a phone.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private int displayRotation = -1;
	/**
	 * Code 50 marks the return from the write-settings screen. Codes 1 to 3 serve both as
	 * pendingType values and as permission request codes, which onRequestPermissionsResult
	 * matches.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	// Sound types passed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	/**
	 * The sound type sent to SetRingtoneService differs from the request code for alarms, 4
	 * against 3, so request codes must be mapped through requestAndSetAs rather than passed as
	 * types.
	 */
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package; onActivityResult resumes the request, while no or cancel drops it.
	 */
	private void requestWriteSettings(final int type, final int itemId) {
		this.pendingType = type;
		this.pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setting the sound; without it the request stays pending
	 * and permission is asked for, after a rationale dialog when the system advises one. With it
	 * the sound is set at once and the pending values are cleared.
	 */
	private void requestAndSetAs(int type, int itemId) {
		this.pendingType = type;
		this.pendingItemId = itemId;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								// The permission request code is the pending type, so
								// onRequestPermissionsResult can tell which sound was asked for.
								int requestCode = pendingType;
								ActivityCompat.requestPermissions(Radio252262.this, permissions, requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				String[] permissions = new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// The sound type's request code doubles as the permission request code.
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		} else {
			switch (type) {
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setSound(itemId, SOUND_TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setSound(itemId, SOUND_TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					setSound(itemId, SOUND_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from pendingItemId, set in requestAndSetAs; the pending values are
		// cleared whatever the outcome, including codes passed to the base class.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemId, SOUND_TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemId, SOUND_TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemId, SOUND_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	private void setSound(final int id, final int type) {
		// Checks in order: storage mounted, playlist present, index valid, not a live stream, and
		// a phone device for ringtones; each failure shows a toast and starts nothing.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(id)) {
					audioItem = playlist.getItem(id);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio252262.this, getString(
							R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG).show();

						return;
					}
					if (!isPhoneDevice() && type == SOUND_TYPE_RINGTONE) {
						Toast.makeText(Radio252262.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder used to locate
					// bundled files, and the sound type.
					Intent intent = new Intent(Radio252262.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

				} else {
					Toast.makeText(Radio252262.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio252262.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}    // end of if (playlist != null) ... else
		} else {    // External storage not mounted.
			Toast.makeText(Radio252262.this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}    // end of if (isExternalStorageMounted()) ... else
	}

	private String soundTypeName(int type) {
		int resId;
		switch (type) {
			case SOUND_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three SOUND_TYPE constants are valid; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder's reference and updates the UI at once, restarting
			// the blinker if the service is paused on this playlist.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// An empty service receives the shown playlist. When the service already holds the
				// same playlist, its instance is adopted and given to the adapter so both share
				// one object. A different playlist is left in place.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(existingPlaylist)) {
					playlist = existingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(existingPlaylist);
					}
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// paused on a different playlist; paused on this playlist keeps the user's
					// pause.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playItem(autoPlayTrack);
					}
					// Both auto-play requests are cleared so updateList does not start playback a
					// second time.
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				} else if (autoPlayFirst) {
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playItem(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the cache service to the shared cache file, merges this activity's own
			// cache file into it, then starts a new sync task for the current playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeFile("Radio252262_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio252262.this;
			cacheSyncTask.execute();
		}    // end of onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}    // end of onServiceDisconnected
	};    // end of cacheServiceConnection

	/**
	 * Reads the activity's fields from a background thread and reconciles each playlist item's
	 * cache entry with the files on disk and the service's playback; the result is a Boolean
	 * telling onPostExecute whether to repaint.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio252262 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist syncPlaylist = activity.playlist;
			if (syncPlaylist != null && activity.audioCacheService != null) {
				// Locked entries are unlocked when caching is off or the file is gone; downloaded
				// entries are locked when the file exists and caching is on, and reset to NONE
				// otherwise.
				boolean allowSave = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isCurrentPlaylist = syncPlaylist.isSameAs(audioService.getPlaylist());
					// Items only count as playing when the service holds this playlist; otherwise
					// they are compared against AudioItem.empty().
					AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = syncPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean playingItem = item.isSameAs(current);
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean fileExists = allowSave && isFileFound(activity.audioCacheService, cacheItem);
								if (!fileExists) {
									activity.audioCacheService.setItemLocked(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean lockItem = allowSave && isFileFound(activity.audioCacheService, cacheItem);
								if (lockItem) {
									activity.audioCacheService.setItemLocked(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued entries for downloadable non-stream
							// items are downloaded now.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the service's current
								// item is marked STOPPED.
								if (!isCurrentPlaylist || !playingItem) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}    // end of if (cacheService.isCached())
						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// service; in any other state its entry is left as it is.
						if (isCurrentPlaylist && playingItem) {
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}    // end of if (audioService.isPlaying()) else if (audioService.isPaused())
							activity.audioCacheService.setItemStatus(uri, state);
							changed = true;
						}    // end of if (isCurrentPlaylist && playingItem)
					}    // end of for (int i = 0; i < count; i++)
				} else {    // check cache when audioService is null
					// Without a bound audio service only the lock and file checks run; other
					// states are left untouched.
					int count = syncPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean fileExists = allowSave && isFileFound(activity.audioCacheService, cacheItem);
								if (!fileExists) {
									activity.audioCacheService.setItemLocked(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean lockItem = allowSave && isFileFound(activity.audioCacheService, cacheItem);
								if (lockItem) {
									activity.audioCacheService.setItemLocked(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}    // end of if (cacheService.isCached())
					}    // end of for (int i = 0; i < count; i++)
				}    // end of if (audioService != null) ... else ...
			}    // end of if (syncPlaylist != null && activity.audioCacheService != null)

			return changed;
		}    // end of doInBackground

		/**
		 * An entry with no file name counts as missing; otherwise the cache service's path for the
		 * name is checked on disk.
		 */
		private boolean isFileFound(AudioCacheService cacheService, CacheItem cacheItem) {
			boolean found = false;
			if (cacheService != null && cacheItem != null && cacheItem.fileName != null &&
				cacheItem.fileName.length() > 0) {
				String filePath = cacheService.getFilePath(cacheItem.fileName);
				found = new File(filePath).exists();
			}
			return found;
		}    // end of isFileFound

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = false;
			// The background result is always a Boolean; the rows are repainted only when
			// something changed and the task was not cancelled.
			if ((Boolean) result) {
				changed = true;
			}
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}    // end of onPostExecute

		@Override
		protected void onCancelled() {
		}    // end of onCancelled
	}    // end of CacheSyncTask

	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo track) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String metadata = "";
					// The identity check against ShoutcastInfo.empty() sends the cached-failure
					// path to the title-only branch.
					if (track != null && track != ShoutcastInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after a blank
						// line, e.g. "Station", blank line, "Song"; the metadata block lists
						// online status, current and unique listeners, peak, maximum and bitrate
						// on separate lines.
						trackInfoTitle = track.getSongTitle().length() > 0 ? item.title + crlf + crlf + track.getSongTitle() : item.title;
						metadata = getString(track.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							crlf +
							getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
							crlf +
							getString(R.string.metadata_peak_listeners, track.peakListeners) +
							crlf +
							getString(R.string.metadata_max_listeners, track.maxListeners) +
							crlf +
							getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}    // end of run
			};    // end of Runnable
			handler.post(runnable);
		}
	}    // end of showTrackInfo

	/**
	 * Set by a stream fetch's error callback and read by isNewUrl; it is also kept in the saved
	 * instance state.
	 */
	volatile String lastBadUrl;

	private boolean isNewUrl(String uri) {
		// A null URI never counts as new, so it always takes the no-fetch path.
		return uri != null && !uri.equals(lastBadUrl);
	}    // end of isNewUrl

	/**
	 * Applies the mode to the service, the shown playlist and the audio preferences, committing
	 * synchronously; the toast appears only for a non-empty message, so menu callers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences.Editor editor;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the shown playlist and the service's playlist separately, since the service may hold
	 * a different object, then stores the order under KEY_PLAYLIST_MODE, where getPlaybackOrder
	 * reads it.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = order;
		}
		SharedPreferences.Editor editor;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
		// Empty or null text shows nothing; the Toast is created once and then only gets new text.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateControls(boolean playing) {
		// Pause replaces play only when playing is true and the service plays this playlist; in
		// every other case play is shown.
		boolean currentPlaylist = false;
		if (playing) {
			if (isPlayingCurrentPlaylist()) {
				currentPlaylist = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
	 * position, then consumes any auto-play request with the same stopped, or
	 * paused-on-another-playlist, rule as onServiceConnected.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252262));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playItem(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					// Without a first-track request there is nothing more to do, and autoPlayFirst
					// stays false.
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playItem(0);
				}
			}
			autoPlayFirst = false;
		}
	}    // end of updateList

	private void playItem(int index) {
		// The index is set on the shown playlist first; the adapter's item for it then serves as
		// the check that the index holds a track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes refreshPlaybackUi write the service's now-playing text
			// again.
			trackTitleView = null;
			// If the service is not bound yet, the play intent doubles as the bind intent;
			// otherwise the controls are refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// With a title, the text is the title plus album, artist and year in brackets for those
		// present; for example "Song", album "A" and year "1999" give "Song (A, 1999)". Remote
		// items append their URI, items without a title use the URI alone, and the result is
		// wrapped in listening_to.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void setStatusText(String text) {
		// The text is recorded before the view lookup so it is saved even when the view is not
		// available yet.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily because the first call can come from a receiver or
		// connection callback.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Preference keys in the audio preferences file for shuffle order and repeat mode.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Asks the playlist manager to write the shown playlist to Radio252262_playlist.json; the
	 * playlist goes through the manager's static slot, set before startService so it is in place
	 * when the intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.SAVE", null, this,
			Radio252262_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252262_playlist.json");
		Radio252262_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}    // end of savePlaylist

	private void saveListScroll() {
		if (layoutManager != null) {
			int scrollIndex = 0;
			// -1, when no row is fully visible, is saved as 0.
			scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == -1) {
				scrollIndex = 0;
			}
			SharedPreferences.Editor editor = null;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					final String EXTRA_INDEX = "listIndex";
					editor.putInt(EXTRA_INDEX, scrollIndex);
					if (playlist != null) {
						final String EXTRA_STATE = "playerState";
						final String EXTRA_TRACK_INDEX = "currentTrack";
						editor.putString(EXTRA_STATE, playlist.state.name());
						editor.putInt(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}    // end of if (layoutManager != null)
	}    // end of saveListScroll

	private void restoreListScroll() {
		// Scrolls back to the saved first row, or row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final String EXTRA_INDEX = "listIndex";
			int scrollIndex = prefs.getInt(EXTRA_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}    // end of restoreListScroll

	/**
	 * Places an empty playlist carrying the folder, id, shuffle order and repeat off in the
	 * manager's slot, then asks it to expand the resource arrays and save the result;
	 * PLAYLIST_EXPANDED or ERROR later stops the refresh animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev516441.app912874.Radio252262.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio252262_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio252262/radio_playlist_14";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio252262_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio252262_track_files);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio252262_track_titles);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio252262_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio252262_track_types);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252262_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}    // end of expandPlaylist

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the shown playlist exist and the service's playlist
		// is the same as the shown one.
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(audioPlaylist)) {
				result = true;
			}
		}
		return result;
	}    // end of isPlayingCurrentPlaylist

	private void setCurrentPlaylistOnService(Playlist newPlaylist) {
		// When the service already holds a playlist that differs from the shown one and is not the
		// same as the new one, the service is left alone. Otherwise the new list's current index
		// is moved to the service's current item and the service's state is copied before the list
		// is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = existingPlaylist.getCurrentIndex();
					// The service's index is trusted only if the new list has the same item there;
					// otherwise the item is found by identity, then by URI. For example, if the
					// service plays item X at index 3 and the new list has X at 5, the current
					// index becomes 5.
					if (currentTrack == -1 ||
						!AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}    // end of setCurrentPlaylistOnService

	private void startRefreshAnimation() {
		// Without the menu item the animation is only marked pending for onCreateOptionsMenu.
		boolean deferred = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			deferred = false;
		}
		progressPending = deferred;
	}

	private void stopRefreshAnimation() {
		// Also clears any pending start so a later menu creation does not animate.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}    // end of stopRefreshAnimation

	private void refreshPlaybackUi() {
		// Only acts when the service plays this playlist. The status line is rewritten only when
		// the title view had been cleared, and the once-a-second progress loop starts when the
		// service is playing.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// Update the display
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}    // end of refreshPlaybackUi

	private Playlist.ShuffleMode getPlaybackOrder() {
		// The order saved in preferences wins, then the shown playlist's, then the service's, and
		// SEQUENTIAL last; valueOf throws if the stored name is not a ShuffleMode.
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedOrder = preferences != null ? preferences.getString(KEY_PLAYLIST_MODE, null) : null;
		if (savedOrder != null) {
			result = Playlist.ShuffleMode.valueOf(savedOrder);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private SharedPreferences getAudioPreferences() {
		// Named preferences file holding shuffle and repeat settings, separate from
		// getPreferences, which holds the scroll and track state.
		return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
	}    // end of getAudioPreferences

	private static String getEventName() {
		// Returns the fixed event name radio_event.
		return "Radio".toLowerCase() + "_event";
	}    // end of getEventName
}
