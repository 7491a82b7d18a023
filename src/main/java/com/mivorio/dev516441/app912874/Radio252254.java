/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService, while a bound AudioCacheService keeps per-item cache state. onCreate
 * either builds the playlist directly from resource arrays or asks Radio252254_PlaylistManager to
 * load or expand it, and that service answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop saves
 * the playlist, unbinds and unregisters, so the two calls must stay paired. Playback commands go
 * to the service as startService intents, and its state broadcasts drive the title, time text,
 * seek bar and play/pause buttons. Context menu actions set ringtones through a write-settings
 * then storage-permission chain, share text, manage cache downloads, or fetch track info in
 * background tasks shown through managed dialogs 2 and 3.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so the adapter reports positions straight back
 * into playTrack and onCreateItemContextMenu.
 */
public class Radio252254 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
        {

private static boolean defaultEnabled = true;
/**
 * Shared by all instances; isParentReachable asks it whether the parent activity can be reached,
 * passing the key "material".
 */
private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
/**
 * Holds the status bar color from the last toolbar swatch, painted onto the music_controls layout
 * so the controls match the toolbar.
 */
private int toolbarColor;

/**
 * Last text given to setTrackTitle. It survives rotation through the instance state bundle and is
 * compared with the no_track string to decide whether a stop should blank the title.
 */
private String statusText;

private LocalBroadcastManager localBroadcastManager;

/**
 * Set and cleared by cacheConnection; cacheService itself is what the code null-checks before
 * calling.
 */
private boolean cacheBound;
/**
 * Filled from the binder in onServiceConnected and cleared in onDestroy. Almost every method
 * checks it for null, because commands before binding completes have no service to go to.
 */
private AudioService audioService;
private AudioCacheService cacheService;
private PlaylistManagerReceiver playlistReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private AudioServiceReceiver audioServiceReceiver;
/**
 * Started each time the cache service connects and cancelled in onStop, so a sync never outlives
 * the binding it reads from.
 */
private CacheSyncTask cacheTask;

/**
 * -1 means the accent color has not been looked up yet; onCreate fetches it once and the share
 * fallbacks pass it to AppInfo.getAppName.
 */
int appAccentColor = -1;

// Track info dialog items
private View trackInfoView;
/**
 * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied in
 * onPrepareDialog so a rotated dialog reopens at the same place.
 */
int trackInfoScrollY;
/**
 * Texts shown by dialog 2; an empty or null value hides that section with its heading and
 * separator.
 */
String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The item whose info dialog 3 is fetching. It is saved in the bundle, and when restored it makes
 * onCreate load the playlist with a max age of 0 instead of one day.
 */
AudioItem pendingTrackItem;
/**
 * The running info task, kept so cancelling the progress dialog or destroying the activity can
 * cancel it; the result callbacks reset it to null.
 */
TrackInfoTask trackInfoTask;
/**
 * URI of the last live stream whose info lookup failed, written in StreamInfoCallback.onError.
 * isNewBadHtml compares against it so the same failing stream is not queried again.
 */
volatile String lastBadHtml;

/**
 * True when Playlist.isExpandable says the track resources need expanding by the playlist manager.
 * It decides whether onStop saves the playlist and whether onRestart refreshes ads.
 */
private boolean playlistExpandable;
/**
 * True only on a fresh launch that did not come from a notification; it is cleared once an
 * auto-play has been attempted so a reconnect does not restart playback.
 */
private boolean autoPlay;
/**
 * Set when a configuration change retains state and cleared again in onPause.
 */
private boolean configRetained;

protected LinearLayoutManager layoutManager;

/**
 * The refresh item of the current options menu, or null when the menu has none; the refresh
 * animation expands or collapses its action view.
 */
private MenuItem refreshMenuItem;
/**
 * startProgressWhenReady remembers a refresh animation asked for before the menu existed;
 * needRefresh decides whether the refresh item stays in the menu. Both survive rotation in the
 * bundle.
 */
private boolean startProgressWhenReady, needRefresh;
/**
 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers reset it.
 */
boolean showingTrackInfo;

// Intent parameters
private int autoPlayIndex = -1;    // Zero-based track number to auto-play
/**
 * The activity's own playlist. onServiceConnected may swap it for the service's instance when both
 * describe the same list, so the two then share one current index.
 */
private Playlist playlist;

/**
 * Only ever cleared here, when the cache service disconnects.
 */
private ActiveLoader cacheRequest;

// Request code for the write settings screen started with startActivityForResult
private static final int RESULT_WRITE_SETTINGS = 50;

/**
 * Ringtone type (1 ringtone, 2 notification, 3 alarm) carried across the write-settings screen and
 * the permission dialog; -1 means nothing is pending.
 */
private int pendingRequestCode = -1;
/**
 * Playlist index paired with pendingRequestCode; both are reset together whenever the chain ends
 * or is refused.
 */
private int pendingItemIndex = -1;

/**
 * Read from PodcastPreferences in each onStart.
 */
private PlayerType playerMode = PlayerType.STREAM;

// Player control views
private TextView trackTitleView;
/**
 * The seek bar is only looked up when a Stopped broadcast arrives; until then the progress code
 * takes the branch that updates only the time text.
 */
private SeekBar seekBar;
private TextView timeCurrentView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;

/**
 * One Toast is reused so rapid shuffle or repeat toggles replace its text instead of queueing a
 * new toast each time.
 */
private Toast toast = null;
/**
 * Semi-transparent white until applyThemeColor replaces it with the toolbar theme's text colors.
 */
private int themeColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

/**
 * serviceBound is set by the connection callback; serviceStarting marks a bind already requested,
 * so onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
 */
private boolean serviceBound = false, serviceStarting = false;
/**
 * Gate the context menu entries and their handlers; the ringtone entry additionally needs
 * telephony.
 */
private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true;
private boolean shareEnabled = true, shareInMenu = true;
/**
 * Toggled on each blinker tick so the time text alternates between shown and hidden while playback
 * is paused.
 */
private boolean blinkVisible = false;

/**
 * Created with the activity on the main thread; task callbacks post dialog and toast work through
 * it so the UI is touched from that thread.
 */
private final Handler handler = new Handler();

/**
 * Display rotation at creation time.
 */
private int lastRotation = -1;

/**
 * Each tick flips the time text's visibility. It is started when the service reports Paused and
 * stopped, with the text forced visible, on play, prepare, stop and onStop.
 */
private Blinker blinker = new Blinker(new Runnable() {
	@Override
	public void run() {
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
});


// Defines callbacks for service binding, passed to bindService()
private ServiceConnection audioConnection = new ServiceConnection() {
	// Runs once the bind completes. It refreshes the now-playing display, starts blinking if our
	// playlist is paused, then reconciles the activity's playlist with the service's before any
	// auto-play.
	@Override
	public void onServiceConnected(ComponentName className,
		IBinder service) {
		// We've bound to the service, cast the IBinder and get the AudioService instance
		ServiceBinder binder = (ServiceBinder)service;
		// serviceRef.get() can yield null, which is why the code after this checks audioService
		// again.
		audioService = (AudioService) binder.serviceRef.get();

		serviceBound = true;
		updateNowPlaying();
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
		}
		if (playlist != null && audioService != null) {
			Playlist service_playlist = audioService.getPlaylist();
			// An idle service with no playlist, or an empty one, simply takes ours; auto-start is
			// switched off so handing over the list does not begin playback.
			if (service_playlist == null || service_playlist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			} else if (playlist.isSameAs(service_playlist)) {
				playlist = service_playlist;
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// An explicit track from the intent wins over plain auto-play. Playback starts only
			// when the service is stopped, or paused on another playlist. Both flags are cleared
			// so a later reconnect does not start playback again.
			if (autoPlayIndex >= 0 || autoPlay) {
				// Example: launched with AutoPlayTrack 4 while the service is paused on another
				// playlist, playTrack(4) runs; if it is paused on this playlist, nothing starts
				// and the user's pause is kept.
				boolean servicePlaylistIsMe = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsMe)) {
					playTrack(autoPlayIndex >= 0 ? autoPlayIndex : 0);
				}
				autoPlayIndex = -1;
				autoPlay = false;
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		serviceBound = false;
	}
};

protected RecyclerView recyclerView;

/**
 * On connect the cache service switches to the shared cache file and merges this activity's own
 * cache file into it before CacheSyncTask runs, so the sync sees the merged entries.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className,
		IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		cacheService = (AudioCacheService)binder.serviceRef.get();
		cacheBound = true;

		cacheService.changeCurrentFile("audio_cache.dat");
		cacheService.loadAndMergeFile("Radio252254_cache.dat");
		cacheTask = new CacheSyncTask();
		// The task reads the playlist and both services through this back reference, so it must be
		// set before execute.
		cacheTask.activity = Radio252254.this;
		cacheTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Clearing the flags here leaves the rest of the activity treating the cache as
		// unavailable until the next bind.
		cacheBound = false;
		cacheRequest = null;
	}
};

// Handles the statusbar seekbar and updating the track length/progress display
private Runnable progressUpdater = new Runnable() {
	// Shows the service position in the seek bar and time text, then reposts itself every 1000 ms
	// only while the service reports playing, so the loop ends on its own at pause or stop.
	@Override
	public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, so the time text shows 0:00 instead
				// of a formatted value.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				// Without a seek bar, the time view's own queue carries the next tick.
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	}
};

/**
 * Builds the event name by lowercasing the activity type, giving "radio_event".
 */
private static String getEventName() {
	String lc_event_type = "Radio".toLowerCase();
	return lc_event_type + "_event";
}

/**
 * Builds share text for one item. Non-empty album, artist and year are appended in brackets in
 * that order; remote items also get their URI. Example: title "Song", album "A", no artist, year
 * "1999", local item gives "Song (A, 1999)". An item with no title falls back to its URI.
 */
private String buildListeningText(AudioItem item) {
	String listening_text = "";
	if (item != null) {
		String title = item.title;
		if (title != null && title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// Only the non-empty parts are joined with commas, so no empty slot or stray comma
			// appears.
			if (hasAlbum || hasArtist || hasYear) {
				String extra_info_enclosed = title + " (";
				if (hasAlbum) {
					extra_info_enclosed += album;
					if (hasArtist) {
						extra_info_enclosed += ", " + artist;
					}
					if (hasYear) {
						extra_info_enclosed += ", " + year;
					}
				} else if (hasArtist) {
					extra_info_enclosed += artist;
					if (hasYear) {
						extra_info_enclosed += ", " + year;
					}
				} else if (hasYear) {
					extra_info_enclosed += year;
				}
				extra_info_enclosed += ")";
				title = extra_info_enclosed;
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
			listening_text = title;
		} else if (item.uri != null && item.uri.length() > 0) {
			listening_text = item.uri;
		}
	}
	// The result always goes through the listening_to format string, even when the item is null
	// and the inserted text is empty.
	return getString(R.string.listening_to, listening_text);
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Radio";
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio252254_activity_title);
}

@Override
public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isParentReachable() {
	return parentChecker.isReachable(Radio252254.this, "material");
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
protected boolean getHandleCustomWindowColor() {
	// The toolbar colors are applied in onToolbarSwatchReady() instead
	return false;
}

/**
 * statusBarColor -1 means no swatch color, leaving the controls' background unchanged; textColor
 * is handed to applyThemeColor, where -1 triggers a lookup from the toolbar theme.
 */
@Override
protected void onToolbarSwatchReady(int statusBarColor, int textColor) {
	if (statusBarColor != -1) {
		toolbarColor = statusBarColor;
		LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		if (controls != null)
			controls.setBackgroundColor(toolbarColor);
	}
	applyThemeColor(textColor);
}

/**
 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException, so
 * callers may pass only the three types handled here.
 */
private String getRingtoneTypeName(int ringtoneType) {
	final int typeId;
	switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}
	return getString(typeId);
}

/**
 * A negative position, such as the -1 a recycler reports for a row no longer bound, is ignored.
 */
@Override
public void onItemClick(int position) {
	if (position < 0) {
		return;
	}

	playTrack(position);

	getEventName();
	getActivityTitleForAnalytics();
}

/**
 * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
 * the item id carries the playlist position, which onContextItemSelected decodes. The ringtone
 * entry appears only on devices with a phone radio.
 */
@Override
public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// get the broadcast manager instance
	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	// Set the title of the toolbar
	setToolbarTitle(R.string.Radio252254_activity_title);

	// The controls stub is replaced by the radio controls layout; NO_ID lets the inflated root
	// keep its own id, and the stub is hidden if inflation yields nothing.
	ViewStub controlsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
	if (controlsPlaceholder != null) {
		controlsPlaceholder.setLayoutResource(R.layout.radio_controls);
		controlsPlaceholder.setInflatedId(View.NO_ID);
		View inflated = controlsPlaceholder.inflate();
		if (inflated == null) {
			controlsPlaceholder.setVisibility(View.GONE);
		}
	}
	// Buttons are found once and kept; the same lazy lookup in updatePlayPauseButtons refills them
	// if needed.
	if (playButton == null)
		playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null) {
		playButton.setOnClickListener(this);
	}
	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}
	if (stopButton == null)
		stopButton = (ImageButton)findViewById(R.id.stop);
	if (stopButton != null) {
		stopButton.setOnClickListener(this);
	}

	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
	recyclerView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (appAccentColor == -1)
		appAccentColor = AppInfo.getAccentColor(Radio252254.this);
	boolean autoRefreshPlaylist = false;
	// Restores the track info dialog state and the refresh flags. A restored pendingTrackItem
	// marks that info was being fetched, which later forces a fresh playlist load.
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
		if (item != null) {
			pendingTrackItem = item;
			autoRefreshPlaylist = true;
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
			setTrackTitle(statusText);
		}
		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	boolean fromNotification = false;
	// Handle the intent
	Intent intent = getIntent();
	if (intent != null) {
		fromNotification = intent.getBooleanExtra("fromNotification", false);
		// AutoPlayTrack is honoured only on a fresh launch not opened from a notification, so
		// rotation or returning from the notification never restarts a track.
		if (savedInstanceState == null && !fromNotification)
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
	}
	autoPlay = savedInstanceState == null && !fromNotification;

	// When the playlist manager is idle, the expandable case asks it to LOAD the saved JSON
	// playlist with a max age of 86400000 ms, which is one day, or 0 when track info was showing
	// or being fetched; otherwise the playlist is built here from the resource arrays.
	if (!Radio252254_PlaylistManager.isLoadingOrExpanding(Radio252254.this)) {
		playlistExpandable = Playlist.isExpandable(Radio252254.this, R.array.Radio252254_track_types, R.array.Radio252254_track_files);
		if (playlistExpandable) {
			needRefresh = true;
			long maxAgeMillisecs = 0;
			if (!showingTrackInfo && !autoRefreshPlaylist) {
				maxAgeMillisecs = 86400000L;
			}
			intent = new Intent("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.LOAD", null, Radio252254.this, Radio252254_PlaylistManager.class);
			intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252254_playlist.json");
			intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
			startService(intent);
		} else {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio252254.this);
			builder.folder = "Radio252254/radio_playlist_7";
			builder = builder.fromResources(Radio252254.this, R.array.Radio252254_track_files, R.array.Radio252254_track_titles, R.array.Radio252254_track_descriptions, R.array.Radio252254_track_types);
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.id = getClass().getName();
			playlist = builder.build();
			refreshPlaylistView();
		}
	} else {
		// The manager is already busy from an earlier instance, so the expandable flag is
		// recomputed only on a fresh start, and a running expansion shows the refresh animation.
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(Radio252254.this, R.array.Radio252254_track_types, R.array.Radio252254_track_files);
			needRefresh = playlistExpandable;
		}
		if (Radio252254_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
	}

	// Make sure the volume controls adjust the music volume
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Load content ad
	LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, ad_layout);

	// Initialize reference to current device rotation
	final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	if (display != null)
		lastRotation = display.getRotation();

	applyThemeColor(-1); // Will be explicitly set from theme in onToolbarSwatchReady
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

@Override
public void onBackPressed() {
	// Pass back button behavior to the system
	super.onBackPressed();
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	// Always call the superclass so it can restore the view hierarchy
	super.onRestoreInstanceState(savedInstanceState);
}


/**
 * Dialog 2 shows the gathered track info and dialog 3 is an indeterminate progress dialog;
 * cancelling dialog 3 cancels the fetch task and removes the dialog so it is rebuilt next time.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(Radio252254.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Radio252254.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		case 3: {
			ProgressDialog progressDlg = new ProgressDialog(Radio252254.this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
	}
	return dialog;
}

/**
 * For dialog 2 this fills each section from the trackInfo fields; for dialog 3 it starts the info
 * fetch, so a new task begins each time the progress dialog is prepared.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if (id == 2) {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0)
					title = getString(R.string.track_has_no_title);
				titleText.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View separator = trackInfoView.findViewById(R.id.artist_line);
			TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section follows the same rule: an empty value hides heading, separator and text
			// together, otherwise all three are shown with the value.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
				if (artist_text != null)
					artist_text.setVisibility(View.GONE);
			} else {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
				if (artist_text != null) {
					artist_text.setText(trackInfoArtist);
					artist_text.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			separator = trackInfoView.findViewById(R.id.album_line);
			TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
				if (album_text != null)
					album_text.setVisibility(View.GONE);
			} else {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
				if (album_text != null) {
					album_text.setText(trackInfoAlbum);
					album_text.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			separator = trackInfoView.findViewById(R.id.year_line);
			TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
				if (year_text != null)
					year_text.setVisibility(View.GONE);
			} else {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
				if (year_text != null) {
					year_text.setText(trackInfoYear);
					year_text.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			separator = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
				if (shoutcast_text != null)
					shoutcast_text.setVisibility(View.GONE);
			} else {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
				if (shoutcast_text != null) {
					shoutcast_text.setText(trackInfoShoutcast);
					shoutcast_text.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			separator = trackInfoView.findViewById(R.id.description_line);
			TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
				if (description_text != null)
					description_text.setVisibility(View.GONE);
			} else {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
				if (description_text != null) {
					description_text.setText(trackInfoDescription);
					description_text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog lays out the new
					// description; scrolling earlier would be limited by the old content height.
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
			}
		}
	} else if (id == 3) {
		if (pendingTrackItem != null) {
			AudioItem item = pendingTrackItem;
			// Live streams are queried for stream info unless their URI is the one that failed
			// last time, in which case the empty info is shown straight away.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					final AudioItem finalItem = item;
					pendingTrackItem = item;
					StreamInfoCallback listener = new StreamInfoCallback() {
						private AudioItem item = finalItem;

						@Override
						public void onStreamInfo(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url) {
							lastBadHtml = url;
							showTrackInfo(item, null);
						}
					};
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				final AudioItem finalItem = item;
				pendingTrackItem = item;
				TrackInfoCallback fileTaskListener = new TrackInfoCallback() {
					private AudioItem item = finalItem;

					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result means the tags could not be read; the progress dialog is
						// removed and a toast names the track, posted through handler.
						if (info == null) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio252254.this,
											getString(R.string.error_retrieving_info_for_track, item.title),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							showFileInfo(item, info);
						}
					}
				};
				// Assets are opened relative to the playlist folder. Example: folder
				// "Radio252254/radio_playlist_7" and uri "a.mp3" open
				// "Radio252254/radio_playlist_7/a.mp3"; an empty folder leaves the uri unchanged.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(fileTaskListener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : "Radio252254/radio_playlist_7";
						if (folder != null && !"".equals(folder))
							uri = folder + "/" + uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio252254.this,
										getString(R.string.error_retrieving_info_for_track, item.title),
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(fileTaskListener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					Toast.makeText(Radio252254.this, R.string.error_no_track_for_info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	// Attempt to hook up ad after a delay
	LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, ad_layout);
}

/**
 * Saving on pause keeps the top visible row for restoreScrollPosition when the list is rebuilt.
 */
@Override
public void onPause() {
	super.onPause();

	// Save the scroll position and current track index
	saveListState();

	configRetained = false;
}

@Override
public void onResume() {
	super.onResume();
}

/**
 * Request codes 1 to 3 are the ringtone types passed to requestPermissions; a grant applies the
 * stored pendingItemIndex, and any outcome clears the pending pair so a stale index cannot be
 * reused.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingItemIndex carries the playlist index stored by
				// requestStoragePermission.
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}
	pendingRequestCode = -1;
	pendingItemIndex = -1;
}

/**
 * Returning from the write settings screen: if writing is now allowed the chain continues with the
 * storage permission for the stored type and index, otherwise the pending pair is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == RESULT_WRITE_SETTINGS) {
		if (canWriteSettings()) {
			if (pendingRequestCode != -1 && pendingItemIndex != -1)
				requestStoragePermission(pendingRequestCode, pendingItemIndex);
		} else {
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
protected void onRestart() {
	super.onRestart();
	if (playlistExpandable)
		AdManager.refresh();

}

/**
 * Binds the audio service with player type 3 and the cache service, then registers receivers for
 * service state, ringtone results and playlist manager events; onStop reverses each step.
 */
@Override
public void onStart() {
	super.onStart();

	playerMode = PodcastPreferences.getPlayerType(Radio252254.this);

	// serviceStarting blocks a second bindService while a bind is in flight. onStop clears both
	// flags.
	if (!serviceBound && !serviceStarting) {
		serviceStarting = true;
		Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null,
			Radio252254.this, AudioService.class);
		intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(Radio252254.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	// Create and register receivers for broadcasts
	if (audioServiceReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	}
	if (ringtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null)
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	}
	if (playlistReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null)
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
	}
	updateNowPlaying();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
	configRetained = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * pendingTrackItem goes into the bundle only when non-null; the scroll offset is read from the
 * live dialog view only while the info dialog is showing.
 */
@Override
public void onSaveInstanceState(Bundle state) {
	super.onSaveInstanceState(state);

	if (pendingTrackItem != null)
		state.putParcelable("GettingTrackInfo", pendingTrackItem);
	state.putString("LastBad7Html", lastBadHtml);

	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View scrollview = trackInfoView.findViewById(R.id.scrollview);
		if (scrollview != null) {
			int scrollY = scrollview.getScrollY();
			trackInfoScrollY = scrollY;
			state.putInt("TrackInfoScrollY", scrollY);
		}
	}
	state.putString("TrackInfoTitle", trackInfoTitle);
	state.putString("TrackInfoAlbum", trackInfoAlbum);
	state.putString("TrackInfoArtist", trackInfoArtist);
	state.putString("TrackInfoYear", trackInfoYear);
	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
	state.putString("TrackInfoDescription", trackInfoDescription);
	state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	state.putBoolean("NeedRefreshAction", needRefresh);
	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
	state.putString("StatusText", statusText);
}

/**
 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the cache
 * sync, unbinds both services if bound or binding, unregisters the receivers, and drops view
 * references so later lookups fetch them again.
 */
@Override
public void onStop() {
	super.onStop();
	if (playlistExpandable && !Radio252254_PlaylistManager.isSavingOrExpanding(this))
		savePlaylist();

	if (cacheTask != null) {
		cacheTask.cancel(true);
		cacheTask = null;
	}

	// Unbind from the service
	if (serviceBound || serviceStarting) {
		unbindService(audioConnection);
		unbindService(cacheConnection);
		serviceBound = false;
		serviceStarting = false;
	}

	// Unregister the receivers
	if (audioServiceReceiver != null) {
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (ringtoneReceiver != null) {
		localBroadcastManager.unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
	}
	if (playlistReceiver != null) {
		localBroadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}

	// Clear view references
	trackTitleView = null;
	seekBar = null;
	stopRefreshAnimation();
	// The blinker may have left the time text hidden, so it is forced visible when stopping.
	if (blinker != null && timeCurrentView != null) {
		blinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();

	// Inflate the menu; this adds items to the action bar if it is present.
	inflater.inflate(R.menu.radio_list_options_menu, menu);

	if (shareInMenu) {
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}

	// The refresh item stays only for playlists that need refreshing; an animation requested
	// before the menu existed starts now that the item is available.
	if (needRefresh) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshAnimation();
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
	boolean handled = false;
	// The repeat items count as handled only when a playlist exists; the shuffle items never do,
	// so they also reach the superclass.
	switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			// Shuffle changes are not reported as handled
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
			Toast.makeText(Radio252254.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, Radio252254.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Share text prefers the service's now-playing text unless it is the no_track string,
		// adding the URI for remote items; without a service track it uses the playlist's current
		// item, and an empty result falls back to the app name.
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentSongText = audioService.getNowPlayingText();
				if (currentSongText != null && currentSongText.length() > 0 &&
					!currentSongText.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, currentSongText);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0)
				listeningTo = getString(R.string.listening_to, AppInfo.getAppName(Radio252254.this, appAccentColor));
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(share);
			handled = true;
			break;
		// The scroll position is saved before expanding so the rebuilt list can return to the same
		// row.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
	}
	return handled || super.onOptionsItemSelected(item);
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	// The item id is the playlist index set when the menu was built; -1 means the item did not
	// come from the playlist menu and goes to the superclass.
	int index = item.getItemId();
	if (index == -1) {
		return super.onContextItemSelected(item);
	}

	int groupId = item.getGroupId();
	// Track info runs as a two-step dialog flow: the item is stored, and showing dialog 3 makes
	// onPrepareDialog start the fetch.
	if (groupId == 6) {
		// Track info
		if (playlist != null) {
			AudioItem infoItem = playlist.getItem(index);
			if (infoItem != null) {
				pendingTrackItem = infoItem;
				showDialog(3);
			}
		}
		return true;
	}

	Intent intent = null;
	switch (groupId) {
		// Setting a sound needs write-settings access first; without it the user is sent to that
		// settings screen, and onActivityResult resumes with the storage permission afterwards.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					showWriteSettingsDialog(1, index);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					showWriteSettingsDialog(2, index);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					showWriteSettingsDialog(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem sharedItem = playlist.getItem(index);
					if (sharedItem != null) {
						String text = buildListeningText(sharedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(Radio252254.this, appAccentColor));
						}
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, text);
						intent = share;
					} else {
						Toast.makeText(Radio252254.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio252254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Downloads a remote, non-live track and plays it once cached. A PLAY intent carrying the
		// index, playlist id and title is wrapped in a PendingIntent, alongside a nested one that
		// can reload the saved playlist; separate request codes keep the two PendingIntents from
		// matching each other.
		case 11:
			if (playlist != null) {
				AudioItem targetItem = playlist.getItem(index);
				if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream()) {
					int auto_play_request_code = RequestCodes.next();
					Playlist cache_playlist = playlist;
					String track_title = targetItem.title;
					// Set up auto play for after the file is cached
					Intent autoplay_intent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY",
						null, this, AudioService.class);
					autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
					autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					if (cache_playlist != null) {
						autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", cache_playlist.id);
					}
					autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
						Radio252254_PlaylistManager.getActionPrefix());
					if (track_title != null && !track_title.isEmpty()) {
						autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", track_title);
					}
					// Create intent to retrieve playlist if needed after cache download
					Intent playlist_intent = Radio252254_PlaylistManager.createLoadIntent(this,
						"Radio252254_playlist.json");
					autoplay_intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), playlist_intent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this,
						auto_play_request_code, autoplay_intent, 0);
					if (pendingIntent != null) {
						// The bound cache service is called directly; without it a DOWNLOAD intent
						// carrying the same auto-play PendingIntent is sent to the service
						// instead.
						if (cacheService != null) {
							cacheService.startDownload(targetItem.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", targetItem.uri);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only: the same remote, non-live check, but without auto-play.
		case 12:
			if (playlist != null) {
				AudioItem targetItem = playlist.getItem(index);
				if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", targetItem.uri);
						intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadFile(targetItem.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem targetItem = playlist.getItem(index);
				if (targetItem != null) {
					cacheService.cancelDownload(targetItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only on the row that is the current track of the service's own
		// playlist, so commands from other rows are ignored.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Resets an item's saved progress to 0. If it is the current track in the service,
		// playback stops first; the list is redrawn only when something was cleared.
		case 18:
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					cleared = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					cleared = true;
				}
				if (cleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, through the bound service or, without a binding, a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem targetItem = playlist.getItem(index);
				if (targetItem != null) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", targetItem.uri);
						startService(intent);
					} else {
						cacheService.removeFile(targetItem.uri);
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
 * Cancels a running info task so its callbacks do not post work for a destroyed activity.
 */
@Override
public void onDestroy() {
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
	super.onDestroy();
}

/**
 * The playlist is handed to the manager through its static current-playlist slot before the SAVE
 * intent starts, because the intent itself carries only the file name.
 */
private void savePlaylist() {
	Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.SAVE", null,
		Radio252254.this, Radio252254_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252254_playlist.json");
	Radio252254_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

/**
 * Before Android M no runtime grant exists for writing system settings, so it counts as allowed.
 */
private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	} else {
		return true;
	}
}

/**
 * A null TelephonyManager counts as having telephony; only a reported phone type of NONE blocks
 * ringtones.
 */
private boolean hasTelephony() {
	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

/**
 * Stores the type and index, then asks for storage write access, showing a rationale dialog first
 * when Android suggests one. With the permission already granted the sound is set at once and the
 * pending pair is cleared.
 */
private void requestStoragePermission(final int ringtoneType, final int index) {
	// pendingRequestCode holds the ringtone type (1 ringtone, 2 notification, 3 alarm) and
	// pendingItemIndex holds the playlist index. onRequestPermissionsResult and
	// onActivityResult read them back in that sense.
	pendingRequestCode = ringtoneType;
	pendingItemIndex = index;
	if (ContextCompat.checkSelfPermission(Radio252254.this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

		// Should we show an explanation?
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The user has seen the explanation, so request the permission now
							String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
							String[] permissionArray = new String[]{permission};
							// The request code is the stored ringtone type, which
							// onRequestPermissionsResult maps back to a RingtoneManager type.
							ActivityCompat.requestPermissions(Radio252254.this,
								permissionArray,
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};
			String message = getString(R.string.file_save_permission_request);
			showConfirmDialog(message, listener, cancelListener);
		} else {
			// No explanation needed, we can request the permission.
			String[] permissionArray = new String[]{permission};
			ActivityCompat.requestPermissions(Radio252254.this,
				permissionArray,
				ringtoneType);
		}
	} else {
		switch (ringtoneType) {
			case 1:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
}

/**
 * Asks the user to allow writing system settings; yes opens that settings screen for this package
 * under RESULT_WRITE_SETTINGS, while no or cancel clears the pending pair.
 */
private void showWriteSettingsDialog(final int ringtoneType, final int index) {
	pendingRequestCode = ringtoneType;
	pendingItemIndex = index;
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Launch settings, allowing user to make a selection
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
					startActivityForResult(intent, RESULT_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
			}
		}
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	};
	String message = getString(R.string.write_settings_permission_request);
	showConfirmDialog(message, listener, cancelListener);
}

/**
 * Checks external storage, the playlist, the index, live streams and telephony in that order, each
 * failure giving its own toast; only then does SetRingtoneService receive the item, folder and
 * type.
 */
private void setRingtoneFromItem(final int index, int type) {
	if (isExternalStorageMounted()) {
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Radio252254.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Radio252254.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent service_intent = new Intent(Radio252254.this, SetRingtoneService.class);
				service_intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
				service_intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				service_intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
				startService(service_intent);
			} else {
				Toast.makeText(Radio252254.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio252254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(Radio252254.this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
}

private static boolean isExternalStorageMounted() {
	String state = Environment.getExternalStorageState();
	return Environment.MEDIA_MOUNTED.equals(state);
}

/**
 * -1 means take the text color of the toolbar theme, keeping the current color if that theme
 * attribute is absent. The accent is derived as the theme's secondary text color, and the color
 * tints the play, pause and stop icons and the title and time text.
 */
private void applyThemeColor(int color) {
	if (color == -1) {
		int resourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			color = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(Radio252254.this, resourceId));
			themeColor = color;
		}
	} else {
		themeColor = color;
	}
	accentColor = themeColor;
	int resourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
	if (resourceId != 0) {
		accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(Radio252254.this, resourceId), themeColor);
	}
	ImageView playIcon = (ImageView) findViewById(R.id.play);
	if (playIcon != null) {
		playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
	if (pauseIcon != null) {
		pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView textView = (TextView) findViewById(R.id.track_title);
	if (textView != null)
		textView.setTextColor(themeColor);
	textView = (TextView) findViewById(R.id.time_current);
	if (textView != null)
		textView.setTextColor(themeColor);
	ImageView stopIcon = (ImageView) findViewById(R.id.stop);
	if (stopIcon != null) {
		stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
}

/**
 * The mode is set on both the activity's and the service's playlist objects, which may be the same
 * instance, and stored under PLAYLIST_MODE so later playlists are built with it.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
	if (playlist != null)
		playlist.shuffleMode = mode;
	Playlist service_playlist = null;
	if (audioService != null)
		service_playlist = audioService.getPlaylist();
	if (service_playlist != null)
		service_playlist.shuffleMode = mode;
	SharedPreferences prefs = getAppPreferences();
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString("PLAYLIST_MODE", mode.name());
			edit.commit();
		}
	}
	if (message != null && message.length() > 0)
		showToast(message);
}

private SharedPreferences getAppPreferences() {
	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Context.MODE_PRIVATE);
	return prefs;
}

/**
 * A stored mode wins and must be a valid ShuffleMode name, since valueOf throws otherwise. Without
 * one, the playlist's mode, then the service's, then SEQUENTIAL is used.
 */
private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode mode = null;
	SharedPreferences prefs = getAppPreferences();
	String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
	if (storedMode != null)
		mode = Playlist.ShuffleMode.valueOf(storedMode);
	if (mode == null) {
		if (playlist != null)
			mode = playlist.shuffleMode;
		else if (audioService != null)
			mode = audioService.getShuffleMode();
		else
			mode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return mode;
}

/**
 * The mode goes to the service, the local playlist and the REPEAT_MODE preference.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message) {
	if (audioService != null)
		audioService.setRepeatMode(mode);
	if (playlist != null)
		playlist.repeatMode = mode;
	SharedPreferences prefs = getAppPreferences();
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString("REPEAT_MODE", mode.name());
			edit.commit();
		}
	}
	if (message != null && message.length() > 0)
		showToast(message);
}

private void showToast(String message) {
	if (message != null && message.length() > 0) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}

// For click events on the playback controls
@Override
public void onClick(View v) {
	// Play hands the activity's playlist to the service and starts at its current index, or at 0
	// without a playlist. Previous and next go through the service only when it plays this
	// playlist; otherwise they move the local index and redraw the list.
	if (v == null) {
		return;
	}

	int item_id = v.getId();

	if (item_id == R.id.play) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio252254.this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
	} else if (item_id == R.id.pause) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(),
				null, Radio252254.this, audioService.getClass());
			startService(intent);
		}
	} else if (item_id == R.id.stop) {
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(),
				null, Radio252254.this, audioService.getClass());
			startService(intent);
		}
	} else if (item_id == R.id.prev) {
		if (isPlayingCurrentPlaylist()) {
			Intent intent = new Intent(audioService.getPrevAction(),
				null, Radio252254.this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(Radio252254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (item_id == R.id.next) {
		if (isPlayingCurrentPlaylist()) {
			Intent intent = new Intent(audioService.getNextAction(),
				null, Radio252254.this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(Radio252254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (item_id == R.id.indicator_shuffle) {
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	} else if (item_id == R.id.indicator_repeat) {
		// Cycling starts from the playlist's current repeat mode, or OFF without one
		Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		// Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
		// naming the new mode.
		switch (repeatMode) {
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

/**
 * Pause is shown and play hidden only while playing and the service holds this activity's
 * playlist; any other state shows play.
 */
private void updatePlayPauseButtons(boolean playing) {
	boolean isMyPlaylist = playing && isPlayingCurrentPlaylist();
	if (playButton == null)
		playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null) {
		if (isMyPlaylist)
			playButton.setVisibility(View.GONE);
		else
			playButton.setVisibility(View.VISIBLE);
	}
	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null) {
		if (isMyPlaylist)
			pauseButton.setVisibility(View.VISIBLE);
		else
			pauseButton.setVisibility(View.GONE);
	}
}

/**
 * A null URI is never new, so no stream info is fetched for it.
 */
private boolean isNewBadHtml(String uri) {
	return uri != null && !uri.equals(lastBadHtml);
}

/**
 * The same listener serves both buttons, which is why callers switch on the which argument.
 */
private void showConfirmDialog(String message,
                               DialogInterface.OnClickListener clickListener,
                               DialogInterface.OnCancelListener cancelListener) {
	new android.support.v7.app.AlertDialog.Builder(Radio252254.this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, clickListener)
		.setNegativeButton(android.R.string.no, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
}

// Broadcast receivers
public class AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * After the playlist check, Stopped, Playing, Paused and Preparing each reset or start the
	 * title, time, buttons and blinker, then the list is redrawn so row states follow.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist
		if (!isPlayingCurrentPlaylist()) {
			return;
		}
		if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(event)) {
			String str = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
			intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
			// The STATE extra must hold a PlaybackState name, since valueOf throws on anything
			// else.
			switch (AudioService.PlaybackState.valueOf(str)) {
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clear the title unless it already shows the no track text
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				default:
					break;
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(event)) {
			if (seekBar != null) {
				int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
				seekBar.setProgress(pos);
				setTimeText(TimeFormatter.format(pos));
			} else {
				int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(pos));
			}
		} else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
			// An empty text becomes the no_track string; while stopped, a real title is replaced
			// by an empty one unless the title already shows no_track.
			String str = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
			if (str == null || str.length() == 0) {
				str = getString(R.string.no_track);
			} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
				statusText != null && !statusText.equals(getString(R.string.no_track))) {
				str = "";
			}
			setTrackTitle(str);
		} else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(event)) {
		} else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(event)) {
			String msg = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
			if (msg != null)
				setTrackTitle(msg);
		}
	}
}

private void setTrackTitle(String text) {
	// statusText is stored even when the view is missing, so the text can be restored after
	// rotation.
	statusText = text;
	if (trackTitleView == null)
		trackTitleView = (TextView) findViewById(R.id.track_title);
	if (trackTitleView != null) {
		trackTitleView.setText(text);
	}
}

private void setTimeText(String text) {
	if (timeCurrentView == null)
		timeCurrentView = (TextView) findViewById(R.id.time_current);
	if (timeCurrentView != null) {
		timeCurrentView.setText(text);
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getAction();
		// Neither the success nor the error broadcast needs handling here
		if (!"com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(event)) {
			"com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(event);
		}
	}
}

// Brings the cache state of each playlist item in line with the cached files and the service's playback state
final class CacheSyncTask extends AsyncTask {
	/**
	 * Set by cacheConnection before execute; the background work reads the activity's playlist and
	 * services through it.
	 */
	Radio252254 activity;

	@Override
	protected Object doInBackground(Object[] params) {
		// The method works in the background and returns whether any cache entry changed, so
		// onPostExecute can skip redrawing when nothing did.
		boolean updated = false;
		Playlist playlist = activity.playlist;
		if (playlist != null && activity.cacheService != null) {
			int size, i;
			boolean cacheEnabled = CacheSettings.isCacheEnabled();

			boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

			AudioService audioService = activity.audioService;
			if (audioService != null) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				// When the service plays another playlist, items are compared against
				// AudioItem.empty() instead of the service's current item.
				AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

				size = playlist.size();

				for (i = 0; i < size; i++) {
					if (isCancelled())
						break;
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isPlaying = item.isSameAs(currentItem);
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A locked entry is kept locked only while its cached file exists and
							// caching is enabled; otherwise it is unlocked. An unlocked DOWNLOADED
							// entry is locked when its file exists and reset to NONE when it does
							// not.
							if (cacheItem.locked) {
								boolean playlistInCache = false;
								if (cacheEnabled && activity.cacheService != null) {
									String playlistAndFolder = cacheItem.fileName;
									if (playlistAndFolder != null && playlistAndFolder.length() > 0) {
										String cacheFolder = activity.cacheService.getFilePath(playlistAndFolder);
										File cacheFolderFile = new File(cacheFolder);
										playlistInCache = cacheFolderFile.exists();
									}
								}
								if (!playlistInCache) {
									// The cached file no longer exists, so unlock the item
									activity.cacheService.setItemLocked(uri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean playlistInCache = false;
									if (cacheEnabled && activity.cacheService != null) {
										String playlistAndFolder = cacheItem.fileName;
										if (playlistAndFolder != null && playlistAndFolder.length() > 0) {
											String cacheFolder = activity.cacheService.getFilePath(playlistAndFolder);
											File cacheFolderFile = new File(cacheFolder);
											playlistInCache = cacheFolderFile.exists();
										}
									}
									if (playlistInCache) {
										activity.cacheService.setItemLocked(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
							CacheItem.CacheState downloadState = cacheItem.state;
							// Queued remote, non-live items start downloading when auto-download
							// is on.
							if (downloadEnabled && downloadState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
							} else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
								if (isPlaying && playlistIsCurrent) {
									// Leave playing state as is
								} else {
									// Turn off playing state
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current item is then marked STREAMING, PLAYING or PAUSED from the
						// live service state.
						if (playlistIsCurrent && isPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			} else {
				// Without a service only the locked and downloaded file checks run, since no
				// playback state can be compared.
				size = playlist.size();
				for (i = 0; i < size; i++) {
					if (isCancelled())
						break;
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.locked) {
								boolean playlistInCache = false;
								if (cacheEnabled && activity.cacheService != null) {
									String playlistAndFolder = cacheItem.fileName;
									if (playlistAndFolder != null && playlistAndFolder.length() > 0) {
										String cacheFolder = activity.cacheService.getFilePath(playlistAndFolder);
										File cacheFolderFile = new File(cacheFolder);
										playlistInCache = cacheFolderFile.exists();
									}
								}
								if (!playlistInCache) {
									// The cached file no longer exists, so unlock the item
									activity.cacheService.setItemLocked(uri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean playlistInCache = false;
									if (cacheEnabled && activity.cacheService != null) {
										String playlistAndFolder = cacheItem.fileName;
										if (playlistAndFolder != null && playlistAndFolder.length() > 0) {
											String cacheFolder = activity.cacheService.getFilePath(playlistAndFolder);
											File cacheFolderFile = new File(cacheFolder);
											playlistInCache = cacheFolderFile.exists();
										}
									}
									if (playlistInCache) {
										activity.cacheService.setItemLocked(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
		}
		return updated;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		// A cancelled task does not redraw, so a sync cancelled in onStop leaves the list alone.
		boolean updated = (Boolean) result;
		if (!isCancelled() && updated) {
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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

public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getAction();
		if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
			// Computed before the playlist is replaced: the service is updated only when it has no
			// playlist or holds one equivalent to the old list.
			boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Radio252254_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				// A loaded playlist always starts with repeat OFF and the stored shuffle mode, is
				// synced with the service, shown, and saved back.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				savePlaylist();
				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				} // Leave the track and its playing/stopped/etc. status alone
				updateNowPlaying();
				if (audioService != null && isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
		} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
			// No saved playlist could be loaded, so an expansion from the resource arrays is
			// started.
			expandPlaylist();
		} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
			boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Radio252254_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}
			// The animation stops whether or not the expanded playlist could be read.
			stopRefreshAnimation();
		} else if ("com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.broadcast.ERROR".equals(event)) {
			String str = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
			if (str != null) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING is handled,
				// by stopping the refresh animation.
				PlaylistStatus status = PlaylistStatus.valueOf(str);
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

// Matches the current track of the service's playlist in the new playlist, then hands the new playlist to the service
private void syncServicePlaylist(Playlist newPlaylist) {
	// If the service's list is not equal to the new one and not equivalent either, nothing
	// changes. Otherwise the service's current track is looked up in the new list by index, then
	// by item, then by URI. Example: the service plays item X at index 2 and X is now at 5, so the
	// new list's index becomes 5.
	if (audioService != null && newPlaylist != null) {
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.prepare();
			if (!audioServicePlaylist.isEqualTo(playlist)) {
				if (!audioServicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int audioIndex = audioServicePlaylist.getCurrentIndex();
				if (audioIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						audioIndex = newPlaylist.indexOf(currentItem);
						if (audioIndex == -1) {
							audioIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						audioIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(audioIndex)) {
					newPlaylist.setCurrentIndex(audioIndex);
				}
			}
			// The new playlist takes the service's playback state so rows show playing or paused
			// correctly.
			newPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}

private void stopRefreshAnimation() {
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	startProgressWhenReady = false;
}

/**
 * Without a menu item the request is remembered and onCreateOptionsMenu starts it once the item
 * exists.
 */
private void startRefreshAnimation() {
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	} else {
		// Start once the refresh menu item exists
		startProgressWhenReady = true;
	}
}

private boolean isPlayingCurrentPlaylist() {
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

/**
 * Updates the display only when the service plays this playlist. The title is set only while no
 * title view is held, as after playTrack or onStop, and the progress loop starts if playing.
 */
private void updateNowPlaying() {
	if (audioService != null && isPlayingCurrentPlaylist()) {
		// Update status display
		if (audioService.hasTrack()) {
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int pos = audioService.getPosition();
			setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000);
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
}

/**
 * Publishes an empty playlist with the folder, modes and id through the manager's static slot,
 * then asks the manager to fill it from the resource arrays and save it; the result returns as
 * PLAYLIST_EXPANDED.
 */
private void expandPlaylist() {
	Intent intent = new Intent(
		"com.mivorio.dev516441.app912874.Radio252254.PlaylistManager.action.EXPAND",
		null,
		getApplicationContext(),
		Radio252254_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio252254.this);
	builder.folder = "Radio252254/radio_playlist_7";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.id = getClass().getName();
	Playlist newPlaylist = builder.build();
	Radio252254_PlaylistManager.setCurrentPlaylist(newPlaylist);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252254_track_files);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252254_track_titles);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252254_track_descriptions);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252254_track_types);
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252254_playlist.json");
	intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshAnimation();
}

/**
 * Creates the adapter the first time and afterwards only swaps its playlist, restores the scroll
 * position, then tries a pending auto-play with the same rules as onServiceConnected.
 */
private void refreshPlaylistView() {
	if (recyclerView == null) {
		return;
	}
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this,
			Radio252254.this,
			Radio252254.this,
			playlist,
			R.layout.audio_list_row_radio252254));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}
	restoreScrollPosition();
	if (playlist != null && audioService != null) {
		// An explicit track index takes priority over plain auto-play; an unbound service leaves
		// both flags for onServiceConnected.
		if (autoPlayIndex >= 0) {
			boolean servicePlaylistIsMe = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsMe)) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
		} else if (autoPlay) {
			boolean servicePlaylistIsMe = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsMe)) {
				playTrack(0);
			}
		} else {
			// With nothing to auto-play, the early return leaves autoPlay untouched.
			return;
		}
		autoPlay = false;
	}
}

/**
 * Reads the saved top row from this activity's own preferences, defaulting to row 0.
 */
private void restoreScrollPosition() {
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (null != prefs) {
		int savedIndex = prefs.getInt("listIndex", 0);
		if (null != layoutManager) layoutManager.scrollToPosition(savedIndex);
	}
}

/**
 * Stores the first fully visible row, using 0 when none is fully visible, along with the playlist
 * state and current track.
 */
private void saveListState() {
	if (layoutManager != null) {
		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topIndex == -1)
			topIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", topIndex);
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
 * The index is set on the playlist first so the service, given the same playlist, starts at that
 * row. Nothing is sent without a bound service or an item at that position.
 */
private void playTrack(int position) {
	if (playlist != null) {
		playlist.setCurrentIndex(position);
	}
	AudioItem item = null;
	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	if (adapter != null) {
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
		item = playlistAdapter.getItem(position);
	}
	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes the next updateNowPlaying set the new track's title.
			trackTitleView = null;
			// If the service is not bound yet, the same PLAY intent is used to bind, and
			// onServiceConnected then refreshes the display.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
}

/**
 * Tag info is turned into dialog texts on the main thread; the tag title is appended under a
 * heading to the item title, and artist, album and year become heading blocks or empty strings.
 */
private void showFileInfo(final AudioItem item, final TrackInfo info) {
	trackInfoTask = null;
	pendingTrackItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String title = info.title;
				trackInfoTitle = item.title;
				if (title != null && title.length() > 0) {
					trackInfoTitle = item.title + describeOptionalContent(getString(R.string.audio_media_title), title);
				}
				trackInfoArtist = describeOptionalContent(getString(R.string.audio_media_artist), info.artist);
				trackInfoAlbum = describeOptionalContent(getString(R.string.audio_media_album), info.album);
				trackInfoYear = describeOptionalContent(getString(R.string.audio_media_year), info.year);
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}
}

/**
 * Fills the dialog from stream info. With real info the song title is added below the item title
 * and status, listener counts and bitrate form the stream section; a null or empty info shows only
 * the item title.
 */
private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
	trackInfoTask = null;
	pendingTrackItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String shoutcastInfo;
				if (info != null && info != ShoutcastInfo.empty()) {
					String eol = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title +
							eol + eol + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero status shows the online text, zero the offline text.
					String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcastInfo = statusText + eol +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
						getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
						getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					shoutcastInfo = "";
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}
}

/**
 * Returns "" for an empty body, otherwise a block of two line breaks, the heading, a line break
 * and the body. Example: heading "Artist" and body "X" give eol, eol, "Artist", eol, "X".
 */
private String describeOptionalContent(final String heading, final String body) {
	if (body == null || body.length() == 0) {
		return "";
	} else {
		String eol = System.getProperty("line.separator");
		return eol + eol + heading + eol + body;
	}
}
}
