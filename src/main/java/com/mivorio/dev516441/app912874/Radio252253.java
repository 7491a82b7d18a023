/*
 * Shows a radio playlist as a list and drives its playback through a bound AudioService, while a
 * bound AudioCacheService keeps each item's cache state in step. onCreate builds the playlist in
 * one of two ways. Either it comes straight from resource arrays, or Radio252253_PlaylistManager
 * loads it from a JSON file and answers with local broadcasts, which PlaylistManagerReceiver turns
 * into the shared playlist field and passes to the service. onStart binds both services and
 * registers three local receivers, and onStop releases them, so the receivers only act between
 * those two calls. Playback state comes back through AudioServiceReceiver and the progressUpdater
 * runnable, which update the title, time text, seek bar and play/pause buttons. Menu actions start
 * service intents for play, pause, stop, downloads and setting a track as a ringtone, notification
 * or alarm sound, with permission prompts where needed.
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
 * Takes three kinds of callbacks. View.OnClickListener handles the transport buttons and the
 * shuffle and repeat indicators. PlaylistAdapter calls onItemClick when a row is tapped and
 * onCreateItemContextMenu when a row's context menu opens. Most members read or write the shared
 * playlist, audioService and audioCacheService fields, which the two ServiceConnections fill in
 * asynchronously, so nearly every path checks them for null first.
 */
public class Radio252253 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These four extra keys go only into the play intent that the download-then-play context
     * action (group 11) wraps in a PendingIntent for AudioCacheService.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app912874.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev516441.app912874.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT";

    private static boolean restoreEnabled = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. DIALOG_DOWNLOADING
     * shows progress while track info is fetched, then makes way for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING = 3;

    /**
     * -1 until onCreate looks the accent color up.
     */
    int appAccentColor = -1;

    private MenuItem refreshItem;
    /**
     * True when the refresh action view should be expanded but the options menu has not been
     * created yet. onCreateOptionsMenu applies it later, and it is saved across recreation.
     */
    private boolean progressPending;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is called; serviceBound is set only once
     * onServiceConnected runs. onStart checks both so it doesn't bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound, serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitle, timeCurrent;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    private ActiveLoader activeLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart. Intents sent from here pass the literal
     * player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * The trackInfo* strings and scroll offset are the contents of the track-info dialog.
     * onSaveInstanceState saves them and onCreate restores them, so a recreated activity can fill
     * the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last stream uri whose info request reported an error; isNewHtml compares against
     * it so that uri is not fetched again.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;

    /**
     * Set to the sound type (1 ringtone, 2 notification, 3 alarm) and the track index while a
     * permission prompt is open; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist can be expanded through the manager.
     */
    private boolean needRefreshAction;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The display rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service plays it once,
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Phase of the time-text blink: each blinker run shows timeCurrent when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so runnables posted
     * here run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it reconciles the screen's playlist with whatever the
     * service already holds, then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef.get(), which may give null; the
            // blocks below check audioService again before using it.
            Radio252253.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            Radio252253.this.serviceBound = true;

            // Controls refresh first so the title and time show at once, even if the
            // reconciliation below leaves the service on another playlist.
            Radio252253.this.updatePlayerControls();

            // If the service is paused on this screen's list, the time text starts blinking to
            // show the pause.
            if (Radio252253.this.audioService != null
                    && Radio252253.this.isPlaylistActive()) {
                AudioService.PlaybackState state = Radio252253.this.audioService
                        .getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (Radio252253.this.blinker != null) {
                        Radio252253.this.blinker.start();
                    }
                }
            }

            // Three cases. The service holds a non-empty list that isSameAs ours, so we adopt the
            // service's instance and both share one current index and state. The service holds no
            // list or an empty one, so it is given ours. The service holds a different non-empty
            // list, so neither side changes.
            if (Radio252253.this.playlist != null
                    && Radio252253.this.audioService != null) {
                Playlist playlist = Radio252253.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {

                    if (Radio252253.this.playlist.isSameAs(playlist)) {
                        Radio252253.this.playlist = playlist;
                        Radio252253.this.audioService.playerType = 3;
                        Radio252253.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio252253.this.recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {

                    Radio252253.this.audioService
                            .setPlaylist(Radio252253.this.playlist);
                    Radio252253.this.audioService.playerType = 3;
                    Radio252253.this.audioService.setAutoStart(false);
                }
                // Auto-play may take over the service when it is stopped, or paused on some other
                // list. Examples: stopped gives true; paused on our own list gives false, so a
                // paused track is not restarted; playing gives false.
                boolean sameList = Radio252253.this.playlist.isSameAs(Radio252253.this.audioService
                        .getPlaylist());
                boolean canAutoPlay = (Radio252253.this.audioService.isStopped())
                        || ((Radio252253.this.audioService.isPaused()) && (!sameList));
                // A specific track from the intent wins over auto-play from the start. Both flags
                // are cleared even when canAutoPlay is false, so auto-play is tried at most once
                // per launch.
                if (Radio252253.this.autoPlayTrack >= 0) {

                    if (canAutoPlay) {
                        Radio252253.this.playTrack(Radio252253.this.autoPlayTrack);
                    }
                    Radio252253.this.autoPlayTrack = -1;
                    Radio252253.this.autoPlayOnStart = false;
                } else if (Radio252253.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio252253.this.playTrack(0);
                    }
                    Radio252253.this.autoPlayOnStart = false;
                }
            }

        }

        // Called only when the connection is lost, not on unbindService. The bindings still stand,
        // so onStop still releases them through serviceBinding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio252253.this.serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. Once bound it loads the cache data and starts a
     * CacheSyncTask to reconcile each playlist item's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio252253.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            Radio252253.this.cacheBound = true;

            // Order matters here. The service switches to the shared cache file, merges this
            // screen's own cache file into it, and only then does the sync task start, so the task
            // reads merged data.
            Radio252253.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Radio252253.this.audioCacheService.loadAndMergeFile("Radio252253_cache.dat");
            // The task reads playlist and the services through this back-reference instead of
            // copies, so it sees later changes to those fields.
            Radio252253.this.cacheSyncTask = new CacheSyncTask();
            Radio252253.this.cacheSyncTask.activity = Radio252253.this;
            Radio252253.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio252253.this.cacheBound = false;
            // Dropping the cache service also drops activeLoader.
            Radio252253.this.activeLoader = null;
        }

    };

    /**
     * The runnable flips timeCurrent between visible and invisible on each call. Example:
     * blinkVisible false hides the text and sets the flag to true, so the next call shows it. With
     * no time view it does nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (Radio252253.this.timeCurrent != null) {
                if (Radio252253.this.blinkVisible)
                    Radio252253.this.timeCurrent.setVisibility(View.VISIBLE);
                else
                    Radio252253.this.timeCurrent.setVisibility(View.INVISIBLE);
                Radio252253.this.blinkVisible = !Radio252253.this.blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it is playing. Each run reposts itself through the
     * seek bar, or through timeCurrent when there is no seek bar, and stops reposting as soon as
     * isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Radio252253.this.audioService != null) {
                if (Radio252253.this.seekBar != null) {
                    int position = Radio252253.this.audioService.getPosition();
                    // A position of -1 means the service has no position; the time text then shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        Radio252253.this.seekBar.setProgress(position);
                        Radio252253.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio252253.this.seekBar.setProgress(position);
                        Radio252253.this.setTimeText("0:00");
                    }
                    if (Radio252253.this.audioService.isPlaying()) {
                        Radio252253.this.seekBar.postDelayed(
                                Radio252253.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio252253.this.audioService.getPosition();
                    if (position != -1) {
                        Radio252253.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio252253.this.setTimeText("0:00");
                    }
                    if (Radio252253.this.audioService.isPlaying()) {
                        Radio252253.this.timeCurrent.postDelayed(
                                Radio252253.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reflects broadcasts from AudioService in the controls. It returns at once unless the service
     * is playing this screen's playlist, so another list's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // The state name travels as a string extra and is turned back into the enum below.
                String stateStr = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
                        0);

                // Enum.valueOf throws if the extra is missing or is not a PlaybackState name, so
                // senders must use the enum's exact names.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateStr);

                switch (state) {
                    case Playing:
                        Radio252253.this.updatePlayerControls();
                        Radio252253.this.updatePlayButtons(true);
                        // Playing, Stopped and Preparing all stop the blinker and force the time
                        // visible, so it is not left hidden partway through a blink.
                        if (Radio252253.this.blinker != null
                                && Radio252253.this.timeCurrent != null) {
                            Radio252253.this.blinker.stop();
                            Radio252253.this.timeCurrent
                                    .setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio252253.this.updatePlayButtons(false);
                        if (Radio252253.this.blinker != null) {
                            Radio252253.this.blinker.start();
                        }
                        break;
                    case Stopped:

                        // onStop clears seekBar, so a Stopped event that arrives later looks the
                        // view up again before resetting it.
                        if (Radio252253.this.seekBar == null)
                            Radio252253.this.seekBar = (SeekBar) Radio252253.this
                                    .findViewById(R.id.seekbar);
                        if (Radio252253.this.seekBar != null)
                            Radio252253.this.seekBar.setProgress(0);
                        Radio252253.this.setTimeText("0:00");
                        Radio252253.this.updatePlayButtons(false);
                        if (Radio252253.this.blinker != null
                                && Radio252253.this.timeCurrent != null) {
                            Radio252253.this.blinker.stop();
                            Radio252253.this.timeCurrent
                                    .setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no-track
                        // message, which is kept.
                        if (Radio252253.this.statusText != null
                                && !Radio252253.this.statusText
                                .equals(Radio252253.this
                                        .getString(R.string.no_track)))

                            Radio252253.this.setTrackTitle("");
                        break;
                    // Preparing shows the pause button at once through updatePlayButtons(true) and
                    // zeroes the position while the track loads.
                    case Preparing:
                        if (Radio252253.this.audioService != null) {
                            Radio252253.this.setTrackTitle(Radio252253.this.audioService.getNowPlayingText());
                        }
                        Radio252253.this.updatePlayButtons(true);
                        if (Radio252253.this.blinker != null
                                && Radio252253.this.timeCurrent != null) {
                            Radio252253.this.blinker.stop();
                            Radio252253.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio252253.this.seekBar != null) {
                            Radio252253.this.seekBar.setProgress(0);
                        }
                        Radio252253.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = Radio252253.this.recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // The position extra defaults to 0 when absent, which shows as the start of the track.
            if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED"
                    .equals(action)) {

                if (Radio252253.this.seekBar != null) {

                    int position = intent.getIntExtra(
                            "com.mivorio.dev516441.app912874.extra.SEEK_POSITION",
                            0);
                    Radio252253.this.seekBar.setProgress(position);
                    Radio252253.this
                            .setTimeText(TimeFormatter.format(position));
                } else {

                    int position = intent.getIntExtra(
                            "com.mivorio.dev516441.app912874.extra.SEEK_POSITION",
                            0);
                    Radio252253.this
                            .setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no-track message. A non-empty text that arrives
                // while the service is Stopped, and the title is not already the no-track message,
                // becomes "" so a stopped player does not show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio252253.this
                            .getString(R.string.no_track);
                } else if (Radio252253.this.audioService != null
                        && Radio252253.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio252253.this.statusText != null
                        && !Radio252253.this.statusText
                        .equals(Radio252253.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio252253.this.setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                return;
            }
            // An error message replaces the track title; a null message leaves the title alone.
            if ("com.mivorio.dev516441.app912874.broadcast.ERROR"
                    .equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio252253.this.setTrackTitle(message);
                }
                return;
            }
        }

    }

    /**
     * Listens for the two results SetRingtoneService reports; both actions return without changing
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                return;
            }
            if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR"
                    .equals(action)) {
                return;
            }
        }

    }

    /**
     * Handles replies from Radio252253_PlaylistManager. The manager leaves the resulting playlist
     * in a static slot read through getCurrentPlaylist; the broadcast only signals which outcome
     * occurred.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is computed before this.playlist is replaced, so it compares the
                // service's list with the previous one. The service takes the new list only if it
                // has no playlist yet or was already playing this screen's list.
                boolean updateService = Radio252253.this.audioService != null
                        && (Radio252253.this.audioService.getPlaylist() == null || Radio252253.this.audioService
                        .getPlaylist().isSameAs(Radio252253.this.playlist));
                // A loaded list always starts with repeat off, and its shuffle mode comes from the
                // saved preference (see getPlaybackOrder).
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252253.this
                        .getPlaybackOrder();
                Playlist playlist = Radio252253_PlaylistManager
                        .getCurrentPlaylist();
                // If the manager has no playlist, the screen keeps its current list and controls.
                if (playlist != null) {
                    Radio252253.this.playlist = playlist;
                    Radio252253.this.playlist.repeatMode = repeatMode;
                    Radio252253.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: setPlaylistFromManager realigns the new list with the
                    // service's current track before refreshList rebinds the adapter to it, and
                    // the list is then written back to its file.
                    Radio252253.this
                            .setPlaylistFromManager(Radio252253.this.playlist);
                    Radio252253.this.refreshList();
                    Radio252253.this.savePlaylistFile();
                    if (updateService) {
                        Radio252253.this.audioService
                                .setPlaylist(Radio252253.this.playlist);
                        Radio252253.this.audioService.playerType = 3;
                    }
                    Radio252253.this.updatePlayerControls();
                    if (Radio252253.this.audioService != null
                            && Radio252253.this.isPlaylistActive()) {
                        AudioService.PlaybackState state = Radio252253.this.audioService
                                .getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Radio252253.this.blinker != null) {
                                Radio252253.this.blinker.start();
                            }
                        }
                    }
                }
                return;
            }

            // No saved file could be loaded, so the list is built afresh from the resource arrays
            // through the manager.
            if ("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                Radio252253.this.expandPlaylist();
                return;
            }

            // Same as the loaded case, except that the file is not saved here (the expand request
            // asked the manager to save it) and the refresh action view is collapsed even when no
            // playlist came back.
            boolean matches = "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action);
            if (matches) {
                boolean updateService = Radio252253.this.audioService != null
                        && (Radio252253.this.audioService.getPlaylist() == null || Radio252253.this.audioService
                        .getPlaylist().isSameAs(Radio252253.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252253.this
                        .getPlaybackOrder();
                Playlist playlist = Radio252253_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Radio252253.this.playlist = playlist;
                    Radio252253.this.playlist.repeatMode = repeatMode;
                    Radio252253.this.playlist.shuffleMode = shuffleMode;
                    Radio252253.this
                            .setPlaylistFromManager(Radio252253.this.playlist);
                    Radio252253.this.refreshList();
                    if (updateService) {
                        Radio252253.this.audioService
                                .setPlaylist(Radio252253.this.playlist);
                        Radio252253.this.audioService.playerType = 3;
                    }
                }
                Radio252253.this.hideRefreshItem();
                return;
            }

            matches = "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action);
            if (matches) {
                return;
            }

            // Only ERROR_EXPANDING collapses the refresh action view; other statuses are ignored.
            // valueOf throws if the status extra is not a PlaylistStatus name.
            if ("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio252253.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Sets up the views, restores the saved track-info and menu state, and decides where the
     * playlist comes from. If the manager is idle and the list can be expanded, it asks the
     * manager to load the JSON file; if it can't be expanded, it builds the list from resources at
     * once. If the manager is already busy, it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252253_activity_title);

        // The stub is replaced by radio_controls. An inflated id of NO_ID lets the inflated root
        // keep the id from its layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may be missing from the inflated controls layout, so click listeners are
        // attached only to those found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = ((ImageButton) findViewById(R.id.stop));
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // recycler is used without a null check, so the content layout must contain R.id.recycler.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // The accent color is looked up only once per instance; -1 marks it as not yet set.
        if (this.appAccentColor == -1)
            this.appAccentColor = AppInfo.getAccentColor(this);

        // restoreTrackInfo is set when a track-info fetch was in progress at save time. It makes
        // the load request below use a max age of 0 instead of the usual one.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                restoreTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back in the title view ensures it shows before the
            // service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady", false);
            this.needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction", false);
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable", false);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation savedInstanceState
            // is non-null, so a rotation does not restart the chosen track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the top happens only on a fresh launch that did not come from the
        // notification, so reopening from the notification leaves playback as it is.
        this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        if (!Radio252253_PlaylistManager
                .isLoading(this)) {
            this.playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Radio252253_track_types,
                            R.array.Radio252253_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86,400,000 ms (24 hours) normally, and 0 while track info is
                // shown or being restored.
                long expireMsecs = 0L;
                if ((!this.showingTrackInfo) && (!restoreTrackInfo)) {
                    expireMsecs = 86400000L;
                }
                Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.action.LOAD",
                        null, this, Radio252253_PlaylistManager.class);
                loadIntent
                        .putExtra(
                                "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                                "Radio252253_playlist.json");
                loadIntent
                        .putExtra(
                                "com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                expireMsecs);
                startService(loadIntent);
            } else {
                // A list that can't be expanded comes straight from the four resource arrays. Its
                // id is the class name, and it is shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio252253/radio_playlist_6";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio252253_track_files,
                        R.array.Radio252253_track_titles,
                        R.array.Radio252253_track_descriptions,
                        R.array.Radio252253_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is still busy, the flags are recomputed only on a fresh start;
            // after recreation the saved values stand. If it is expanding, the refresh action view
            // is requested; because the menu doesn't exist yet, that only sets progressPending.
            if (savedInstanceState == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio252253_track_types,
                                R.array.Radio252253_track_files));
            }
            if (Radio252253_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Their content is filled in later by onPrepareDialog, which
     * runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not bring
                // the dialog back.
                Dialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio252253.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio252253.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case DIALOG_DOWNLOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and forgets its item.
                // The dialog is removed so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio252253.this.trackInfoTask != null) {
                            Radio252253.this.trackInfoTask.cancel(true);
                            Radio252253.this.trackInfoTask = null;
                            Radio252253.this.trackInfoItem = null;
                            Radio252253.this.removeDialog(DIALOG_DOWNLOADING);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info dialog from the trackInfo* fields. For the progress dialog, it starts
     * the fetch that will later replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) has a heading, a divider
        // line and a text. All three show only when the value is non-empty and are hidden together
        // otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView v = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (v != null)
                    v.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = this.trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = this.trackInfoView
                        .findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null)
                        && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // ScrollView has a size to scroll within.
                        if (scroller != null)
                            scroller.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroller.scrollTo(0,
                                            Radio252253.this.trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_DOWNLOADING) {
            // With no item to fetch, for example after a fetch finished before recreation, the
            // progress dialog is removed in a posted runnable, after this prepare call returns.
            final AudioItem item = this.trackInfoItem;
            if (item == null) {
                if (this.handler != null)
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio252253.this.removeDialog(DIALOG_DOWNLOADING);
                        }
                    });
                return;
            }
            // Live streams fetch stream info unless this uri's last request failed. In that case
            // the dialog opens straight away with empty stream info.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    this.trackInfoItem = item;
                    StreamInfoCallback listener = new StreamInfoCallback() {
                        @Override
                        public void onStreamInfo(ShoutcastInfo info) {
                            Radio252253.this.showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url) {
                            // Recording the failed url makes isNewHtml return false for it.
                            // Example: a second info request for the same stream uri skips the
                            // network and shows empty stream info.
                            Radio252253.this.lastHtml = url;
                            Radio252253.this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                this.trackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Without tags only the item's title and description are shown.
                        Radio252253.this.removeDialog(DIALOG_DOWNLOADING);
                        Radio252253.this.trackInfoTask = null;
                        Radio252253.this.trackInfoItem = null;
                        Radio252253.this.trackInfoTitle = item.title;
                        // A null TrackInfo leaves artist, album and year as empty strings, which
                        // hides those sections.
                        Radio252253.this.trackInfoArtist = info != null ? info.artist : "";
                        Radio252253.this.trackInfoAlbum = info != null ? info.album : "";
                        Radio252253.this.trackInfoYear = info != null ? info.year : "";
                        Radio252253.this.trackInfoShoutcast = "";
                        Radio252253.this.trackInfoDescription = item.description;
                        Radio252253.this.trackInfoScrollY = 0;
                        Radio252253.this.showingTrackInfo = true;
                        Radio252253.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset paths are the playlist folder plus "/" plus the item uri. Example: folder
                // "Radio252253/radio_playlist_6" and uri "a.mp3" open
                // "Radio252253/radio_playlist_6/a.mp3". With no folder, the uri is used alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    this.trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String dir = (this.playlist != null) ? this.playlist.folder : "Radio252253/radio_playlist_6";
                        if ((dir != null) && (!"".equals(dir))) {
                            fileName = dir + "/" + fileName;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets()
                                .openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null)
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio252253.this.showTrackInfo(item,
                                            ShoutcastInfo.empty());
                                }
                            });
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(tagListener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Builds share text as title (artist, album, year), leaving out empty parts. Example: title
     * "Song", artist "A", year "1999", no album gives "Song (A, 1999)". Remote items get their uri
     * appended. Items without a title fall back to their uri. The result is wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    text = title + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear)
                            text = text + ", " + year;
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear)
                            text = text + ", " + year;
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        text = getString(R.string.listening_to, new Object[]{text});
        return text;
    }

    /**
     * Clears the fetch state at once. On the handler it then builds the dialog text, removes the
     * progress dialog and opens the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String shoutcastText = "";

                Radio252253.this.removeDialog(DIALOG_DOWNLOADING);
                // The comparison is by reference against the instance from ShoutcastInfo.empty().
                // Only that instance, or null, counts as having no stream info.
                if ((shoutcastInfo == null)
                        || (shoutcastInfo == ShoutcastInfo.empty())) {
                    Radio252253.this.trackInfoTitle = item.title;

                } else {
                    String newLine = System.getProperty("line.separator");

                    // A non-empty song title is added below the item title after one blank line,
                    // for example "Station", blank line, "Artist - Song".
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        Radio252253.this.trackInfoTitle = (item.title + newLine
                                + newLine + shoutcastInfo.getSongTitle());
                    } else {
                        Radio252253.this.trackInfoTitle = item.title;
                    }

                    // status 0 reads as offline, and any other value as online.
                    String statusText = Radio252253.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    // The stream section has five lines: status, current and unique listeners,
                    // peak, maximum and bitrate. Each uses its own format string.
                    shoutcastText = statusText
                            + newLine
                            + Radio252253
                            .this
                            .getString(
                                    R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + newLine
                            + Radio252253
                            .this
                            .getString(
                                    R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners)
                            + newLine
                            + Radio252253
                            .this
                            .getString(
                                    R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners)
                            + newLine
                            + Radio252253.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }

                Radio252253.this.trackInfoArtist = "";
                Radio252253.this.trackInfoAlbum = "";
                Radio252253.this.trackInfoYear = "";
                Radio252253.this.trackInfoShoutcast = shoutcastText;
                Radio252253.this.trackInfoDescription = item.description;
                Radio252253.this.trackInfoScrollY = 0;
                Radio252253.this.showingTrackInfo = true;
                Radio252253.this.showDialog(DIALOG_TRACK_INFO);
                Radio252253.this.isNewHtml(item.uri);
            }
        };
        if (this.handler != null)
            this.handler.post(runnable);
    }

    /**
     * True only for a non-null uri that differs from the last failed one; null is never new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(this.lastHtml));
    }

    /**
     * Yes and No share one listener, which tells them apart by the which argument; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so its callback does not open dialogs for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track on every pause, so restoreListPosition can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ads are refreshed on restart only for screens whose playlist can be expanded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable)
            AdManager.refresh();
    }

    /**
     * Binds both services in one step, guarded by the two flags, and registers each receiver only
     * if its field is null. onStop nulls those fields, so each start/stop cycle registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            // The START action and player type 3 go in the bind intent.
            Intent intent = new Intent(
                    "com.mivorio.dev516441.app912874.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
                    3
            );
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intent = new IntentFilter(
                    "com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            intent.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            intent.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            intent.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");

            intent.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, intent);
            }

        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intent = new IntentFilter(
                    "com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intent.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");

            intent.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver, intent);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intent = new IntentFilter(
                    "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addAction("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.broadcast.ERROR");

            intent.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager
                        .registerReceiver(this.playlistManagerReceiver, intent);
            }
        }

        // With no service connected yet this does nothing; onServiceConnected calls it again.
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the fields, it reads the dialog's current scroll offset from the live view, so the
     * description reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Order matters. The playlist is saved unless the manager is already saving. The sync task is
     * cancelled before the cache service is unbound, because it reads that service. Both
     * connections are released while either is bound or pending, and the receivers are
     * unregistered. Cached view references are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((this.playlistExpandable)
                && (!Radio252253_PlaylistManager
                .isSaving(this))) {
            savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // With trackTitle null, the next updatePlayerControls fills the title again from the
        // service.
        this.trackTitle = null;
        this.seekBar = null;

        hideRefreshItem();
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A titleColor of -1 leaves the controls background alone; any other value becomes the
     * background of the music_controls container.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int color) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;

            // The inflated controls keep their layout's own id (see the ViewStub set-up in
            // onCreate), and that root is cast to LinearLayout here.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(color);
    }

    /**
     * Picks the accent color and tints the play, pause and stop icons and the title and time text
     * with it. With -1 and a toolbar theme present, the color is the theme's text color. With -1
     * and no theme (resource id 0), accentColor keeps its earlier value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int textThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, textThemeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The secondary color falls back to the accent color, unless a toolbar theme supplies its
        // own secondary text color.
        this.secondaryColor = this.accentColor;
        int textThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            Context themed = ThemeAttrs.getThemedContext(this, textThemeId);
            this.secondaryColor = ThemeAttrs
                    .getSecondaryTextColor(themed, this.accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected can find the track
     * again; the group id names the action. Ringtone is offered only when the device reports
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.allowRingtone) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the item id as the track index. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu; groups 11 to 19 run cache and playback actions on
     * the chosen track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Menu entries with item id -1 are not track entries, so they go straight to the
        // superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog then
        // starts the fetch for trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    showDialog(DIALOG_DOWNLOADING);
                }
            }
            return true;
        }

        boolean logEvent = false;
        // Setting a sound first needs permission to write system settings. Without it, a prompt
        // opens, and onActivityResult picks the action up again through the pending fields.
        switch (groupId) {
            case 1:
                if (this.allowRingtone) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.allowNotification) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.allowAlarm) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            // Shares the track's now-playing text as plain text through ACTION_SEND. A missing
            // item or playlist shows an error toast instead.
            case 4:
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.appAccentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PendingIntent to AudioService's PLAY action, carrying the
            // track index, list id, title and a second PendingIntent that reloads the playlist, is
            // handed to the cache service to fire once the download is done. Live streams and
            // items that can't be downloaded are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the system does not treat the reload intent and the play intent as
                        // one.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev516441.app912874.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra(
                                "com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
                                3);
                        if (list != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio252253_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Radio252253_PlaylistManager.createLoadIntent(this,
                                "Radio252253_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (service != null) {
                            // When the cache service is bound it is called directly; otherwise it
                            // is started with an equivalent DOWNLOAD intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app912874.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app912874.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing; the DOWNLOAD intent's AUTOPLAY extra is false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable())
                            && (!audioItem.type.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev516441.app912874.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev516441.app912874.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; if it is not bound, nothing
            // happens.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop (groups 16 and 17) act only when the service is playing this screen's
            // list and the chosen row is its current index.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                break;
            // Resets the item's saved progress to 0. If it is the track now playing, playback
            // stops first. The rows redraw only when something changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound and with a DELETE
            // intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev516441.app912874.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.removeFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * The play button first hands this screen's playlist to the service, so play always uses this
     * list. It plays the playlist's current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;

        if (id == R.id.play) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(
                        this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                intent.putExtra(
                        "com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
                        index);
                intent.putExtra(
                        "com.mivorio.dev516441.app912874.extra.PLAYER_TYPE",
                        3
                );
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(
                        this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
            return;
        }

        // Prev and next go through the service when it is playing this list. Otherwise they only
        // move the local current index and redraw the rows, and with no playlist they show an
        // error toast.
        if (id == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist
                        .advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        // Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode order = getPlaybackOrder();
            if (order == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist
        // or a null mode counts as OFF.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

            return;
        }
    }

    /**
     * Builds the options menu. Share is shown in the action bar or removed depending on
     * showShareAction. The refresh item is kept only when the list can be expanded, and a pending
     * progress request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                updateRefreshItem();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Share is built from the service's now-playing text when the
     * service has a track, otherwise from the playlist's current item, and falls back to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = true;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String nowPlaying = "";
            if ((this.audioService != null)
                    && (this.audioService.hasTrack())) {
                String currentSongTitle = this.audioService.getNowPlayingText();
                if ((currentSongTitle != null)
                        && (currentSongTitle.length() > 0)
                        && (!currentSongTitle.equals(getString(R.string.no_track)))) {
                    nowPlaying = getString(R.string.listening_to,
                            currentSongTitle);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                // Remote tracks add their uri after the text, separated by a space when there is
                // text before it.
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }

            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.appAccentColor));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(intent);
        } else {
            if (itemId == R.id.goto_current_track) {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            } else if (itemId == R.id.shuffle_mode_on) {
                // These items apply the mode but still return false, so the superclass also gets
                // them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionTaken = false;
            } else if (itemId == R.id.shuffle_mode_off) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionTaken = false;
            } else if (itemId == R.id.repeat_mode_single) {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    actionTaken = false;
            } else if (itemId == R.id.repeat_mode_all) {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    actionTaken = false;
            } else if (itemId == R.id.repeat_mode_off) {
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    actionTaken = false;
            } else if (itemId == R.id.refresh) {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

            } else if (itemId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else {
                actionTaken = false;
            }
        }

        if (actionTaken) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If permission
     * is now granted, the stored sound action runs again; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1)
                        && (this.pendingTrackIndex != -1)) {
                    setSoundWithPermission(this.pendingRequestCode,
                            this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        this.progressPending = false;
    }

    /**
     * Puts an empty playlist, with this screen's folder, modes and id, in the manager's static
     * slot before starting EXPAND. The request carries the four resource array ids and asks the
     * manager to save the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio252253_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);
        builder.folder = "Radio252253/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio252253_PlaylistManager.setCurrentPlaylist(builder
                .build());
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252253_track_files);
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252253_track_titles);
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252253_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252253_track_types);
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                "Radio252253_playlist.json");
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Binds the adapter to the current playlist (creating it the first time), restores the scroll
     * position, and then runs any pending auto-play. The auto-play rules match onServiceConnected,
     * so whichever of the playlist and the service arrives second starts playback.
     */
    private void refreshList() {
        if (this.recycler == null)
            return;
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_radio252253));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if ((this.playlist == null) || (this.audioService == null))
            return;

        if (this.autoPlayTrack >= 0) {
            boolean sameList = this.playlist.isSameAs(this.audioService
                    .getPlaylist());

            if ((this.audioService.isStopped())
                    || ((this.audioService.isPaused()) && (!sameList))) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayOnStart = false;
        } else if (this.autoPlayOnStart) {

            boolean sameList = this.playlist.isSameAs(this.audioService
                    .getPlaylist());

            if ((this.audioService.isStopped())
                    || ((this.audioService.isPaused()) && (!sameList))) {
                playTrack(0);
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Before handing a freshly loaded list to the service, sets its current index to the track the
     * service is playing. Example: the service is on item X, which sits at index 4 in the new
     * list; the new list's index becomes 4, found by item match or else by uri. If the service's
     * list is not the same list at all, nothing is handed over.
     */
    private void setPlaylistFromManager(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(playlist.getItem(index),
                            this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListPosition and
                // row states see it.
                playlist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode into both this list and the service's list, which may be different objects,
     * then stores it under PLAYLIST_MODE so getPlaybackOrder finds it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode, this list gets it directly, and it is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The saved preference wins; after that come the playlist's mode, the service's mode, and
     * SEQUENTIAL. Example: no saved value and no playlist, but a bound service set to SHUFFLE,
     * gives SHUFFLE. A saved name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (this.playlist != null)
                order = this.playlist.shuffleMode;
            else if (this.audioService != null)
                order = this.audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Uses the activity's own preferences, not getPrefs, and defaults to the top (0).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listPosition = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition (no row fully visible) is saved as 0. The
     * player state and current index are saved next to it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int scrollPosition = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.state.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current index first, then looks the item up through the adapter; if no item comes
     * back, nothing plays. trackTitle is cleared so the title is read again from the service. If
     * the connection was lost, the play intent is also used to bind again.
     */
    private void playTrack(int toItemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(toItemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(toItemIndex) : null;
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
                    toItemIndex);

            startService(intent);
            this.trackTitle = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding with the play intent covers the case where the connection was lost.
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * The sound type (1 to 3) is also the permission request code, so onRequestPermissionsResult
     * knows which sound to set. With storage permission already granted, it sets the sound at once
     * and clears the pending fields.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252253.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252253.this.pendingRequestCode);
                                        break;
                                    default:
                                        Radio252253.this.pendingRequestCode = -1;
                                        Radio252253.this.pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio252253.this.pendingRequestCode = -1;
                                Radio252253.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Below Android M no runtime write-settings check exists, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the action, then explains and opens the system write-settings screen for this
     * package, which reports back to onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev516441.app912874"));
                                Radio252253.this.startActivityForResult(intent,
                                        50);
                                break;
                            default:
                                Radio252253.this.pendingRequestCode = -1;
                                Radio252253.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio252253.this.pendingRequestCode = -1;
                        Radio252253.this.pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeResId);
    }

    /**
     * Looks the time view up lazily, since onStop and view inflation timing can leave the field
     * null.
     */
    private void setTimeText(String textString) {
        if (timeCurrent == null)
            this.timeCurrent = ((TextView) findViewById(R.id.time_current));
        if (this.timeCurrent != null)
            this.timeCurrent.setText(textString);
    }

    /**
     * Compares the storage state with the "mounted" constant.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Runs off the main thread to bring each playlist item's cache record into line with the files
     * on disk and with the service's playback. onPostExecute redraws the rows if any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio252253 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean dataChanged = false;
            Playlist playlist = this.activity.playlist;
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                // When caching is disabled, no file counts as present, so locked items get
                // unlocked and downloaded ones are reset to NONE.
                boolean markDownloadedAsPlayable = CacheSettings.isCacheEnabled();
                boolean downloadDownloadedAsQueued = CacheSettings
                        .isAutoDownloadEnabled();
                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean matchesCurrent = playlist
                            .isSameAs(audioService
                                    .getPlaylist());
                    // If the service is on another list, currentSource is the empty item, so no
                    // row counts as the current one.
                    AudioItem currentSource = matchesCurrent ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matchesCurrentItem = item.isSameAs(currentSource);
                        if (this.activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService
                                    .getCacheItem(uri);
                            // A locked item stays locked only while its cache file still exists.
                            // Example: the file was deleted outside the app, so exists() is false
                            // and the item is unlocked.
                            if (cacheItem.locked) {
                                boolean fileStillExists = (markDownloadedAsPlayable)
                                        && (((this.activity.audioCacheService != null) && (cacheItem.fileName != null)) && (cacheItem.fileName
                                        .length() > 0))
                                        && ((new File(
                                        this.activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)))
                                        .exists());

                                if (!fileStillExists) {
                                    this.activity.audioCacheService
                                            .setItemLocked(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileStillExists = (markDownloadedAsPlayable)
                                        && (((this.activity.audioCacheService != null) && (cacheItem.fileName != null)) && (cacheItem.fileName
                                        .length() > 0))
                                        && ((new File(
                                        this.activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)))
                                        .exists());

                                if (fileStillExists) {
                                    this.activity.audioCacheService
                                            .setItemLocked(uri, true);
                                } else {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState queueState = cacheItem.state;

                            // With auto-download on, queued items that can be downloaded and are
                            // not live streams are downloaded now.
                            if ((downloadDownloadedAsQueued)
                                    && (queueState == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable())
                                        && (!item.type
                                        .isLiveStream())) {
                                    this.activity.audioCacheService
                                            .downloadFile(item.uri);
                                }
                            } else if (((queueState == CacheItem.CacheState.PLAYING) || (queueState == CacheItem.CacheState.STREAMING))
                                    && ((!matchesCurrent) || (!matchesCurrentItem))) {
                                this.activity.audioCacheService
                                        .setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it as it
                        // is.
                        if ((matchesCurrent) && (matchesCurrentItem)) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                    dataChanged = true;
                                } else {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                this.activity.audioCacheService
                                        .setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService
                                    .getCacheItem(uri);
                            if (cacheItem.locked) {
                                boolean fileStillExists = (markDownloadedAsPlayable)
                                        && (((this.activity.audioCacheService != null) && (cacheItem.fileName != null)) && (cacheItem.fileName
                                        .length() > 0))
                                        && ((new File(
                                        this.activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)))
                                        .exists());

                                if (!fileStillExists) {
                                    this.activity.audioCacheService
                                            .setItemLocked(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileStillExists = (markDownloadedAsPlayable)
                                        && (((this.activity.audioCacheService != null) && (cacheItem.fileName != null)) && (cacheItem.fileName
                                        .length() > 0))
                                        && ((new File(
                                        this.activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)))
                                        .exists());

                                if (fileStillExists) {
                                    this.activity.audioCacheService
                                            .setItemLocked(uri, true);
                                } else {
                                    this.activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return Boolean.valueOf(dataChanged);
        }

        /**
         * Skips the redraw if the task was cancelled or nothing changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            boolean dataChanged = ((Boolean) o).booleanValue();

            if ((!isCancelled()) && (dataChanged)
                    && (this.activity.recycler != null)) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot is set before the SAVE request
     * starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app912874.Radio252253.PlaylistManager.action.SAVE",
                null, this, Radio252253_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                "Radio252253_playlist.json");
        Radio252253_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each check that fails shows its own toast: storage not mounted, no playlist, bad index, live
     * stream, or a ringtone on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        new Object[]{getSoundTypeName(type)}),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            new Object[]{getSoundTypeName(type)}),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs this screen's list. Broadcasts
     * and button states depend on it.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService
                .getPlaylist()));
    }

    /**
     * Does nothing unless the service is playing this list. It then shows position and title,
     * starts the one-second updater while playing, and sets play/pause visibility.
     */
    private void updatePlayerControls() {
        if ((this.audioService != null)
                && (isPlaylistActive())) {
            if (this.audioService.hasTrack()) {
                String text = "0:00";
                int position = 0;

                // The title is read from the service only when the view reference was cleared
                // (after onStop or playTrack), so a newer title is not overwritten.
                if (this.trackTitle == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }

                setTimeText(text);

                if (this.audioService.isPlaying()) {
                    if (this.timeCurrent != null) {
                        this.timeCurrent.postDelayed(this.progressUpdater,
                                1000L);
                    }
                }

            } else {

                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitle == null) {
            this.trackTitle = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitle != null)
            this.trackTitle.setText(title);
    }

    /**
     * Pause shows only when playing and the service is on this list; otherwise play shows.
     * Example: a playing service on another list still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean pausing = (playing) && (isPlaylistActive());

        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null) {
            if (pausing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            if (pausing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing after
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * This file is separate from the activity's own getPreferences file, which holds the list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        // The same file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences(
                "com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. The sound is set only when the first result
     * is granted. The pending fields are cleared afterwards in every case, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

}
