/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cache records, and reacts to local broadcasts from the
 * audio service, the ringtone service and Radio252251_PlaylistManager. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager to load it; a PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcast then installs the playlist, hands it to the
 * service and refreshes the list. Control taps and context menu items go out as service intents,
 * and state broadcasts come back to update the title, time text and play/pause buttons. Binding
 * and receiver registration are done in onStart and undone in onStop. The track-info and
 * set-as-sound flows keep their pending work in fields that survive dialogs, permission prompts
 * and, for track info, activity recreation.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and the item-click and
 * context-menu listener that each PlaylistAdapter it creates calls back into.
 */
public class Radio252251 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * These three receivers are non-null only while registered, from onStart to onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved under "TrackInfoScrollY" and reapplied after
     * the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track-info dialog, filled by populateTrackInfo or
     * the TrackInfoCallback and carried across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value on
     * recreation marks the fetch as still pending, and onPrepareDialog(3) reads it to start the
     * task.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info fetch failed, written from the StreamInfoCallback error
     * path; volatile so a write made on another thread is seen by the UI thread. isNewBadHtml
     * compares against it to skip refetching a stream that just failed.
     */
    volatile String lastBadHtml;


    /**
     * Builds share text for one item: title, then the non-empty album, artist and year in
     * parentheses, then the URI for remote items, all inserted into the listening_to string.
     * Example: title "Song", empty album, artist "Band", year "1999", local item gives "Song
     * (Band, 1999)". A null item inserts an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; the first one present opens the group without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get their URI after a space; the title is non-empty in this branch,
                // so the space is always added here.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri; // Add the URI
                }
                nowPlayingText = trackTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri; // Just use the URI itself
                }
            }
        }
        // The text is formatted into the listening_to resource, so even an empty item still yields
        // that resource's surrounding text.
        return getString(R.string.listening_to, nowPlayingText);
    }


    /**
     * -1 until onCreate reads the accent color once.
     */
    int accentColor = -1;
    /**
     * getEventName lowercases this, giving "radio_event".
     */
    private final static String EVENTNAME_PREFIX = "Radio";

    /**
     * Pending set-as-sound request: the request code (1 ringtone, 2 notification, 3 alarm) and
     * track index kept across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 in both means nothing is pending, and each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private ActiveLoader cacheWatcher;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance is reused by showToast, so a new message replaces the text of the current
     * toast.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColor, run at the end of onCreate, replaces them from the
     * toolbar theme or the swatch text color.
     */
    private int controlColor = -0x20000001;
    private int highlightColor = -0x20000001;

    /**
     * Whether the resource track types need expansion by the playlist manager; saved across
     * recreation, it decides whether onStop saves the playlist and whether onRestart refreshes
     * ads.
     */
    private boolean playlistIsExpandable;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; together they keep onStart from binding twice and let onStop
     * unbind a connection that has not finished yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService in onStart, then true on connect and false on
     * disconnect, so a failed bind is retried on the next onStart.
     */
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from a notification; track 0 is started once
     * both the playlist and the service are ready, then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean configChangeRetained;

    /**
     * Switches for the context-menu entries and the share action in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; show/hideRefreshAction tolerate null
     * by remembering the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily and cleared in onStop, so it is found again after the views are rebuilt.
     */
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;
    /**
     * Each run of the blink runnable flips this and sets the time text to the matching visibility,
     * so repeated runs make a paused time display flash; stopBlinking restores VISIBLE.
     */
    private boolean blinkOn = false;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * activity; task callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the position once a second while the service plays: it reads getPosition, shows it
     * (a value of -1 shows "0:00"), and reposts itself only while isPlaying is true, so pausing or
     * stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(formatTime(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the time view is used
                    // to post the next run.
                    hasTimeDisplay();
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(formatTime(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True while the track-info dialog is meant to be visible; saved as "ShowingTrackInfo" and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and the
     * current playback state on a background thread, returning whether anything changed;
     * onPostExecute then redraws the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio252251 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run, so a settings change mid-run is seen on
                // the next sync.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When this playlist is the one in the service, the service's current item
                    // marks the track now playing; otherwise items are compared with
                    // AudioItem.empty().
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNow = item.isSameAs(currentItem);
                            // File rules: a locked record whose file is missing, or whose cache is
                            // disabled, is unlocked; a DOWNLOADED record is locked if its file
                            // exists and reset to NONE if not. Example: DOWNLOADED with the file
                            // present becomes locked and sets modified.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    boolean isLocal = cacheAvailable
                                            && isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (!isLocal) {
                                        activity.cacheService.setItemLocked(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isLocal = cacheAvailable
                                            && isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (isLocal) {
                                        activity.cacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Queued items are downloaded when auto-download is on and the
                                // item is downloadable and not a live stream; a record still
                                // marked PLAYING or STREAMING for an item that is not the current
                                // one is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isNow)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playlistIsCurrent && isNow) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, cacheState);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file rules run; playback states are left
                    // untouched.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    boolean isLocal = cacheAvailable
                                            && isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (!isLocal) {
                                        activity.cacheService.setItemLocked(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isLocal = cacheAvailable
                                            && isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (isLocal) {
                                        activity.cacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cast back from the Object result; a cancelled task or an unchanged cache skips the
            // redraw.
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * On connect: stores the service, syncs the controls, starts blinking if this playlist is
     * paused, reconciles playlists, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            syncPlaybackUi();
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking(Radio252251.this);
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance so both share one current index and state; the adapter is
                    // pointed at the same object.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();
                // Auto-play only starts when the player is idle for this screen: stopped, or
                // paused on a different playlist. Example: paused on this playlist gives false, so
                // nothing restarts.
                boolean playerIdle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index takes precedence over the track-0 auto-play;
                // both are cleared after one attempt so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    if (playerIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playerIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * On connect, switches the cache service to the shared "audio_cache.dat" file, merges this
     * screen's own cache file into it, then starts a sync task; the switch comes before the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Radio252251_cache.dat");
            isCachingEnabled();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252251.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The watcher is dropped with the connection.
            cacheWatcher = null;
            isCachingEnabled();
        }
    };

    int autoPlayTrack = -1;
    boolean needRefreshAction;



    /**
     * Mirrors the service's broadcasts onto this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return; // The service is not playing this screen's playlist
            }
            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, shows the pause button and zeroes the
                    // progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking(Radio252251.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress and clears the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        resetProgressDisplay(Radio252251.this);
                        updatePlayButtons(false);
                        stopBlinking(Radio252251.this);
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking(Radio252251.this);
                        break;
                    // Paused swaps to the play button and starts the time display blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking(Radio252251.this);
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingDisplay();
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs this screen's
     * playlist.
     */
    private boolean isPlayingCurrent() {
        boolean playingCurrent = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return playingCurrent;
    }

    /**
     * Records the pending request, then sets the sound at once if external storage write is
     * granted; otherwise it shows a rationale dialog whose Yes button makes the system request, or
     * requests directly. The request code is 1, 2 or 3 so onRequestPermissionsResult can pick the
     * sound type.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown when the system says so, which typically follows an earlier
            // denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Radio252251.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The sound is set later from onRequestPermissionsResult, using pendingTrackIndex.
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds
        switch (requestCode) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request finished in this call, so nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press or outside-tap dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks before opening the system write-settings screen for this package with request code 50;
     * onActivityResult resumes the stored request when permission was granted. No and cancel clear
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before API 23 write-settings access was granted at install, so only newer releases need the
     * Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a PHONE_TYPE_NONE report counts as no telephony; a missing TelephonyManager is treated
     * as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * Results for request codes 1 to 3 set the matching sound for pendingTrackIndex when the first
     * result is granted; an empty results array, which the platform sends for an interrupted
     * request, counts as denied. Both pending fields are cleared for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen; if writing is now allowed the stored request
     * continues into the storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public void onItemClick(int groupIndex) {
        if (groupIndex < 0) {
            return;
        }
        playTrack(groupIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which onContextItemSelected reads back. Nothing is
     * added for an invalid index, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int groupIndex) {
        if (playlist != null && playlist.isValidIndex(groupIndex)) {
            AudioItem item = playlist.getItem(groupIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, groupIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, groupIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, groupIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, groupIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252251_activity_title);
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
        // Class names of parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        return EVENTNAME_PREFIX.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * "Radio252251_playlist.json" afterwards. A builder with only folder, order, repeat and id is
     * stored before the service starts; the result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252251_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio252251/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The saved shuffle order is carried into the expanded playlist, while repeat always
        // starts OFF.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio252251_PlaylistManager.setLoadedPlaylist(expander.build());
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252251_track_files);
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252251_track_titles);
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252251_track_descriptions);
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252251_track_types);
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252251_playlist.json");
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // Starts the refresh spinner now, or defers it until the options menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved
     * scroll, then repeats the connection's auto-play rules. It returns early while the
     * RecyclerView is missing, and the auto-play step runs only when both the playlist and the
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
	        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio252251);
            recyclerView.setAdapter(adapter);
        } else {
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerAlreadyUpdated = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerAlreadyUpdated)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after one attempt whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playerAlreadyUpdated = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerAlreadyUpdated)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared only once the service and playlist are both present;
            // otherwise it waits for the next call.
            autoPlayPending = false;
        }
    }

    /**
     * Sets the order on both the local and the service playlist objects, which can differ, and
     * saves its name under PLAYLIST_MODE, where getPlaybackOrder reads it back; commit writes
     * synchronously. A null or empty toast shows nothing.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode order, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and saves its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the list position from the activity-private preferences returned by getPreferences, a
     * separate file from getPrefs; a missing value scrolls to 0.
     */
    private void restoreScroll() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int position = sharedPrefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist state name and the current index.
     * NO_POSITION, which occurs when no row is fully visible, is stored as 0.
     */
    private void saveState() {
        if (layoutManager != null) {
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The text is kept in statusText so it can be compared and saved; the view is looked up lazily
     * because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * The pause button is shown only when playing and this playlist is the service's; otherwise
     * the play button shows, so exactly one of the two is visible once both are found.
     */
    private void updatePlayButtons(boolean play) {
        boolean showPauseButton = play && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static void startBlinking(Radio252251 activity) {
        if (activity.blinkController != null) {
            activity.blinkController.start();
        }
    }

    /**
     * The time view is forced visible because blinking may have left it INVISIBLE; nothing is done
     * while the view is not found.
     */
    static void stopBlinking(Radio252251 activity) {
        if (activity.blinkController != null && activity.timeCurrent != null) {
            activity.blinkController.stop();
            activity.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, if found, and sets the time text to "0:00".
     */
    static void resetProgressDisplay(Radio252251 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }

    static String formatTime(int msecDuration) {
        return TimeFormatter.format(msecDuration);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service resolves for it.
     */
    static boolean isCachedFileAvailable(Radio252251 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    // Fixed display and caching switches of this screen
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingDisplay() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Sets the current index, fetches the item through the adapter, and only when that item and
     * the service exist hands the playlist to the service and sends the play action with the
     * index. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent service = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            service.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
            startService(service);
            // Clearing the cached view makes syncPlaybackUi's null check pass, so the now-playing
            // title is reread from the service.
            trackTitle = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Repeat mode applied to every playlist installed from the manager's broadcasts.
     */
    static Playlist.RepeatMode getOffRepeatMode() {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        return repeat;
    }

    /**
     * Saved preference first, then the local playlist's order, then the service's, then
     * SEQUENTIAL; Enum.valueOf throws if the saved name matches no mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedOrder = getPrefs().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }


    /**
     * Last text put in the title view; compared with no_track to decide whether to blank it, and
     * saved as "StatusText".
     */
    private String statusText;

    /**
     * Acts only when the service holds this playlist: fills the title if the view is not cached
     * yet, shows the current position or "0:00", schedules one progress tick after a second while
     * playing, and sets the play/pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (this.trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String formattedTime = position != -1 ? formatTime(position) : "0:00";
                setTimeText(formattedTime);
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }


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
     * Handles the playlist manager's results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it checks whether the service
                // has no playlist or the one this screen showed until now.
                boolean needsPlaylistUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		        Playlist.RepeatMode repeatMode = getOffRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                // A loaded playlist gets repeat OFF and the saved shuffle order, is matched to the
                // service's current track, shown and saved; a null result leaves everything as it
                // was.
                Playlist loadedPlaylist = Radio252251_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    applyPlaylist(Radio252251.this, playlist);
                    refreshList();
                    savePlaylist();
                    if (needsPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking(Radio252251.this);
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so a full rebuild from the resource arrays
                // is requested.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case without the save, since the expand request
                // already asked the manager to save; the spinner is hidden even when no playlist
                // came back.
                boolean needsPlaylistUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode = getOffRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio252251_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    applyPlaylist(Radio252251.this, playlist);
                    refreshList();
                    if (needsPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (status != null) {
	                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lines a new playlist up with what the service is playing. If the service holds a playlist
     * that differs from the activity's but isSameAs the new one, the new playlist's current index
     * is moved to the service's current item and its state copied. The playlist is then set on the
     * service, unless the service holds an unrelated playlist, which is left in place.
     */
    static void applyPlaylist(Radio252251 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
	        Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set activity.playlist to the new playlist first, so this compares the
                // service's copy with the new one.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return; // Not a match
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    boolean playingCorrectTrack = playlist.isValidIndex(trackIndex)
                            && AudioItem.areSame(playlist.getItem(trackIndex),
                            activity.audioService.getCurrentItem());
                    if (!playingCorrectTrack) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        // Finds the playing item by identity, then by URI. Example: service index
                        // 2, but in the new list the same URI sits at 5, so the index becomes 5;
                        // if neither search finds it the result is -1 and the index is left as it
                        // was.
                        int currentTrack = currentItem != null ? playlist.indexOf(currentItem) : -1;
                        if (currentTrack == -1 && currentItem != null) {
                            currentTrack = playlist.indexOfUri(currentItem.uri);
                        }
                        trackIndex = currentTrack;
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.state = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the playlist in the manager's static slot and asks it to save to
     * "Radio252251_playlist.json".
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.SAVE",
                null, this, Radio252251_PlaylistManager.class);
        service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252251_playlist.json");
        Radio252251_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    /**
     * Named preferences file that holds the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the local current index, or 0 without a playlist, after handing the
            // playlist to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    service.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
                            3);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves the track itself; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrent()) {
                    Intent service = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent service = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
	            // Toggles between the two orders; any order other than SEQUENTIAL turns shuffle
	            // off.
	            Playlist.ShuffleMode order = getPlaybackOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF without
	            // a playlist.
	            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are always blanked here, and
     * the description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo track) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference, so it must return one shared instance
        // for this test to skip empty results.
        if (track != null && track != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // The song title follows the title after a blank line. For example, "Jazz" and
            // "Song" give "Jazz", an empty line, then "Song".
            trackInfoTitle = track.getSongTitle().length() > 0 ? item.title + newline + newline + track.getSongTitle()
                    : item.title;
            // A non-zero status reads as online.
            String onlineString = getString(track.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListenersString = getString(R.string.metadata_current_listeners,
                    track.currentListeners, track.uniqueListeners);
            String totalListenersString = getString(R.string.metadata_peak_listeners, track.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners, track.maxListeners);
            String bitrateString = getString(R.string.metadata_bitrate, track.bitrate);
            // Five lines: status, current and unique listeners, peak listeners, maximum listeners,
            // bitrate.
            shoutcastInfo = onlineString + newline + currentListenersString + newline
                    + totalListenersString + newline + maxListenersString + newline
                    + bitrateString;
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the stream-info callbacks; clears the task bookkeeping, then on the handler's
     * thread removes progress dialog 3, fills the fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfoFor(final AudioItem item, final ShoutcastInfo track) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    boolean isNewBadHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown while info
     * is fetched. Clearing showingTrackInfo on OK or cancel keeps a recreated activity from
     * reopening the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the dialog so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
     * onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the current fields
     * and dialog 3 starts a new fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one rule: heading,
                // divider and text are shown when the field is non-empty and hidden (GONE)
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless the stream failed last time, in which case
            // the empty ShoutcastInfo shows the title and description without stream data. Other
            // items read their tags: assets through AssetInfoTask on an asset file descriptor, the
            // rest through RemoteInfoTask on the URI.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo track) {
                                showTrackInfoFor(item, track);
                            }

                            @Override
                            public void onError(String url) {
                                // Remembering the failed URL makes the next request for the same
                                // stream skip the network.
                                lastBadHtml = url;
                                showTrackInfoFor(item, null);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoFor(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    // Unlike the stream path, this callback fills the fields and shows dialog 2
                    // directly rather than through populateTrackInfo.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year; none read leaves them empty.
                            removeDialog(3);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String baseFile = item.uri;
                            // Asset path is folder + "/" + URI, falling back to the fixed folder
                            // without a playlist and to the bare URI for an empty folder. Example:
                            // folder "Radio252251/radio_playlist_4" and URI "track.mp3" give
                            // "Radio252251/radio_playlist_4/track.mp3".
                            String folder = (playlist != null) ? playlist.folder : "Radio252251/radio_playlist_4";
                            String path;
                            if (folder == null || "".equals(folder)) {
                                path = baseFile;
                            } else {
                                path = folder + "/" + baseFile;
                            }
                            AssetFileDescriptor file = getAssets().openFd(path);
                            task.execute(file);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item pending, for example after a recreation that restored none, the
                // progress dialog is removed.
                if (handler != null) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(r);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means use the toolbar theme's text color; the highlight is that theme's secondary text
     * color, falling back to the control color. Play, pause and stop icons, the title and the time
     * text are tinted with the control color.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor != -1) {
            controlColor = foregroundColor;
        } else {
	        int tb_theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (tb_theme != 0) {
                controlColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, tb_theme));
            }
        }
        highlightColor = controlColor;
        int tb_theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (tb_theme != 0) {
            highlightColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, tb_theme), controlColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the controls and list, restores track-info state, reads the auto-play extras, then
     * builds the playlist directly or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252251_activity_title);
        // Swaps the radio_controls layout into the music_controls stub; if inflation returns null
        // the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            final int layoutResource = R.layout.radio_controls;
            stub.setLayoutResource(layoutResource);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
	    boolean hasFixedSize = true;
        // Fixed size lets RecyclerView skip relayout of itself when only the rows change.
        recyclerView.setHasFixedSize(hasFixedSize);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
	    boolean trackInfoPending;
        // Restores the track-info fields; a saved in-progress item also counts as pending, which
        // forces an immediate playlist reload below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
	    boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on first creation, so a recreated activity
            // does not restart a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A first launch that did not come from a notification auto-plays from track 0 once
        // everything is connected.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested with LOAD
        // (a one-day maximum age, or 0 when track info is involved), and a plain one is built
        // straight from the resource arrays. When it is loading, only the flags are recomputed on
        // a fresh start and the spinner shown if expansion is running.
        if (!Radio252251_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio252251_track_types,
                    R.array.Radio252251_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reload at once while track info is involved, otherwise allow a one-day-old copy
                long maxAge = showingTrackInfo || trackInfoPending
                        ? 0 : 86400000L;
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through the
                // receiver registered in onStart.
                Intent service = new Intent("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.action.LOAD",
                        null, this, Radio252251_PlaylistManager.class);
                service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                        "Radio252251_playlist.json");
                service.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(service);
            } else {
                // fromResources returns the builder to continue with, so its result replaces the
                // local variable.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio252251/radio_playlist_4";
                expander = expander.fromResources(this,
                        R.array.Radio252251_track_files,
                        R.array.Radio252251_track_titles,
                        R.array.Radio252251_track_descriptions,
                        R.array.Radio252251_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
		        Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio252251_track_types,
                        R.array.Radio252251_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio252251_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies a text color.
        applyToolbarColor(-1);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; a text color of -1 falls back to
     * the theme in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * If the menu does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        boolean waitingForActionBar = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = waitingForActionBar;
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Deferred spinner request, saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playlist position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        configChangeRetained = false;
    }

    /**
     * Binds to the audio service with the START action and player type 3 unless a bind is already
     * made or requested, binds the cache service, registers the three receivers on the
     * LocalBroadcastManager, and syncs the controls with any state already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views so the next onStart
     * finds them again, and stops the spinner and blinking.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio252251_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitle = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys match the reads in onCreate; the scroll offset is taken from the live view only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch so its callback does not open dialogs on this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows share as an action unless disabled; the refresh item is kept only for playlists that
     * need it, and a spinner requested before the menu existed is started now. The final call is
     * MivorioActivity's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, then rebuilds the playlist from resources.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the service's now-playing text when it has a track, plus the
            // URI for remote items; otherwise from the local current item; with nothing found it
            // names the app.
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {
	                String trackTitleList = audioService.getNowPlayingText();
                    if (trackTitleList != null && trackTitleList.length() > 0
                            && !trackTitleList.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitleList);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri; // Add the URI
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = getNowPlayingText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the PREFS_NAME file; listIndex, currentTrack and
     * playerState go to the activity-private preferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.mivorio.dev516441.app912874.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";


    /**
     * Dispatches context actions by group id, with the item id as the track index. An item id of
     * -1 goes to the superclass; each listed group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Set before showDialog because onPrepareDialog(3) reads it to start the
                    // fetch.
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    // Write-settings access is checked first; without it the settings screen is
                    // opened and the request resumes through onActivityResult code 50.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the selected row's text, not the track that is playing.
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String textToShare = getNowPlayingText(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
            // Downloads the track and plays it when done. Each PendingIntent gets its own code
            // from RequestCodes.next(), so a later request never matches, and reuses, an
            // earlier one with its old extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request code for the play PendingIntent; the load PendingIntent below
                        // takes another from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252251_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio252251_PlaylistManager.createLoadIntent(this,
                                "Radio252251_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same URI, autoplay flag and play
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads a downloadable, non-live item without auto-play, directly when bound or
            // through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on this playlist's current track in the service, so a menu
            // opened on another row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the saved progress to 0; the current track is also stopped first. Rows are
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.removeFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
