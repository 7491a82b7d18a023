/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView with play, pause and stop
 * controls, binds to AudioService for playback and to AudioCacheService for downloads, and reacts
 * to their local broadcasts. The playlist is either built straight from resource arrays or loaded
 * or expanded by Radio252249_PlaylistManager. In the manager case, PlaylistManagerReceiver swaps
 * in the result, hands it to the service through syncServicePlaylist and redraws the list. Auto
 * play can be consumed by either onServiceConnected or refreshPlaylistAdapter, because the
 * playlist and the service binding can arrive in either order. Bindings and receivers are set up
 * in onStart and torn down in onStop. Ringtone actions pass through the write-settings check, then
 * the storage permission, before SetRingtoneService is started.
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
 * Activity that is also the click, row-click and row-context-menu listener for its own controls
 * and PlaylistAdapter rows.
 */
public class Radio252249 extends com.mivorio.dev516441.app912874.MivorioActivity
		implements android.view.View.OnClickListener, 
                com.mivorio.dev516441.app912874.PlaylistAdapter.ItemClickListener, 
                com.mivorio.dev516441.app912874.PlaylistAdapter.ContextMenuListener
{

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAccentColor, and it is passed
	 * to AppInfo.getAppName when building the fallback share text.
	 */
	int accentColor = -1;

	private static boolean enabled;

	/**
	 * Shared by every instance and created once in the static block; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static com.mivorio.dev516441.app912874.MivorioActivity.ActivityHelper helper;

	/**
	 * Last toolbar swatch colour accepted by onToolbarSwatchReady, used as the background of the
	 * controls panel.
	 */
	private int swatchColor;

	/**
	 * Text most recently written through setTrackTitle, kept even when the title view is missing;
	 * saved as "StatusText" and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Taken from the binder in audioConnection and null until then; onDestroy clears it, so nearly
	 * every use is guarded by a null check.
	 */
	private com.mivorio.dev516441.app912874.AudioService audioService;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * it from being registered twice.
	 */
	private com.mivorio.dev516441.app912874.Radio252249.AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	/**
	 * When null, download and delete actions fall back to startService intents addressed to
	 * AudioCacheService.
	 */
	private com.mivorio.dev516441.app912874.AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate; the three receivers register through it, so they only get broadcasts
	 * sent with LocalBroadcastManager inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * runs per binding.
	 */
	private com.mivorio.dev516441.app912874.Radio252249.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated the first time dialog 2 is created; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog; reset to 0 for each new lookup and restored after
	 * recreation by a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * These six text fields feed dialog 2. They are filled by showTrackInfo or the file-info
	 * callback, saved in onSaveInstanceState and restored in onCreate; a null or empty field hides
	 * its heading, divider and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;
	
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched behind progress dialog 3; a non-null value at save time is
	 * restored and makes onCreate request the playlist with a maximum age of 0.
	 */
	com.mivorio.dev516441.app912874.AudioItem pendingTrackInfoItem;

	/**
	 * Lookup in progress, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	com.mivorio.dev516441.app912874.TrackInfoTask trackInfoTask;

	/**
	 * Set only when a stream lookup fails; isNewLink then returns false for that URL, so the next
	 * request shows empty stream info at once. Being volatile, a write from any thread is seen by
	 * later reads.
	 */
	volatile String lastFetchedUrl;

	/**
	 * True when Playlist.isExpandable reports the resource playlist needs expanding; the playlist
	 * then goes through the manager service, is saved in onStop, and ads are refreshed in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh creation that did not come from a notification; cleared by whichever of
	 * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected android.support.v7.widget.RecyclerView recyclerView;

	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	/**
	 * Non-null only when needRefreshAction held while the menu was created; showRefresh and
	 * hideRefresh expand or collapse its action view.
	 */
	private android.view.MenuItem refreshMenuItem;

	/**
	 * Remembers a spin request made before the menu item existed; onCreateOptionsMenu replays it
	 * by calling showRefresh.
	 */
	private boolean refreshSpinning;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should show content; cleared by the dialog's OK button and cancel
	 * listener, and saved across recreation.
	 */
	boolean trackInfoShowing;

	/**
	 * Playlist shown by the adapter. It may be the same object the service plays, after
	 * onServiceConnected adopts the service's copy.
	 */
	private com.mivorio.dev516441.app912874.Playlist playlist;

	private com.mivorio.dev516441.app912874.ActiveLoader cacheInfo;

	/**
	 * The radio_controls layout may have no seek bar; when this is null, progress goes only to the
	 * time text. It is looked up lazily in the Stopped handler and nulled in onStop.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Together with pendingTrackIndex, this holds a ringtone request across the permission dialog
	 * or the Settings screen; -1 means none. Every path that ends the request resets both to -1.
	 */
	private int pendingRequestType = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private com.mivorio.dev516441.app912874.PlayerType playerMode = com.mivorio.dev516441.app912874.PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * again later.
	 */
	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still pending is undone too.
	 */
	private boolean serviceBound = false;

	private boolean serviceStarting = false;

	/**
	 * These flags gate both the context menu entries and the handlers for the same groups in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	/**
	 * Flipped on each blink tick to alternate the time view's visibility.
	 */
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * looper, the UI thread.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none. It
	 * takes precedence over autoPlayPending and is reset once used.
	 */
	private int autoPlayTrack = -1;


	/**
	 * On connect it refreshes the UI, restarts the blink if paused on this list, reconciles
	 * playlists and then performs any pending auto play. If the service has no playlist, it
	 * receives ours. If it already plays the same list, the activity adopts the service's object
	 * so both share one current index and state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (com.mivorio.dev516441.app912874.AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// The paused-time blink applies only when the service is paused on this activity's
			// list.
			if ((audioService != null) && isCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHandler != null)
					{
						blinkHandler.start();
					}
				}
			}
			// Needs both a loaded playlist and a service; if the playlist arrives later,
			// refreshPlaylistAdapter performs the auto play instead.
			if ((playlist != null) && (audioService != null))
			{
				Playlist playlist = audioService.getPlaylist();
				// Empty or missing service playlist: hand over ours without starting playback;
				// setAutoStart(false) keeps the service from playing on its own.
				if ((playlist == null) || (playlist.size() == 0))
				{
					audioService.setPlaylist(Radio252249.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (Radio252249.this.playlist.isSameAs(playlist))
				{
					// Adopt the service's instance and point the adapter at it, so rows reflect
					// the service's current track.
					Radio252249.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}
				// Recomputed after the swap above. Auto play runs only when the service is
				// stopped, or paused on another list. Example: paused on this list leaves
				// canAutoPlay false; paused on a different list lets the track start here.
				boolean sameList = Radio252249.this.playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!sameList));
				// An explicit track wins over the generic pending flag; both are cleared so a
				// later reconnect after onStop and onStart does not play again.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * On connect it switches the cache service to "audio_cache.dat", merges
	 * "Radio252249_cache.dat" into it, and then starts a CacheSyncTask. The file switch and merge
	 * come first so the sync reads the merged state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMergeFile("Radio252249_cache.dat");
			// A fresh task each binding, since an AsyncTask can run only once; the activity
			// reference is set before execute because doInBackground reads it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio252249.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheInfo is dropped along with the binding.
			cacheInfo = null;
		}
	};


	/**
	 * Each run flips the time view between visible and invisible, so repeated runs make the paused
	 * time blink. Code that stops the blinker sets the view back to VISIBLE because it may have
	 * stopped while hidden.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = blinkOn ? false : true;
			}
		}
	});

	/**
	 * Refreshes position once and re-posts itself every 1000 ms only while the service is playing,
	 * so it stops by itself after a pause or stop. It posts through the seek bar when there is
	 * one, otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 from getPosition means no position, which is shown as "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(com.mivorio.dev516441.app912874.TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					// Radio stream with no seek bar
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Runs once when the class is loaded, so every instance shares the same helper.
	 */
	static
	{
		enabled = true;
		helper = new com.mivorio.dev516441.app912874.MivorioActivity.ActivityHelper();
	}

	/**
	 * Get a short description of the current track for share functions
	 *
	 * @param item AudioItem for current track
	 * @return A string describing the current track
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds "Title (Album, Artist, Year)" using only the parts present. Example: title
		// "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". Remote items get their
		// URI appended after a space. Without a title, the URI alone is used. The result always
		// goes through R.string.listening_to, even when desc is empty.
		String desc = "";
		if (item != null)
		{
			// Use the track title if available, else use the file name
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					} else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						} else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				desc = title;
			} else
			{
				// No title: fall back to the item's URI, or leave desc empty when that is missing
				// too.
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0))
				{
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Check storage permission and set ringtone for the selected item
	 *
	 * @param requestType - indicates why permission is needed
	 * @param trackIndex  - index of track in the playlist
	 */
	private void checkStoragePermission(int requestType, int trackIndex)
	{
		// Stored before any asynchronous step so the permission callback and the rationale dialog
		// can resume with the same request.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Not yet granted: either explain first, or ask directly. The request code equals
		// requestType, so onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone type.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Uses the stored pendingRequestType because the listener
										// runs later, after this method has returned.
										ActivityCompat.requestPermissions(Radio252249.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			} else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
				return;
			}
		}

		// Here with permission granted
		switch (requestType)
		{
			// Request types 1, 2 and 3 are the same group ids as the context menu entries for
			// ringtone, notification and alarm.
			case 1: // Ringtone
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: // Notification sound
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: // Alarm sound
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Request finished, so nothing is left for onActivityResult or onRequestPermissionsResult
		// to resume.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Show track info from metadata fetched from the internet stream or downloaded file
	 *
	 * @param item      AudioItem for the track
	 * @param shoutcast Stream metadata for the current track
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcast)
	{
		// Clears the task and pending item at once, so a later save or cancel no longer treats the
		// lookup as running.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// The callback may arrive off the UI thread, so the dialog work is posted to the UI
			// handler.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Hide the "Getting track info..." dialog
					removeDialog(3);

					String info = "";
					// No stream data is detected by null or by identity with the shared
					// ShoutcastInfo.empty() instance; the title is then the item title alone.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        // No ShoutCast description
                        trackInfoTitle = item.title;
                        info = "";
                    } else {
                        // ShoutCast description
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song, such as "Station" + two newlines + "Song".
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status is online when status is non-zero, followed by current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        info = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
					// Stream info never carries artist, album or year, so those sections are
					// hidden by clearing them.
					trackInfoShoutcast    = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewLink(item.uri);
				}
			});
		}
	}

	/**
	 * Set the shuffle mode and remember it in the preferences
	 *
	 * @param mode    New shuffle mode
	 * @param message Message to show, or null for none
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to both the activity playlist and the service's playlist, since they can
		// be different objects, and is saved under "PLAYLIST_MODE" for getPlaylistMode to read
		// back.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		} else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getPlaylistMode call already sees the
				// new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode and remember it in the preferences
	 *
	 * @param mode    New repeat mode
	 * @param message Message to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the
		// value is saved under "REPEAT_MODE".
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
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Show a confirmation dialog
	 *
	 * @param message  Confirmation message
	 * @param listener Callback for confirmation dialog buttons
	 * @param cancel   Callback for confirmation dialog cancelled
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Controls show/hide Play and Pause button
	 *
	 * @param playing true if playing, otherwise false
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Current track playing and this is the current playlist?
		playing = (playing && isCurrentPlaylist());

		// Views are looked up lazily and cached; the method treats playing as true only for this
		// activity's list, and shows exactly one of play and pause when both exist.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				// Display: Pause - Hide: Play
				playButton.setVisibility(View.GONE);
			} else
			{
				// Display: Play - Hide: Pause
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				// Display: Pause - Hide: Play
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				// Display: Play - Hide: Pause
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks if link has changed
	 *
	 * @param link The location of the current track
	 * @return true if the link has changed, otherwise false
	 */
	private boolean isNewLink(String link)
	{
		// True only for a non-null link different from the last URL whose lookup failed; a null
		// link always returns false.
		boolean changed = (link != null) && (!link.equals(lastFetchedUrl));
		return changed;
	}

	/**
	 * Asks the user to allow writing system settings
	 */
	private void writeSettingsPermissionRequest(int requestType, int trackIndex)
	{
		// Stored so onActivityResult can continue the request after the user returns from the
		// system settings screen.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
								// Request code 50 is what onActivityResult checks to resume via
								// checkStoragePermission.
								startActivityForResult(writeSettingsIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Display a toast
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Created once with an empty text and reused afterwards; an empty or null message
			// shows nothing.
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

	/**
	 * Handle theme change
	 */
	private void applyThemeColor(int themeColor)
	{
		// -1 means use the toolbar theme's text colour; any other value is the colour to apply.
		// The primary colour tints play, pause and stop and colours the title and time text.
		if (themeColor == -1)
		{
			// Using the default color for this theme
			int themeAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeAttr));
			}
		} else
		{
			// Using the theme color selected by user
			primaryColor = themeColor;
		}
		// Create secondary color by blending with primary color
		secondaryColor = primaryColor;
		// The secondary colour starts equal to the primary and is derived from it through the
		// toolbar theme when one is defined.
		int themeAttr = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeAttr), primaryColor);
		}
		// Play button color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause button color
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Show the title of the playing track using the new color
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		// Show the current playback time using the new color
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		// Stop button color
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets chosen track as ringtone, notification or alarm sound
	 *
	 * @param trackIndex - selected track index
	 * @param type       - RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		// Checks run in order: mounted storage, playlist, valid item, not a live stream, then
		// telephony for a plain ringtone. Each failure shows a long toast and stops.
		if (isExternalStorageMounted())
		{
			// Get the selected item in the list
			AudioItem item = null;
			if (playlist != null)
			{
				// An invalid index leaves item null, which is reported as
				// could-not-get-selected-item.
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					// Live streams have no file to copy, so the type name, for example the
					// ringtone string, is put into the error.
					if (item.type.isLiveStream())
					{
						// ERROR! Can't set streaming URL as ringtone, notification or alarm
						String typeName = getRingtoneTypeName(type);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
				} else
				{
					// ERROR! Could not get the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else
			{
				// ERROR! No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// A ringtone needs telephony
			if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
			{
				// ERROR! Telephony required
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			// Start a service to set the ringtone in the background
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else
		{
			// ERROR! No external storage
			String typeName = getRingtoneTypeName(type);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the time text directly (with no caching)
	 */
	private void setTimeText(String text)
	{
		// The view is looked up once and cached; onStop does not clear this cache, but does clear
		// the title and seek bar ones.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Play a track if possible
	 *
	 * @param position - 0 based index of the track to play
	 */
	private void playTrack(int position)
	{
		// The activity playlist's current index moves even when no service is bound yet.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so with no adapter nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null)
		{
			// Hands the service this playlist first, so the TRACK_INDEX extra in the play intent
			// indexes into it.
			if (audioService != null)
			{
				// Tell the service to play audio associated with the specified item
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playAudio.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
				startService(playAudio);
				// Clearing the cached title view makes updateNowPlaying re-read the title, because
				// it only sets the title while this view is null.
				trackTitleView = null;
				// If the binding was dropped, bind again with the play intent; onServiceConnected
				// then updates the UI.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(playAudio, audioConnection, BIND_AUTO_CREATE);
				} else
				{
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Set track title
	 */
	private void setTrackTitle(String text)
	{
		// The text is kept in statusText even when the view cannot be found, so it still gets
		// saved across recreation.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Get full name for the specified ringtone type
	 *
	 * @param type - one of: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return One of: "Ringtone", "Notification Sound" or "Alarm Sound"
	 */
	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int typeResId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = com.mivorio.dev516441.app912874.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = com.mivorio.dev516441.app912874.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = com.mivorio.dev516441.app912874.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeResId);
	}

	/**
	 * This formats a string suitable for use with analytics events.
	 *
	 * @return the formatted string
	 */
	private static String getAnalyticsEvent()
	{
		// Builds "radio" + "_event", that is "radio_event".
		return "".concat("Radio").toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to expand the playlist from the resource arrays
	 */
	private void loadDefaultPlaylist()
	{
		// Builds an empty playlist shell with folder, modes and id and makes it the manager's
		// current playlist. An EXPAND request then carries the four resource arrays.
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252249_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Radio252249/radio_playlist_3";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Playlist thisPlaylist = playlistBuilder.build();
		// The manager expands into this shell; the filled list comes back as PLAYLIST_EXPANDED and
		// PlaylistManagerReceiver swaps it in.
		Radio252249_PlaylistManager.setCurrentPlaylist(thisPlaylist);

		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252249_track_files);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252249_track_titles);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252249_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252249_track_types);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252249_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylistFile.
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner keeps going until the EXPANDED or ERROR_EXPANDING broadcast calls
		// hideRefresh.
		showRefresh();
	}

	/**
	 * Update adapter for player list recycler view
	 */
	private void refreshPlaylistAdapter()
	{
		// Show the current playlist in the recycler view
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist, which keeps the view's
		// adapter and scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252249));
		} else
		{
			// An adapter already exists
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListPosition, or to row 0.
		restoreListPosition();
		// Auto play needs a bound service; when the service connects later, onServiceConnected
		// performs it instead.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Auto play starts only when the service is stopped, or when it is paused on a
				// different list. A track paused on this same list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending)
			{
				// Same rule as the explicit-track case, starting from the first row.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
				{
					playTrack(0);
				}
			} else
			{
				// No auto play
				return;
			}
			// Reached after either auto play branch. The no-auto-play branch returns early and
			// leaves the flag as it was.
			autoPlayPending = false;
		}
	}

	/**
	 * Get shared preferences for the audio activity
	 */
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, while the list position
		// uses the per-activity file from getPreferences.
		return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the desired shuffle mode for saving/loading playlists
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Shuffle mode
		Playlist.ShuffleMode mode = null;
		// Priority is the saved preference, then the activity playlist, then the service, then
		// SEQUENTIAL.
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			// Enum valueOf throws IllegalArgumentException for a stored name that is not a
			// ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				// Use existing playlist
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				// Use current value in service
				mode = audioService.getShuffleMode();
			} else
			{
				// Use default
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scroll player list to last position
	 */
	private void restoreListPosition()
	{
		// Reads "listIndex" from the per-activity preferences with 0 as default, so the first
		// launch starts at the top.
		final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save player list position for settings change
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, such as an empty list, and is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// The current track index and playlist state are written in the same commit as
					// the list index.
					editor.putInt("listIndex", index);
					// Save the current track index and playback state
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks if the services's playlist is the same as the activity's playlist
	 */
	private boolean isCurrentPlaylist()
	{
		// False when either side is missing. It gates service broadcasts, transport buttons and
		// the pause-blink, so another list's playback does not drive this screen.
		boolean isSame = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
		return isSame;
	}

	/**
	 * Check if optional device permission for ringtone, notification and alarm has been allowed
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Check if the device has telephony
	 */
	private boolean hasTelephony()
	{
		// Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// absent.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Check if external storage is available
	 */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails
		// this test.
		boolean isWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isWriteable;
	}

	/**
	 * Show the spinning refresh icon
	 */
	private void showRefresh()
	{
		// With the menu item present it spins now; otherwise the request is remembered in
		// refreshSpinning for onCreateOptionsMenu.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else
		{
			this.refreshSpinning = true;
		}
	}

	/**
	 * Hide the spinning refresh icon
	 */
	private void hideRefresh()
	{
		// Clears the remembered request even when there is no menu item, so a later menu creation
		// does not spin.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		}
		this.refreshSpinning = false;
	}

	/**
	 * Update the UI from the service's playback state
	 */
	private void updateNowPlaying()
	{
		// Does nothing unless the service plays this list.
		if ((audioService != null) && isCurrentPlaylist())
		{
			// With a track, the title is set only if the title view is not cached yet, the
			// position is shown, and progressUpdater is scheduled 1000 ms later while playing.
			if (audioService.hasTrack())
			{
				// Make sure the current title is displayed
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Display the current position
				int position = audioService.getPosition();
				String timeString = "0:00";
				if (position != -1)
				{
					timeString = TimeFormatter.format(position);
				}
				setTimeText(timeString);

				// The first tick is delayed; progressUpdater then re-posts itself while playback
				// continues.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else
			{
				// Nothing is playing
				setTimeText("0:00");
			}

			// Control Play and Pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the playlist to internal storage
	 */
	private void savePlaylistFile()
	{
		// The playlist is published as the manager's current one before SAVE is sent, so the
		// manager writes this list.
		Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.SAVE", null, this, Radio252249_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252249_playlist.json");
		Radio252249_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Give the service the loaded playlist, keeping the service's current track and state
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carries the service's current track and state into a newly loaded playlist, then gives
		// the service that list. The field playlist is compared here; the receivers have already
		// set it to newPlaylist before calling.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list equals the activity's playlist, the index search is
				// skipped and only the state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different list is left to the service, and newPlaylist is not handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Keeps the service's index when newPlaylist has the same item there;
					// otherwise searches by item, then by URI. Example: the service is on index 4
					// playing X, and X sits at 6 in newPlaylist, so the index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					// An index not found (-1) leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state so rows show playing or paused correctly.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A negative position means no valid row and is ignored; otherwise the row is played.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Handle item click
		if (position < 0)
		{
			// Not a valid item in the list
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id encodes the row; onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Called when context menu is shown - the position is the same as onItemClick(position)
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs telephony, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252249_activity_title);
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
		// Delegates to the shared helper with the "material" key.
		return Radio252249.helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used when opening the write-settings screen. Resuming goes through
		// checkStoragePermission, which may still ask for storage access.
		if (requestCode == 50)
		{
			// User returning from the Manage Settings settings screen
			if (canWriteSettings())
			{
				// The Write Settings permission has been granted and there is a pending request type to process
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
				{
					// Both stored values must be set; a request cleared by a cancel is not
					// resumed.
					checkStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else
			{
				// The user has not allowed setting the ringtone, notification or alarm
				pendingRequestType = -1;
				pendingTrackIndex = -1;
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
		// Play, pause and stop are sent to the service as intents. Previous and next go to the
		// service only for the current list; otherwise they move the activity playlist's cursor
		// and redraw.
		if (view != null)
		{
			int resId = view.getId();
			if (resId == com.mivorio.dev516441.app912874.R.id.play)
			{
				if (audioService != null)
				{
					// Tell the service to play audio associated with the specified item
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes from the playlist's current index, or 0 without a playlist.
					int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playAudio.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", playIndex);
					playAudio.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
					startService(playAudio);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.prev)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						// Only the cursor moves; nothing starts playing until a row or play is
						// pressed.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						// ERROR! No playlist has been created yet
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.next)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						// ERROR! No playlist has been created yet
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == com.mivorio.dev516441.app912874.R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	/**
	 * ContextMenuListener
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 is passed to the
		// superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			AudioItem audioItem;
			// Groups 1 to 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here
			// too and otherwise fall to the superclass.
			int typeId = item.getGroupId();
			switch (typeId)
			{
				case 1: // Set as Ringtone
				{
					if (ringtoneAllowed)
					{
						// Writing system settings is checked first, then storage; without the
						// settings grant, the user is sent to the system screen and the request
						// resumes in onActivityResult.
						if (canWriteSettings())
						{
							checkStoragePermission(1, index);
						} else
						{
							writeSettingsPermissionRequest(1, index);
						}
					}
					break;
				}
				case 2: // Set as Notification Sound
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(2, index);
						} else
						{
							writeSettingsPermissionRequest(2, index);
						}
					}
					break;
				}
				case 3: // Set as Alarm Sound
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(3, index);
						} else
						{
							writeSettingsPermissionRequest(3, index);
						}
					}
					break;
				}
				case 4: // Share
				{
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String desc = describeTrack(audioItem);
								// Falls back to an app-name message when the description is empty.
								if (desc.length() == 0)
								{
									desc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
							} else
							{
								// Could not get item info
								int errorMessage = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
							}
						} else
						{
							// No playlist
							int errorMessage = R.string.error_no_playlist;
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: // Show Metadata
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// showDialog(3) triggers onPrepareDialog, which starts the lookup for
							// this pending item.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: // Download and play track
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						// Only downloadable non-stream tracks. A PLAY intent for this row is
						// wrapped in a PendingIntent that the cache service fires once the
						// download finishes.
						if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String name = track.title;
							Intent autoPlay = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
							autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
							autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);

							// Give the service a reference to the current playlist
							if (currentPlaylist != null)
							{
								autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							// The service gets the playlist id and manager prefix, plus a
							// PendingIntent to reload "Radio252249_playlist.json", so it can find
							// the list.
							autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252249_PlaylistManager.getActionPrefix());

							if ((name != null) && (!name.isEmpty()))
							{
								autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", name);
							}

							// PendingIntent that lets the service reload the playlist
							Intent singleLoadIntent = Radio252249_PlaylistManager.createLoadIntent(this, "Radio252249_playlist.json");
							// Each PendingIntent gets its own request code from
							// RequestCodes.next().
							PendingIntent singleLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), singleLoadIntent, 0);
							autoPlay.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", singleLoadPendingIntent);

							// Create PendingIntent to auto play the track once it's downloaded
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
							// If the cache service is bound, it is called directly; otherwise the
							// same download is started through an intent with the AUTOPLAY extras.
							if (autoPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
								} else
								{
									// Cache service not bound, start the download through an intent
									Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else
							{
								// ERROR! Can't start pending intent
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
						{
							// Same bound-or-intent fallback as above, with auto play off.
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
								startService(intent);
							} else
							{
								audioCacheService.downloadFile(track.uri);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; with none, nothing happens.
				case 13: // Cancel download
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								audioCacheService.cancelDownload(track.uri);

							}
						}
					}
					break;
				}
				// Both play the row through playTrack; which source is used is not decided here.
				case 14: // Play downloaded file
				case 15: // Play streaming site
				{
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // Pause playback
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							// Pause and stop apply only when this row is the current track of the
							// list the service plays.
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());
							boolean isPlaying = (sameList) && playlist.isCurrentIndex(index);
							if (isPlaying)
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pause);
							}
						}
					}
					break;
				}
				case 17: // Stop
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());
							boolean isPlaying = (sameList) && playlist.isCurrentIndex(index);
							if (isPlaying)
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stop);
							}
						}
					}
					break;
				}
				// For the current track, playback stops and saved progress goes to 0. For other
				// rows, only the progress is reset, which needs the cache service; rows are
				// redrawn only if something changed.
				case 18: // Reset to beginning
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());
							boolean isCurrent = (sameList) && playlist.isCurrentIndex(index);
							boolean updateView = false;
							if (isCurrent)
							{
								updateView = true;
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getUri(index), 0);
								}
							} else
							{
								// Not the current track
								if (audioCacheService != null)
								{
									updateView = true;
									audioCacheService.setItemProgress(playlist.getUri(index), 0);
								}
							}
							if (updateView)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				// Removes the cached file for the row, directly or through a DELETE intent when
				// the cache service is not bound.
				case 19: // Delete
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else
							{
								audioCacheService.removeFile(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Handled groups consume the event even when their checks did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up in order: toolbar, inflated controls, button listeners, list, accent colour,
	 * restored dialog and refresh state, auto play flags, the playlist load, volume stream, ad,
	 * rotation and theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252249_activity_title);

		// Audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is filled with radio_controls; NO_ID keeps the stub's own id, music_controls,
		// on the inflated view, which onToolbarSwatchReady looks up.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean targetShowingDetails = false;
		if (savedInstanceState != null)
		{
			// Restore track info dialog
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restores the failed-lookup URL, the pending item and the dialog texts written in
			// onSaveInstanceState.
			lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			targetShowingDetails = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The current text displayed in the track title
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores the remembered spin request and the refresh item flags.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Read only on a fresh start; after a rotation the same intent still carries the extra
			// and would replay the track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto play only on a fresh start
		autoPlayPending = (savedInstanceState != null) ? false : true;

		// Skip auto play when opened from a notification
		if (fromNotification)
			autoPlayPending = false;

		// When the manager is already loading, its broadcast delivers the playlist; otherwise load
		// it now.
		if (!Radio252249_PlaylistManager.isLoading(this))
		{
			// Load the saved playlist if it needs expansion, otherwise build it from resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252249_track_types, R.array.Radio252249_track_files);
			// Expandable lists are requested from the manager with a maximum age of 86400000 ms
			// (24 hours), or 0 while track info was showing or pending.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = (!trackInfoShowing && !targetShowingDetails) ? 86400000L : 0L; // one day
				Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.action.LOAD", null, this, Radio252249_PlaylistManager.class);
				playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252249_playlist.json");
				playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(playlistIntent);
			} else
			{
				// Load static playlist from baked in resources. 
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio252249/radio_playlist_3";
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio252249_track_files, R.array.Radio252249_track_titles, R.array.Radio252249_track_descriptions, R.array.Radio252249_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else
		{
			// If this is a freshly created activity on a playlist that needs expanding
			if (savedInstanceState == null)
			{
				// On a fresh start both flags come from the same isExpandable check.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio252249_track_types, R.array.Radio252249_track_files);
			}
			// Show the spinning refresh icon if the service is expanding the playlist
			boolean expanding = Radio252249_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				showRefresh();
			}
		}

		// Normal volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the ad into contentAdLayout; onDelayedAdLoad repeats this later.
		AdManager.loadContentAd(this, linearLayout);

		// Remember the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The current rotation is stored in displayRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's default toolbar text colour until the swatch callback supplies
		// one.
		applyThemeColor(-1);
	}

	/**
	 * Dialogs created here are kept and reused by the framework; removeDialog(3) forces a fresh
	 * progress dialog, while dialog 2 is refilled in onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2: // Track info
			{
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog clears the flag, so it is not shown again after
						// recreation.
						Radio252249.this.trackInfoShowing = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio252249.this.trackInfoShowing = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3: // Getting track info
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets the pending
						// item, so it is not resumed after a rotation.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev516441.app912874.R.menu.radio_list_options_menu, menu);

		// The share item is always shown with its icon, or removed entirely.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(com.mivorio.dev516441.app912874.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(com.mivorio.dev516441.app912874.R.drawable.ic_share_black_24dp);
			}
		} else
		{
			menu.removeItem(com.mivorio.dev516441.app912874.R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spin requested earlier starts
		// now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev516441.app912874.R.id.refresh);
			if (refreshSpinning)
			{
				showRefresh();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev516441.app912874.R.id.refresh);
		}

		// Uses the superclass overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, linearLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any lookup so its callback does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = true;
		int optionId = item.getItemId();
		switch (optionId)
		{
			// Always shows the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position first, then requests a fresh expansion from the
				// resource arrays.
				saveListPosition();
				loadDefaultPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// The repeat options are handled only when a playlist exists; otherwise the superclass
			// gets them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else
				{
					isHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				// Repeat current track
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else
				{
					isHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat playlist
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else
				{
					isHandled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle Off
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// Shuffle On
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			}
			// Prefers the service's now-playing text, unless it is the no_track text, plus the URI
			// for remote items; otherwise describes the playlist's current item; otherwise the
			// app-name message.
			case R.id.share:
			{
				String desc = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// An empty title or the no_track text adds nothing.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						desc = getString(R.string.listening_to, title);
					}

					// Add the file or URL for this track
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (desc.length() > 0)
						{
							desc += " ";
						}
						desc += currentItem.uri;
					}
				} else if (playlist != null)
				{
					// Without a current index, desc stays empty and falls back to the app name
					// below.
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						desc = describeTrack(playlist.getCurrentItem());
					}
				}
				if (desc.length() == 0)
				{
					desc = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Tell the service to stop playing audio
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
			{
				isHandled = false;
				break;
			}
		}
		// Unhandled ids go to the superclass.
		return (isHandled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here keeps the scroll position even when the activity is killed afterwards.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from the trackInfo fields; a null or empty field hides that
		// section's heading, divider and text.
		if (id == 2)
		{
			if (trackInfoShowing && (trackInfoView != null))
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// Without a title, the no-title text is shown.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					} else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// otherwise the offset could exceed the content height at that moment.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3)
		{
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Dialog 3 starts the lookup: stream metadata for live streams, tag info from the
				// asset or the file for the rest.
				if (item.type.isLiveStream())
				{
					// Get the live stream's metadata
					if (isNewLink(item.uri))
					{
						// A URL that has not failed before gets a network lookup; one that failed
						// shows empty stream info straight away.
						pendingTrackInfoItem = item;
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
								// The URL is remembered, so the next request skips the lookup.
								lastFetchedUrl = url;
								// Stores the failed URL, clears the task and item, and posts
								// TrackInfoErrorRunnable to the UI handler.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								handler.post(new TrackInfoErrorRunnable(Radio252249.this));
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						String url = item.uri;
						task.execute(url);
					} else
					{
						// An empty ShoutcastInfo makes showTrackInfo show only the title and
						// description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else
				{
					// Get the audio file's metadata
					pendingTrackInfoItem = item;
					// A null info leaves artist, album and year empty; the dialog is still shown.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// Unreadable tags leave artist, album and year blank.
							removeDialog(3);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							trackInfoArtist = (info != null) ? info.artist : "";
							trackInfoAlbum = (info != null) ? info.album : "";
							trackInfoYear = (info != null) ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							trackInfoShowing = true;
							pendingTrackInfoItem = null;
							showDialog(2);
						}
					};
					// Asset paths are folder + "/" + uri, with the folder taken from the playlist
					// or a fixed default. Example: folder "Radio252249/radio_playlist_3" and uri
					// "a.mp3" give "Radio252249/radio_playlist_3/a.mp3".
					if (item.isAsset())
					{
						// This is an asset file (read only)
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String folderName = "";
							String filePath = item.uri;
							String folder = (playlist != null) ? playlist.folder : "Radio252249/radio_playlist_3";
							if ((folder != null) && (!"".equals(folder)))
							{
								folderName = folder;
								filePath = folderName + "/" + filePath;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened by descriptor.
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							task.execute(fd);
						} catch (IOException e)
						{
							// On failure the dialog still appears, with the no-title text and
							// empty sections.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Hide the "Getting track info..." dialog
										removeDialog(3);
										trackInfoTitle = getString(R.string.track_has_no_title);
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast    = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
										isNewLink(item.uri);
									}
								});
							}
						}
					} else
					{
						// This is a file on internal or external storage (read only)
						String url = item.uri;
						// Non-asset items are read from their URI by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(url);
					}
				}
			} else
			{
				// No item to get metadata for
				if (handler != null)
				{
					// Posted rather than called directly, because this runs while dialog 3 is
					// being prepared for display.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							// Hide the "Getting track info..." dialog
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from checkStoragePermission; the index stored there selects
		// the track.
		switch (requestCode)
		{
			case 1: // Ringtone
			{
				// An empty grantResults array, which happens when the request is interrupted,
				// counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification sound
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm sound
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The request ends here whether it was granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed only for expandable playlists.
		if (Radio252249.this.playlistExpandable)
		{
			com.mivorio.dev516441.app912874.AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Save the track info dialog state
		if (Radio252249.this.pendingTrackInfoItem != null)
		{
			// Only written while a lookup is pending; its presence on restore is what onCreate
			// checks.
			state.putParcelable("GettingTrackInfo", Radio252249.this.pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", Radio252249.this.lastFetchedUrl);
		state.putBoolean("ShowingTrackInfo", Radio252249.this.trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog is showing.
		if (Radio252249.this.trackInfoShowing && (Radio252249.this.trackInfoView != null))
		{
			View scrollView = Radio252249.this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				Radio252249.this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", Radio252249.this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", Radio252249.this.trackInfoTitle);
		state.putString("TrackInfoAlbum", Radio252249.this.trackInfoAlbum);
		state.putString("TrackInfoArtist", Radio252249.this.trackInfoArtist);
		state.putString("TrackInfoYear", Radio252249.this.trackInfoYear);
		state.putString("TrackInfoShoutcast", Radio252249.this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", Radio252249.this.trackInfoDescription);

		// Save the refresh action state
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		// The refresh flags let onCreate rebuild the menu state without checking the playlist
		// again.
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current text displayed in the track title
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is re-read each start, so a change made elsewhere applies
		// here.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if ((!serviceBound) && (!serviceStarting))
		{
			// The START intent with PLAYER_TYPE 3 is used only for binding; BIND_AUTO_CREATE
			// creates the service if needed.
			serviceStarting = true;
			Intent startAudio = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
			startAudio.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
			bindService(startAudio, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered once, guarded by its field, which onStop nulls after
		// unregistering.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates right away when a service reference is still held from an earlier binding;
		// otherwise onServiceConnected does it.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Save the playlist unless the playlist manager is already saving it
		if ((playlistExpandable) && (!Radio252249_PlaylistManager.isSaving(this)))
		{
			// An expandable playlist is saved unless the manager is saving already.
			savePlaylistFile();
		}

		// Cancelling lets the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds while the connection is bound or still pending; both flags are reset so onStart
		// binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// Pairs with the bind in onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drops the cached title view and seek bar so they are looked up again, and clears the
		// spinner.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
		// Stops the blink and makes the time visible again, since the blink may have stopped while
		// it was hidden.
		if (blinkHandler != null)
		{
			if (timeCurrentView != null)
			{
				blinkHandler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
	{
		// A swatch of -1 leaves the panel background as it is; the primary colour is still
		// applied, and -1 there falls back to the theme colour.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			// Change the color of the player controls panel to the swatch color
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout supplies music_controls, recycler and contentAdLayout, which
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED swap in the manager's playlist with repeat OFF
	 * and the saved shuffle mode, sync it to the service and redraw. NOT_LOADED falls back to
	 * expanding from resources. ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced: the service is updated when it has no
				// playlist or plays the same list as the old one.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded list is read from the manager's static current playlist, not from the
				// broadcast.
				Playlist playlist = Radio252249_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// Relink playlist after loading it
					Radio252249.this.playlist = playlist;
					Radio252249.this.playlist.repeatMode = repeatMode;
					Radio252249.this.playlist.shuffleMode = shuffleMode;
					// Sync comes before the adapter refresh, so rows show the track and state
					// carried over from the service.
					syncServicePlaylist(Radio252249.this.playlist);
					refreshPlaylistAdapter();
					// A loaded list is saved again right away.
					savePlaylistFile();
					if (updateService)
					{
						audioService.setPlaylist(Radio252249.this.playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					// Keep the blink animation going while paused
					if ((audioService != null) && isCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}
			} else if ("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// ERROR! Playlist file not found
				loadDefaultPlaylist();
			} else if ("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as LOADED, without saving, because the EXPAND request asked the
				// manager to save after expanding; the spinner stops either way.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio252249_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// Relink playlist after expanding it
					Radio252249.this.playlist = playlist;
					Radio252249.this.playlist.repeatMode = repeatMode;
					Radio252249.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio252249.this.playlist);
					refreshPlaylistAdapter();
					if (updateService)
					{
						audioService.setPlaylist(Radio252249.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefresh();
			} else if ("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev516441.app912874.Radio252249.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
					switch (errorCode)
					{
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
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

	/**
	 * Turns service broadcasts into UI updates, and only for this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Events from another activity's playback are dropped.
			if (!isCurrentPlaylist())
			{
				// This playlist is not the currently playing list, ignore the event
				return;
			}

			if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
				// The state name is turned into the enum; Preparing, Playing, Paused and Stopped
				// each update buttons, blink and time, and the rows are redrawn afterwards.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
					{
						// Make sure the current title is displayed
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						// The pause button shows as soon as preparation starts, before audio
						// plays.
						updatePlayPauseButtons(true);
						if (blinkHandler != null)
						{
							if (timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Display the current position
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						// updateNowPlaying schedules progressUpdater, which keeps the time moving.
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkHandler != null)
						{
							if (timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
						{
							// Paused: the time blinks until playback resumes or stops.
							blinkHandler.start();
						}
						break;
					}
					case Stopped:
					{
						// The seek bar is looked up lazily and reset to 0 along with the time
						// text.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
						{
							if (timeCurrentView != null)
							{
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null)
						{
							// The title is blanked unless it already shows the no_track text.
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					default:
						break;
				}
				// Row states such as the playing marker change with playback, so all rows are
				// redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0.
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else
				{
					// Radio stream with no seek bar
					int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text; while stopped, a real title is blanked
				// unless no_track is already shown.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error message replaces the title until the next title update.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and, when bound, with
	 * the service's playback state. It returns whether any record changed, so onPostExecute
	 * redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		/**
		 * Set before execute; doInBackground reads the playlist and both services through it.
		 */
		Radio252249 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			// Without both a playlist and a bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			} else
			{
				// Caching off means cached files are not kept; auto download resumes queued
				// downloads.
				boolean preferCachedFiles = CacheSettings.isCacheEnabled();
				boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					// The service is active
					boolean isCurrentList = activity.playlist.isSameAs(audioService.getPlaylist());
					// Items from other lists are compared with AudioItem.empty(); isCurrent only
					// counts together with isCurrentList.
					AudioItem current = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					Playlist syncList = activity.playlist;
					int count = syncList.size();
					for (int index = 0; index < count; index++)
					{
						// Checked per item so cancel(true) from onStop ends the loop early.
						if (isCancelled())
						{
							// Stop - the activity is shutting down
							break;
						}
						AudioItem audioItem = syncList.getItem(index);
						if (audioItem != null)
						{
							String filePath = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							boolean isCached = activity.audioCacheService.isCached(filePath);
							if (isCached)
							{
								// Keep the lock state in line with the cached file
								CacheItem item = activity.audioCacheService.getCacheItem(filePath);
								// A locked record is unlocked when caching is off, it has no file
								// name, or its file is gone.
								if (item.locked)
								{
									// The item is locked, verify the cached file exists
									boolean keepCachedFile = (preferCachedFiles) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0);
									if (keepCachedFile)
									{
										String cacheFilePath = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(cacheFilePath);
										keepCachedFile = file.exists();
									}
									if (!keepCachedFile)
									{
										// The item is locked, but there is no cached file left to lock
										activity.audioCacheService.setItemLocked(filePath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The item is not locked but has been downloaded
									boolean keepCachedFile = (preferCachedFiles) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0);
									if (keepCachedFile)
									{
										String cacheFilePath = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(cacheFilePath);
										keepCachedFile = file.exists();
									}
									// A downloaded, unlocked record is locked if its file still
									// exists and caching is on; otherwise it goes back to NONE.
									if (keepCachedFile)
									{
										// Lock the file to prevent deletion
										activity.audioCacheService.setItemLocked(filePath, true);
									} else
									{
										// Mark the item as not downloaded
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// The state comes from the record fetched before the updates
								// above.
								if ((startDownloads) && (state == CacheItem.CacheState.QUEUED))
								{
									// Resume queued downloads
									if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark stays only on the service's
									// current track; other tracks go to STOPPED.
									if ((!isCurrentList) || (!isCurrent))
									{
										// Reset playing/streaming status of tracks that are not playing
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ((isCurrentList) && (isCurrent))
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										// Streaming current track
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
									} else
									{
										// Playing current track from downloaded cache file
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// There is no service
					Playlist syncList = activity.playlist;
					// Without a service, only the lock and file checks run; play states are left
					// as they are.
					int count = syncList.size();
					for (int pos = 0; pos < count; pos++)
					{
						if (isCancelled())
						{
							// Stop - the activity is shutting down
							break;
						}
						AudioItem audioItem = syncList.getItem(pos);
						if (audioItem != null)
						{
							String filePath = audioItem.uri;
							boolean isCached = activity.audioCacheService.isCached(filePath);
							if (isCached)
							{
								// Keep the lock state in line with the cached file
								CacheItem item = activity.audioCacheService.getCacheItem(filePath);
								if (item.locked)
								{
									// The item is locked, verify the cached file exists
									boolean keepCachedFile = (preferCachedFiles) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0);
									if (keepCachedFile)
									{
										String cacheFilePath = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(cacheFilePath);
										keepCachedFile = file.exists();
									}
									if (!keepCachedFile)
									{
										// The item is locked, but there is no cached file left to lock
										activity.audioCacheService.setItemLocked(filePath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The item is not locked but has been downloaded
									boolean keepCachedFile = (preferCachedFiles) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0);
									if (keepCachedFile)
									{
										String cacheFilePath = activity.audioCacheService.getFilePath(item.fileName);
										File file = new File(cacheFilePath);
										keepCachedFile = file.exists();
									}
									if (keepCachedFile)
									{
										// Lock the file to prevent deletion
										activity.audioCacheService.setItemLocked(filePath, true);
									} else
									{
										// Mark the item as not downloaded
										activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed into a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bool = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled, something changed, and the
			// list still exists.
			if (!isCancelled() && bool.booleanValue() && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
