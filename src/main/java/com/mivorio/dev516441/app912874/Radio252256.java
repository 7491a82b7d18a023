/*
 * Runs a radio playlist screen on Android: it shows the tracks of one fixed playlist, drives
 * playback through a bound AudioService and offers per-track actions such as setting a ringtone,
 * sharing, caching and a track-info dialog. onCreate either builds the playlist straight from
 * resource arrays or asks Radio252256_PlaylistManager to load or expand it. The manager's
 * broadcasts then hand the result back through its static current-playlist slot. onStart binds the
 * player and cache services and registers the local receivers, and onStop releases all of them, so
 * bindings and receivers exist only between start and stop. Most playback UI updates (title,
 * elapsed time, play/pause buttons, blinking while paused) happen only while the service's
 * playlist isSameAs this one. Track-info dialogs are managed dialogs whose text lives in fields
 * that are copied into the saved-state bundle.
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
 * Handles clicks on the transport buttons itself and receives row clicks and row context-menu
 * requests from PlaylistAdapter, which is given this activity as both listeners in
 * refreshPlaylistView.
 */
public class Radio252256 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Values 1 to 3 serve twice: as the runtime-permission request code and as the selector in
     * requestRingtonePermission and onRequestPermissionsResult that picks the RingtoneManager
     * type. The value 50 is the activity-result code for the system write-settings screen and is
     * checked in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_RINGTONE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Keys to store and retrieve instance state.
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Prefix and id are joined into the folder "Radio252256/radio_playlist_9", used as the
     * playlist folder and, for asset tracks, as the asset directory in front of each file name.
     */
    private static final String KEY_PLAYLIST_MANAGER_PREFIX = "Radio252256/";
    private static final String KEY_PLAYLIST_ID = "radio_playlist_9";
    /**
     * Name of the file the playlist manager loads from, saves to and expands into; every LOAD,
     * EXPAND and SAVE intent below passes it.
     */
    private static final String KEY_PLAYLIST_FILE = "Radio252256_playlist.json";
    /**
     * Bundle keys for the track-info dialog and toolbar state written in onSaveInstanceState and
     * read back in onCreate. KEY_GETTING_TRACK_INFO holds the Parcelable item whose info was being
     * fetched, not a flag.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_NEED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * removeDialog is used on the progress dialog so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity, used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return of bindService in onStart and again in onServiceConnected, so it is true
     * while a bind is pending as well as once connected; onStop unbinds when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Track-info dialog contents. fillTrackInfo or the TrackInfoCallback writes them,
     * onPrepareDialog copies each non-empty one into its section of the dialog, and
     * onSaveInstanceState/onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch has been asked for. It is saved
     * in the bundle so a recreated activity can start the fetch again from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info AsyncTask, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info fetch reported an error; isNewHtml compares against
     * it so that stream is not queried again. Declared volatile so a value written by the stream
     * callback on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from a notification; whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service plays track 0 (if the service is
     * free) and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction when it sees this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ActiveLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAccentColor once.
     */
    int accentColor = -1;
    /**
     * Together with pendingItemIndex, remembers which ringtone action and row are waiting on a
     * permission step; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These start values survive only when applyThemeColors receives -1 and the theme has no
     * toolbar_theme attribute; otherwise both are replaced on the first call from onCreate.
     */
    private int themeColor = -536870913;
    private int contextColor = -536870913;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while the
     * connection is still pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All start true and are never changed in this class; each gates one context-menu entry and
     * the matching branch of onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flips on each blinker tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
     * -1 means none. Once acted on it is reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef; later code checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Paused playback of this playlist is shown by blinking the elapsed time, so the UI
            // matches the service as soon as the connection is made.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same content, the activity adopts the service's object so both share the current
            // index and state. If the service's playlist is null or empty, the activity's playlist
            // is handed to it. A different non-empty playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // && binds tighter than ||, so this reads "stopped, or paused on some other
                // playlist". Example: the service is paused on this same list, so samePlaylist is
                // true and canAutoPlay is false, and auto-play does not replace the paused track.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track from the intent wins over the generic track-0 auto-play, and
                // both flags are cleared here so refreshPlaylistView will not try again.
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
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service first switches to its shared data file and then merges this
            // activity's own cache file into it; only after that does CacheRefreshTask reconcile
            // cache states with the playlist rows.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Radio252256_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio252256.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // infoLoader is dropped together with the cache connection.
            infoLoader = null;
        }
    };
    /**
     * The blinker runs this tick repeatedly between startBlinking and stopBlinking; it does
     * nothing until currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    // Updates the seek bar and elapsed time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing before the service is connected. A position of -1 means the service has
            // none; the bar is still set to that value while the label shows "0:00". The task
            // re-posts itself only while isPlaying is true, so it stops on its own after a pause
            // or stop; it posts on the seek bar when there is one, otherwise on the time label.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "Ann", no album, year
     * "1999", local file gives "Song (Ann, 1999)"; for a remote item " " and its uri are appended.
     * With no title the uri alone is used, and with neither the argument is "". The result is
     * always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String trackName = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            trackName = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackDetail = item.year;
            boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
            boolean hasDetail = (trackDetail != null) && (trackDetail.length() > 0);
            if (hasArtist || hasAlbum || hasDetail) {
                trackName += " (";
                if (hasArtist) {
                    trackName += trackArtist;
                    if (hasAlbum) {
                        trackName += ", " + trackAlbum;
                    }
                    if (hasDetail) {
                        trackName += ", " + trackDetail;
                    }
                } else if (hasAlbum) {
                    trackName += trackAlbum;
                    if (hasDetail) {
                        trackName += ", " + trackDetail;
                    }
                } else if (hasDetail) {
                    trackName += trackDetail;
                }
                trackName += ")";
            }
            if (item.isRemote()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackName = item.uri;
        }
        return getString(com.mivorio.dev516441.app912874.R.string.listening_to, trackName);
    }

    /**
     * The pending code and row are stored first because the asynchronous permission result and the
     * rationale dialog read them back later. With the storage permission already granted, the
     * ringtone is set at once and the pending values are cleared. Otherwise, if the platform wants
     * a rationale, a yes/no dialog asks first and only "yes" issues the request; "no" or
     * cancelling clears the pending values. Without a rationale the system request is issued at
     * once.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION_RINGTONE: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_RINGTONE_PERMISSION_NOTIFICATION: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_RINGTONE_PERMISSION_ALARM: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.mivorio.dev516441.app912874.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored pendingRequestCode so
                                        // onRequestPermissionsResult can tell which ringtone type
                                        // to set when the answer arrives.
                                        ActivityCompat.requestPermissions(Radio252256.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler, which was created with
     * the thread that constructed the activity, so this may be called from a fetch callback. The
     * posted step closes the progress dialog, fills the fields, resets the scroll to the top and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss loading message
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream info. Info that is null, or the very object
     * ShoutcastInfo.empty() returns (compared by reference), gives just the item title and no
     * stream section. Otherwise a non-empty song title is added below the item title after a blank
     * line, and the stream section lists status (online when status is non-zero), listener counts
     * and bitrate, one per line. Artist, album and year are cleared so values from an earlier
     * file-track dialog do not show.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String trackDetail;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String eoln = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eoln + eoln + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackDetail =
                    getString(
                            info.status != 0
                                    ? com.mivorio.dev516441.app912874.R.string.metadata_status_online
                                    : com.mivorio.dev516441.app912874.R.string.metadata_status_offline) + eoln +
                            getString(com.mivorio.dev516441.app912874.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eoln +
                            getString(com.mivorio.dev516441.app912874.R.string.metadata_peak_listeners, info.peakListeners) + eoln +
                            getString(com.mivorio.dev516441.app912874.R.string.metadata_max_listeners, info.maxListeners) + eoln +
                            getString(com.mivorio.dev516441.app912874.R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackDetail = "";
        }
        trackInfoShoutcast = trackDetail;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and also on the service's playlist, which
     * may be a different object. It stores the mode name under PLAYLIST_MODE, where
     * getPlaylistOrder reads it back first. commit writes synchronously. A toast shows only for a
     * non-empty message; the options menu passes null, so its changes are silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, the name goes under REPEAT_MODE and a toast shows only for a
     * non-empty message.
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
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so every caller's listener switches on which to tell yes
     * from no; dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; in every other case the play button shows. Both buttons are looked up lazily
     * because onStop does not keep them, and a layout without them is skipped.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app912874.R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app912874.R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks it exists on disk;
     * false when the service is not bound or the name is null or empty. CacheRefreshTask calls it
     * from its background thread.
     */
    private boolean isCachedFileLocal(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last stream URL that failed; a null uri gives
     * false. onPrepareDialog uses it to skip refetching a stream that failed before and shows
     * empty info instead.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Used when the app may not yet modify system settings. The row and action are stored, and
     * "yes" opens the system write-settings screen for this package. Its result comes back to
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which continues into
     * requestRingtonePermission with the stored values. "No" or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(com.mivorio.dev516441.app912874.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Makes the playlist from the service current where it matches the new one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a connected service and a non-null new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the objects differ but hold the same content, the service's position is
                // carried over. Its index is kept if the new list has the service's current item
                // there. Otherwise the item is looked up in the new list, then its uri. Example:
                // the service is on index 3, but that track sits at index 5 in the new list, so
                // indexOf returns 5. An index that stays -1 or is invalid leaves the new list's
                // own index alone.
                if (servicePlaylist != newPlaylist) {
                    // A service playlist with different content is left untouched, so another
                    // screen's playback keeps its list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service held a playlist, so the new
                // object reports the same Playing/Paused/Stopped state.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, held this same object or held one with the
            // same content, and in each case the new object is installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the visible
     * text instead of queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor) {
        // -1 means "derive from the theme": the text colour of the toolbar_theme context is used
        // when the attribute exists. Any other value is taken as the colour. contextColor then
        // becomes the theme's secondary text colour, based on that colour when the attribute
        // exists. The transport icons are tinted with SRC_IN and the title and time labels get the
        // same colour. onCreate passes -1 and onToolbarSwatchReady passes the swatch's text
        // colour.
        if (themeColor == -1) {
            int toolbarThemeAttr = ThemeAttrs.getThemeResId(this, com.mivorio.dev516441.app912874.R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeAttr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        contextColor = this.themeColor;
        int toolbarThemeAttr = ThemeAttrs.getThemeResId(this, com.mivorio.dev516441.app912874.R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            contextColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeAttr), this.themeColor);
        }
        final ImageView playView = (ImageView) findViewById(com.mivorio.dev516441.app912874.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(com.mivorio.dev516441.app912874.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.themeColor);
        }
        final TextView currentView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(com.mivorio.dev516441.app912874.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports each failure with a long toast: no mounted external storage, no playlist, an invalid
     * row, or a live stream, which cannot be set. A phone ringtone is also refused when
     * isPhoneIdle is false; notification and alarm sounds skip that check. On success
     * SetRingtoneService gets the item, the playlist folder and the type. getRingtoneTypeName
     * throws for any type other than the three RingtoneManager types passed in this file.
     */
    private void setRingtone(int index, int type) {
        // MUST have external storage available
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev516441.app912874.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if ((isPhoneIdle()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev516441.app912874.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev516441.app912874.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev516441.app912874.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev516441.app912874.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not reset it, unlike titleView
     * and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor even if nothing can be played. The row's item comes from the adapter,
     * so playlistView must already exist, which onCreate ensures. Only with both an item and a
     * connected service is the playlist handed over and a play intent with the index sent.
     * titleView is nulled so updateNowPlayingUi, which sets the title only when titleView is null,
     * writes the new track's text. An unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem entry = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((entry != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText keeps the last title shown; onSaveInstanceState stores it and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev516441.app912874.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = com.mivorio.dev516441.app912874.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = com.mivorio.dev516441.app912874.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleRes = com.mivorio.dev516441.app912874.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleRes);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Forces a fresh expansion from the resource arrays. A playlist built with the folder, stored
     * shuffle order, repeat OFF and this class name as id is placed in the manager's static slot.
     * The manager is then started with the EXPAND action, the four resource array ids and the file
     * name, and is told to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR;
     * meanwhile the refresh spinner shows.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio252256_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = KEY_PLAYLIST_MANAGER_PREFIX + KEY_PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio252256_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev516441.app912874.R.array.Radio252256_track_files);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev516441.app912874.R.array.Radio252256_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev516441.app912874.R.array.Radio252256_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev516441.app912874.R.array.Radio252256_track_types);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as all three listener roles, otherwise
     * swaps in the current playlist, then scrolls back to the saved row. The same one-time
     * auto-play check as in onServiceConnected follows, so whichever of the two first sees both a
     * playlist and a connected service starts playback.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev516441.app912874.R.layout.audio_list_row_radio252256));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // An intent-supplied track is played if the service is stopped or paused on another
            // list, then reset; control then falls through to clear autoPlayPending as well.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file named after the AudioActivity class rather than this one, so any
     * code opening the same name shares PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String storedMode = preferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences (getPreferences), defaulting to the first row when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which the layout manager returns when no row is fully
     * visible, becomes 0. The player state and current index are stored alongside when a playlist
     * exists. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Besides stopping the ticks, it forces the time label visible, so stopping during the
     * invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist with the same content, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets the bar to 0 and the label to "0:00"; the seek bar is looked up lazily because onStop
     * clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app912874.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when there is no TelephonyManager or when the device reports any phone type other than
     * PHONE_TYPE_NONE; false only on devices without a phone radio. The call state is not checked.
     * It hides and refuses the ringtone action.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu created after this will not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when titleView is
     * still null, which happens after playTrack, after onStop or before the first lookup; later
     * title changes come through NOW_PLAYING_TEXT_CHANGED. While playing it schedules
     * progressUpdater after one second, and the button visibility follows isPlaying.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before SAVE is started, so the
     * manager must read that slot when it handles the intent. The PLAYLIST_SAVED reply is received
     * but changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.action.SAVE",
                null,
                this,
                Radio252256_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE);
        Radio252256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the row position, which onContextItemSelected decodes. An
     * invalid row gets no menu. A null item still gets the ringtone, notification, alarm and share
     * entries under a generic header but no info entry. The ringtone entry also requires
     * isPhoneIdle.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem trackEntry = playlist.getItem(position);
            if (trackEntry != null) {
                menu.setHeaderTitle(trackEntry.title);
                menu.add(6,
                        position,
                        Menu.NONE,
                        com.mivorio.dev516441.app912874.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev516441.app912874.R.string.audio_context_menu_title);
            }
            if ((ringtoneAllowed) && (isPhoneIdle())) {
                menu.add(1,
                        position,
                        Menu.NONE,
                        com.mivorio.dev516441.app912874.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position,
                        Menu.NONE,
                        com.mivorio.dev516441.app912874.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position,
                        Menu.NONE,
                        com.mivorio.dev516441.app912874.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position,
                        Menu.NONE,
                        com.mivorio.dev516441.app912874.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev516441.app912874.R.string.Radio252256_activity_title);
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
        // The parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(com.mivorio.dev516441.app912874.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again. If writing is
        // now allowed, the chain continues to the storage-permission step with the stored action
        // and row; otherwise the pending values are dropped. Other request codes go straight to
        // the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the playlist to the service and sends a play intent with the local
            // current index (0 without a playlist). Nothing happens before the service is
            // connected; this path does not bind.
            if (viewId == com.mivorio.dev516441.app912874.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.pause) {
                // Pause and stop are sent whatever playlist the service holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app912874.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app912874.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one the same way the playlist
                // builder does, so the stored preference wins over the playlist's field.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Change to 'on'
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev516441.app912874.R.string.audio_shuffle_is_on));
                } else {
                    // Change to 'off'
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev516441.app912874.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.mivorio.dev516441.app912874.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist or no mode it starts
                // from OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Change to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev516441.app912874.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Change to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev516441.app912874.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Change to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev516441.app912874.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the track position in onCreateItemContextMenu
        int position = item.getItemId();
        // Items without a row position go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1–4 and 6 are the ones onCreateItemContextMenu adds. The others are handled here
        // too and reach the default only when unknown.
        switch (item.getGroupId()) {
            // Groups 1 to 3 form a chain. Without write-settings access the user goes to the
            // system screen first, and onActivityResult then calls requestRingtonePermission. That
            // method may ask for storage access, and onRequestPermissionsResult finally calls
            // setRingtone. Example: alarm on row 4 with neither granted stores (3, 4), returns
            // from settings, grants storage, then runs setRingtone(4, TYPE_ALARM).
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION_ALARM, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The share text is built the same way as the share menu uses for a
                            // playlist item, with the app name as fallback for empty text.
                            String text = nowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(
                                        com.mivorio.dev516441.app912874.R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev516441.app912874.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app912874.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only the pending item is set here; showing the progress dialog calls
                        // onPrepareDialog, which starts the actual fetch.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download-then-play for remote, non-live items. A PLAY intent for AudioService
            // carries row, player type, playlist id, manager prefix, optional title and a
            // PendingIntent that reloads the playlist file. It is wrapped in its own PendingIntent
            // with a fresh request code from RequestCodes.next(). Since PendingIntents match on
            // request code and intent without extras, the fresh codes keep separate downloads from
            // sharing one intent's extras. The download goes through the bound cache service, or a
            // DOWNLOAD intent when unbound.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioFile = playlist.getItem(position);
                    if ((audioFile != null) && audioFile.isRemote() && !audioFile.type.isLiveStream()) {
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist builtPlaylist = playlist;
                        String title = audioFile.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                        if (builtPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", builtPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252256_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                        }
                        Intent actionIntent = Radio252256_PlaylistManager.createLoadIntent(this, KEY_PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), actionIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                autoPlayRequestCode,
                                playIntent,
                                0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioFile.uri,
                                        false,  // overwrite
                                        true,   // autoPlay
                                        autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI",
                                        audioFile.uri);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev516441.app912874.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play for remote, non-live items, through the bound cache
            // service or a DOWNLOAD intent when it is not bound.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioFile = playlist.getItem(position);
                    if ((audioFile != null) && audioFile.isRemote() && !audioFile.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioFile.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioFile.uri);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        audioCacheService.cancelDownload(audioFile.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop from the menu act only when the service holds this list and
                // playlist.isCurrentIndex(position) is true for the chosen row.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Uses the same guard as the pause case, sending the stop action instead.
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the row's saved progress to 0 in the cache service. If the row is the current
            // track of this playlist in the service, playback is stopped first. Rows are redrawn
            // only when something changed; without a cache service a non-current row changes
            // nothing.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean doRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the row's cached file through the bound service, or with a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI",
                                    audioFile.uri);
                            startService(intent);
                        } else {
                            audioCacheService.removeFile(audioFile.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver registered in onStart uses this in-process LocalBroadcastManager, so only
        // broadcasts sent within this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev516441.app912874.R.string.Radio252256_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(com.mivorio.dev516441.app912874.R.id.music_controls);
        if (musicStub != null) {
            // The stub is replaced by the radio_controls layout; NO_ID as inflated id means the
            // inflated view keeps the id from its own layout. If inflation yields nothing the stub
            // is hidden.
            musicStub.setLayoutResource(com.mivorio.dev516441.app912874.R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app912874.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app912874.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev516441.app912874.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required by the layout; there is no null check here, and playTrack and
        // refreshPlaylistView rely on it.
        playlistView = (RecyclerView) findViewById(com.mivorio.dev516441.app912874.R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean doingAutoRefresh;
        if (savedInstanceState != null) {
            // Check for a track info dialog
            doingAutoRefresh = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = doingAutoRefresh;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            // Restoring the pending item lets onPrepareDialog start the info fetch again when the
            // progress dialog is prepared after recreation.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                doingAutoRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_NEED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Check for a refresh action
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_NEED_PLAYLIST_IS_EXPANDABLE);
        } else {
            doingAutoRefresh = false;
        }
        boolean cancelAutoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's auto-play track is honoured only on a fresh create, never after
            // recreation; an intent marked fromNotification cancels the track-0 auto-play.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            cancelAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !cancelAutoPlay);
        // When the manager is idle there are two ways to get a playlist. An expandable playlist is
        // loaded from its file, with a maximum age of 86,400,000 ms (24 hours), or 0 when a dialog
        // or fetch was being restored, and the reply comes as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. Otherwise the playlist is built from the resource arrays now and
        // shown at once.
        if (!Radio252256_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            com.mivorio.dev516441.app912874.R.array.Radio252256_track_types,
                            com.mivorio.dev516441.app912874.R.array.Radio252256_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !doingAutoRefresh) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio252256_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE);
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = KEY_PLAYLIST_MANAGER_PREFIX + KEY_PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        com.mivorio.dev516441.app912874.R.array.Radio252256_track_files,
                        com.mivorio.dev516441.app912874.R.array.Radio252256_track_titles,
                        com.mivorio.dev516441.app912874.R.array.Radio252256_track_descriptions,
                        com.mivorio.dev516441.app912874.R.array.Radio252256_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already working, its result arrives by broadcast. Only the flags
            // are recomputed on a fresh create, and the spinner is shown while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                com.mivorio.dev516441.app912874.R.array.Radio252256_track_types,
                                com.mivorio.dev516441.app912874.R.array.Radio252256_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252256_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev516441.app912874.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colours come from the theme until onToolbarSwatchReady supplies the real text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views; OK and cancel clear showingTrackInfo so the dialog is
                // not rebuilt after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app912874.R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(com.mivorio.dev516441.app912874.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev516441.app912874.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, forgets the item and
                // removes the dialog, so the next request builds a new one; with no task running,
                // only the dialog's own dismissal happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev516441.app912874.R.menu.radio_list_options_menu, menu);
        // The share item is shown always as an action with its icon, or removed entirely when
        // disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev516441.app912874.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev516441.app912874.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev516441.app912874.R.id.share);
        }
        // The refresh item is kept only for expandable playlists; keeping a reference lets
        // showRefreshAction expand it, and a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev516441.app912874.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev516441.app912874.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev516441.app912874.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the pending item and the service reference; the
        // service was already unbound in onStop.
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
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case com.mivorio.dev516441.app912874.R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev516441.app912874.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.refresh: {
                // The scroll position is saved before reloading, so restoreListPosition brings the
                // list back to the same row after the expansion finishes.
                saveListPosition();
                loadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.repeat_mode_all: {
                // Each repeat item needs a playlist; without one the item falls to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.share: {
                String text = "";
                // Prefers the service's now-playing text whenever it has a track, even one from
                // another playlist, unless that text is empty or the no_track placeholder; a
                // remote item's uri is appended. Without a service track the local current item is
                // used, and the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String shareText = audioService.getNowPlayingText();
                    if ((shareText != null) && (shareText.length() > 0) && !shareText.equals(getString(com.mivorio.dev516441.app912874.R.string.no_track))) {
                        text = getString(com.mivorio.dev516441.app912874.R.string.listening_to, shareText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(
                            com.mivorio.dev516441.app912874.R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                // The shuffle items are applied here yet report unhandled, so the superclass sees
                // them too.
                handled = false;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
                break;
            }
            case com.mivorio.dev516441.app912874.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Anything not handled here is passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and player state current before the activity
        // can be stopped or killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so fetches and view filling start here rather than in
        // onCreateDialog, which runs only once per dialog instance.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills only while showingTrackInfo is set. Each section, with its heading, rule
                // and text, is shown only when its text is non-empty and hidden otherwise. An
                // empty title shows the track_has_no_title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set title view contents
                    final TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(com.mivorio.dev516441.app912874.R.string.track_has_no_title));
                    }
                    // Set artist view contents
                    final View artistHeading = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Set album view contents
                    final View albumHeading = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Set year view contents
                    final View yearHeading = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Set shoutcast view contents
                    final View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Set description view contents
                    final View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has been laid out;
                                // scrolling before layout would have no content height to move
                                // through.
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured in a final local so the callbacks keep the requested item even if
                // pendingItem changes before they run.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // Chooses the fetch by item kind. A live stream is queried with StreamInfoTask
                    // unless its URL failed before, in which case empty info shows at once. An
                    // asset file is read with AssetInfoTask. Any other item is queried remotely
                    // with RemoteInfoTask.
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoCallback listener = new StreamInfoCallback() {
                                @Override
                                public final void onStreamInfo(final ShoutcastInfo info) {
                                    showTrackInfo(requestedItem, info);
                                }

                                @Override
                                public final void onError(final String url) {
                                    // Remembering the failing URL makes the next request for the
                                    // same stream show empty info without another network attempt;
                                    // the dialog still opens, without stream details.
                                    lastBadHtml = url;
                                    showTrackInfo(requestedItem, null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                infoTask = null;
                                trackInfoTitle = requestedItem.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = requestedItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingItem = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (requestedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filePath = requestedItem.uri;
                                // Assets live under the playlist folder. Example: folder
                                // "Radio252256/radio_playlist_9" and uri "a.mp3" open
                                // "Radio252256/radio_playlist_9/a.mp3"; an empty folder leaves the
                                // uri as is.
                                String folder = (playlist != null) ? playlist.folder : KEY_PLAYLIST_MANAGER_PREFIX + KEY_PLAYLIST_ID;
                                if ((folder != null) && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public final void run() {
                                                         Toast.makeText(Radio252256.this,
                                                                 getString(com.mivorio.dev516441.app912874.R.string.unable_to_get_track_info, requestedItem.title),
                                                                 Toast.LENGTH_SHORT).show();
                                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(requestedItem.uri);
                        }
                    }
                } else {
                    // With nothing pending, for instance after a cancel, the dialog is removed
                    // right after being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public final void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                         }
                                     }
                        );
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs setRingtone with the stored row and the type matching the request code; a
        // denial does nothing visible. The pending values are cleared afterwards in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_RINGTONE_PERMISSION_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_RINGTONE_PERMISSION_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes ads on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(savedState);
        // The item being fetched is saved only when there is one; onCreate treats its presence as
        // a reason to restart the fetch.
        if (pendingItem != null) {
            savedState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Takes the scroll offset from the live dialog so recreation can restore it; otherwise the
        // saved value stays whatever the field last held.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev516441.app912874.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(KEY_REFRESH_PROGRESS, startProgressWhenReady);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(KEY_NEED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_NEED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3; serviceBinding is set first so a
        // second onStart before onServiceConnected will not bind again.
        if (!serviceBound && !serviceBinding) {
            // Bind to Service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound follows bindService's result, so a failed bind leaves it false and onStop
            // will not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so repeated starts do not
        // register twice; onStop unregisters and nulls all three.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the now-playing controls right away if the service is already connected;
        // otherwise onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio252256_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache reconciliation is cancelled because the cache binding is released just below.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; the spinner is hidden
        // and blinking stopped, and hideRefreshAction also drops any deferred spinner request.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int currentTextColor) {
        // -1 means the swatch gave no toolbar colour, so only the text colours are updated.
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout musicBar = (LinearLayout) findViewById(com.mivorio.dev516441.app912874.R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(currentTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The lookups onCreate makes right after super.onCreate depend on this layout being in
        // place.
        setContentView(com.mivorio.dev516441.app912874.R.layout.audio_main);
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

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat OFF and the stored shuffle order, sync it with the service and redraw
     * the list. LOADED additionally saves it, updates the now-playing UI and starts blinking if
     * paused. NOT_LOADED triggers a full expansion. Only the ERROR_EXPANDING error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced because it compares the service's
                // playlist with the old one: the service is updated only if it had none or was
                // playing the list being replaced.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio252256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is written back to its file; EXPANDED skips this
                    // because the expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio252256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.Radio252256.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra(
                        "com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status name comes from the STATUS extra; a name that is not a
                    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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
     * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause button and resets the time. Stopped
                // resets progress and blanks the title unless it already reads no_track. Playing
                // refreshes the controls and restarts the progress updater. Paused shows the play
                // button and starts blinking. Every state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(com.mivorio.dev516441.app912874.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar when it exists and always updates the time label from the
                // SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not no_track. Example: after a stop cleared
                // the title to "", a late text update keeps it "".
                String text = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(com.mivorio.dev516441.app912874.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.mivorio.dev516441.app912874.R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that makes each playlist row's cache entry match the settings and playback.
     * It reads the activity's fields directly, so the activity must stay alive until the task is
     * cancelled, which onStop does. doInBackground returns whether any entry changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio252256 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean keepLocal = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service holds this playlist, its current item is compared with each
                    // row; otherwise each row is compared with AudioItem.empty().
                    boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem =
                            isCurrent ?
                                    audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); index += 1) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String filePath = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A locked entry is unlocked unless caching is enabled and its
                                // file exists. An unlocked, downloaded entry is locked if it may
                                // stay local, otherwise reset to NONE. Example: caching off and a
                                // downloaded file present resets the entry to NONE.
                                if (cacheItem.locked) {
                                    if (!(keepLocal && activity.isCachedFileLocal(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemLocked(filePath, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepLocal && activity.isCachedFileLocal(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemLocked(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Uses the state read before any change above. QUEUED entries
                                // start downloading only with auto-download on and only for
                                // remote, non-live items. An entry still marked PLAYING or
                                // STREAMING that is not the service's current item is marked
                                // STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; when stopped it is left as it is.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(filePath, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service nothing is playing, so only the locked and downloaded
                    // reconciliation runs; QUEUED, PLAYING and STREAMING entries are left
                    // untouched.
                    int trackCount = currentPlaylist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); index += 1) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String filePath = playlistItem.uri;
                            if (activity.audioCacheService.isCached(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.locked) {
                                    if (keepLocal && activity.isCachedFileLocal(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemLocked(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepLocal && activity.isCachedFileLocal(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemLocked(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            Boolean updated = (Boolean) (result);
            if (!isCancelled() && updated && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
