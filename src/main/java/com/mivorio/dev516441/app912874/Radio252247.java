/*
 * Runs a playlist screen that lists tracks in a RecyclerView, controls playback through
 * AudioService and cache downloads through AudioCacheService, and offers per-track actions from a
 * context menu. onStart binds both services and registers three local broadcast receivers. onStop
 * saves an expandable playlist, cancels the cache sync and undoes the bindings and registrations,
 * so the service fields and receivers are live only between those two calls. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio252247_PlaylistManager, whose broadcasts replace the playlist field, reconcile it with the
 * service's playlist and refresh the list. Setting a track as a sound goes through the
 * write-settings screen and then the storage permission, and track details are fetched by
 * background tasks started from a progress dialog and shown in a managed dialog whose contents
 * survive recreation through saved state.
 */
package com.mivorio.dev516441.app912874;

import android.Manifest;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio252247 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the legacy managed dialogs, which onCreateDialog and onPrepareDialog switch on.
	 * Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, and the fetch result then
	 * opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	
	/**
	 * Static, so one helper is shared by every instance of this screen; in this class it is read
	 * only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * A new task is created each time the cache service connects, and onStop cancels it and clears
	 * this field.
	 */
	private Radio252247.CacheSyncTask cacheSyncTask;
	/**
	 * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
	 * clear it, onPrepareDialog fills the view only while it is set, and it is saved so a
	 * recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * 0xffffffff marks the colour as not yet resolved, and onCreate then loads it from AppInfo. It
	 * is also passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = 0xffffffff;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and set back to null in onStop, so none of them receives anything while the
	 * activity is stopped.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate. All three receivers are registered through it, so they only see
	 * broadcasts sent through LocalBroadcastManager within this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	

	/**
	 * Set true when a non-configuration instance is retained and reset to false on every pause.
	 */
	private boolean resumeRetained;

	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Keeps the refresh item in the options menu. It is true for expandable playlists and is saved
	 * across recreation under NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * Records a request to show refresh progress that came before refreshMenuItem existed.
	 * onCreateOptionsMenu honours it once the item is found, and stopRefreshProgress clears it.
	 */
	private boolean startProgressWhenReady; 	
	/**
	 * Display rotation captured in onCreate; it stays -1 if no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Set only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service may play track 0
	 * and then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * The playlist this screen shows. It is replaced by the service's own instance when the two
	 * match on connection, and by the manager's playlist when a LOADED or EXPANDED broadcast
	 * arrives.
	 */
	private Playlist playlist;
	private ActiveLoader pendingLoader;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Views are looked up lazily with findViewById on first use, because the controls come from a
	 * ViewStub. playTrack and onStop clear trackTitleView so that it is looked up again.
	 */
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private int toolbarColor; 
	/**
	 * Both colours start at 0xdfffffff until applyToolbarColor derives them. themeColor tints the
	 * play, pause and stop icons and the title and time text.
	 */
	private int themeColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;

	/**
	 * Refresh action whose action view is expanded to show progress. It is null when the menu has
	 * not been built yet or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	private ServiceConnection playerConnection;
	/**
	 * serviceBinding stops onStart from binding twice while a bind is in flight, and serviceBound
	 * is set by onServiceConnected. onStop unbinds whenever either flag is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which context-menu entries are added and which selected actions
	 * run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new mode message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	private SeekBar seekBar;

	/**
	 * Null until the player connection supplies the service, and set back to null in onDestroy.
	 */
	private AudioService audioService;

	private Blinker trackTimer;
	/**
	 * Flipped on every Blinker tick, so the time label alternates between visible and invisible.
	 */
	private boolean labelVisible = false;

	/**
	 * Self-rescheduling progress loop built in the constructor and started by syncPlayerUi.
	 */
	private Runnable progressRunnable;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. The playlist
	 * is then loaded from and saved to Radio252247_playlist.json, and onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * Created with the activity on the main thread, so Runnables that task callbacks post to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	
	/**
	 * Bound alongside the player service. When it is null, context actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
	 * consumed once, by onServiceConnected or by refreshList.
	 */
	private int autoPlayTrack = -1;

	int trackInfoScrollY;

	/**
	 * Contents of the track-info dialog. onPrepareDialog copies them into the view and
	 * onSaveInstanceState stores them, so the dialog can be rebuilt after rotation.
	 */
	String trackInfoAlbum; 
	String trackInfoArtist; 
	String trackInfoYear; 
	String trackInfoTitle; 
	String trackInfoShoutcast;
	String trackInfoDescription; 
	/**
	 * pendingItem is the item whose details are being fetched, and pendingTask is the running
	 * fetch. Both are cleared when a result arrives or the progress dialog is cancelled, and
	 * pendingItem is saved so an interrupted fetch restarts after recreation.
	 */
	TrackInfoTask pendingTask; 
	AudioItem pendingItem; 
	/**
	 * URI of the last live stream whose info fetch failed. isDifferentFrom compares against it so
	 * that the same stream is not queried again, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track-info dialog. It is inflated once in onCreateDialog, filled in
	 * onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;

	private int pendingRequestCode = -1;
	
	private int pendingPosition = -1;	


	/**
	 * Creates the two service connections and the two UI runnables once per instance. They capture
	 * this activity's fields and are reused by every bind, unbind and post.
	 */
	public Radio252247()
	{
		super();

		playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The service comes from the binder's serviceRef. syncPlayerUi and the checks
				// below tolerate a null result.
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				syncPlayerUi();
				// A paused player on this playlist restarts the blinking time label, just as a
				// Paused broadcast would.
				if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (trackTimer != null)
						trackTimer.start();
				}

				if (playlist == null || audioService == null)
					return;

				// An empty service playlist takes this screen's playlist without auto-starting. If
				// the service already holds the same playlist, this screen adopts the service's
				// instance, so both see one current index and state, and the adapter is pointed at
				// it.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(playerPlaylist))
				{
					playlist = playerPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// Auto-play happens only when the player is stopped, or is paused on a different
				// playlist, so a paused track of this same playlist is not restarted. Example:
				// autoPlayTrack 4 with the service stopped plays track 4, while paused on this
				// playlist nothing plays. Either way the request is cleared so that refreshList
				// does not repeat it.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared here; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{	
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{				
				// Makes audio_cache.dat the cache service's current file and passes this screen's
				// cache file to loadAndMergeFile before the sync task starts. The task reads
				// activity.playlist when it runs, so it only covers a playlist that is already
				// present.
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.changeCurrentFile("audio_cache.dat");

				String loadId = "Radio252247_cache.dat";
				audioCacheService.loadAndMergeFile(loadId);
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio252247.this;
				// The task receives this activity through a field rather than a constructor, and
				// onStop cancels it.
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				pendingLoader = null;				
			}
		};

		//
		// Blinks the current time label while playback is paused.
		//
		trackTimer = new Blinker(new Runnable()
		{
			@Override
			public final void run()
			{
				// Each tick flips visibility, so the label blinks at the Blinker's interval.
				// stopBlinking forces it visible again.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
					labelVisible = !labelVisible;
				}
			}
		});


		//
		// Updates the seek bar and time label once a second while playing.
		//
		progressRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				// A position of -1 means there is none and is shown as 0:00. The runnable posts
				// itself again one second later only while the service reports playing, so the
				// loop ends on pause or stop, and syncPlayerUi or a Playing broadcast starts it
				// again.
				if (audioService == null)
					return;

				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					// When the seek bar is absent, the repost goes through currentTimeView
					// instead, so the loop still runs with only a time label.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}

			}
		};		
	}

	/**
	 * Builds the text for sharing: the title, then whichever of artist, album and year exist, in
	 * parentheses separated by commas, then the URI for remote items. Without a title, only the
	 * URI is used. Example: title "Song", artist "A", no album, year "1999", remote URI u gives
	 * "Song (A, 1999) u" inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				nowPlaying = title;

				//
				// Add artist, album, year
				//
				String artistStr = item.artist;
				String albumStr = item.album;
				String yearStr = item.year;

				boolean haveArtist = (artistStr != null && artistStr.length() > 0);
				boolean haveAlbum = (albumStr != null && albumStr.length() > 0);
				boolean haveYear = (yearStr != null && yearStr.length() > 0);

				// The branches keep commas only between present parts. Example: album "B" and year
				// "2001" with no artist gives " (B, 2001)".
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying += " (";
					if (haveArtist)
					{
						nowPlaying += artistStr;

						if (haveAlbum)
							nowPlaying += ", " + albumStr;

						if (haveYear)
							nowPlaying += ", " + yearStr;
					}
					else if (haveAlbum)
					{
						nowPlaying += albumStr;

						if (haveYear)
							nowPlaying += ", " + yearStr;
					}
					else if (haveYear)
					{
						nowPlaying += yearStr;
					}

					nowPlaying += ")";
				}

				//
				// Add url for remote items
				//
				if (item.isRemote())
				{
					// This check only avoids a leading space, since a title is present in this
					// branch.
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					//
					// If we don't have a title, use uri
					//
					nowPlaying = item.uri;
				}
			}
		}

		// Even an empty nowPlaying (null item, or no title and no URI) goes through the format
		// string, so the result is never built without the listening_to text.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets the track at position as a ringtone (type 1), notification sound (2) or alarm (3) once
	 * storage write permission is held. The type also serves as the runtime permission request
	 * code, and onRequestPermissionsResult maps it back to the same sound type. Meanwhile the type
	 * and position wait in pendingRequestCode and pendingPosition. A value of -1 in both
	 * means nothing is pending.
	 */
	private void setAsSoundWithPermission(int type, int position)
	{		
		// Stored before the check so the dialog listener and onRequestPermissionsResult can read
		// them after this method has returned.
		pendingRequestCode = type;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared right after the direct path, so a later onActivityResult with code 50 does
			// not replay the request.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
		else
		{
			// The platform reports that a rationale should be shown after an earlier denial.
			// Answering yes then requests again using pendingRequestCode, while no or cancel drops
			// the pending request.
			boolean rational = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rational)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE: // yes
							{
								String[] perm = new String[1];
								perm[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Radio252247.this, perm, pendingRequestCode);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE: // no
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
							
							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				String[] perm = new String[1];
				perm[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				// Without a rationale the request goes straight to the system, and the answer
				// returns to onRequestPermissionsResult with the sound type as its request code.
				ActivityCompat.requestPermissions(this, perm, type);
			}
		}
	}

	/**
	 * Clears the pending fetch at once and does all dialog work in a Runnable posted to handler,
	 * so it runs on the UI thread whichever thread calls this method. It replaces the progress
	 * dialog with the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// Stream details are built only for a real result. A null result (fetch error)
					// or the object returned by ShoutcastInfo.empty() shows just the item title.
					// Example: item title "Station" and song "Tune" give "Station", a blank line,
					// then "Tune".
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						String trackName = info.getSongTitle();
						if (trackName.length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A status of 0 reads as offline and any other value as online. Each
						// further line formats one listener or bitrate figure from info.
						shoutcastText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastText += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}


					trackInfoShoutcast = shoutcastText;

					// Stream results carry no album, artist or year, so these fields are cleared
					// to keep values from an earlier file-track dialog from showing.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll offset is reset so a new dialog opens at the top, while a
					// restored dialog uses the offset saved in onSaveInstanceState.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFrom(item.uri);
				}				
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal without a button, such as the back key.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio252247.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored, so nothing is played for a row without a position.
		if (index < 0)
			return;

		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service holds this playlist;
	 * otherwise it does the reverse. Playback from another screen therefore leaves the play button
	 * visible here.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean wasPlaying = isPlaying && isPlayingThisPlaylist();

		//
		// Set play/pause button state
		//
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (wasPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (wasPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only for a non-null URI that differs from lastBadHtml. Example: when
	 * lastBadHtml equals the URI the result is false, and onPrepareDialog shows the item without
	 * fetching again. A null URI also gives false.
	 */
	private boolean isDifferentFrom(String sourceUri)
	{
		boolean differentFrom = false;
		if (sourceUri != null)
		{
			if (!sourceUri.equals(lastBadHtml))
				differentFrom = true;
		}
		return differentFrom;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions get no menu at all. Each entry's group id is the action code read by
		// onContextItemSelected, and its item id is the playlist position.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			String title = item.title;
			menu.setHeaderTitle(title);
			// Group 6 opens track info. It is added only when the item exists, and its header then
			// shows the item title.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Group 1 (ringtone) also needs a phone radio. Groups 2 and 3 are the notification and
		// alarm sounds, and group 4 is share.
		if (ringtoneEnabled)
		{
			if (isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252247_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held, the stored request continues
	 * to the storage-permission step; otherwise it is dropped. super is called for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		if (requestCode == 50)
		{
			boolean allowed = canWriteSettings();
			if (allowed)
			{
				// Both values must still be set, because a cancelled dialog or an earlier result
				// may already have reset them to -1.
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setAsSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Play gives this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist, through a start-service intent rather than a direct
			// call.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				// output analytics
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// Prev and next go through the service only when it plays this playlist. Otherwise
			// only the local current index moves and the list is redrawn, and nothing plays.
			if (isPlayingThisPlaylist())
			{
				Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else
			{
				playlist.previous();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
		}
		else if (viewId == R.id.next)
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (isPlayingThisPlaylist())
			{
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			else
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any other current mode switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
			// starts from OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position and the group id the action, as set by
		// onCreateItemContextMenu. Items with id -1 belong to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
			{
				// Each sound action first needs the system write-settings permission. If it is
				// missing, the settings screen is offered, and onActivityResult resumes into
				// setAsSoundWithPermission with the same type and position.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(1, position);
					}
					else 
					{
						requestWriteSettingsPermission(1, position);
					}					
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(2, position);
					}
					else 
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(3, position);
					}
					else 
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4:
			{
				// Share URI
				if (shareEnabled)
				{
					// Shares text for the selected row, not the playing track. A missing item or
					// playlist shows a toast and no chooser is started.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null)
						{
							String nowPlaying = buildNowPlayingText(currentItem);
							if (nowPlaying.length() == 0)
							{
								String appName = AppInfo.getAppName(this, accentColor);
								nowPlaying = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 6:
			{
				//
				// Get track info for item.
				//
				if (playlist != null)
				{
					// Only stores the item and shows the progress dialog; preparing that dialog in
					// onPrepareDialog starts the fetch for pendingItem.
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null)
					{
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11:
			{
				//
				// Play selected
				//
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					// Only downloadable items that are not live streams can be downloaded first
					// and then played.
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						// Playback is not started here. The play intent, with position, player
						// type, playlist id, the manager's action prefix, an optional title and a
						// PendingIntent that loads Radio252247_playlist.json, is wrapped in a
						// PendingIntent and handed to the download request with autoplay enabled.
						int playRequestCode = RequestCodes.next();
						final String playlistId;
						Playlist curPlaylist = playlist;
						if (curPlaylist != null)
							playlistId = curPlaylist.id;
						else
							playlistId = null;

						final String trackTitle = currentItem.title;

						Intent playTrackIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);

						playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
						playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
						if (curPlaylist != null)
							playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", playlistId);

						String actionPrefix = Radio252247_PlaylistManager.getActionPrefix();
						playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

						if (trackTitle != null && !trackTitle.isEmpty())
							playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", trackTitle);

						Intent loadIntent = Radio252247_PlaylistManager.createLoadIntent(this, "Radio252247_playlist.json");

						// create pendingintent with loadIntent & pass to audioservice to setup loading playlist
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playTrackIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestCode, playTrackIntent, 0);
						if (autoPlayPendingIntent != null)
						{
							// With the cache service bound, the download is requested directly.
							// Otherwise the same request goes out as a DOWNLOAD service intent
							// carrying the URI, the autoplay flag and the PendingIntent.
							if (audioCacheService != null)
							{
								String uri = currentItem.uri;
								audioCacheService.startDownload(uri, false, true, autoPlayPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String uri = currentItem.uri;
								cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
							}

							//
							// Notify analytics
							//
							getAnalyticsEvent();
							getActivityTitleForAnalytics();


						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				//
				// Cache selected
				//
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						// Same path as above without autoplay: a direct call when the cache
						// service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				//
				// Stop caching selected
				//
				if (playlist != null && audioCacheService != null)
				{
					// Cancelling needs the bound cache service, and unlike download and delete
					// there is no intent fallback, so nothing happens while it is unbound.
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both go through playTrack, so the choice between cache and stream
			// is not made in this class.
			case 14:
			{
				//
				// Play from cache
				//
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				//
				// Play from stream
				//
				playTrack(position);

				//
				// Notify analytics
				//
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}
			case 16:
			{
				//
				// Pause selected.
				//
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service holds this playlist and the
					// position is its current track. Other rows are ignored.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) == true)
					{

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				//
				// Stop selected
				//
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) == true)
					{

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				//
				// Clear cached selected
				//
				boolean refreshList = false;
				// When the row is the player's current track, playback stops before the cache
				// progress for its URI is reset to 0. Otherwise only the progress is reset, which
				// needs the cache service. The list is redrawn so the row's cache state updates.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position) == true)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);

						refreshList = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				//
				// Uncache selected item
				//
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null)
					{
						// Removes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent to AudioCacheService.
						if (audioCacheService != null)
						{
							audioCacheService.removeFile(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the event, even when its feature flag or preconditions
		// skipped the action.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);			

		setToolbarTitle(R.string.Radio252247_activity_title);		

		// The controls layout is inflated from a ViewStub. If no view is produced, the stub is
		// hidden, and the button lookups below find nothing and skip their listeners.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id declared by its own root.
			stub.setInflatedId(View.NO_ID);
			View realView = stub.inflate();
			if (realView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and set the scroll index through it.
		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		if (accentColor == 0xffffffff)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean hadTrackInfo = false;
		// Reads back everything onSaveInstanceState wrote, under the same keys. A non-null
		// GettingTrackInfo item means a fetch was interrupted, which hadTrackInfo records for the
		// max-age choice below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				hadTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A saved state means recreation, so the launch intent's track is not auto-played
			// again. A launch from a notification also suppresses auto-play of track 0.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is not already loading, an expandable playlist is requested
		// asynchronously and arrives through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED triggers an
		// expansion. A plain playlist is built synchronously from the resource arrays and shown at
		// once.
		if (!Radio252247_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252247_track_types, R.array.Radio252247_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				//
				// Maximum age of a saved playlist: one day, or 0 when track info was being shown.
				//
				long maxAge = 0;
				if (!(showingTrackInfo || hadTrackInfo))
				{
					maxAge = 24 * 60 * 60 * 1000;
				}

				Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.action.LOAD", null, this, Radio252247_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252247_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio252247/radio_playlist_0";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources
					(
						this,
						R.array.Radio252247_track_files,
						R.array.Radio252247_track_titles,
						R.array.Radio252247_track_descriptions,
						R.array.Radio252247_track_types
					);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, the same id that expandPlaylist gives its
				// builder.
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is still loading, only a fresh start recomputes the flags, and
			// recreation keeps the restored values. Progress starts, or is deferred until the menu
			// exists, when an expansion is running.
			if (savedInstanceState == null)
			{
				needRefresh = Playlist.isExpandable(this, R.array.Radio252247_track_types, R.array.Radio252247_track_files);
				playlistExpandable = needRefresh;
			}

			if (Radio252247_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}		

		setVolumeControlStream(AudioManager.STREAM_MUSIC);	

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// The display rotation is captured once here and stored in initialRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
		// Passing 0xffffffff makes applyToolbarColor take its colour from the toolbar theme until
		// a swatch arrives.
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling this dialog cancels the running fetch with interruption, drops the
				// pending item and removes the dialog. If no task is set, nothing is cleared.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because a managed dialog is created once and then
				// reused, and onPrepareDialog refills this same view every time it is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so the dialog is not marked
						// as open when state is next saved.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either shown as an action, if there is room, with its share icon, or
		// removed from the menu entirely.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefresh is set. A progress request that arrived
		// before the menu existed is acted on now that the item has been found.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference. Unbinding and unregistering
		// have already happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When respond is false the item also goes to super. The two shuffle items set it false
		// after acting, so super sees them as well.
		boolean respond = true;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					respond = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					respond = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					respond = false;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				respond = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				respond = false;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}
			// Saves the scroll position, then has the manager rebuild the playlist. The
			// PLAYLIST_EXPANDED broadcast installs the result and stops the progress.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				AudioItem audioItem = null;
				String nowPlaying = "";

				// Prefers the service's current track: its now-playing text unless that equals
				// no_track, plus the URI for remote items. Otherwise the current item of this
				// playlist is used, and failing both the app name.
				if (audioService != null && audioService.hasTrack())
				{
					// Get name of current track
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, nowPlaying);
					else
						nowPlaying = "";

					// Get URI for item
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						String uri = audioItem.uri;
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0)
				{
					String appName = AppInfo.getAppName(this, accentColor);
					nowPlaying = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				break;
			}
			default:
			{
				respond = false;
				break;
			}
		}
		return respond || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause, so restoreListPosition can return to the same row when the list is
		// next filled.
		saveListPosition();
		resumeRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section (artist, album, year, stream details, description) shows its
				// heading, divider and text only for a non-empty value. Otherwise all three views
				// are GONE, so no empty heading remains.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title = null;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.GONE);
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.GONE);
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.GONE);
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.GONE);
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionDivider != null)
							descriptionDivider.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog view has been laid
							// out, restoring the offset saved in trackInfoScrollY.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionDivider != null)
							descriptionDivider.setVisibility(View.GONE);
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);

						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				//
				// If we have a pending item, try to get metadata from associated url
				//
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams query stream info unless the URI equals the last one that
					// failed. In that case the dialog opens at once with empty info. Example:
					// after a failed attempt sets lastBadHtml, reopening the same stream shows
					// only its title and description.
					if (item.type.isLiveStream())
					{
						//
						// Get metadata for shoutcast url
						//
						String uri = item.uri;
						boolean trackHasChanged = isDifferentFrom(uri);
						if (trackHasChanged)
						{
							pendingItem = item;
							StreamInfoCallback callback = new StreamInfoCallback()
							{
								@Override
								public void onStreamInfo(ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url)
								{
									// Recording the failed URL stops the next request for this
									// stream from starting another fetch.
									lastBadHtml = url;
									showTrackInfo(item, null);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(uri);
						}
						else
						{
							ShoutcastInfo info = ShoutcastInfo.empty();
							showTrackInfo(item, info);
						}
					}
					else
					{
						//
						// Get metadata from sampled audio file
						//
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// A null result gives null fields. The title then falls back to
								// the item's own title, and album, artist and year stay null,
								// which hides their sections.
								final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Asset items are opened inside the playlist's folder, or the default
						// folder when there is no playlist, and an empty folder leaves the name
						// unchanged. Example: folder Radio252247/radio_playlist_0 and URI a.mp3
						// open Radio252247/radio_playlist_0/a.mp3.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try
							{
								String assetName = item.uri;
								String folder = (playlist != null) ? playlist.folder : "Radio252247/radio_playlist_0";
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								assetTask.execute(getAssets().openFd(assetName));
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch is abandoned and the
								// dialog still shows the item's own title and description.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else
						{
							// Every other item has its tags fetched from its URI by
							// RemoteInfoTask.
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							pendingTask = remoteTask;
							remoteTask.execute(item.uri);
						}						
					}
				}
				else
				{
					// With nothing to fetch, the progress dialog is removed through a posted
					// Runnable, so the removal happens after this preparation call has returned.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results)
	{
		// Request codes 1 to 3 come from setAsSoundWithPermission and carry the sound type. The
		// position is read from pendingPosition. A denial, or an empty results array, sets
		// nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, perms, results);
			}
		}
		// Reset for every request code, including the ones passed to super, so a stale position is
		// never reused.
		pendingRequestCode = -1;		
		pendingPosition = -1;
	}	

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Keys must match those read in onCreate. The scroll offset is read from the live view
		// only while the dialog is showing; otherwise that key is left out and onCreate's default
		// of 0 applies.
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	@Override
	public void onStart()
	{		
		super.onStart();
						
		// The preferred player type is read again on every start, so a change made elsewhere takes
		// effect when the screen returns.
		PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
		playerMode = newPlayerType;

		// Both services are bound together, guarded by the flags so a second onStart before
		// connection does not bind again. The player bind intent carries the START action and a
		// player type extra.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playerIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcasts sent while the activity is stopped are missed. syncPlayerUi at the end of
		// this method catches up from the service when it is already bound.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}	
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}	
		}	

		syncPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back to Radio252247_playlist.json on each stop, unless
		// the manager reports a save already in progress.
		if (playlistExpandable)
		{
			//
			// Only save playlist if we are not currently saving it
			//
			if (!Radio252247_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		stopBlinking();

		// doInBackground checks isCancelled before each track, so cancelling stops the scan at the
		// next item.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed or pending binding is undone, and serviceBinding is reset along with it.
		if (serviceBound || serviceBinding)
		{
			//
			// Unbind from the audio service.
			//
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}	

		// Dropping these views makes setTrackTitle and resetProgress look them up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch color of 0xFFFFFFFF (-1, none known) is ignored and leaves the controls'
		// background unchanged.
		if (swatchColor != 0xFFFFFFFF)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}					
		}
		// The text colour is applied whether or not the swatch was used, and 0xffffffff makes
		// applyToolbarColor fall back to the theme's text colour.
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 the method always returns true. From M onward Settings.System.canWrite
		// decides.
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(Radio252247.this);
		return hasPermission;
	}

	private boolean isPhoneAvailable()
	{
		// A device is treated as having a phone when no TelephonyManager is returned; only
		// PHONE_TYPE_NONE counts as no phone.
		boolean present = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Radio252247.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				present = false;
		}
		return present;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{		
		// Stores the request, then asks for confirmation before opening the system write-settings
		// screen for this package. The answer returns to onActivityResult with code 50, while no
		// or cancel drops the request.
		pendingRequestCode = type;
		pendingPosition = position;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
							startActivityForResult(intent, 50);							
							break;
						}
	
					case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}

					default:
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Sets the mode on this playlist and, separately, on the service's playlist, which may be a
	 * different object. The mode is then written under PLAYLIST_MODE, which getPlaylistMode reads
	 * first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// commit writes synchronously, so getPlaylistMode called right after sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
		// playlist field. The mode is then stored under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setAsSound(int position, int type)
	{
		// The checks run in this order: storage mounted, playlist present, valid item, not a live
		// stream, and a phone for ringtones. The first failure shows its own toast and nothing is
		// started.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						int ringtoneType = type;

						// The item, its playlist folder and the RingtoneManager type go to
						// SetRingtoneService as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String message)
	{
		// Looked up lazily because the time label belongs to the inflated controls and may be
		// missing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(message);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The single Toast is created on first use and then reused for every later message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int primaryColor)
	{
		// 0xffffffff means the colour is taken from the toolbar theme, and a missing theme
		// attribute leaves themeColor as it was. Any other value is used directly.
		if (primaryColor == 0xffffffff)
		{
			int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
			}
		}
		else
		{
			themeColor = primaryColor;
		}
		activeColor = themeColor;

		// activeColor becomes the theme's secondary text colour derived from themeColor, and stays
		// equal to themeColor when there is no toolbar theme.
		int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			activeColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), themeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackNameView = (TextView)findViewById(R.id.track_title);
		if (trackNameView != null)
		{
			trackNameView.setTextColor(themeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(themeColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		// Maps the three RingtoneManager types to labels. Any other value throws, so callers must
		// pass one of those three.
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void playTrack(int position)
	{
		// The current index is set first, so the list and saved state reflect the choice even when
		// nothing plays because the adapter item or the service is missing.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem currentItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		if (adapter != null)
		{
			currentItem = adapter.getItem(position);
		}

		if (currentItem == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playAudioIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
		startService(playAudioIntent);

		// Cleared so the next syncPlayerUi, which sets the title only while this is null, writes
		// the new track's text.
		trackTitleView = null;

		// When the service is not bound yet, the same play intent is used to bind, and
		// onServiceConnected then syncs the UI.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(playAudioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlayerUi();
		}
	}

	private void setTrackTitle(String message)
	{
		statusText = message;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	private static String getAnalyticsEvent()
	{
		// "Radio".toLowerCase() is "radio", so this always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and then save it
	 * to Radio252247_playlist.json. Before that, a playlist built without fromResources, carrying
	 * this screen's id and modes, is set as the manager's current one.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent expandIntent = new Intent("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.action.EXPAND", null, context, Radio252247_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio252247/radio_playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist previousPlaylist = builder.build();
		Radio252247_PlaylistManager.setCurrentPlaylist(previousPlaylist);

		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252247_track_files);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252247_track_titles);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252247_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252247_track_types);
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252247_playlist.json");
		expandIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Progress shows until PLAYLIST_EXPANDED arrives or an ERROR broadcast with status
		// ERROR_EXPANDING.
		startRefreshProgress();
	}

	private void refreshList()
	{
		// Called on the synchronous build and on manager broadcasts, so it may run before or after
		// the service connects.
		if (listView == null)
			return;

		// The adapter is created on the first call, and later calls only swap its playlist so the
		// RecyclerView keeps its adapter.
		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252247));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		//
		// Auto-play the requested track (or track 0 when autoPlayPending) if the player
		// is stopped, or paused on another playlist.
		//
		if (playlist == null || audioService == null)
			return;

		// autoPlayTrack is cleared even when nothing plays. Both flags survive the early return
		// above when the service is missing, so onServiceConnected can still act on them.
		if (autoPlayTrack >= 0)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				playTrack(0);
		}
		else
		{
			// With no request pending, the method returns before the flag reset.
			return;
		}

		autoPlayPending = false;
	}

	private SharedPreferences getPrefs()
	{
		// A named file holds the shuffle and repeat modes, while the list position uses
		// getPreferences, which is private to this activity.
		return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Activity.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved preference wins, then the playlist's mode, then the service's, and finally
		// SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}	

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when no position has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Uses the first fully visible row. INVALID_POSITION (-1), for example when no row is
			// fully visible, is stored as 0.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == ListView.INVALID_POSITION)
				firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null)
					{
						// Also records the playlist's state name and current index alongside the
						// scroll position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service's playlist isSameAs this one, whatever the play state. It
		// gates UI updates so that playback started from another screen does not change these
		// controls.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.action.SAVE", null, this, Radio252247_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252247_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is set before
		// the SAVE intent is sent.
		Radio252247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshProgress()
	{
		// Without the menu item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	private void stopBlinking()
	{
		// Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
		// leaves the label visible, whichever phase it stopped in.
		if (trackTimer != null && currentTimeView != null)
		{
			trackTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up lazily and reset along with the time text.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	//
	// Carries the service's current track and player state over to a newly loaded playlist
	// and hands that playlist to the service.
	//
	private void adoptLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null)
		{
			Playlist.prepare();
			// When the service's playlist isEqualTo the playlist field, only the state is copied.
			// Otherwise it must be isSameAs the loaded playlist, or the method returns without
			// handing it to the service.
			if (!playerPlaylist.isEqualTo(playlist))
			{
				if (!playerPlaylist.isSameAs(loadedPlaylist))
					return;

				int playerTrackIndex = playerPlaylist.getCurrentIndex();
				// The service's index is trusted only when the loaded item at that index matches
				// the service's current item. Otherwise the item is searched for, then its URI.
				// Example: the service is at index 5, but the loaded list has that track at 3, so
				// the current index becomes 3.
				if (playerTrackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(playerTrackIndex), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						playerTrackIndex = loadedPlaylist.indexOf(audioItem);
						if (playerTrackIndex == -1)
							playerTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
					}
					else
					{
						playerTrackIndex = -1;
					}
				}

				if (loadedPlaylist.isValidIndex(playerTrackIndex))
					loadedPlaylist.setCurrentIndex(playerTrackIndex);
			}

			// The loaded playlist copies the service's playback state before the service is given
			// it.
			loadedPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}
	
	private void syncPlayerUi()
	{
		// Does nothing unless the service holds this playlist. Otherwise it updates the title
		// (only while trackTitleView is null), the time and the play/pause buttons.
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack())
		{
			// When playing, it starts progressRunnable, which keeps reposting itself while
			// playback continues.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int pos = audioService.getPosition();
			setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updateControls(audioService.isPlaying());
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action))
			{				
			}
			else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action))
			{					
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing counts as playing for the buttons, takes the title from the
					// service and resets progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stop resets progress and blanks the title unless it already shows the
					// no_track string.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlayerUi();
						updateControls(true);
						stopBlinking();
						break;
					// Pause keeps the position on screen and makes the time label blink.
					case Paused:
						updateControls(false);
						if (trackTimer != null)
							trackTimer.start();
						break;
					default:
						break;
				}

				// Rows are redrawn after each state change so their play indicators follow the
				// player.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position is applied to the seek bar when there is one, and to the time
				// text in either case.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					// Text that arrives while the player is stopped blanks the title, unless it
					// already shows no_track. Empty text becomes the no_track string.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced: the service gets the new playlist only if
				// it had none, or held the same playlist as the old field.
				boolean updateService = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Every load resets repeat to OFF and takes shuffle from the preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptLoadedPlaylist(playlist);

					refreshList();
					// The loaded playlist is written straight back through savePlaylist.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (trackTimer != null)
								trackTimer.start();
						}
					}
				}
			}

			else if ("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist available, it is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = false;
				
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptLoadedPlaylist(playlist);

					refreshList();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops whether or not a playlist arrived.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app912874.Radio252247.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// The status name is mapped with valueOf, and only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
	
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and with the files on disk in the
	 * background, and redraws the list when anything changed. It works on the playlist and audio
	 * service found when it starts and reads the cache service directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute. doInBackground reads its playlist, services and list
		 * off the UI thread.
		 */
		Radio252247 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			// For each track with a cache entry, a locked entry whose file is missing is unlocked,
			// and an unlocked DOWNLOADED entry is locked if its file exists or reset to NONE if
			// not.
			boolean itemsChanged = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Files are checked only when caching is enabled. With it disabled no file is ever
				// found, so locked entries are unlocked and downloaded ones are reset.
				boolean logDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					Playlist currentServicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSameAs(currentServicePlaylist);
					// When this playlist is not the player's, the current item is
					// AudioItem.empty(), and every PLAYING or STREAMING entry is marked STOPPED
					// because isCurrentPlaylist is false.
					AudioItem currentSongItem = null;
					if (isCurrentPlaylist)
						currentSongItem = audioService.getCurrentItem();
					else 
						currentSongItem = AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}						
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String songUri = item.uri;
							boolean isCurrentSong = item.isSameAs(currentSongItem);
							if (activity.audioCacheService.isCached(songUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(songUri);
								if (cacheItem.locked)
								{
									// cached item is locked, ensure cache file is still on disk
									boolean foundItem = false;
									if (logDownloads)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filename);
											foundItem = cacheFile.exists();
										}
									}
									if (!foundItem)
									{										
										activity.audioCacheService.setItemLocked(songUri, false);
										itemsChanged = true;
									}
								}
								else
								{
									// cached item is not locked, ensure cache file is still on disk
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean foundItem = false;
										if (logDownloads)
										{
											if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
												File cacheFile = new File(filename);
												foundItem = cacheFile.exists();
											}
										}
										if (foundItem)
										{
											activity.audioCacheService.setItemLocked(songUri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(songUri, CacheItem.CacheState.NONE);
										}
										// Set for both outcomes, so any DOWNLOADED entry causes a
										// redraw.
										itemsChanged = true;
									}
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With auto-download on, a QUEUED item that is downloadable and
								// not live is passed to downloadFile.
								if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									// start downloading a queued item
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// start cache download (if not already downloading)
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
								{
									// mark as stopped if it is not the track playing from this playlist
									boolean needsFixing = false;
									// Entries that are PLAYING or STREAMING but are not the
									// current track of the player's copy of this playlist are
									// marked STOPPED.
									if (!isCurrentPlaylist || !isCurrentSong)
									{
										needsFixing = true;
									}
									if (needsFixing)
									{
										activity.audioCacheService.setItemStatus(songUri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The player's current track gets STREAMING, PLAYING or PAUSED from
							// the service, even without a cache entry, while a stopped player
							// leaves it unchanged. This sets itemsChanged on every run while a
							// track is active.
							if (isCurrentPlaylist && isCurrentSong)
							{
								// set item status to reflect player state
								CacheItem.CacheState cacheStatus = null;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cacheStatus = CacheItem.CacheState.STREAMING;
									else
										cacheStatus = CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused())
								{
									cacheStatus = CacheItem.CacheState.PAUSED;
								}
								if (cacheStatus != null)
								{
									activity.audioCacheService.setItemStatus(songUri, cacheStatus);									
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the lock and file checks run.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}						
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String songUri = item.uri;
							if (activity.audioCacheService.isCached(songUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(songUri);
								if (cacheItem.locked)
								{
									// cached item is locked, ensure cache file is still on disk
									boolean foundItem = false;
									if (logDownloads)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filename);
											foundItem = cacheFile.exists();
										}
									}
									// The continue statements skip itemsChanged for entries that
									// are already consistent.
									if (foundItem)
										continue;
									
									activity.audioCacheService.setItemLocked(songUri, false);
								}
								else
								{
									// cached item is not locked, ensure cache file is still on disk
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									boolean foundItem = false;
									if (logDownloads)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filename);
											foundItem = cacheFile.exists();
										}
									}
									if (foundItem)
									{
										activity.audioCacheService.setItemLocked(songUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(songUri, CacheItem.CacheState.NONE);
									}									
								}
								itemsChanged = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return itemsChanged;
		}



		@Override
		protected final void onPostExecute(Object objectResult)
		{
			Boolean result = (Boolean)objectResult;			
			// Runs on the UI thread and redraws only when something changed and the task was not
			// cancelled.
			if (!isCancelled())
			{				
				if (result && activity.listView != null)
				{
					RecyclerView.Adapter adapter = activity.listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
