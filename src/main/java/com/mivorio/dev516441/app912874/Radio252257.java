/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, which reports back through local broadcasts. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio252257_PlaylistManager; that service hands
 * the result over through its static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes all of it. The cache binding starts CacheSyncTask, which brings each track's cache
 * state in line with the files on disk and the service's current track. Row context menus offer
 * ringtone setting behind a two-step permission flow, sharing, a track-info dialog pair (ids 3
 * then 2) and cache downloads.
 */
package com.mivorio.dev516441.app912874;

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
 * The activity is its own listener for the control buttons and for the PlaylistAdapter's row
 * clicks and context menus, so every user action arrives in a method of this class.
 */
public class Radio252257 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}	//	getActivityTypeForAnalytics

	/**
	 * Produces "radio_event": "Radio" lowercased gives "radio", then "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}	//	getAnalyticsEventName

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen for the
	 * "material" style can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private Radio252257.AudioServiceReceiver audioServiceReceiver;
	private Radio252257.SetRingtoneReceiver setRingtoneReceiver;
	private Radio252257.PlaylistManagerReceiver playlistManagerReceiver;
	private Radio252257.CacheSyncTask cacheSyncTask;
	private ActiveLoader pendingLoader;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Ringtone type waiting on a permission step, or -1 when nothing is pending; it survives the
	 * trip through the permission dialog or the system settings screen and is cleared once that
	 * trip ends.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist row that the pending ringtone request applies to, or -1; always set and cleared
	 * together with pendingRingtoneType.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Text and icon tint for the controls; applyToolbarColors overwrites it during onCreate and
	 * again when a toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop; while it is
	 * true, playTrackAt updates the screen instead of binding again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call so that onStart and playTrackAt do not both bind;
	 * onStop unbinds when either this or serviceBound is true.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Holds the return value of bindService for the cache service, so a refused bind leaves it
	 * false and onStop does not unbind.
	 */
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the time blink: the next Blinker run shows the time when true and hides it when
	 * false.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Toggles the time view, not the title, between VISIBLE and INVISIBLE. INVISIBLE keeps
	 * the view's space, so the controls do not shift while it blinks. Each run flips timeBlinkOn,
	 * so visibility alternates.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(Radio252257.this.timeCurrentView != null) {
				if(Radio252257.this.timeBlinkOn) {
					Radio252257.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio252257.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

				Radio252257.this.timeBlinkOn = !Radio252257.this.timeBlinkOn;
			}

		}
	});
	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo once.
	 */
	int accentColor = -1;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int toolbarColor;
	/**
	 * Rotation of the default display recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row to play once the playlist and the service are both ready, taken from the "AutoPlayTrack"
	 * extra on a fresh start only; -1 means none, and it is reset to -1 after a single attempt.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; cleared once an
	 * auto-play decision has been made, so a later rebinding does not restart playback.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfiguration;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded while the playlist manager expands the
	 * playlist; null when the menu has not been built or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it, and it is kept across recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle, saved in the instance state so onCreate can put the same
	 * title back after recreation.
	 */
	private String statusText;
	/**
	 * Whether the playlist is loaded and expanded by the playlist manager rather than built
	 * directly from resources; decides the load path in onCreate, the save in onStop and the ad
	 * refresh in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Dispatches on the clicked view's id; service commands go out as startService intents and
	 * their results come back through AudioServiceReceiver.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			int trackIndex;
			// Play hands the activity's playlist to the service and starts at the playlist's
			// current index, or at 0 when there is no playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					trackIndex = 0;
					audioService.setPlaylist(playlist);
					// The same player type 3 is set on the service and put in the intent extra at
					// every hand-off in this class.
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if(playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					this.startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service is already playing this playlist, the service moves to the
				// previous track; otherwise only the local playlist cursor moves and the list is
				// redrawn, and nothing starts playing.
				if(this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				// Mirrors the previous-track branch, with the local cursor advanced as a manual
				// move.
				if(this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// The current mode comes from getShuffleMode, which prefers the saved preference,
				// so the toggle follows what was last stored even if a playlist field says
				// otherwise.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode curMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(curMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then saves its name so that getShuffleMode and later builds pick it up. A null or
	 * empty message, as the menu items pass, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist curPlaylist = audioService!=null?audioService.getPlaylist():null;
		if(curPlaylist != null) {
			curPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before this method
				// returns.
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Keeps a single Toast and changes its text, so quick repeated presses replace the message
	 * instead of queueing several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	/**
	 * Passes the mode through the service's own setter, then mirrors it on the local playlist and
	 * saves its name under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Shuffle and repeat settings share this one file.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then the local playlist, then the service, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
	 * constant name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		String savedMode = prefs != null?prefs.getString("PLAYLIST_MODE", null):null;
		if(savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio252257_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio252257_activity_title);
		// The control bar is a ViewStub filled with the radio controls layout; if inflation
		// returns null the stub is hidden.
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, and this activity becomes its click
		// listener.
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// The list has a fixed size and a vertical LinearLayoutManager, kept in a field so scroll
		// positions can be saved and restored.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(this.accentColor == -1) {
			this.accentColor = AppInfo.getAccentColor(this);
		}

		boolean hadTrackInfo;
		// After recreation, hadTrackInfo is true when the info dialog was open or an info fetch
		// was running; it later decides the maximum age passed to the playlist load.
		if(savedInstanceState != null) {
			hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = hadTrackInfo;
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.gettingTrackInfo != null) {
				hadTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts back the title text that was on screen before recreation.
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hadTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent startIntent = this.getIntent();
		if(startIntent != null) {
			// The auto-play extra is honoured only on a fresh start, so recreating the activity,
			// for example on rotation, does not replay the track.
			this.autoPlayTrackIndex = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is not already loading, an expandable playlist is requested from the
		// manager; otherwise the playlist is built at once from the resource arrays and shown.
		if(!Radio252257_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252257_track_types, R.array.Radio252257_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; the age is 0 instead when the track info dialog was
				// open or being fetched.
				long maxAge = !this.showingTrackInfo && !hadTrackInfo?86400000L:0L;
				Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.action.LOAD", null, this, Radio252257_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252257_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(loadIntent);
			} else {
				// The built playlist uses this screen's asset folder, AUTOMATIC source, the saved
				// shuffle mode, repeat OFF and the class name as its id, which isSameAs
				// comparisons elsewhere rely on.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio252257/radio_playlist_10";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252257_track_files, R.array.Radio252257_track_titles, R.array.Radio252257_track_descriptions, R.array.Radio252257_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, so no second one is started; on a fresh start the
			// expandable flags are recomputed, and if the manager is expanding the refresh
			// progress is shown.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252257_track_types, R.array.Radio252257_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Radio252257_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The hardware volume keys adjust music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads a content ad into the layout's ad container.
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 means no swatch text colour yet, so the toolbar theme's text colour is used.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the indeterminate progress shown while it
	 * is fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Dismissing by OK or by cancelling both clear showingTrackInfo, so the
						// dialog is not reopened after recreation.
						Radio252257.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio252257.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) creates a fresh one and onPrepareDialog starts
						// a new fetch.
						if(Radio252257.this.trackInfoTask != null) {
							Radio252257.this.trackInfoTask.cancel(true);
							Radio252257.this.trackInfoTask = null;
							Radio252257.this.gettingTrackInfo = null;
							Radio252257.this.removeDialog(3);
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
	 * Preparing dialog 2 fills it from the trackInfo fields; preparing dialog 3 starts the fetch,
	 * so each showDialog(3) begins exactly one fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty or null title shows the no-title string instead.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, divider and text are shown or hidden as GONE
				// together, so an empty field leaves no gap or stray heading.
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				// Album, year, Shoutcast and description sections follow the same show-or-collapse
				// rule as artist.
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio252257.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Live streams get Shoutcast metadata unless their URL last failed; asset items are
			// read from the asset file; any other item is fetched remotely. Each path ends in
			// showDialog(2) or in removing dialog 3.
			final AudioItem infoItem = this.gettingTrackInfo;
			if(infoItem != null) {
				if(infoItem.type.isLiveStream()) {
					if(this.shouldFetchShoutcastInfo(infoItem.uri)) {
						this.gettingTrackInfo = infoItem;
						// A success shows the metadata; a failure records the URL so the next
						// request for the same stream skips the network and shows the stored item
						// details at once.
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoCallback() {
							@Override
							public void onStreamInfo(ShoutcastInfo metadata) {
								Radio252257.this.showTrackInfo(infoItem, metadata);
							}

							@Override
							public void onError(String url) {
								Radio252257.this.lastBad7Html = url;
								Radio252257.this.showTrackInfo(infoItem, null);
							}
						});
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{infoItem.uri});
						return;
					}

					// A URL that failed before is shown right away with the empty marker, which
					// setTrackInfo treats as no metadata.
					this.showTrackInfo(infoItem, ShoutcastInfo.empty());
					return;
				}

				this.gettingTrackInfo = infoItem;
				// Shared by the asset and remote tasks: the tag title wins only when non-empty,
				// otherwise the item title is used; album, artist and year become "" when no tags
				// came back, and the description always comes from the playlist item.
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						Radio252257.this.trackInfoTask = null;
						Radio252257.this.gettingTrackInfo = null;
						Radio252257.this.removeDialog(3);
						Radio252257.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0?tags.title:infoItem.title;
						Radio252257.this.trackInfoAlbum = tags != null?tags.album:"";
						Radio252257.this.trackInfoArtist = tags != null?tags.artist:"";
						Radio252257.this.trackInfoYear = tags != null?tags.year:"";
						Radio252257.this.trackInfoShoutcast = "";
						Radio252257.this.trackInfoDescription = infoItem.description;
						Radio252257.this.trackInfoScrollY = 0;
						Radio252257.this.showingTrackInfo = true;
						Radio252257.this.showDialog(2);
					}
				};
				if(infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					this.trackInfoTask = assetTask;
					try {
						String fileName = infoItem.uri;
						// Without a playlist yet, this screen's folder is used. An empty or null
						// folder uses the URI alone; folder "a" with URI "b.mp3" opens "a/b.mp3".
						String folder = this.playlist != null?this.playlist.folder:"Radio252257/radio_playlist_10";
						String path = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
						// openFd can throw IOException, for example when no asset exists at the
						// path or it cannot be opened as a descriptor; the catch below then shows
						// the stored item details instead.
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
					} catch(IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.gettingTrackInfo = null;
						if(this.mainHandler != null) {
							// Fall back to the information stored in the playlist item
							this.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Radio252257.this.removeDialog(3);
									Radio252257.this.setTrackInfo(infoItem, null);
									Radio252257.this.trackInfoScrollY = 0;
									Radio252257.this.showingTrackInfo = true;
									Radio252257.this.showDialog(2);
								}
							});
						}
					}
					return;
				}

				// Items that are neither live streams nor assets are fetched by URI through
				// RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{infoItem.uri});
				return;
			}

			// With no item to fetch, as after cancelling, the progress dialog is removed in a
			// posted runnable, after the current showDialog(3) call has returned.
			if(this.mainHandler != null) {
				this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Radio252257.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch to the main handler, so the
	 * progress dialog is replaced on the UI thread whatever thread the callback came from.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if(this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Radio252257.this.removeDialog(3);
					Radio252257.this.setTrackInfo(item, metadata);
					Radio252257.this.trackInfoScrollY = 0;
					Radio252257.this.showingTrackInfo = true;
					Radio252257.this.showDialog(2);
					Radio252257.this.shouldFetchShoutcastInfo(item.uri);
				}
			});
		}
	}

	/**
	 * With metadata, the title becomes the item title, two line separators and the current song,
	 * such as "Station", blank line, "Song", and the Shoutcast block lists status, current and
	 * unique listeners, peak, maximum and bitrate on five lines. Without it only the item title
	 * and description remain; artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcastInfo;
		// Compares by reference with ShoutcastInfo.empty(); any other instance is treated as
		// real metadata.
		if(metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = metadata.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + metadata.getSongTitle():item.title;
			// A status of 0 is shown as offline and any other value as online.
			shoutcastInfo = this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator
					+ this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
					+ this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
					+ this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
					+ this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * A null URL never triggers a fetch; otherwise a fetch is skipped only for the exact URL that
	 * failed last.
	 */
	private boolean shouldFetchShoutcastInfo(String url) {
		return url != null && !url.equals(this.lastBad7Html);
	}

	/**
	 * False unless the cache service is bound and the file name is non-empty; the file is checked
	 * on disk at the path the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && (new File(this.cacheService.getFilePath(fileName))).exists();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for the ringtone type; the first failed check shows a long toast. When all pass,
	 * SetRingtoneService does the work and reports through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if(!isExternalStorageMounted()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		} else if(this.playlist != null) {
			AudioItem item = this.playlist.isValidIndex(itemIndex)?this.playlist.getItem(itemIndex):null;
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
				} else if(!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the RingtoneManager types ringtone (1), notification (2) and alarm (4) to display
	 * names; any other value throws, so callers must pass those constants.
	 */
	private String getRingtoneTypeName(int typeId) {
		int id;
		switch(typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}

		return this.getString(id);
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this screen's; most UI updates
	 * from the service are gated on it so playback started elsewhere does not change this screen.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible; a playing state counts only when the service is
	 * playing this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && this.isPlayingPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Does nothing unless the service plays this playlist. The title is reset only when
	 * trackTitleView is null, which playTrackAt and onStop arrange on purpose; a position of -1
	 * shows "0:00".
	 */
	private void updateNowPlayingUi() {
		if(this.audioService != null && this.isPlayingPlaylist()) {
			String timeText;
			if(this.audioService.hasTrack()) {
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				if(position != -1) {
					timeText = TimeFormatter.format(position);
					this.setTimeText(timeText);
				} else {
					this.setTimeText("0:00");
				}

				if(this.audioService.isPlaying() && this.timeCurrentView != null) {
					// While playing, progressUpdater takes over and ticks every second.
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * Carries the service's playback position over into a freshly loaded playlist newPlaylist before
	 * handing it to the service. If the service's playlist is unrelated to newPlaylist, the method
	 * returns and the service is untouched. Playlist.prepare is called before the comparison.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist curPlaylist = this.audioService.getPlaylist();
			if(curPlaylist != null) {
				Playlist.prepare();
				// Callers have already stored newPlaylist in this.playlist, so when the two
				// service and activity playlists are equal the index mapping is skipped and only
				// the state is copied.
				if(!curPlaylist.isEqualTo(this.playlist)) {
					if(!curPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keeps the service's index if that entry is still the item being played.
					// Otherwise newPlaylist is searched for the item itself, then for its URI; an
					// index of -1 or an invalid one leaves newPlaylist's index unchanged.
					int nowPlayingIndex = curPlaylist.getCurrentIndex();
					if(nowPlayingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(nowPlayingIndex), this.audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = this.audioService.getCurrentItem();
						if(nowPlayingItem != null) {
							nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
							if(nowPlayingIndex == -1) {
								nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							nowPlayingIndex = -1;
						}
					}

					// Example: the service is at index 3, but newPlaylist holds a different item
					// there; if the playing item is found at 5, newPlaylist's index becomes 5.
					if(newPlaylist.isValidIndex(nowPlayingIndex)) {
						newPlaylist.setCurrentIndex(nowPlayingIndex);
					}
				}

				// The playback state is copied from the service so the list shows the right play
				// or pause mark for the current row.
				newPlaylist.state = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}

	}

	/**
	 * Creates the adapter the first time and swaps its playlist afterwards, then restores the
	 * scroll position and runs the one-time auto-play check.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252257));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListScroll();
			if(this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist;
				// An explicit auto-play row wins over autoPlayOnStart. Playback starts only when
				// the service is stopped, or paused on a different playlist; the row index is used
				// up after one attempt whether or not it played. Without a bound service nothing
				// happens here, and onServiceConnected repeats the same check.
				if(this.autoPlayTrackIndex >= 0) {
					isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
						this.playTrackAt(this.autoPlayTrackIndex);
					}

					this.autoPlayTrackIndex = -1;
				} else if(this.autoPlayOnStart) {
					isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
						this.playTrackAt(0);
					}
				} else {
					return;
				}

				this.autoPlayOnStart = false;
			}
		}

	}

	/**
	 * Scrolls to the first fully visible row that saveListState stored on the last pause or
	 * refresh.
	 */
	private void restoreListScroll() {
		// This activity's own preferences; "listIndex" defaults to the top row.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Besides the scroll position it stores the playlist's playback state name and current index,
	 * all in this activity's own preferences.
	 */
	private void saveListState() {
		if(this.layoutManager != null) {
			// Returns NO_POSITION when no row is fully visible, which is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null) {
					ed.putInt("listIndex", listIndex);
					if(this.playlist != null) {
						ed.putString("playerState", this.playlist.state.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}

	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}

		this.playTrackAt(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor even when the service is absent, but starts playback only when the
	 * adapter has an item at the index and the service is known. The same play intent doubles as
	 * the bind intent when the service is not yet bound.
	 */
	private void playTrackAt(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if((adapter != null?adapter.getItem(index):null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			// Auto-start is turned off at every hand-off in this class, and the track is started
			// by the explicit play intent.
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached view makes updateNowPlayingUi look it up and set the new title.
			this.trackTitleView = null;
			if(this.serviceBound) {
				this.updateNowPlayingUi();
			} else {
				// Marked before binding so onStart does not issue a second bind.
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text is still saved for
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * False only when telephony reports PHONE_TYPE_NONE; if there is no TelephonyManager the
	 * device counts as a phone.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phoneAvailable = false;
		}

		return phoneAvailable;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
		boolean startProgressNow = true;
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgressNow = false;
		}

		if(startProgressNow) {
			this.startProgressWhenReady = true;
		} else {
			this.startProgressWhenReady = false;
		}

	}

	/**
	 * Collapses the progress view and drops any pending request to show it.
	 */
	private void hideRefreshAction() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Appends artist, album and year, in that order, inside parentheses, skipping empty ones:
	 * title "Jazz", artist "Live", empty album and year "1999" give "Jazz (Live, 1999)". Remote
	 * items also get " " and their URI; with no title only the URI is used. The result is wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String trackVersion = item.artist;
				String trackRemix = item.album;
				String trackFeaturing = item.year;
				boolean hasVersion = trackVersion != null && trackVersion.length() > 0;
				boolean hasRemix = trackRemix != null && trackRemix.length() > 0;
				boolean hasFeaturing = trackFeaturing != null && trackFeaturing.length() > 0;
				if(hasVersion || hasRemix || hasFeaturing) {
					title = title + " (";
					if(hasVersion) {
						title = title + trackVersion;
						if(hasRemix) {
							title = title + ", " + trackRemix;
							if(hasFeaturing) {
								title = title + ", " + trackFeaturing;
							}
						} else if(hasFeaturing) {
							title = title + ", " + trackFeaturing;
						}
					} else if(hasRemix) {
						title = title + trackRemix;
						if(hasFeaturing) {
							title = title + ", " + trackFeaturing;
						}
					} else if(hasFeaturing) {
						title = title + trackFeaturing;
					}

					title = title + ")";
				}

				if(item.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				nowPlayingText = title;
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist, set before the service
	 * starts; the intent carries only the file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.action.SAVE", null, this, Radio252257_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252257_playlist.json");
		Radio252257_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown with the share icon; otherwise it
		// is removed from the menu.
		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a progress request that came
		// before the menu existed is replayed now.
		if(this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			// The three repeat items count as handled only when a playlist exists; otherwise the
			// superclass also sees them.
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if(this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if(this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if(this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The scroll position is saved before the playlist is rebuilt so it can be restored
			// after the expanded list arrives.
			case R.id.refresh:
				this.saveListState();
				this.reloadPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Prefers the service's now-playing text unless it is the no_track string, adding
				// the URI for remote items; then the local playlist's current item; and when both
				// give nothing, the app name in the listening_to string.
				String text = "";
				if(this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem item1 = this.audioService.getCurrentItem();
					if(item1 != null && item1.isRemote()) {
						if(text.length() > 0) {
							text = text + " ";
						}

						text = text + item1.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if(text.length() == 0) {
					text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Looks the time view up lazily, since onStop does not keep it but later updates need it.
	 */
	private void setTimeText(String timeText) {
		if(this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}

	}

	/**
	 * The seek bar is looked up here on first use, and the progress and time go back to zero.
	 */
	private void resetSeekBarAndTime() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setTimeText("0:00");
	}

	private void startTimeBlink() {
		if(this.timeBlinker != null) {
			this.timeBlinker.start();
		}
	}

	/**
	 * Forces the time view visible because the blink may stop in its hidden phase; nothing happens
	 * when either the blinker or the view is absent.
	 */
	private void stopTimeBlink() {
		if(this.timeBlinker != null && this.timeCurrentView != null) {
			this.timeBlinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops on its own once it is
	 * not; it posts on the seek bar if one is held, otherwise on the time view. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(Radio252257.this.audioService != null) {
				if(Radio252257.this.seekBar != null) {
					int position = Radio252257.this.audioService.getPosition();
					if(position != -1) {
						Radio252257.this.seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						Radio252257.this.setTimeText(timeText);
					} else {
						Radio252257.this.seekBar.setProgress(position);
						Radio252257.this.setTimeText("0:00");
					}

					if(Radio252257.this.audioService.isPlaying()) {
						Radio252257.this.seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = Radio252257.this.audioService.getPosition();
					String timeText;
					if(position != -1) {
						timeText = TimeFormatter.format(position);
						Radio252257.this.setTimeText(timeText);
					} else {
						Radio252257.this.setTimeText("0:00");
					}

					if(Radio252257.this.audioService.isPlaying()) {
						Radio252257.this.timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}

		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service object, which is read directly so the
			// activity can call its methods.
			Radio252257.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Radio252257.this.serviceBound = true;
			Radio252257.this.updateNowPlayingUi();
			// A service that is already paused on this playlist starts the time blink right away.
			if(Radio252257.this.audioService != null && Radio252257.this.isPlayingPlaylist() && Radio252257.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio252257.this.startTimeBlink();
			}

			if(Radio252257.this.playlist != null && Radio252257.this.audioService != null) {
				Playlist curPlaylist = Radio252257.this.audioService.getPlaylist();
				// When the service holds a non-empty playlist that isSameAs this one, the activity
				// adopts the service's object so both share one instance; when the service has
				// none or an empty one, it is given the activity's playlist.
				if(curPlaylist != null && curPlaylist.size() != 0) {
					boolean isSamePlaylist = Radio252257.this.playlist.isSameAs(curPlaylist);
					if(isSamePlaylist) {
						Radio252257.this.playlist = curPlaylist;
						Radio252257.this.audioService.playerType = 3;
						Radio252257.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Radio252257.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(curPlaylist);
						}
					}
				} else {
					Radio252257.this.audioService.setPlaylist(Radio252257.this.playlist);
					Radio252257.this.audioService.playerType = 3;
					Radio252257.this.audioService.setAutoStart(false);
				}

				// Evaluated after any hand-over: if the service has just received this playlist,
				// the paused-elsewhere case cannot hold, so only a stopped service allows
				// auto-play. The decision uses the same rules as refreshPlaylistAdapter.
				boolean canAutoPlay = Radio252257.this.audioService.isStopped() || Radio252257.this.audioService.isPaused() && !Radio252257.this.playlist.isSameAs(Radio252257.this.audioService.getPlaylist());
				if(Radio252257.this.autoPlayTrackIndex >= 0) {
					if(canAutoPlay) {
						Radio252257.this.playTrackAt(Radio252257.this.autoPlayTrackIndex);
					}
					Radio252257.this.autoPlayTrackIndex = -1;
					Radio252257.this.autoPlayOnStart = false;
				} else if(Radio252257.this.autoPlayOnStart) {
					if(canAutoPlay) {
						Radio252257.this.playTrackAt(0);
					}
					Radio252257.this.autoPlayOnStart = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept.
			Radio252257.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the cache service to the shared data file, merges this screen's cache file
			// into it, then starts a sync pass over the playlist; the task needs its activity set
			// before execute.
			Radio252257.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Radio252257.this.cacheServiceBound = true;
			Radio252257.this.cacheService.changeCurrentFile("audio_cache.dat");
			Radio252257.this.cacheService.loadAndMergeFile("Radio252257_cache.dat");
			Radio252257.this.cacheSyncTask = new CacheSyncTask();
			Radio252257.this.cacheSyncTask.activity = Radio252257.this;
			Radio252257.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio252257.this.cacheServiceBound = false;
			// The pending loader is dropped along with the connection.
			Radio252257.this.pendingLoader = null;
		}
	};
	/**
	 * URL of the last stream whose info fetch failed, saved in the instance state;
	 * shouldFetchShoutcastInfo skips that URL.
	 */
	volatile String lastBad7Html;
	/**
	 * Item whose information is being fetched while dialog 3 is up; saved as a Parcelable so the
	 * fetch can restart after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content of dialog 2, filled by setTrackInfo or the tag callback and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Scroll offset of the dialog's description, read from the live view in onSaveInstanceState
	 * and restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while dialog 2 should be showing; onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Type is 1 (ringtone), 2 (notification) or 3 (alarm); 3 becomes 4 before setRingtoneFromItem.
	 * The type doubles as the permission request code, which onRequestPermissionsResult dispatches
	 * on.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = index;
		// The storage permission is checked first; if a rationale is due the user confirms before
		// the request, otherwise the request goes out at once with the type as its code.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							// Declining or any other choice clears the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								Radio252257.this.pendingRingtoneType = -1;
								Radio252257.this.pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio252257.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252257.this.pendingRingtoneType);
								break;
							default:
								Radio252257.this.pendingRingtoneType = -1;
								Radio252257.this.pendingItemIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio252257.this.pendingRingtoneType = -1;
						Radio252257.this.pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// With the permission already held the action runs at once and the pending request is
			// cleared; a type other than 1, 2 or 3 does nothing.
			switch(type) {
				case 1:
					this.setRingtoneFromItem(index, type);
					break;
				case 2:
					this.setRingtoneFromItem(index, type);
					break;
				case 3:
					this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRingtoneType = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Stores the pending request, then asks the user before opening the system screen that lets
	 * this package write settings; onActivityResult picks the request up again under request code
	 * 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.pendingRingtoneType = type;
		this.pendingItemIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Radio252257.this.pendingRingtoneType = -1;
						Radio252257.this.pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
						Radio252257.this.startActivityForResult(intent, 50);
						break;
					default:
						Radio252257.this.pendingRingtoneType = -1;
						Radio252257.this.pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio252257.this.pendingRingtoneType = -1;
				Radio252257.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The dialog is created and shown at once; nothing keeps a reference to it.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// clickListener is passed to two builder calls; its which value (-1 or -2) tells the buttons
		// apart.
		builder.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				// Back from the settings screen, a granted permission moves on to the storage
				// permission step with the saved type and row; a refusal drops the request.
				if(this.canWriteSettings()) {
					if(this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
						this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
					}
				} else {
					this.pendingRingtoneType = -1;
					this.pendingItemIndex = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone type from setRingtoneWithPermission. A denial does nothing,
	 * and the pending request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateItemContextMenu stores the row index as the item id and the action as the group
		// id, so both are recovered here; an id of -1 belongs to another menu.
		int position = menuItem.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent serviceIntent;
		AudioItem audioItem;
		switch(menuItem.getGroupId()) {
			// The ringtone, notification and alarm groups go through the write-settings grant
			// first and then the storage permission before the ringtone is set.
			case 1:   // Make Ringtone
				if(this.ringtoneEnabled) {
					if(!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(1, position);
					} else {
						this.setRingtoneWithPermission(1, position);
					}
				}
				break;
			case 2:   // Make Notification
				if(this.notificationEnabled) {
					if(!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(2, position);
					} else {
						this.setRingtoneWithPermission(2, position);
					}
				}
				break;
			case 3:   // Make Alarm
				if(this.alarmEnabled) {
					if(!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(3, position);
					} else {
						this.setRingtoneWithPermission(3, position);
					}
				}
				break;
			case 4:   // Share
				if(this.shareEnabled) {
					Intent shareIntent = null;
					if(this.playlist != null) {
						AudioItem sharedItem = this.playlist.getItem(position);
						if(sharedItem != null) {
							String shareText = this.buildNowPlayingText(sharedItem);
							if(shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track Info
				if(this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(position);
					if(infoItem != null) {
						// Setting the item first matters: onPrepareDialog for dialog 3 reads
						// gettingTrackInfo to start the fetch.
						this.gettingTrackInfo = infoItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:   // Play and Cache
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					// Only downloadable items that are not live streams can be cached. The play
					// intent is wrapped in a PendingIntent handed to the cache download, so
					// playback at this row can start after the download; a second PendingIntent
					// reloads this screen's playlist file.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so it is not matched to an earlier one built from an equal intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252257_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", trackTitle);
						}

						Intent intent = Radio252257_PlaylistManager.createLoadIntent(this, "Radio252257_playlist.json");
						playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingIntent != null) {
							// A bound cache service is called directly; otherwise the download is
							// requested by starting the cache service with an intent.
							if(this.cacheService != null) {
								this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}

							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:   // Download
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(this.cacheService == null) {
							serviceIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						} else {
							this.cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:   // Cancel Download
				// Cancelling needs the bound cache service; without it nothing happens.
				if(this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(position);
					if(audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:   // Play
				this.playTrackAt(position);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:   // Pause
				// Pause and Stop act only when the row is the current track of the playlist the
				// service is playing.
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				break;
			case 17:   // Stop
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				break;
			case 18:   // Clear Cache
				if(this.audioService != null && this.playlist != null) {
					boolean notifyDataSetChanged = false;
					// For the row being played, playback is stopped before its cache progress is
					// reset to 0; other rows only have their progress reset. The list is redrawn
					// whenever progress was reset.
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.stopPlayback();
						if(this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
						}

						notifyDataSetChanged = true;
					} else if(this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
						notifyDataSetChanged = true;
					}

					if(notifyDataSetChanged) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:  // Remove From Cache
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if(audioItem != null) {
						// Removal goes directly to a bound cache service, or through a DELETE
						// intent when none is bound.
						if(this.cacheService == null) {
							serviceIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
							this.startService(serviceIntent);
						} else {
							this.cacheService.removeFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style key.
		return Radio252257.parentChecker.isReachable(this, "material");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so restoreListScroll can bring it back
		// later.
		this.saveListState();
		this.retainingConfiguration = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists trigger an ad refresh when the screen returns.
		if(this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		this.retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		outState.putString("LastBad7Html", this.lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, only while the dialog
		// is meant to be showing.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start so a changed preference takes effect.
		this.sourceType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3 unless a bind is already active or
		// pending.
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!this.cacheServiceBound) {
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only once per start; onStop unregisters it and
		// sets it back to null.
		if(this.audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Radio252257.AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Radio252257.SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Radio252257.PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		// Brings the title, time and buttons up to date from the service.
		this.updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved through the manager unless a save is already running.
		if(this.playlistExpandable && !Radio252257_PlaylistManager.isSaving(this)) {
			this.savePlaylistState();
		}

		// The sync task is cancelled before the cache service is unbound; its loop checks
		// isCancelled between tracks.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if(this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// View references are dropped so later updates look them up again, and setting
		// trackTitleView to null also makes updateNowPlayingUi reset the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
		this.stopTimeBlink();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not show dialogs for a destroyed
		// activity.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfo = null;
		this.audioService = null;
		super.onDestroy();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String reason;
			if("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and
				// either has no playlist or holds one that isSameAs the old local playlist.
				boolean updateService = !(Radio252257.this.audioService == null || Radio252257.this.audioService.getPlaylist() != null && !Radio252257.this.audioService.getPlaylist().isSameAs(Radio252257.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio252257.this.getShuffleMode();
				Playlist loadedPlaylist = Radio252257_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist always gets repeat OFF and the saved shuffle mode, goes
				// through applyPlaylist, refreshes the list (which may auto-play), is saved back
				// through the manager and, when updateService is true, is given to the service.
				if(loadedPlaylist != null) {
					Radio252257.this.playlist = loadedPlaylist;
					Radio252257.this.playlist.repeatMode = repeatMode;
					Radio252257.this.playlist.shuffleMode = shuffleMode;
					Radio252257.this.applyPlaylist(Radio252257.this.playlist);
					Radio252257.this.refreshPlaylistAdapter();
					Radio252257.this.savePlaylistState();
					if(updateService) {
						Radio252257.this.audioService.setPlaylist(Radio252257.this.playlist);
						Radio252257.this.audioService.playerType = 3;
					}

					Radio252257.this.updateNowPlayingUi();
					if(Radio252257.this.audioService != null && Radio252257.this.isPlayingPlaylist() && Radio252257.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio252257.this.startTimeBlink();
					}
				}
			} else if("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist from resources through the
				// manager's expand action.
				Radio252257.this.reloadPlaylist();
			} else if("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without saving here, because reloadPlaylist asks the
				// manager to save after expanding; the refresh progress is hidden in every case.
				boolean updateService = !(Radio252257.this.audioService == null || Radio252257.this.audioService.getPlaylist() != null && !Radio252257.this.audioService.getPlaylist().isSameAs(Radio252257.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio252257.this.getShuffleMode();
				Playlist expandedPlaylist = Radio252257_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					Radio252257.this.playlist = expandedPlaylist;
					Radio252257.this.playlist.repeatMode = repeatMode;
					Radio252257.this.playlist.shuffleMode = shuffleMode;
					Radio252257.this.applyPlaylist(Radio252257.this.playlist);
					Radio252257.this.refreshPlaylistAdapter();
					if(updateService) {
						Radio252257.this.audioService.setPlaylist(Radio252257.this.playlist);
						Radio252257.this.audioService.playerType = 3;
					}
				}

				Radio252257.this.hideRefreshAction();
			} else if(!"com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.broadcast.ERROR".equals(action)) {
				reason = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if(reason != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(reason);
					switch(status) {
						case ERROR_EXPANDING:
							Radio252257.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if(Radio252257.this.isPlayingPlaylist()) {
				if("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
					intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state name, so the service must always
					// send the STATE extra.
					switch(AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button and resets the time
						// to zero.
						case Preparing:
							if(Radio252257.this.audioService != null) {
								Radio252257.this.setTrackTitle(Radio252257.this.audioService.getNowPlayingText());
							}

							Radio252257.this.updatePlayPauseButtons(true);
							Radio252257.this.stopTimeBlink();
							if(Radio252257.this.seekBar != null) {
								Radio252257.this.seekBar.setProgress(0);
							}

							Radio252257.this.setTimeText("0:00");
							break;
						case Stopped:
							Radio252257.this.resetSeekBarAndTime();
							Radio252257.this.updatePlayPauseButtons(false);
							Radio252257.this.stopTimeBlink();
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if(Radio252257.this.statusText != null && !Radio252257.this.statusText.equals(Radio252257.this.getString(R.string.no_track))) {
								Radio252257.this.setTrackTitle("");
							}
							break;
						case Playing:
							Radio252257.this.updateNowPlayingUi();
							Radio252257.this.updatePlayPauseButtons(true);
							Radio252257.this.stopTimeBlink();
							break;
						// Paused shows the play button and starts the time blink.
						case Paused:
							Radio252257.this.updatePlayPauseButtons(false);
							Radio252257.this.startTimeBlink();
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so the list's play or pause mark
					// follows the service.
					RecyclerView.Adapter adapter = Radio252257.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
						if(Radio252257.this.seekBar != null) {
							// A missing SEEK_POSITION extra is read as 0.
							int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
							Radio252257.this.seekBar.setProgress(position);
							String timeText = TimeFormatter.format(position);
							Radio252257.this.setTimeText(timeText);
						} else {
							int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
							String timeText = TimeFormatter.format(position);
							Radio252257.this.setTimeText(timeText);
						}
					} else if("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
						// Missing or empty text becomes the no_track string; while the service is
						// stopped, incoming text is blanked unless the title shows no_track.
						if(nowPlayingText != null && nowPlayingText.length() != 0) {
							if(Radio252257.this.audioService != null && Radio252257.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio252257.this.statusText != null && !Radio252257.this.statusText.equals(Radio252257.this.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						} else {
							nowPlayingText = Radio252257.this.getString(R.string.no_track);
						}

						Radio252257.this.setTrackTitle(nowPlayingText);
					} else if(!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
						// The error message replaces the title; a missing message changes nothing.
						String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
						if(errorMessage != null) {
							Radio252257.this.setTrackTitle(errorMessage);
						}
					}
				}
			}

		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none, leaving the control bar background as it was.
		if(swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 means the toolbar theme's text colour is used; the secondary colour is
	 * then derived from the theme and the primary colour.
	 */
	private void applyToolbarColors(int textColor) {
		if(textColor != -1) {
			this.primaryColor = textColor;
		} else {
			int toolbarColorAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarColorAttr != 0) {
				this.primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarColorAttr));
			}
		}

		this.secondaryColor = this.primaryColor;
		int toolbarColorAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarColorAttr != 0) {
			this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarColorAttr), this.primaryColor);
		}

		ImageView v = (ImageView)this.findViewById(R.id.play);
		if(v != null) {
			// SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)this.findViewById(R.id.pause);
		if(v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(this.primaryColor);
		}

		tv = (TextView)this.findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(this.primaryColor);
		}

		v = (ImageView)this.findViewById(R.id.stop);
		if(v != null) {
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		// Each entry's item id is the row index, which onContextItemSelected reads back; invalid
		// rows get no menu items.
		if(this.playlist != null && this.playlist.isValidIndex(index)) {
			item = this.playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone.
			if(this.ringtoneEnabled && this.isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's folder, source, modes and id
	 * through the static setCurrentPlaylist, then sends EXPAND with the resource array ids and
	 * file name, and asks for a save afterwards. The result comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252257.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252257_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio252257/radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio252257_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252257_track_files);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252257_track_titles);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252257_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252257_track_types);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252257_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Runs in the background via AsyncTask and reads the activity's fields directly; activity must
	 * be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio252257 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist source = this.activity.playlist;
			boolean modified = false;
			// Without a playlist or a bound cache service it reports no change.
			if(source != null && this.activity.cacheService != null) {
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService service = this.activity.audioService;
				if(service != null) {
					// When the service plays another playlist, the empty item from
					// AudioItem.empty() is compared in place of the service's current item.
					boolean isPlayingTrack = source.isSameAs(service.getPlaylist());
					AudioItem currentItem = isPlayingTrack?service.getCurrentItem():AudioItem.empty();
					int count = source.size();
					for(int track_index = 0; track_index < count && !this.isCancelled(); ++track_index) {
						AudioItem track = source.getItem(track_index);
						if(track != null) {
							String uri = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							if(this.activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// A locked entry is unlocked when caching is off or its file is
								// gone; a downloaded entry is locked when its file is present and
								// reset to NONE otherwise.
								if(cacheItem.locked) {
									// Unlock items whose file is no longer available
									if(!(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.cacheService.setItemLocked(uri, false);
										modified = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemLocked(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable
								// non-stream tracks are downloaded.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.cacheService.downloadFile(track.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingTrack || !isCurrentItem)) {
									// Remove any zombie items
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The service's current track takes STREAMING or PLAYING while playing
							// and PAUSED while paused.
							if(isPlayingTrack && isCurrentItem) {
								if(service.isPlaying()) {
									if(service.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if(service.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the lock and downloaded-file checks run, and
					// modified is set for every cached entry that is not skipped.
					int count = source.size();
					for(int track_index = 0; track_index < count && !this.isCancelled(); ++track_index) {
						AudioItem track = source.getItem(track_index);
						if(track != null) {
							String uri = track.uri;
							if(this.activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if(cacheItem.locked) {
									if(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setItemLocked(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemLocked(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								modified = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			if(!this.isCancelled() && modified.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected void onCancelled() {
		}
	}
}
