/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Radio252255_PlaylistManager, whose
 * local broadcasts hand back a loaded or expanded list that is then merged with whatever the
 * service already holds. Playback commands go to the service as start-service intents, and the
 * service's state, position and now-playing text come back as broadcasts that update the title,
 * time text, buttons and rows. A row's context menu leads to track info dialogs, sharing,
 * downloads and setting the item as a ringtone, notification or alarm sound after the
 * write-settings and storage permission steps. onStart binds the services and registers the
 * receivers, onStop saves and reverses that, and the saved instance state carries dialog and
 * refresh state across recreation.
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
 * Acts as click listener for its own control buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu.
 * Most fields below are shared between lifecycle callbacks, service connections, receivers and
 * dialog callbacks, so each use checks for null before reading them.
 */
public class Radio252255 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Group ids of the context menu entries.
    private static final int CONTEXT_MENU_RINGTONE_START = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_START = 2;
    private static final int CONTEXT_MENU_ALARM_START = 3;
    private static final int CONTEXT_MENU_SHARE_START = 4;
    /**
     * The values only need to be distinct: onContextItemSelected switches on the group id, while
     * the menu item id is reused to carry the row position.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_START = 6;
    private static final int CONTEXT_MENU_ENQUEUE_START = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_START = 12;
    private static final int CONTEXT_MENU_CANCEL_START = 13;
    private static final int CONTEXT_MENU_PLAY_START = 14;
    private static final int CONTEXT_MENU_QUEUE_START = 15;
    private static final int CONTEXT_MENU_PAUSE_START = 16;
    private static final int CONTEXT_MENU_STOP_START = 17;
    private static final int CONTEXT_MENU_RESET_START = 18;
    private static final int CONTEXT_MENU_DELETE_START = 19;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it before
     * every showing, which is where the info fetch for id 3 starts.
     */
    private static final int AA_DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int AA_DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Codes shared by requestStoragePermission, requestWriteSettings and
     * onRequestPermissionsResult; each picks the RingtoneManager type setRingtone receives: 1
     * ringtone, 2 notification sound, 3 alarm sound.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult matches it and then
     * resumes the storage permission step with the pending code and position.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Keys in the getPrefs file holding the enum name of the chosen shuffle and repeat modes;
     * getPlaylistMode parses the first with ShuffleMode.valueOf, so the stored text must be a
     * constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, applied as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText; it is saved under StatusText and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Read from the binder in serviceConnection and dropped in onDestroy; it is absent until
     * binding completes, so every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop, so a stopped screen does
     * not keep syncing.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of the track-info dialog; onPrepareDialog writes into it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or the TrackInfoCallback and read
     * by onPrepareDialog; they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the wait dialog is up; non-null means a fetch is
     * pending, and it is saved as GettingTrackInfo so a recreated activity restarts the wait.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info fetch failed; isNewBadHtml compares against it so
     * that stream is not fetched again and an empty info is shown instead. Being volatile, a write
     * from one thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; then the
     * list comes from the manager's broadcasts, the refresh item is shown, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set to true only for a fresh launch that did not come from a notification; the first place
     * that sees both a playlist and the service plays track 0 if allowed and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, null before the options menu is built or when needRefresh is false;
     * startRefreshProgress falls back to startProgressPending until it exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be showing; onPrepareDialog fills the view only when
     * it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's instance when the
     * two lists match, and the manager broadcasts replace it with the loaded list.
     */
    private Playlist playlist;
    private ActiveLoader progressTimer;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and dropped in onStop; the
     * progress paths fall back to updating only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it with the accent color; passed to AppInfo.getAppName for the share
     * text used when nothing better is available.
     */
    int themeColor = -1;
    /**
     * -1 means no pending request. The code is one of the permission request codes, and the
     * position is the chosen row position.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, which only changes its text and shows it again.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind twice and onStop still unbinds a bind in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Checked both when building a row's context menu and again when handling the chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share options item is kept and placed on the toolbar, or removed from
     * the menu.
     */
    private boolean shareVisible = true;
    /**
     * Visibility the blinker gives the time view on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created in a field initializer, so it uses the looper of the thread constructing the
     * activity, the main thread; showTrackInfo and onPrepareDialog post through it to run dialog
     * work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of refreshList or onServiceConnected first sees both a playlist and
     * the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; the binder carries a reference from which the service object is
     * read.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder exposes the service through serviceRef; the result of get() may be
            // null, which the null checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The title, time and buttons are refreshed as soon as the service is reachable,
            // before the playlist reconciliation below.
            syncPlaybackUi();

            // A paused session of this same list restarts the blinking time display, as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation needs both sides; when the activity has no playlist yet, the
            // manager's playlist broadcast does this work later.
            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();

                // When the service holds a non-empty list that isSameAs the activity's, the
                // activity adopts the service's instance so both share the same object; a
                // non-empty but different list is left in the service as it is.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The service already has a playlist; use its instance when it is the same list.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // With an empty or missing service playlist, the activity's list is handed
                    // over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Same rule as refreshList. Example: service paused on another playlist gives
                // sameList false, so canAutoPlay is true and the requested track starts; paused on
                // this list, it stays paused.
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // An explicit track takes precedence over autoPlayPending; both are cleared so the
                // autoplay happens at most once, even when refreshList runs later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The two file calls run before the sync task starts, so the task reads the cache
            // state they set up.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Radio252255_cache.dat");
            // A new task is made for each connection; owner must be set before execute because
            // doInBackground reaches the playlist and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio252255.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            progressTimer = null;
        }
    };

    /**
     * The blinker runs this runnable to flash the time view while paused; it is started on Paused
     * and stopped, with the view forced visible, on Preparing, Stopped, Playing and in onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Toggle the time display on or off.
            if (timeView != null) {
                // Example: blinkVisible false hides the view and becomes true, so the next tick
                // shows it again; two ticks make one on-off cycle.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second updater for the seek bar and time text; it posts itself again only while the
     * service reports playing, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // -1 means the service has no position; the bar is given -1 as is and the time
                    // resets to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text changes; setTimeText looks timeView up if
                // needed, and the repost below uses that view.
                final int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by
     * commas, then the URI for remote items, all passed to the listening_to string. Example: title
     * Song, artist A, no album, year 1999, remote uri U gives Song (A, 1999) U. An item without a
     * title uses its URI alone, and a null item gives an empty argument.
     */
    private String describeItem(AudioItem item) {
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

                // The parentheses appear only when at least one of the three parts is present,
                // with a comma only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items append their URI after a single space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * position is the list position of the chosen row. It is kept in pendingPosition so
     * onRequestPermissionsResult can pass it to setRingtone after the system dialog. Both pending
     * fields go back to -1 whenever the request ends.
     */
    private void requestStoragePermission(final int code, int position) {
        pendingRequestCode = code;
        pendingPosition = position;

        // When the permission is already granted the system dialog is skipped and the sound is set
        // right away in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system advises showing a rationale, the app explains first; only the
            // positive button goes on to the system request, reusing pendingRequestCode, while any
            // other button or a cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252255.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                // The answer arrives in onRequestPermissionsResult under this code, which reads
                // the position from pendingPosition.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // An unknown code does nothing here, but the pending pair is still cleared afterwards.
            switch (code) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Final step of a live-stream info fetch, also used as a fallback: it clears the pending
     * fetch, then on the handler's thread dismisses the wait dialog, fills the dialog fields and
     * shows the info dialog. With stream info, the stream's song title goes under the item title
     * and a five-line status block is built; without it only title and description remain.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the wait dialog if it is showing.
                    removeDialog(AA_DIALOG_WAIT_FOR_TRACK_INFO);

                    String infoText;

                    // The comparison is by reference, so only the very instance
                    // ShoutcastInfo.empty() returns counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusId);

                        infoText = status + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }

                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections through their empty checks; the scroll starts at the top.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(AA_DIALOG_AUDIO_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * different objects, stores its name under PLAYLIST_MODE so getPlaylistMode returns it from
     * now on, and shows msg when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already reads the
                // new value.
                e.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Like setShuffleMode, except the service is told through its setRepeatMode method instead of
     * by setting its playlist's field; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE, mode.name());
                e.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Yes and No both reach the same listener, which tells them apart by the which argument; back
     * or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this
     * activity's list; in every other case play shows and pause is hidden. Both buttons are looked
     * up lazily and skipped if the layout lacks them.
     */
    private void updateControls(final boolean playing) {
        final boolean doPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // The return only skips the hide below.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name; CacheSyncTask uses it to decide whether a downloaded item stays
     * locked.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL other than the last one that failed; onPrepareDialog skips the
     * network fetch when it is false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when the app may not modify system settings: stores the code
     * and position, asks the user, and on Yes opens the system screen for this package. The answer
     * returns to onActivityResult, which goes on to requestStoragePermission with the stored pair;
     * No or a cancel clears it.
     */
    private void requestWriteSettings(final int code, final int position) {
        pendingRequestCode = code;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app so the settings screen opens
                                // on its own toggle.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the newly loaded playlist to the service, carrying over the service's current track and state.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // servicePlaylist is compared with the playlist field, which the receiver callers
                // have already set to newPlaylist; when they match only the state is copied.
                // Otherwise the merge continues only if the service's list isSameAs the new one,
                // and a different list returns early without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when the new list holds the service's current
                    // item at the same spot; otherwise the item is searched with indexOf, then by
                    // URI. Example: service at index 4 whose item now sits at 6 in the new list
                    // yields 6.
                    if (currentIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            currentIndex = newPlaylist.indexOf(newCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(newCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state so the rows and saved state
                // report it.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service had no list, or after the merge above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio252255.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the control color comes from the toolbar theme. If that theme
     * attribute does not resolve, controlColor keeps its previous value. controlColorAlt starts as
     * controlColor and the theme may override it.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, resId));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }

        controlColorAlt = controlColor;

        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            controlColorAlt = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, resId), controlColor);
        }

        // Only play, pause, title, time and stop take the color; controlColorAlt is computed above
        // but not set on a view here.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for the ringtone type only that canSetRingtone allows it;
     * each failure shows a long toast. When every check passes, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    // The ringtone is set by a background service.
                    if (selectedItem.type.isLiveStream()) {
                        // ringtoneTypeName throws IllegalArgumentException for anything other than
                        // the three RingtoneManager types, so only those may reach setRingtone.
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(Radio252255.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean canWriteRingtone = canSetRingtone();

                        // Notification and alarm sounds go ahead on devices without telephony;
                        // only the ringtone is refused there.
                        if (!canWriteRingtone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio252255.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            final Intent intent = new Intent(Radio252255.this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio252255.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Radio252255.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(Radio252255.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear it, so later calls reuse
        // the same view.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. The item is taken from the adapter, so nothing is sent before refreshList
     * installs the adapter or when the adapter yields no item; the playlist's index still moves.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252255.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping titleView makes syncPlaybackUi look it up again and write the new
            // now-playing text, because it sets the title only while titleView is null.
            titleView = null;

            // If the connection is down, binding with the play intent defers the UI sync to
            // onServiceConnected; serviceBinding stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    private void setTitleText(String text) {
        // The text is stored first so it is saved with the instance state even when the view is
        // missing.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String ringtoneTypeName(final int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the start: gives the manager a new empty-folder list built here,
     * then asks it to expand that list from the four resource arrays and save the result to
     * Radio252255_playlist.json. The PLAYLIST_EXPANDED handler picks up the manager's current
     * playlist and stops the refresh progress started here.
     */
    private void loadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252255_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio252255/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference through getPlaylistMode; repeat starts OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id.
        builder.id = getClass().getName();

        // The manager expands this playlist in the background.
        Radio252255_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252255_track_files);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252255_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252255_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252255_track_types);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252255_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current playlist, then
     * restores the saved scroll position; without a RecyclerView it returns at once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, row-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay happens only when the service is stopped, or paused on a different list; a
        // paused session of this same list is left paused. The requested track is cleared either
        // way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a requested track and without a pending autoplay there is nothing to do
                // and nothing to clear.
                if (!autoPlayPending) {
                    return;
                }

                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named file separate from the activity's own getPreferences file, which holds the list
     * position instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins, then the activity's playlist, then the service, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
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

    /**
     * Reads listIndex from the activity's own preferences, 0 when never saved, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible, and with a
     * playlist also its state name and current index; called from onPause and before a refresh
     * reload.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putInt("listIndex", position);

                    if (playlist != null) {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a list that isSameAs the activity's; it gates UI
     * updates from the service and decides whether prev and next go to the service.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the write-settings right comes with the install, so only M and later
     * check it at run time.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing service
     * counts as able.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * startProgressPending and applied in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu built later does not start the progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Copies the service's current state into the title, time text and buttons; it does nothing
     * unless the service holds this activity's list. While playing it starts the once-a-second
     * progressRunnable.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is set only while titleView is null, on first use or after playTrack
                // or onStop dropped it; otherwise the NOW_PLAYING_TEXT_CHANGED broadcast keeps it
                // current.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Gives the manager the activity's playlist and asks it to save under the same file name the
     * load and expand requests use.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.SAVE",
                null, this, Radio252255_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252255_playlist.json");
        Radio252255_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, which onContextItemSelected
        // decodes. Entries are built only for a valid position; track info needs a non-null item,
        // and the ringtone entry also needs canSetRingtone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_START, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(CONTEXT_MENU_RINGTONE_START, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_START, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_START, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_START, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252255_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; its result code is ignored and
        // canWriteSettings is checked again instead. With the right granted and a pending pair,
        // the storage step follows; when it was refused the pair is cleared.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as start-service intents
     * with the service's own action strings; prev and next go to the service only when it holds
     * this list, and otherwise just move the activity's playlist index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts from the playlist's current index, or 0 without a playlist, and tags
                // the request with player type 3.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio252255.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio252255.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles on the saved mode: SEQUENTIAL turns into SHUFFLE, and anything else
            // turns back into SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes to super untouched, as do group ids not listed below; every listed
        // group returns true, even when its checks fail and nothing happens.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id tells the kind of entry, the item id is the position in the list.
        final int groupCode = item.getGroupId();
        int pos = item.getItemId();
        Intent intent = null;

        switch (groupCode) {
            // Showing the wait dialog leads to onPrepareDialog, which starts the fetch for
            // pendingItem.
            case CONTEXT_MENU_TRACK_INFO_START:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(AA_DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE_START:
                // Each sound entry needs the write-settings right first, then storage permission.
                // pos travels through both steps as the pending position.
                if (ringtoneAllowed) {
                    // canWriteSettings decides the entry point: with the right already granted the
                    // storage step runs directly, otherwise the write-settings screen comes first.
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, pos);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, pos);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_START:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, pos);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, pos);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_START:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_PERMISSION_REQUEST, pos);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, pos);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE_START:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null) {
                            String msg = describeItem(selectedItem);

                            // Fallback text naming the app, used if the description comes back
                            // empty.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(Radio252255.this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Radio252255.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {
                        Toast.makeText(Radio252255.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only downloadable items that are not live streams qualify. A PendingIntent is built
            // that plays the row with this playlist's id, the manager's action prefix, the title
            // and a PendingIntent that reloads the playlist file, and it goes to the cache service
            // with the download request.
            case CONTEXT_MENU_ENQUEUE_START:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int nextReqCode = RequestCodes.next();

                        Playlist pl = this.playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);

                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252255_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio252255_PlaylistManager.createLoadIntent(this, "Radio252255_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, nextReqCode, playIntent, 0);

                        // The bound cache service takes the request directly; without it a
                        // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts the
                        // service.
                        if (pendingIntent != null) {
                            // Download the item and play it once it is cached.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same eligibility as the entry above, but without autoplay: the bound service
            // downloads directly, otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache
            // service.
            case CONTEXT_MENU_DOWNLOAD_START:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_START:
                // Cancelling needs a bound cache service; without one the choice is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Play and queue both just play the row through playTrack.
            case CONTEXT_MENU_PLAY_START:
            case CONTEXT_MENU_QUEUE_START:
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE_START:
                // Pause acts only when the row is the current item of the list the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP_START:
                // Stop has the same condition as pause: this list in the service and this row
                // current.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_RESET_START:
                // Reset stops playback when the row is the one playing, and zeroes its saved
                // progress when the cache service is bound; the rows are redrawn after either
                // change.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }

                        updateAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);

                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_START:
                // Delete goes to the bound cache service directly, or through a DELETE intent that
                // starts it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.removeFile(selectedItem.uri);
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
     * Sets up the controls and list, restores dialog and refresh state from a saved bundle,
     * decides autoplay from the launch intent, then obtains the playlist in one of three ways: a
     * LOAD request to the manager for expandable lists, a direct build from resource arrays
     * otherwise, or nothing when the manager is already loading and its broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252255_activity_title);

        // The controls layout replaces the music_controls stub; setInflatedId(NO_ID) keeps the
        // inflated view's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio252255.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio252255.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio252255.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it
        // skips relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean trackingInfo;
        if (savedInstanceState != null) {
            // Restore the track info dialog state.
            trackingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackingInfo;
            // The key LastBad7Html must match the spelling used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a fetch was under way; trackingInfo then makes the load
            // request below ask for fresh data with a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackingInfo = true;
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
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackingInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start; a recreated activity gets -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher sets this true, so track 0 plays once the list
        // and service exist; a launch with fromNotification, or a recreation, autoplays nothing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With the manager idle, the track type and file arrays decide whether the list needs
        // expanding.
        if (!Radio252255_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252255_track_types,
                    R.array.Radio252255_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reuse saved playlist data for a day unless track info is being shown.
                long maxAge = (!showingTrackInfo && !trackingInfo) ? 86400000L : 0L;

                // PlaylistManagerReceiver, registered in onStart, handles the answer:
                // PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED falls back to
                // loadPlaylist.
                final Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.action.LOAD",
                        null,
                        Radio252255.this,
                        Radio252255_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252255_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);

            } else {
                // Non-expandable lists are built here synchronously and shown at once; the service
                // side is reconciled when the connection arrives.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Radio252255/radio_playlist_8";
                builder = builder.fromResources(this,
                        R.array.Radio252255_track_files,
                        R.array.Radio252255_track_titles,
                        R.array.Radio252255_track_descriptions,
                        R.array.Radio252255_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // With the manager busy, playlistExpandable was restored from the bundle after
            // recreation, so it is recomputed only on a fresh start; the refresh progress shows
            // while the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio252255_track_types,
                        R.array.Radio252255_track_files);
            }

            if (Radio252255_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio252255.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take the control color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case AA_DIALOG_AUDIO_TRACK_INFO: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is
                                // neither refilled nor restored afterwards.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case AA_DIALOG_WAIT_FOR_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled, along with the pending item, before
                        // the dialog is discarded.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(AA_DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share on the toolbar when shareVisible, and keeps refresh only when needRefresh; a
        // progress request made before the menu existed is applied now that refreshItem is known.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(Radio252255.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference; unbinding has already happened
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items set handled to true when dealt with; the shuffle items act and still return false,
        // so super.onOptionsItemSelected also sees them.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio252255.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before reloading so refreshList can restore it when
                // the new list arrives.
                saveListPosition();
                loadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // plus the URI of a remote current item; without a service track it describes the
                // playlist's current item, and failing both it names the app.
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String info = audioService.getNowPlayingText();
                    if (info != null && info.length() > 0 && !info.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, info);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(Radio252255.this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves scroll position, playlist state and current index each time the screen leaves the
        // foreground.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section and hides its heading, divider and text when the
        // value is empty or null. For the wait dialog, starts the fetch that suits the pending
        // item; with no pending item the wait dialog is discarded on the next handler turn.
        super.onPrepareDialog(id, dialog);

        if (id == AA_DIALOG_AUDIO_TRACK_INFO) {
            // The view is refilled only while showingTrackInfo is set; otherwise it keeps its
            // previous content.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;

                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    tv.setText(title);
                }

                View iv = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iv = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iv = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iv = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                iv = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out;
                        // trackInfoScrollY is 0 for a fresh dialog or the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (iv != null) {
                        iv.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == AA_DIALOG_WAIT_FOR_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch the stream status unless this URL failed last time, in which
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void onError(String url) {
                                // Remembering the URL makes the next request for this stream skip
                                // the fetch.
                                lastBadHtml = url;
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                // For file items the dialog shows the tags; null tags fall back to the item title
                // and an empty artist, album and year.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        infoTask = null;
                        Radio252255.this.pendingItem = null;
                        removeDialog(AA_DIALOG_WAIT_FOR_TRACK_INFO);

                        trackInfoTitle = tags != null && tags.title != null ? tags.title : item.title;
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(AA_DIALOG_AUDIO_TRACK_INFO);
                    }
                };

                // Asset items are read from the app's assets under the playlist folder. Example:
                // folder Radio252255/radio_playlist_8 and uri a.mp3 open
                // Radio252255/radio_playlist_8/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : "Radio252255/radio_playlist_8";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        Radio252255.this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are fetched by their URI.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // The removal is posted so it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(AA_DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // pendingPosition holds the row position stored by requestStoragePermission. The
        // pending fields are cleared whatever the outcome, including for codes passed to super.
        switch (requestCode) {
            // Each granted code maps to its RingtoneManager type, as in the already-granted branch
            // of requestStoragePermission.
            case SET_RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: the pending fetch item, the last failed stream URL, the
        // info dialog text and scroll offset, the refresh flags, expandability and the status
        // text.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio and cache services, registers the three local receivers, then syncs the
        // UI with whatever the service already holds; onStop reverses the binding and the
        // registrations.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so the UI can follow its state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev516441.app912874.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop sets the fields back
        // to null, so a start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With no service yet this does nothing, and onServiceConnected repeats it once connected.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds both services and unregisters the receivers. Dropping titleView and seekBar
        // forces fresh lookups next time, and the blinker is stopped with the time left visible.
        super.onStop();

        if (playlistExpandable && !Radio252255_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a bind still in progress, which must be unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control background alone; the text color still goes to
        // applyTheme, where -1 means take it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the saved shuffle, merge it with the service and redraw; LOADED
     * also saves it, resyncs the UI and restarts the pause blinker, while EXPANDED stops the
     * refresh progress. NOT_LOADED falls back to loadPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // either has no list or holds one that isSameAs the old activity list. Example: a
                // service holding another screen's list gives false, so that list is left alone.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio252255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs first so the new list carries the service's index and state
                    // before refreshList redraws it.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylist();
                return;
            }

            if ("com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, again taken before the activity's playlist is replaced.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio252255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action; only ERROR is examined, and only ERROR_EXPANDING
            // stops the refresh progress.
            if (!"com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app912874.Radio252255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts and ignores them unless the service holds this activity's
     * list. State changes set the buttons, blinker, seek bar and time, then redraw the rows;
     * position, now-playing text and error broadcasts update the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name with no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Only this branch looks the seek bar up; elsewhere it stays null until
                        // found here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // syncPlaybackUi restarts the once-a-second progress updates for the newly
                        // playing track.
                        syncPlaybackUi();
                        updateControls(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused starts the blinker; the other handled states stop it and force
                        // the time visible.
                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // With a seek bar both bar and time move; without one only the time text
                    // changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }

                int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textToShow = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, new text blanks the title unless it already shows
                // no_track; a missing or empty text shows no_track.
                if (textToShow != null && textToShow.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        textToShow = "";
                    }
                } else {
                    textToShow = getString(R.string.no_track);
                }

                setTitleText(textToShow);
                return;
            }

            if (!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carrying a message replaces the title with that message.
                String error = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Background pass over the owner's playlist that reconciles each item's cache record with the
     * cache settings and the service. Downloaded items are locked when caching is on and the file
     * exists, otherwise reset to NONE; locked items whose file is gone or whose caching is off are
     * unlocked. With a bound service, stale PLAYING or STREAMING marks become STOPPED and the
     * playing item gets the service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252255 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean updated = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

                final AudioService audioService = owner.audioService;
                if (audioService != null) {
                    final boolean playlistMatches = ownerPlaylist.isSameAs(audioService.getPlaylist());
                    // current is AudioItem.empty() when the service holds another list; the reset
                    // below does not rely on it then, since playlistMatches is false.
                    AudioItem current = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = ownerPlaylist.size();

                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // at the next item.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = ownerPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        final boolean isItemPlaying = item.isSameAs(current);

                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            if (cacheItem.locked) {
                                // Unlock items whose cached file is no longer kept.
                                if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemLocked(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemLocked(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Auto-download starts QUEUED items that can be downloaded and are not
                            // live streams.
                            if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isItemPlaying)) {
                                // A PLAYING or STREAMING mark on an item the service is not
                                // playing from this list is reset to STOPPED.
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Mirror the service's state on the item it is playing.
                        if (playlistMatches && isItemPlaying) {
                            CacheItem.CacheState state;

                            // Playing maps to STREAMING or PLAYING through isStreaming and paused
                            // to PAUSED; any other state leaves the record and moves to the next
                            // item.
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            owner.cacheService.setItemStatus(url, state);
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only lock states are reconciled; play marks are left as
                    // they are.
                    final int count = ownerPlaylist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = ownerPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            // Same lock rules as above: a locked item whose file is kept, or an
                            // unlocked item that is not DOWNLOADED, is skipped without counting as
                            // a change.
                            if (cacheItem.locked) {
                                if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                owner.cacheService.setItemLocked(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemLocked(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, unboxed in the condition below.
            Boolean updated = (Boolean) result;

            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
