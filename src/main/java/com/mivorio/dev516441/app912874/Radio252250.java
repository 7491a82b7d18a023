/*
 * Shows a radio track list with a control bar. Playback runs through a bound AudioService and
 * caching through a bound AudioCacheService, and local broadcasts from the services and the
 * playlist manager update the screen. The playlist is built from resource arrays in onCreate or,
 * when expandable, loaded or expanded by Radio252250_PlaylistManager, which replies via
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each step, so the two calls must pair. Row context menus route sound setting, sharing,
 * track info and cache actions, and most paths null-check playlist and audioService because the
 * service may not be connected yet.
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
 * Implements the button click listener and both PlaylistAdapter callbacks. The adapter created in
 * refreshPlaylistView reports row taps to onItemClick and builds row context menus through
 * onCreateItemContextMenu.
 */
public class Radio252250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Passed to AppInfo.getAppName when share text has to fall back to the app name.
	 */
	int accentColor = -1; // -1 until it is read in onCreate

	// broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is registered in onStart only while its field is null, and set back to null in
	 * onStop after unregistering, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// services
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and null until then. While it is null, the context menu
	 * cache actions send intents to AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set in the cache connection callback and cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;

	// playlist
	private Playlist playlist;

	// ui elements
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Held only when refreshNeeded made onCreateOptionsMenu keep the refresh item.
	 * startRefreshAnimation and stopRefreshAnimation expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	private ActiveLoader cacheBinding;
	/**
	 * Looked up lazily in the Stopped branch of the state broadcast and cleared in onStop. The
	 * progress updater and the position broadcast only touch it when it is non-null.
	 */
	private SeekBar seekBar;

	/**
	 * These view references are filled with findViewById where first needed. setTimeText,
	 * setTrackTitle and updatePlayPauseButtons retry the lookup while the field is null.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
	 * write-settings screen and the storage permission request. -1 means nothing is pending. Every
	 * decline, cancel or completion resets both fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created each time the cache service connects and cancelled in onStop. Only one reference is
	 * held, so a new connection replaces the previous one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
	 * no_track string when the player stops.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so repeated mode toggles change the text of a single toast.
	 */
	private Toast toast = null;
	private int toolbarColor;

	/**
	 * applyToolbarTheme replaces both colors. textColor tints the play, pause and stop icons and
	 * colors the title and time texts.
	 */
	private int textColor = 0xdfffffff; // Defaults, just in case
	private int tintColor = 0xdfffffff; // colors are not available
	/**
	 * serviceBindRequested is set before bindService so that onStart and playTrackAt do not bind
	 * again before the connection arrives. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Ringtone setup flags
	private boolean ringtoneEnabled = true;
	/**
	 * None of the option flags, including ringtoneEnabled, change in this class.
	 * onCreateItemContextMenu adds entries only for enabled options, and onContextItemSelected
	 * checks the flags again.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	// Sharing option default
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share item as an always-shown action
	 * or removes it.
	 */
	private boolean shareItemVisible = true;
	/**
	 * autoPlayOnStart is true on a fresh start that does not come from a notification.
	 * autoPlayTrack comes from the AutoPlayTrack intent extra, also only on a fresh start.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service consumes and resets these values, so autoplay happens at most once.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;	// -1 if none

	private int displayRotation = -1;

	/**
	 * Set true when the activity hands over a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean configRetained;

	/**
	 * Contents of the track info dialog (id 2). The info callbacks or showTrackInfo fill them,
	 * onSaveInstanceState saves them, and onCreate reads them back so the dialog can be refilled
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value tells
	 * onCreate that a lookup was running, and onPrepareDialog starts the lookup from it.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream info callbacks. isDifferentFromLastUrl compares against it, so a
	 * stream whose lookup failed opens its dialog with basic fields and no new lookup.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel listeners clear it, and
	 * onPrepareDialog fills the view only when it is set.
	 */
	boolean showingTrackInfo;

	// Playlist support
	private boolean playlistIsExpandable;

	/**
	 * Created during activity construction on the main thread, so runnables posted to it from the
	 * info callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * startProgressOnReady records a refresh animation requested before the menu existed, and
	 * onCreateOptionsMenu starts it once the refresh item is found. refreshNeeded decides whether
	 * the refresh item is kept at all. Both are saved across recreation.
	 */
	private boolean startProgressOnReady;
	private boolean refreshNeeded;

	/**
	 * Builds share text of the form title (artist, album, year) from whichever parts are
	 * non-empty. The URI is appended for remote items, and the URI alone is used when the title is
	 * empty. Example: title Song, no artist, album A, year 1999 gives Song (A, 1999). A null item,
	 * or an empty title and URI, formats listening_to with an empty argument.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A remote item gets its URI appended after a space, so the shared text carries
				// the stream address.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				// With no title the raw URI is used instead; a null or empty URI leaves the
				// argument empty.
				String fileTitle = item.uri;
				if (fileTitle != null && fileTitle.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable delegates to it with a fixed key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();


	/**
	 * On connect, updates the controls, either adopts the service's equivalent playlist or
	 * installs the local one when the service has none, and then runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// updatePlaybackState runs before the playlist handover below, so it reflects the
			// service only if the service already holds this screen's playlist.
			serviceBound = true;
			updatePlaybackState();
			if (audioService != null) {
				// A paused service on this playlist starts the blinking time label, matching the
				// Paused broadcast handling.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				// Get current playlist; if it is the same as the local playlist,
				// take over the service's copy, otherwise set the local
				// playlist on the service
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service without tracks takes the local playlist, with playerType 3 and
				// autoStart false as in playTrackAt.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay only starts when the service is stopped, or is paused on a different
				// playlist, so it does not interrupt audio that is playing. Example: a service
				// paused on this same playlist gives canAutoPlay false, and the pending autoplay
				// is dropped.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit track from the intent takes precedence over plain autoplay, which
				// starts at index 0. Either request is consumed even when it cannot run.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects audio_cache.dat as the service's current file, loads and merges
	 * Radio252250_cache.dat into it, and starts a CacheSyncTask that reconciles cache entries with
	 * the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the cache service, cast the IBinder and get the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeFile("Radio252250_cache.dat");
			// The task is created after audioCacheService is assigned, because doInBackground
			// reads the service from the activity.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio252250.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is not found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Each run handed to Blinker flips the time label between visible and invisible. Callers stop
	 * it and force the label visible when playback starts, prepares or stops.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		};
	});

	/**
	 * Next visibility the blink runnable applies; it toggles after each run.
	 */
	private boolean timeVisible = false;

	// Updates the position display once a second while playing
	private Runnable progressUpdater = new Runnable() {

		// Re-posts itself after 1000 ms only while the service reports playing, so the loop ends
		// by itself on pause or stop. A position of -1 is shown as 0:00. Without a seek bar, the
		// next run is posted through timeCurrentView.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio252250.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio252250.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Shows pause and hides play only when show is true and the service is on this screen's
	 * playlist; otherwise play is shown. The two buttons are never visible together.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean playing = show && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service is connected and holds a playlist that isSameAs treats as this
	 * screen's, in any play state. Broadcast handling and prev or next use it to ignore a service
	 * busy with another list.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is reloaded only when
	 * trackTitleView is null, which playTrackAt and onStop arrange by clearing it.
	 */
	private void updatePlaybackState() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// The once-a-second updater starts only while playing and once the time view
				// exists.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Marks the index as current, hands the playlist to the service and sends the play action with
	 * the index as TRACK_INDEX. This needs the adapter to return an item for the index and a
	 * connected service; otherwise only the current index changes. If the service is not bound
	 * yet, it is bound with the same intent.
	 */
	private void playTrackAt(int where) {
		if (playlist != null) {
			playlist.setCurrentIndex(where);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(where) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", where);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackState reload the
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending sound request and asks for confirmation. After the user confirms, it
	 * opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from the stored fields. No, back or cancel clears them.
	 */
	private void requestWriteSettingsPermission(final int soundType, int item) {
		pendingRequestType = soundType;
		pendingTrackIndex = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
		});
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony present. The result hides the ringtone entry and refuses
	 * ringtones on devices without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * setSound checks this first, because setting a sound needs external storage mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Negative positions are ignored; other positions start playback like menu groups 14 and 15.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids encode the action and the item id carries the row index, which
	 * onContextItemSelected reads back. Example: the notification entry for row 4 is group 2 with
	 * item id 4. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Null or empty messages are skipped, which lets the options menu pass null to change a mode
	 * silently.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony for ringtones. Each failure shows a long toast, naming the sound type where the
	 * message has a slot. A passing item is sent to SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager type constants to display names and throws IllegalArgumentException for
	 * any other value. The alarm constant TYPE_ALARM is 4, not the menu code 3, so callers must
	 * pass converted types.
	 */
	private String getSoundTypeName(int soundType) {

		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}

	/**
	 * Request 50 returns from the write-settings screen. The grant is read again with
	 * canWriteSettings because resultCode is not used, and a pending request continues into the
	 * storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Play hands the playlist to the service and resumes at the playlist's current index, or 0
	 * without a playlist; it needs a bound service. Prev and next go through the service only when
	 * it is on this playlist. Otherwise they move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio252250.this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through the
				// fallbacks of getPlaylistMode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
				// cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * Second permission step. With storage write already granted, it maps type 1, 2 or 3 to the
	 * RingtoneManager constant, calls setSound and clears the pending fields. Otherwise it
	 * requests WRITE_EXTERNAL_STORAGE with the type as request code, first showing a rationale
	 * dialog when the system asks for one, and onRequestPermissionsResult continues from there.
	 */
	private void setSoundWithPermission(int type, int item) {
		pendingRequestType = type;
		pendingTrackIndex = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested
				// if the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType still holds the type here, so the request
									// code matches the cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio252250.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Types outside 1 to 3 set nothing but still clear the pending fields.
			if (type == 1) {
				setSound(item, RingtoneManager.TYPE_RINGTONE);
			} else if (type == 2) {
				setSound(item, RingtoneManager.TYPE_NOTIFICATION);
			} else if (type == 3) {
				setSound(item, RingtoneManager.TYPE_ALARM);
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index. Every listed group
	 * returns true, even when a flag or null check skipped its action. Item id -1 and unlisted
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuId = item.getGroupId();
		switch (menuId) {
		case 1:
			// A sound request takes two steps: the write-settings screen first when
			// canWriteSettings is false, then the storage permission inside
			// setSoundWithPermission.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// Share text comes from describeNowPlaying, and a zero-length result falls back to
				// the app name. A missing playlist or item shows an error toast instead of
				// sharing.
				Intent intent = null;
				int msg = -1;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = describeNowPlaying(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this,
									accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						msg = R.string.error_could_not_get_selected_item;
					}
				} else {
					msg = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else if (msg != -1) {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// showDialog(3) leads to onPrepareDialog, which starts the lookup for
					// pendingTrackInfoItem.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Both groups start playback of the row, like a tap.
		case 14:
		case 15:
			playTrackAt(itemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// Downloads the track and plays it when done. A PendingIntent wraps a PLAY intent for
		// AudioService carrying the index, player type, playlist id, manager prefix, optional
		// title and a second PendingIntent that reloads the saved playlist file. A bound cache
		// service gets it directly; otherwise a DOWNLOAD intent with AUTOPLAY set is sent. Live
		// streams and non-downloadable items are skipped.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					String itemName = audioItem.title;
					Playlist mediaList = playlist;
					Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					if (mediaList != null) {
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", mediaList.id);
					}
					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
							Radio252250_PlaylistManager.getActionPrefix());

					if (itemName != null && !itemName.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", itemName);
					}
					Intent loadIntent = Radio252250_PlaylistManager.createLoadIntent(this, "Radio252250_playlist.json");
					PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(),
						loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
					PendingIntent intent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (intent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, intent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT",
									intent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without autoplay, through the bound cache service or, when it is unbound,
		// through a DOWNLOAD intent with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intentSetup = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intentSetup.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
						intentSetup.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY",
									false);
						startService(intentSetup);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Removes the cached file, through the bound service or through a DELETE intent when
		// unbound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent intentSetup = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intentSetup.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
						startService(intentSetup);

					} else {
						audioCacheService.removeFile(audioItem.uri);
					}
				}
			}
			break;
		// Pause (16) and stop (17) act only when the service is on this playlist and the row is
		// its current track.
		case 16:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;	// pause action
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;	// stop action
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Resets the row's stored progress to 0, stopping playback first when the row is the track
		// now loaded in the service. The list is redrawn when playback was stopped or progress was
		// reset.
		case 18: {
			boolean deleteIntentCreated = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;	// stop action
					audioService.setAutoStart(false);
					audioService.stopPlayback(); // Reset the currentTrack state
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					deleteIntentCreated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					deleteIntentCreated = true;
				}
				if (deleteIntentCreated) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Views and the list are set up before any playlist is built, and saved state is read before
	 * deciding how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252250_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from radio_controls
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE); // Hide if not inflated
            }
        }

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		// The accent is read once and stays fixed for this instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean restoredShowingTrackInfo = false;
		boolean restoredGettingInfo = false;

		// These keys mirror onSaveInstanceState. A restored statusText is put back into the title
		// view at once.
		if (savedInstanceState != null) {
			restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredGettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent myIntent = getIntent();
		if (myIntent != null) {
			// Autoplay from the intent applies only on a fresh start; after recreation the extra
			// is ignored so playback is not started again.
			autoPlayTrack = (savedInstanceState == null) ? myIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = myIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is still loading, the activity waits for its broadcast instead of
		// starting another load.
		boolean isLoading = Radio252250_PlaylistManager.isLoading(this);
		if (!isLoading) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio252250_track_types, R.array.Radio252250_track_files);
			if (playlistIsExpandable) {

				// The load accepts a saved file up to 86,400,000 ms (24 hours) old; a restored
				// info dialog or lookup sets the age to 0.
				long cacheAge = 86400000L;
				if (restoredShowingTrackInfo || restoredGettingInfo) {
					cacheAge = 0L; // don't expand on rotation
				}
				// Keeps the refresh item in the options menu for expandable playlists.
				refreshNeeded = true;
				// Try to load the saved playlist file
				Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.action.LOAD", null, this,
					Radio252250_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252250_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// automatic source, the current shuffle mode, repeat OFF and the class name as id,
				// then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio252250/radio_playlist_2";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio252250_track_files,
					R.array.Radio252250_track_titles, R.array.Radio252250_track_descriptions, R.array.Radio252250_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.id = this.getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// In this branch, a recreated activity keeps the restored playlistIsExpandable and
			// refreshNeeded; only a fresh start computes them again.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio252250_track_types, R.array.Radio252250_track_files);
				refreshNeeded = playlistIsExpandable;
			}
			// An expansion already running restarts the refresh spinner. The menu does not exist
			// yet, so this only sets startProgressOnReady.
			if (Radio252250_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Content ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no toolbar swatch yet, so the text color is taken from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * A color of -1 leaves the control bar background unchanged. The highlight color, possibly -1,
	 * goes on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int highlightColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(highlightColor);
	}

	/**
	 * With highlightColor -1, the text color is read from the toolbar theme if one is set;
	 * otherwise the highlight is used directly. tintColor is derived from the theme's secondary
	 * text color, starting from textColor. textColor is applied as an SRC_IN filter to play, pause
	 * and stop, and as the color of the title and time texts.
	 */
	private void applyToolbarTheme(int highlightColor) {
		if (highlightColor == -1) {
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
			}
		} else {
			textColor = highlightColor;
		}
		tintColor = textColor;
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Radio252250_activity_title;
        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
     }

    /**
     * Lower-cases the activity type, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

	/**
	 * Runs in the background and reconciles the cache entry of every playlist track with files on
	 * disk and with the player. Entries whose file is missing, or whose caching is off, are
	 * unlocked or reset to NONE. Valid downloaded entries are locked, and queued ones download
	 * when auto-download is on. Stale playing marks become STOPPED. It returns whether anything
	 * changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Set before execute; the task reads the playlist and both services from it.
		 */
		Radio252250 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			Playlist syncPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService playerService = activity.audioService;
			if (syncPlaylist != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();
				// When the service plays another playlist, playingCurrent is false, so the
				// live-state block further down is skipped for every track and every playing mark
				// is downgraded.
				if (playerService != null) {
					boolean playingCurrent = syncPlaylist.isSameAs(playerService.getPlaylist());
					AudioItem currentItem = playingCurrent ? playerService.getCurrentItem() : AudioItem.empty();
					int trackCount = syncPlaylist.size();
					changed = false;
					for (int i = 0; i < trackCount; ++i) {
						// The cancellation from onStop is checked before each track, so the loop
						// stops between items.
						if (isCancelled()) break;
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								CacheItem.CacheState cacheState;
								// A locked entry is unlocked when caching is disabled, it has no
								// file name, or its file no longer exists.
								if (cacheItem.locked) {
									boolean cacheIsValid = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheIsValid) {
										cacheService.setItemLocked(url, false);
										changed = true;
									}
								} else {
									cacheState = cacheItem.state;
									// A DOWNLOADED entry is locked if its file exists and reset to
									// NONE otherwise; both outcomes count as a change.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheIsValid = cacheEnabled && cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(cacheService.getFilePath(cacheItem.fileName)).exists();
										if (!cacheIsValid) {
											cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										} else {
											cacheService.setItemLocked(url, true);
										}
										changed = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable items that are not live streams.
								if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingCurrent || !isCurrent)) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one on this playlist is downgraded to
									// STOPPED.
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's live state is written even when it is not
							// cached. A stopped player leaves it untouched, because state stays
							// null.
							if (playingCurrent && isCurrent) {
								AudioCacheService service = null;
								CacheItem.CacheState state = null;
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										service = cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (playerService.isPaused()) {
									service = cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									service.setItemStatus(url, state);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only file validity is reconciled. Valid locked entries and
					// entries in other states skip ahead with continue, so they do not set
					// changed.
					int trackCount = syncPlaylist.size();
					changed = false;
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) break;
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.locked) {
									boolean cacheIsValid = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheIsValid) {
										cacheService.setItemLocked(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheIsValid = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheIsValid) {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									} else {
										cacheService.setItemLocked(url, true);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		/**
		 * Redraws the list once on the main thread when a change was reported and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
	 * intent is sent, so the manager finds it when the intent arrives.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.action.SAVE", null, this,
			Radio252250_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252250_playlist.json");
		Radio252250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog to
	 * fill. Dialog 3 is an indeterminate progress dialog; cancelling it stops the running info
	 * task, and removeDialog makes the next showDialog create it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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

	/**
	 * Runs on every showDialog call, so dialog 2 is refilled from the trackInfo fields each time
	 * and dialog 3 starts a lookup each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// An empty title falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					text.setText(trackTitle);
				}
				// Each optional section (artist, album, year, stream info, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View hLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (hLine != null) hLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (hLine != null) hLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				hLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (hLine != null) hLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (hLine != null) hLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				hLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (hLine != null) hLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (hLine != null) hLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				hLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (hLine != null) hLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (hLine != null) hLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				hLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (hLine != null) hLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Posting applies the saved scroll offset after the new description text
						// has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (hLine != null) hLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			// Handle case where activity was restarted while getting info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams query stream metadata unless this URL failed last time; in that
				// case the dialog opens with the basic fields only.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastUrl(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback() {
							@Override
							public void onStreamInfo(ShoutcastInfo streamInfo) {
								// A null or empty result marks the URL as failed, yet the dialog
								// still opens with what is known.
								if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
									lastFailedUrl = item.uri;
								}
								showTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String url) {
								// A failed lookup records the URL and closes the progress dialog with a toast.
								lastFailedUrl = url;
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								handler.post(new Radio252250$18(Radio252250.this));
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					break;
				}
				pendingTrackInfoItem = item;
				// Shared by the asset and remote lookups; it closes the progress dialog, copies
				// the tags and description, and opens dialog 2.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// The file's tags fill artist, album and year; unreadable tags leave them blank.
						removeDialog(3);
						trackInfoTask = null;
						trackInfoTitle = item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						pendingTrackInfoItem = null;
						showDialog(2);
					}
				};
				// Asset tracks open from the playlist folder, or the default folder when there is
				// no playlist. Example: folder Radio252250/radio_playlist_2 and uri x.mp3 give
				// Radio252250/radio_playlist_2/x.mp3. An IOException falls back to the basic info
				// dialog.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String itemHref = item.uri;
						String assetPath = (playlist != null) ? playlist.folder : "Radio252250/radio_playlist_2";
						if (assetPath != null && !"".equals(assetPath)) {
							itemHref = assetPath + "/" + itemHref;
						}
						AssetFileDescriptor assetFile = getAssets().openFd(itemHref);
						assetInfoTask.execute(assetFile);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
				} else {
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(item.uri);
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

    /**
     * Clears the pending lookup at once, then on the main thread closes the progress dialog and
     * fills dialog 2. Stream metadata, when present, puts the song under the station title and
     * adds online status, listener counts, peak, maximum and bitrate. Artist, album and year are
     * always blank here.
     */
    private void showTrackInfo(final AudioItem item, ShoutcastInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final ShoutcastInfo info = streamInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        // Example: station title Jazz and song Blue give Jazz, two line breaks,
                        // then Blue.
                        if (streamTitle.length() > 0) {
                        	streamTitle = item.title + lineBreak + lineBreak + streamTitle;
						} else {
                        	streamTitle = item.title;
						}
                        trackInfoTitle = streamTitle;
                        String listenerInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
						listenerInfo += lineBreak + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = listenerInfo;
                    } else {
                        trackInfoTitle = item.title;
						String description = "";
						trackInfoShoutcast = description;
					}
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastUrl(item.uri);
                }
            });
		}
    }

	/**
	 * Returns false for a null URL, so an item without one never starts a stream lookup.
	 */
	private boolean isDifferentFromLastUrl(String url) {
    	return url != null && !url.equals(lastFailedUrl);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only when refreshNeeded, and a spinner requested before the menu
	 * existed is started here. The superclass variant receives the inflater and false as extra
	 * arguments.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareItemVisible) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId;
					iconId = R.drawable.ic_share_black_24dp;
					shareActionItem.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat items act only with a playlist. The goto item always reports that there is no current
	 * track. Refresh saves the list position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		// Prefers the service's now-playing text unless it equals no_track, and adds the URI of a
		// remote item. Without a service track it describes the playlist's current item. An empty
		// result falls back to the app name.
		case R.id.share: {
			String sharedText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem sharedItem = audioService.getCurrentItem();
				if (sharedItem != null && sharedItem.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += sharedItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				sharedText = describeNowPlaying(currentItem);
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppInfo.getAppName(this,
 						accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE as enum names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, since they can be
	 * separate objects, then saves it with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, and saves its enum name
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Falls back from the local playlist to the service, then to the saved preference, and finally
	 * to SEQUENTIAL when nothing was saved. valueOf throws if the saved value is not a ShuffleMode
	 * name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
				shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row index saved by saveListState in the activity's own preferences, or to 0
	 * when none is saved.
	 */
	private void restoreListScroll() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);

			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
	 * playlist's state name and current index.
	 */
	private void saveListState() {
		if (listLayoutManager != null) {
			int listIndex = 0;
			listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor edit = state.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then restores the scroll. If
	 * the service is connected, it runs pending autoplay with the same rules as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) return;    // No list view

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio252250));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	// Adjusts the new playlist to the state of the service's playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service on an unrelated playlist is left alone. When the service's list is not
		// isEqualTo the playlist field but isSameAs the new list, the new list's current index
		// moves to the service's track, found by stored index, then by item, then by URI. Example:
		// the service is on index 3 but the new list has that URI at 5, giving index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.isSameAs(newPlaylist)) {
						return;
					}
					// Adjust selected track to match the service's current track
					int currentTrack = currentList.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(
							newPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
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
				// The new list takes over the service's playback state before it is installed.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Publishes a playlist built from the folder and this screen's settings to the manager. It
	 * then asks the manager to expand the resource arrays and save the result to the playlist
	 * file. PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio252250_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio252250/radio_playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio252250_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252250_track_files);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252250_track_titles);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252250_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252250_track_types);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252250_playlist.json");
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * startProgressOnReady so onCreateOptionsMenu does it later.
	 */
	private void startRefreshAnimation() {
		startProgressOnReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * The list position is saved on every pause, not only on exit.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		configRetained = false;
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission. A grant continues with
	 * setSound on the stored track, and a denial or empty result does nothing. The pending fields
	 * are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * AdManager.refresh runs on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog view only while it is showing; otherwise no offset
	 * is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Action bar state, so we can update it the next time we start
		bundle.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and player type 3 unless it is already bound or
	 * requested, binds the cache service, registers three local receivers, and then updates the
	 * controls from the service.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding is made on every start and released in every onStop, so the two must
		// stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		updatePlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. It also drops cached views and leaves
	 * the time label visible with blinking stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistIsExpandable && !Radio252250_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);	// Remove our binding
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels any info lookup still running and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered for the ringtone-set and error broadcasts between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no feedback shown
			} else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
				// no feedback shown
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is on another playlist. STATE_CHANGED updates the
	 * controls and redraws the list, and POSITION_CHANGED moves the seek bar and time.
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
				/* int playerType = */intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						if (timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared on stop unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused starts the blinking time label; Preparing, Playing and Stopped stop it
				// and force the label visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null) {
						if (timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updatePlaybackState();
					updatePlayPauseButtons(true);
					if (blinkHelper != null) {
						if (timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int trackPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setTimeText(TimeFormatter.format(trackPosition));
				} else {
					int trackPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(trackPosition));
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text while the service is stopped blanks
				// the title, unless the title already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, apply repeat OFF and the current
	 * shuffle mode, sync it with the service and show it. LOADED also saves the list. NOT_LOADED
	 * falls back to expanding from resources. EXPANDED and ERROR_EXPANDING stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					// True when the service has no playlist or holds the old local one. In that
					// case the service is given the new list below. This is true only
					// when audioService is non-null.
					updateService = current == null || current.isSameAs(playlist);
				}
				// getPlaylistMode runs before playlist is replaced, so the shuffle mode carries
				// over from the old list.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio252250_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistToFile();
					// updateService was decided before syncServicePlaylist ran, so it reflects the
					// service's list from before this broadcast.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;	// just store the new state
					}

					updatePlaybackState();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					updateService = current == null || current.isSameAs(playlist);
				}

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio252250_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;	// just store the new state
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app912874.Radio252250.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMsg = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if (statusMsg != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Inflated view of dialog 2, created in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState reach its child views through it.
	 */
	private View trackInfoView;
}
