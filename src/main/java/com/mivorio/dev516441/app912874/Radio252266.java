/*
 * Runs a screen that plays a list of radio tracks. It builds the list from resource arrays, or
 * asks Radio252266_PlaylistManager to load or expand it, and shows it in a RecyclerView whose rows
 * and context menu call back into this class. The manager hands its result back through the static
 * setCurrentPlaylist/getCurrentPlaylist slot, then sends a local broadcast that
 * PlaylistManagerReceiver handles. Playback runs in a bound AudioService: this class sends it
 * play, pause and stop intents and mirrors its state through AudioServiceReceiver and a one-second
 * progress runnable. A bound AudioCacheService handles downloads, and CacheSyncTask reconciles its
 * records with the list. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so UI updates only arrive between those two calls.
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
import android.support.v7.app.AlertDialog;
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

public class Radio252266 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by every instance of this activity, since the field is static. In the
     * shown code it is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The primary colour last taken from onToolbarSwatchReady. It is painted as the background of
     * the music controls row.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ActiveLoader loadTask;
    /**
     * Started in cacheConnection.onServiceConnected. onStop cancels it and drops it, because its
     * background pass reads this activity's playlist and service fields.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the colour is not resolved yet. onCreate fills it once from AppInfo, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * The activity's own track list, null until onCreate builds it or PlaylistManagerReceiver
     * adopts a loaded one. onServiceConnected may replace it with the service's list object when
     * both describe the same list, so later changes affect both.
     */
    private Playlist playlist;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Nearly every
     * playback path checks it for null first, because binding finishes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created lazily by showToast and then reused, so a quick series of mode changes replaces the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint for the player controls. applyToolbarColor overwrites it from the toolbar
     * theme or from the swatch colour.
     */
    private int controlColor = 0xdfffffff;
    private int controlAltColor = 0xdfffffff;

    /**
     * serviceBindRequested blocks a second bindService between the bind call and
     * onServiceConnected; onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Holds the boolean that bindService returned in onStart, and is set again on connect. onStop
     * unbinds only when it is true, then clears it.
     */
    private boolean cacheServiceBound;

    /**
     * True when the track list is loaded and expanded through the playlist manager and not built
     * in place. It decides whether onStop saves the list, whether onRestart refreshes ads, and it
     * is kept across recreation through the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Two one-shot auto-play requests. Whichever of refreshPlaylistAdapter and onServiceConnected
     * first sees both a playlist and a service consumes them. The index takes priority over
     * playing the first track, and both are cleared after that single attempt, even when nothing
     * starts.
     */
    private boolean autoPlayFirst;
    private int autoPlayIndex = -1;

    /**
     * refreshMenuItem is non-null only while the options menu holds a refresh entry.
     * startProgressWhenReady records a progress request made before the menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh entry is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean retainingInstance;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the list of parent activity class names from the string-array resource, without
        // further processing.
        return getResources().getStringArray(com.mivorio.dev516441.app912874.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev516441.app912874.R.string.Radio252266_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev516441.app912874.R.layout.audio_main);
    }

	@Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Hands the reachability check to the shared static helper with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // As an int, 0xffffffff equals -1. A primary of -1 therefore leaves toolbarColor and the
        // controls background as they were, but the secondary colour below is still applied.
        if (primary != 0xffffffff) {
            toolbarColor = primary;
            // The controls row is found by the same id as the ViewStub in onCreate. The null check
            // covers layouts where no view with this id remains.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(secondary);
    }

    private void applyToolbarColor(int color) {
        // -1 means no explicit colour, so the text colour of the toolbar theme is used. If the
        // theme attribute resolves to 0, controlColor keeps its earlier value. onCreate passes
        // 0xffffffff, which is int -1, so its call always takes this branch.
        if (color == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                controlColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
        } else {
            controlColor = color;
        }
        // The alternate colour starts equal to controlColor. It is replaced only when the toolbar
        // theme resolves, and then controlColor is passed as the fallback for the secondary text
        // colour.
        controlAltColor = controlColor;
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            controlAltColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), controlColor);

        // Each control is looked up and tinted on its own, and a missing view is skipped. This
        // lets layouts that lack one of the controls still work. SRC_IN paints the icon's opaque
        // pixels in the given colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(controlColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(controlColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned here, because onStart registers all three receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252266_activity_title);

        // Main view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the radio controls layout. If inflating yields nothing, the stub
        // is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(0xffffffff);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only after the stub is inflated, so their ids must come from
        // the radio controls layout. Each one routes to this class's onClick.
        // updatePlayPauseButtons later repeats the lazy lookup in case these are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this RecyclerView: it is used without a null check here and in
        // several handlers. setHasFixedSize(true) stops adapter updates from resizing the view
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Becomes true when a track-info dialog was open, or a lookup was pending, before
        // recreation. In that case the playlist load below asks for a maximum age of 0 instead of
        // 24 hours.
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. The keys, including the unusual "LastBad7Html",
        // must match it exactly. A restored status text is written straight back into the title
        // view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read from the launching intent only on a fresh create.
            // Recreation after rotation therefore does not restart a track. -1 means no request.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch with no saved state and no fromNotification extra gives true,
        // so the first track starts once the service connects. The same launch from the
        // notification gives false, and playback is left alone.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // Playlist
        if (!Radio252266_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252266_track_types, R.array.Radio252266_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours
                Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio252266_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252266_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                // The list arrives later as BROADCAST_PLAYLIST_LOADED or
                // BROADCAST_PLAYLIST_NOT_LOADED. PlaylistManagerReceiver handles these once
                // onStart has registered it.
                startService(serviceIntent);
            }
            else {
                // fromResources returns a builder, so the reference is reassigned. The folder set
                // here is used later to build asset paths for track info and ringtone files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio252266/radio_playlist_18";
                builder = builder.fromResources(this, R.array.Radio252266_track_files, R.array.Radio252266_track_titles, R.array.Radio252266_track_descriptions, R.array.Radio252266_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // audioService is still null during onCreate, because binding only starts in
                // onStart. This call therefore only sets up the adapter and scroll, and auto-play
                // is left to onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // The flags are recomputed only on a fresh create. After recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252266_track_types, R.array.Radio252266_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252266_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set the desired volume control using the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container. onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation time in lastRotation. The field stays -1 if no
        // display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // 0xffffffff is int -1, so the controls take their colours from the toolbar theme until a
        // swatch arrives.
        applyToolbarColor(0xffffffff);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable-list screens refresh ads when returning from the stopped state.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false. A bind already in flight sets serviceBindRequested, which
        // stops a duplicate bindService. Player type 3 is the same value this class writes into
        // audioService.playerType everywhere.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so there is exactly one registration per start/stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // This does nothing until the audio service has connected. onServiceConnected calls it
        // again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only if it came from the manager and the manager is not already
        // writing it. This avoids overlapping save requests.
        if (playlistExpandable && !Radio252266_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was merely requested as well as after a connection. Clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        // Release views
        trackTitleView = null;
        // Both cached views are looked up again lazily: setTrackTitle finds the title view, and
        // the Stopped broadcast finds the seek bar.
        seekBar = null;

        // The blink runnable may have left the time view invisible, so stopping it also forces the
        // view back to visible.
        hideRefreshProgress();
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position (and the playlist state and index) in this activity's private
        // preferences. restoreListScroll reads the scroll position back the next time the adapter
        // is refreshed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info lookup, so its callback does not post dialog work after
        // the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Attaches or updates the list adapter, restores the scroll position, then tries any pending
     * one-shot auto-play. It runs when the playlist is built in onCreate and each time the manager
     * delivers a loaded or expanded list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252266));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after every playlist swap, so the list jumps back to the saved first-visible row
        // each time a new list arrives.
        restoreListScroll();

        if (playlist == null || audioService == null)
            return;

        // A track starts only when the service is stopped, or is paused on another list. Example:
        // with the service paused on this same list, nothing starts, the paused position is kept,
        // and the request is still cleared.
        if (autoPlayIndex >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrackAt(autoPlayIndex);
            autoPlayIndex = -1;
            autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrackAt(0);
            autoPlayFirst = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The default is 0, so a first launch with no saved state scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when a single tall row fills the screen. That case is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            // getPreferences(MODE_PRIVATE) is this activity's private file, not the shared one from getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /*
    **     Playlist file manager
     */
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.action.SAVE";
    /**
     * Action and broadcast names shared with Radio252266_PlaylistManager. The receiver filter in
     * onStart and the intents below must use the same strings.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev516441.app912874.Radio252266.PlaylistManager.action.EXPAND";

    /**
     * The intent carries only the file name. The playlist itself travels through the manager's
     * static current-playlist slot, which must be set before startService so the service finds it.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(ACTION_SAVE, null, this, Radio252266_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252266_playlist.json");
        Radio252266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Publishes an empty list with the same folder, id and modes, and passes the resource array
     * ids so the manager fills and saves the list itself. The application context is used for the
     * intent. The spinner shown here is hidden when BROADCAST_PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio252266_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio252266/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio252266_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252266_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252266_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252266_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252266_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252266_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    // Hands the given playlist to the audio service, keeping the current track position when it is the same list.
    private void syncWithServicePlaylist(Playlist newList) {
        // Gives up when the service already holds a list that is neither equal to the old activity
        // list nor the same as newList. When the service list equals the old activity list, the
        // index is left alone and only the state is copied.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSameAs(newList))
                        return;
                    // Example: the service stored index 3, but after re-expansion item 3 of
                    // newList is a different track, and the playing track now sits at 4. indexOf
                    // returns 4 and the cursor moves there. If even the URI cannot be found, the
                    // index stays -1 and isValidIndex prevents the set.
                    int index = currentList.getCurrentIndex();
                    // The service's stored index can point at a different item of newList than the
                    // one actually playing; in that case the position is looked up again in
                    // newList, first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The new list takes the playback state of the service, so the rows draw the right
                // playing or paused marker.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Adopts loaded or expanded lists from the playlist manager, starts an expansion when nothing
     * was saved, and hides the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list. A service with no list counts as playing this one.
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The repeat mode is reset to OFF and the shuffle mode is taken from preferences
                // on every load, overriding what the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio252266_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the adopted list back through the manager right after loading, so the
                    // file gets the modes that were just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A track paused on this list makes the time view blink, matching what the
                    // Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing saved, or the saved list is too old, so the list is rebuilt from
                // resources. The result comes back as BROADCAST_PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio252266_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Called even when no list came back, so the spinner never stays up after an
                // expansion broadcast.
                hideRefreshProgress();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in
                    // PlaylistStatus. Only ERROR_EXPANDING has any effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
    **     Ringtone manager
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev516441.app912874.SetRingtoneService.ERROR";
    /**
     * These values double as permission request codes and context-menu group ids. 1 and 2 also
     * equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION. The alarm code 3 does not equal
     * TYPE_ALARM (4), so the code converts it explicitly before calling setRingtone.
     */
    public static final int TYPE_RINGTONE = 1;
    public static final int TYPE_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Remembers the ringtone request while a dialog, the settings screen or the permission prompt
     * is showing. -1 means nothing is pending. Both are cleared after each permission result and
     * on every decline or cancel.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the ringtone type, because setRingtoneWithPermission passes the type
        // as the code. An empty grantResults array, as when the prompt is interrupted, starts
        // nothing.
        switch (requestCode) {
            case TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, TYPE_RINGTONE);
                }
                break;
            }
            case TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings access is granted at install time below API 23, so only API 23 and later
        // need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code that requestWriteSettingsPermission uses to open the system settings
            // screen. The permission itself is checked again instead of the result code. On
            // success the flow moves on to the storage-permission step with the pending values.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1
                            && pendingItemIndex != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a ringtone request, after write-settings access is in place. Without storage
     * permission it shows a rationale dialog or asks directly, and returns while the values stay
     * pending for onRequestPermissionsResult. With permission it sets the sound at once.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252266.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        switch (type) {
            case TYPE_RINGTONE:
                setRingtone(itemIndex, TYPE_RINGTONE);
                break;
            case TYPE_NOTIFICATION:
                setRingtone(itemIndex, TYPE_NOTIFICATION);
                break;
            // REQUEST_ALARM (3) is converted to RingtoneManager.TYPE_ALARM (4) here, and the same
            // happens in onRequestPermissionsResult.
            case REQUEST_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step for API 23 and later: after confirmation it opens the system write-settings page
     * for this package. The result comes back to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /*
    **     Audio playback
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Toggled on each blink tick to switch the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the task callbacks post their dialog changes through it to the
     * thread that created it.
     */
    final private Handler handler = new Handler();

    /**
     * Refreshes the title, time and buttons, and does so only when the service is playing this
     * activity's list. The title is replaced only when the view reference was cleared, as after
     * playTrackAt or onStop. While playing, it queues the one-second progress runnable.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, and that is shown as "0:00".
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls. Any broadcast is ignored unless
     * the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is missing or is not
                // a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused is the only state that starts the blink. Preparing, Stopped and
                    // Playing each stop it and force the time view back to visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Example: after a stop with "Station A" still shown, the title is
                        // blanked. If the title already shows the no-track text, it is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Update list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. When the service is
                // stopped, any other text is replaced by an empty title unless the no-track text
                // is showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }
                } else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated in both branches. The seek bar moves only while a
                // reference to it is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's list to the service and starts the current index, or 0
            // when there is no list. The remaining buttons send the service's own pause, stop,
            // previous and next actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another list, only the local cursor moves and the
                // rows are redrawn. Nothing starts playing.
                boolean playingThisList = isPlayingThisPlaylist();
                if (playingThisList) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio252266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                boolean playingThisList = isPlayingThisPlaylist();
                if (playingThisList) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio252266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast. The new mode is stored
                // in preferences by setPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist it starts from OFF,
                // so the first press turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Applies the mode to both the activity list and the service list, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message skips the toast,
     * which is how the options-menu items call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Sets the service and the local list, then stores the mode under REPEAT_MODE.
     * PlaylistManagerReceiver still forces OFF each time a list is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio252266.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the position once and reposts itself every 1000 ms while the service reports
     * playing. The loop therefore ends on its own after a pause or stop. It posts on the seek bar
     * when that is held, and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * False whenever the service or the playlist is missing. Otherwise isSameAs decides whether
     * the service's list is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: when the service is playing another list, this is false, so the play button
        // shows and pause hides, even though audio is playing.
        boolean playingThisList = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    /**
     * statusText is updated even when the view is missing. It is saved in the instance state and
     * restored into the title.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference comes first. valueOf throws for an unknown stored name. With
        // nothing stored, the mode comes from the local list, then from the service, and defaults
        // to SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat modes live in this named preference file. saveListState uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for lists the manager can expand. A progress request that
        // arrived before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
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

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a list exists. The shuffle items are
                // never marked handled, so they also fall through to the superclass.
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
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so the rebuilt list comes back at
                // the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String headline = "";
                // Example: with the service playing "Song" from a remote item, the text is
                // listening_to("Song") followed by a space and the item's URI. Without a service
                // track, the playlist's current item is described instead, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        headline = getString(R.string.listening_to, track);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (headline.length() > 0)
                            headline += " ";
                        headline += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        headline = buildListeningText(audioItem);
                    }
                }
                if (headline.length() == 0)
                    headline = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, headline);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows a toast saying there is no current track. The list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Traces to "radio_event": "Radio".toLowerCase() gives "radio", then "_event" is appended.
     */
    private static String getEventName() {
        String event = "";
        String name = "Radio";
        if (name != null)
            event += name.toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Moves the list cursor, then looks up the item through the adapter. Nothing starts if there
     * is no adapter, no item at that position, or no service. trackTitleView is cleared so that
     * updatePlaybackUi writes the new title.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
                startService(i);
                trackTitleView = null;
                // When not yet bound, it binds with the same play intent, and onServiceConnected
                // refreshes the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position, because onCreateItemContextMenu adds entries as
        // (group, position). The group id selects the action. onCreateItemContextMenu adds only
        // groups 1, 2, 3, 4 and 6, and the other groups are handled here as well.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is secured first, then storage permission, then
                        // the sound is set. Groups 2 and 3 follow the same two steps.
                        if (canWriteSettings())
                            setRingtoneWithPermission(Radio252266.TYPE_RINGTONE, itemId);
                        else {
                            requestWriteSettingsPermission(Radio252266.TYPE_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(Radio252266.TYPE_NOTIFICATION, itemId);
                        else
                            requestWriteSettingsPermission(Radio252266.TYPE_NOTIFICATION, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(REQUEST_ALARM, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String headline = buildListeningText(audioItem);
                                if (headline.length() == 0)
                                    headline = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, headline);
                            } else
                                Toast.makeText(Radio252266.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(Radio252266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Stores the item, then shows the progress dialog. onPrepareDialog
                            // starts the actual lookup for this item.
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a play intent for the service, wrapped as a PendingIntent the
                            // cache service fires after the download. It carries a second
                            // PendingIntent that reloads the list file. Each one gets its own
                            // RequestCodes.next() code, so the two PendingIntents stay distinct.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent i = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                            i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                            if (currentList != null)
                                i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", currentList.id);
                            i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252266_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                i.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);

                            Intent serviceIntent = Radio252266_PlaylistManager.createLoadIntent(this, "Radio252266_playlist.json");
                            i.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound it is called directly. Otherwise a
                                // DOWNLOAD intent with the same URI and autoplay extras starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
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
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause track
                    if (audioService != null && playlist != null) {
                        // Acts only when the service is playing this list and the chosen row is
                        // the current track. Pausing or stopping from another row does nothing.
                        // Group 17 applies the same check.
                        boolean thisList = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (thisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    // Stop track
                    if (audioService != null && playlist != null) {
                        boolean thisList = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (thisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18:
                    // Resets the stored play progress of the row to 0. If it is the current track
                    // of this list, playback stops first. The rows are redrawn only when something
                    // was reset.
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean thisList = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (thisList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // When unbound, the cache service is started with a DELETE intent.
                            // When bound, it is called directly.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.removeFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the selection as handled, even when its checks let nothing
            // happen.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for valid positions. The ringtone entry also requires a phone,
        // since setRingtone refuses ringtones on devices without telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed) {
                if (hasPhoneService())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The keys match those read back in onCreate. The scroll offset is taken from the open
        // info dialog, so it can be restored on recreation.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a reported
        // PHONE_TYPE_NONE returns false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks in order: storage mounted, list present, valid index, not a live stream, and phone
     * available for ringtones. It then hands the item, folder and type to SetRingtoneService.
     * Callers pass 1, 2 or RingtoneManager.TYPE_ALARM (4), all of which getRingtoneTypeName
     * accepts.
     */
    private void setRingtone(int positionOfItemInList, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(positionOfItemInList))
                    audioItem = playlist.getItem(positionOfItemInList);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || type != TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(Radio252266.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(Radio252266.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio252266.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio252266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(Radio252266.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three RingtoneManager type values; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /*
    **     AudioCacheService
    **       Used to listen for status messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
    **     AudioService
    **       Connect to the background service used to play and manage the audio.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder wrapping the AudioService. The list and auto-play
            // steps below run only once both the playlist and the service exist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list describing the same list becomes the activity's list
                // object, so both share one cursor. When the service has no list or an empty one,
                // this activity's list is handed over instead.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // This covers the case where the playlist was built before the service connected;
                // as in refreshPlaylistAdapter, a track starts only if the service is stopped, or
                // paused on another list.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayIndex >= 0) {
                    if (canStart)
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (canStart)
                        playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /*
    **     Connect to the background service used to manage the audio cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache service to its shared data file, then merges this screen's own
            // cache file into it. The sync task then reconciles the cache entries with the list.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Radio252266_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252266.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The Blinker is started on
     * Paused and stopped on every other state.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. Id 3 is the "getting info" spinner
     * that starts the lookup, and id 2 is the result dialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private View trackInfoView;
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private String statusText;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info lookup failed or returned nothing. isNewHtml compares against
     * it so that URL is not fetched again.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened on
                // recreation.
                trackInfoView =  LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog dlg = new ProgressDialog(Radio252266.this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner cancels any running lookup, and removes the dialog so it
                // is rebuilt fresh next time.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section (artist, album, year, stream info, description) is shown only when its
            // text is non-empty, and its heading and divider line are hidden along with it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String title;
                    if (trackTitle != null && trackTitle.length() > 0)
                        title = trackTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    textview.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Otherwise the restored
                            // offset would apply before the description text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For a live stream whose URL has not failed before, a stream-info fetch is
                // started. Example: if the same URL failed last time, the dialog opens at once
                // with empty stream info and no fetch.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoCallback completed = new StreamInfoCallback() {
                            @Override
                            public void onError(String url) {
                                lastBadHtml = url;
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                if (info == null)
                                    lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(completed);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                // The callback posts to the handler, so the dialog swap happens on the handler's
                // thread. With no metadata, the title falls back to the item's title and the other
                // fields are blank.
                TrackInfoCallback completed = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    if (metadata != null) {
                                        trackTitle = metadata.title;
                                        trackAlbum = metadata.album;
                                        trackArtist = metadata.artist;
                                        trackYear = metadata.year;
                                    } else {
                                        trackTitle = audioItem.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                    }
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(completed);
                    trackInfoTask = infoTask;
                    try {
                        String fileName = audioItem.uri;
                        // Example: folder "Radio252266/radio_playlist_18" and uri "track.mp3" give
                        // "Radio252266/radio_playlist_18/track.mp3". With an empty folder the uri
                        // is used as is.
                        String folder = (playlist != null) ? playlist.folder : "Radio252266/radio_playlist_18";
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        // Even when the asset cannot be opened, the info dialog still opens with
                        // the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask infoTask = new RemoteInfoTask(completed);
                trackInfoTask = infoTask;
                infoTask.execute(new String[] { audioItem.uri });
            }
            else {
                // There is no item to look up, so the spinner is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup fields straight away, then posts the dialog swap to the handler: remove
     * the spinner, fill the fields, open the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String newLine = System.getProperty("line.separator");
        String description = "";
        // ShoutcastInfo.empty() is compared by reference, so only real fetched info adds the song
        // line and listener lines. Example: station title "X" and song "Y" give "X", two line
        // breaks, then "Y".
        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0)
                trackTitle = audioItem.title + newLine + newLine + info.getSongTitle();
            else
                trackTitle = audioItem.title;
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else
            trackTitle = audioItem.title;
        trackShoutcast = description;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * A null URL counts as not new, so no fetch is started for it.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml))
                isNew = true;
        }
        return isNew;
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound and the file path it reports exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: title "T", album "A", no artist and year "1999" give "T (A, 1999)". A remote item
     * gets its URI appended after a space. An item with no title uses its URI alone. The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName == null || trackName.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    listeningText = audioItem.uri;
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                if (hasAlbum || hasArtist || hasShoutcast) {
                    String trackInfo = trackName + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist)
                            trackInfo += ", " + artist;
                        if (hasShoutcast)
                            trackInfo += ", " + shoutcast;
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasShoutcast)
                            trackInfo += ", " + shoutcast;
                    }
                    else if (hasShoutcast) {
                        trackInfo += shoutcast;
                    }
                    trackInfo += ")";
                    trackName = trackInfo;
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += audioItem.uri;
                }
                listeningText = trackName;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * When the menu item is not yet available, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache records with the current settings and playback state on a background
     * thread. It reads the activity's fields directly, and onStop cancels it before they are
     * released.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252266 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean maintainCacheQueue = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean thisList = list.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = (thisList ? audioService.getCurrentItem() : AudioItem.empty());
                    int listLength = list.size();
                    // isCancelled is checked on every item so a cancel from onStop ends the loop
                    // early. A locked entry is unlocked unless caching is on and its file exists.
                    // A downloaded unlocked entry is locked if kept, or reset to NONE.
                    for (int position = 0; position < listLength && !isCancelled(); ++position) {
                        AudioItem theItem = list.getItem(position);
                        if (theItem != null) {
                            String originalPath = theItem.uri;
                            boolean isCurrentItem = theItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(originalPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(originalPath);
                                if (cacheItem.locked) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemLocked(originalPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemLocked(originalPath, true);
                                    else
                                        activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested again. Playing or streaming marks left on any item
                                // other than the current one are reset to STOPPED.
                                if (maintainCacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (theItem.isDownloadable() && !theItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(theItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the service's list is marked STREAMING or
                            // PLAYING while audio runs, or PAUSED when paused.
                            if (thisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the lock and downloaded reconciliation runs. No
                    // playback states are touched.
                    int listLength = list.size();
                    for (int position = 0; position < listLength && !isCancelled(); ++position) {
                        AudioItem theItem = list.getItem(position);
                        if (theItem != null) {
                            String originalPath = theItem.uri;
                            if (activity.audioCacheService.isCached(originalPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(originalPath);
                                if (cacheItem.locked) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemLocked(originalPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemLocked(originalPath, true);
                                    else
                                        activity.audioCacheService.setItemStatus(originalPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean from doInBackground arrives boxed. The rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
