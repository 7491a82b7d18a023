/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloads. onCreate either builds the
 * playlist from resource arrays or starts Radio252261_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result through setupRecyclerAdapter. onStart binds both
 * services and registers local broadcast receivers, and onStop saves, unbinds and unregisters them
 * again. The playlist field is handed to the service, and isPlaylistPlaying gates most control
 * updates so that broadcasts about another playlist are ignored. Context menu groups lead to
 * ringtone setting behind a two-step permission flow, sharing, track info dialogs and cache
 * actions.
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

/**
 * Implements View.OnClickListener for the bottom controls and both PlaylistAdapter listener
 * interfaces for row taps and row context menus; setupRecyclerAdapter passes this activity to the
 * adapter in both listener roles.
 */
public class Radio252261 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // <editor-fold desc="Fields">

    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether a parent
     * activity can be reached under the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Last swatch colour painted on the controls bar by onToolbarSwatchReady; it is only assigned
     * when the swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when no title view was found; it is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy; it stays null
     * until the service connects, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache service, so onStop knows whether unbindService
     * must be called for that connection.
     */
    private boolean audioCacheBound;
    /**
     * Set when the cache binding connects; while it is null, cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * per binding is kept.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill its fields and
     * by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; it is captured on save and reapplied with a posted
     * scrollTo once the description is visible.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo fields hold what dialog 2 displays; the info callbacks fill them just before
     * showDialog(2), and they are saved and restored so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value marks a fetch in progress, which onCreate
     * treats as getting track info and onPrepareDialog(3) reads to choose and start the task.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose info lookup last reported an error; isNewTrackInfo compares against it so
     * that a URL that just failed opens the dialog with empty stream info instead of another
     * lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be loaded or expanded by the playlist manager; it
     * selects service loading over a direct resource build in onCreate, and makes onStop save the
     * playlist and onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification; it is consumed once, in
     * setupRecyclerAdapter or in the service connection, to start track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view shows loading progress; null before the menu is created or
     * when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress should show once the menu exists, because showRefreshAction can run
     * in onCreate before onCreateOptionsMenu has produced refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it, and it is saved so
     * that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist; replaced when the manager broadcasts a loaded or expanded list, and
     * swapped for the service's own instance on connect when both describe the same list, so both
     * then share one object.
     */
    private Playlist playlist;
    private ActiveLoader cacheServiceRef;

    // Controls at the bottom of the layout
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; it is also the view the blinker hides and shows
     * while playback is paused.
     */
    private TextView currentTimeView;
    /**
     * Cached title view; cleared in onStop and playTrackAt so the next setTrackTitle looks it up
     * again, and updatePlaybackViews writes the service title only while this is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and sharing passes it when building
     * the app name for the fallback message.
     */
    int accentColor = -1;

    /**
     * Context menu group waiting on a permission (1 ringtone, 2 notification, 3 alarm, as mapped
     * in handleStoragePermission); -1 means nothing is pending. The same number is used as the
     * permission request code.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index to apply once the permission arrives; -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast so that quick repeated messages replace the text of one toast instead of
     * stacking new ones.
     */
    private Toast toast = null;

    /**
     * Colour used to tint the play, pause and stop icons and the title and time text;
     * applyThemeColors overwrites it from the toolbar theme or the swatch callback.
     */
    private int themeColor = -536870913;
    /**
     * Secondary text colour derived from the toolbar theme in applyThemeColors, starting equal to
     * themeColor.
     */
    private int themeColorAlt = -536870913;

    /**
     * True only between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind again while a connection is pending;
     * onStop unbinds if either this flag or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * These allow flags gate which entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick to the time view; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; info callbacks post
     * through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is available.
     */
    private int screenRotation = -1;
    /**
     * Track requested by the AutoPlayTrack extra on a fresh launch, -1 when none; it is cleared
     * after one use in setupRecyclerAdapter or in the service connection.
     */
    private int autoPlayIndex = -1;

    // </editor-fold>

    // <editor-fold desc="Initialization">

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252261_activity_title);

    }

    /**
     * Builds "radio_event": "Radio" lowercased to "radio", then joined with "_" and "event".
     */
    private static String getAnalyticsEventName() {
        return new StringBuilder()
                .append("Radio".toLowerCase())
                .append("_")
                .append("event")
                .toString();
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a PHONE_TYPE_NONE result
     * returns false; this hides the ringtone menu entry and refuses ringtones on such devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and title state, decides
     * auto-play, and then obtains the playlist from the manager service or from resources. The
     * recycler and its layout manager must exist before the resource branch calls
     * setupRecyclerAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252261_activity_title);

        // With NO_ID the stub does not overwrite the inflated root's own id; a null result from
        // inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View playerControlsView = controls.inflate();
            if (playerControlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and null-checked, because the
        // controls layout may lack one of them.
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

        // Fixed size tells RecyclerView that adapter changes do not change its own size; the
        // layout manager is kept in a field for saving and restoring the scroll index.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the accent colour only while the field still holds its -1 marker.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when a track info dialog was showing or a fetch was in progress; it then
        // forces a zero maximum age for the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so the controls bar shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch; after recreation it is
            // ignored, so a rotation does not restart playback.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Notification launches and recreations never auto-play track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already busy, no new load is started; its result still arrives through
        // PlaylistManagerReceiver once onStart has registered it.
        if (!Radio252261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252261_track_types, R.array.Radio252261_track_files);
            if (playlistExpandable) {
                // Need to load (or expand) the playlist
                needRefreshAction = true;

                // Maximum age passed to the load is 86400000 ms, which is 24 hours, or 0 when
                // track info was showing or being fetched.
                long maxAge = !showingTrackInfo && !gettingTrackInfo
                        ? 86400000L
                        : 0L;

                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
                // not-loaded leads to expandPlaylist.
                Intent loadService = new Intent("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.action.LOAD", null, this, Radio252261_PlaylistManager.class);
                loadService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252261_playlist.json");
                loadService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadService);
            } else {
                // Build a Playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // This asset folder matches the one in expandPlaylist and the fallback in
                // onPrepareDialog, which opens asset files under it for track info.
                builder.folder = "Radio252261/radio_playlist_13";
                // Files, titles, descriptions and types come from parallel resource arrays;
                // shuffle follows getPlaybackMode, which falls back to the saved preference while
                // playlist is still null, and repeat starts OFF.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252261_track_files, R.array.Radio252261_track_titles, R.array.Radio252261_track_descriptions, R.array.Radio252261_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the adapter at once; the auto-play inside setupRecyclerAdapter only
                // runs if the service is already connected, otherwise the connection callback
                // handles it.
                setupRecyclerAdapter();
            }
        } else {
            // Already loading (or expanding) the playlist

            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy the expandable flag is recomputed;
                // after recreation the saved values are kept instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252261_track_types, R.array.Radio252261_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress should show the spinner; if the menu does not exist yet,
            // showRefreshAction records the request for onCreateOptionsMenu.
            if (Radio252261_PlaylistManager.isExpanding(this)) {
                // Need to show the waiting icon
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    // </editor-fold>

    // <editor-fold desc="Options Menu">

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adjusts the share and refresh items before the parent builds the rest; the refresh item
        // is kept in refreshMenuItem only when needRefreshAction holds, so that showRefreshAction
        // can animate it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // startProgressWhenReady was set if expansion began before the menu existed; showing the
        // spinner now catches up.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // See if we need the progress indicator to show
            if (startProgressWhenReady) {
                showRefreshAction();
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

    /**
     * Returns true for handled items so the parent is skipped; the shuffle items leave handled
     * false, so the parent still receives them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String title = "";
                // Prefers the service's now-playing text, adding the item URI for remote items,
                // and otherwise falls back to the playlist's current item; if both give nothing,
                // the message names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first because the expansion rebuilds the adapter, and
                // setupRecyclerAdapter scrolls back to the saved index.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is requested with an intent built from the service's own stop action
                    // and class rather than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the playlist position and the group id the action, matching how
     * onCreateItemContextMenu adds entries; an id of -1 or an unknown group goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Groups 1 to 3 need write-settings access first; without it a confirmation leads
                // to the system settings screen, and onActivityResult resumes with the stored
                // group and index.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // When there is no playlist or the item cannot be read, an error is toasted
                    // and no share activity is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // right info task for it.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Missing items, non-downloadable items and live streams are skipped, yet the
                    // selection is still reported as handled.
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        return true;
                    }

                    // The play intent is wrapped in a service PendingIntent and handed to the
                    // cache service as the autoplay action; it also carries a PendingIntent that
                    // reloads this playlist's file.
                    int resultRequestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252261_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                    }
                    Intent refreshIntent = Radio252261_PlaylistManager.createLoadIntent(this, "Radio252261_playlist.json");
                    // Each PendingIntent gets a fresh request code from RequestCodes.next, so it
                    // is not matched with an earlier one for the same service and its extras are
                    // not reused.
                    PendingIntent refreshPendingIntent = PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0);
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", refreshPendingIntent);
                    PendingIntent resultPi = PendingIntent.getService(this, resultRequestCode, playIntent, 0);
                    if (resultPi != null) {
                        // With the cache service bound the download starts through a direct call;
                        // otherwise the same request goes out as a DOWNLOAD intent with autoplay
                        // on.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, resultPi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", resultPi);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        return true;
                    }

                    // Same checks as group 11, but the download runs without autoplay.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; while it is unbound, this selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Groups 14 and 15 both play the track at the chosen position.
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; autostart is switched off before the intent is sent.
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }

            // Resets the item's saved progress to 0, stopping playback first if it is the current
            // track of this playlist in the service; the list is redrawn only when something
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound cache service when available, else
                            // through a DELETE intent.
                            audioCacheService.removeFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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

    // </editor-fold>

    // <editor-fold desc="Dialogs">

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which must branch on its which argument; a
        // back press goes to the cancel listener, so callers clear pending state in both.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched; onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the task, forgets the item and removes the dialog, so
                // the activity does not keep it for the next showDialog(3).
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it copies the trackInfo fields into the view; for 3 it picks
     * an info task by item type, and every result path removes dialog 3 and shows dialog 2 through
     * the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track Info dialog
        if (id == 2) {

            // Nothing is filled when the dialog is restored without showingTrackInfo, or before
            // its view is inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and text are shown or hidden together for each field, so missing
            // metadata leaves no empty section; album, year, Shoutcast and description follow the
            // same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
                if (shoutCastTextView != null) {
                    shoutCastTextView.setText(trackInfoShoutcast);
                    shoutCastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
                if (shoutCastTextView != null) shoutCastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll to the remembered y position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so that it runs after layout has given the scroll view
                    // its content height; scrolling earlier could not reach the saved offset.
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
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Captured in a final local because the callbacks run later and trackInfoItem is
            // cleared before they fire.
            final AudioItem itemToGetInfoFor = trackInfoItem;
            if (itemToGetInfoFor != null) {
                // Live streams fetch Shoutcast info from their URL unless that URL is the one that
                // last failed, in which case the dialog opens with empty stream info.
                if (itemToGetInfoFor.type.isLiveStream()) {
                    // Stream
                    if (isNewTrackInfo(itemToGetInfoFor.uri)) {
                        trackInfoItem = itemToGetInfoFor;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo shoutcast) {
                                showTrackInfo(itemToGetInfoFor, shoutcast);
                            }

                            @Override
                            public void onError(String url) {
                                // Remembering the failing URL means the next request for the same
                                // stream skips the lookup.
                                lastBadHtml = url;
                                showTrackInfo(itemToGetInfoFor, null);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{itemToGetInfoFor.uri});
                    } else {
                        showTrackInfo(itemToGetInfoFor, ShoutcastInfo.empty());
                    }
                } else {
                    // Local audio file or remote download
                    trackInfoItem = itemToGetInfoFor;
                    // One callback serves both asset and remote files; it clears the in-progress
                    // fields, then swaps the dialogs through the handler. A null info keeps the
                    // item's own title and leaves artist, album and year null.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info != null ? info.title : itemToGetInfoFor.title;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemToGetInfoFor.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset names are prefixed with the playlist's folder, or the default radio
                    // folder when there is no playlist; a null or empty folder leaves the bare
                    // URI.
                    if (itemToGetInfoFor.isAsset()) {
                        AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        try {
                            String fileName = itemToGetInfoFor.uri;
                            String folder = (playlist != null) ? playlist.folder : "Radio252261/radio_playlist_13";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + itemToGetInfoFor.uri;
                            }

                            // openFd throws IOException, for example for a missing asset or one
                            // stored compressed; the catch still shows dialog 2 with just the
                            // item's title and description.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            fileInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = itemToGetInfoFor.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemToGetInfoFor.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    } else { // Remote file
                        RemoteInfoTask remoteFileInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteFileInfoTask;
                        remoteFileInfoTask.execute(new String[]{itemToGetInfoFor.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later handler turn.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }

    }

    /**
     * Cancels any running info task and forgets the item before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Shared ending for stream lookups: clears the in-progress fields at once, then on the handler
     * removes the progress dialog and fills dialog 2. Null or ShoutcastInfo.empty() yields only
     * the item's title; otherwise the song title follows a blank line and a status block is built.
     */
    private void showTrackInfo(final AudioItem itemNowPlaying, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCastData;
                    if ((shoutcast == null) || (shoutcast == ShoutcastInfo.empty())) {
                        trackInfoTitle = itemNowPlaying.title;
                        shoutCastData = "";
                    } else {
                        String lineSeperator = System.getProperty("line.separator");
                        // For example an item titled "Jazz FM" with song "Tune" gives "Jazz FM",
                        // two line separators, then "Tune"; an empty song title leaves just "Jazz
                        // FM".
                        trackInfoTitle = shoutcast.getSongTitle().length() > 0
                                ? itemNowPlaying.title + lineSeperator + lineSeperator + shoutcast.getSongTitle()
                                : itemNowPlaying.title;
                        StringBuilder buffer = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online.
                        buffer.append(getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeperator);
                        buffer.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)).append(lineSeperator);
                        buffer.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)).append(lineSeperator);
                        buffer.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners)).append(lineSeperator);
                        buffer.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        shoutCastData = buffer.toString();
                    }
                    trackInfoShoutcast = shoutCastData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemNowPlaying.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(itemNowPlaying.uri);
                }
            });
        }
    }

    // </editor-fold>

    // <editor-fold desc="Events">

    @Override
    public void onStart() {
        // Binds both services once per start cycle, registers the three local receivers if they
        // are not already present, and then refreshes the controls; onStop undoes each of these.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a pending bind is not repeated; the cache binding's
        // result is kept for onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only while null, and onStop nulls them after unregistering, so
        // each is registered at most once at a time.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }

        }

        // Does nothing until the service is bound and holds this playlist; the connection callback
        // calls it again later.
        updatePlaybackViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes dialog, title and playlist-loading flags under the keys onCreate reads back; the
     * parcelable item is written only while a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Paints the controls bar with the swatch unless it is -1, then re-tints the controls using
     * the alternative theme colour it receives.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int altThemeColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(altThemeColor);
    }

    /**
     * With -1 the colour becomes the toolbar theme's text colour, and the field is left unchanged
     * when that theme attribute is missing; any other value is used directly. The alt colour
     * starts equal and is replaced by the theme's secondary text colour when the theme exists.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                int toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeResourceId));
                themeColor = toolbarColor;
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        themeColorAlt = this.themeColor;

        int toolbarThemeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            themeColorAlt = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeResourceId), this.themeColor);
        }

        // SRC_IN keeps the icon's shape and replaces its colour with the theme colour.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView =(TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
     * task, unbinds, unregisters and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio252261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is guarded by the flags because unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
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

        // Cached views are cleared so that the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        stopTimeBlink();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so restoreListScrollPosition can
        // return to it.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reloads the content ad when the parent signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // </editor-fold>

    // <editor-fold desc="Event Listeners">

    @Override
    public void onClick(View v) {
        // Routes control taps by view id; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the whole playlist to the service and starts from its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent result = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                result.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                result.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                startService(result);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id ==  R.id.prev) {
                // While the service holds this playlist, prev and next go to the service;
                // otherwise only the local current index moves and the list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, reading the current mode through
                // getPlaybackMode.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or repeat
                // mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds entries with the action as group and the position as item id, which
        // onContextItemSelected decodes; the info entry appears only when the item exists, and the
        // ringtone entry also needs phone service.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Service Connection">

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, syncs the controls and playlist with it, and then
        // performs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;

            // Check current state of service and set controls
            updatePlaybackViews();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Check playlist from activity against playlist from the service
            if (playlist != null && audioService != null) {
                // An empty service playlist is replaced by this one; a matching service playlist
                // replaces the local one, so both share one instance and the adapter shows the
                // service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The activity and the service have the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or paused on another playlist,
                // so a paused track of this playlist is not restarted; the request is consumed
                // either way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist);
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Switches the cache to its shared file, merges this screen's cache file and starts a
            // sync task that reconciles cache states with the playlist and the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            audioCacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMergeFile("Radio252261_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252261.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheServiceRef = null;
        }
    };

    // </editor-fold>

    // <editor-fold desc="Receivers">

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Installs playlists delivered by the manager and shows or hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the service is connected and either has no playlist or holds one
                // the same as the current one; it is computed before playlist is replaced.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio252261_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF, while shuffle keeps the mode read from the previous
                    // playlist before it was replaced.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Rebuilding the adapter also restores the scroll position and runs any
                    // pending auto-play.
                    setupRecyclerAdapter();

                    // Save the received/recreated playlist
                    savePlaylist();

                    if (updateService) {
                        // Make sure the service has the correct playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Check current state of service and set button icons
                    updatePlaybackViews();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the resource playlist
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installed the same way as a loaded list, but without a save here, since
                // expandPlaylist asks the manager to save after expanding; the spinner is hidden
                // even when no list arrived.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio252261_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (updateService) {
                        // Make sure the service has the correct playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh indicator
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Reflects service broadcasts in the controls; every action is ignored unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name, and valueOf throws for an unknown one; each
                // state sets play or pause visibility and starts or stops the blinking time.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackViews();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows no_track or was
                        // never set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the current-track indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, new text is blanked
                // unless the current title is null or already no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");

                // Check service state for stopped state and set the display accordingly
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Cache Sync">

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute(); the background work reads this activity's fields
         * directly.
         */
        Radio252261 activity;

        /**
         * Runs off the main thread, walking every playlist item to align cache entries with the
         * settings and with playback; returns whether anything changed. It returns false at once
         * when there is no playlist or cache service.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean keepDownloaded = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
            AudioService audioService = activity.audioService;
            if (audioService != null) {
                AudioItem currentAudioItem = null;
                // When another playlist is playing, the current item is the empty item, so no row
                // counts as current.
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (playlistPlaying) {
                    currentAudioItem = audioService.getCurrentItem();
                } else {
                    currentAudioItem = AudioItem.empty();
                }
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(key);
                            // A locked entry stays locked only if caching is on and its file
                            // exists; an unlocked downloaded entry becomes locked under the same
                            // test, or otherwise goes back to NONE.
                            if (cachedItem.locked) {
                                // Set the lock status according to settings and file on device
                                boolean lockFile = keepDownloaded && activity.cachedFileExists(cachedItem.fileName);
                                if (!lockFile) {
                                    activity.audioCacheService.setItemLocked(key, false);
                                    dirty = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean lockFile = keepDownloaded && activity.cachedFileExists(cachedItem.fileName);
                                if (!lockFile) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemLocked(key, true);
                                }
                                dirty = true;
                            }
                            // Start a queued download again if queued downloads enabled
                            CacheItem.CacheState state = cachedItem.state;
                            // Queued entries are restarted only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else {
                                // Entries marked playing or streaming that are not the service's
                                // current track are marked stopped.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                        // The current item gets STREAMING, PLAYING or PAUSED from the service,
                        // whether or not it was cached.
                        if (playlistPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service, do a limited sync
                int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.audioCacheService.isCached(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // Without the service only locked and downloaded entries are fixed;
                            // continue skips the dirty flag for entries left unchanged.
                            if (cacheItem.locked) {
                                // Set the lock status according to settings and file on device
                                boolean lockFile = keepDownloaded && activity.cachedFileExists(cacheItem.fileName);
                                if (!lockFile) {
                                    activity.audioCacheService.setItemLocked(key, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean lockFile = keepDownloaded && activity.cachedFileExists(cacheItem.fileName);
                                if (!lockFile) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemLocked(key, true);
                                }
                            } else {
                                continue;
                            }
                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Results of a cancelled task are dropped; otherwise a true result redraws the list.
            if (isCancelled()) {
                return;
            }
            if (((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False for no cache service or a null or empty name; otherwise the name is resolved to a path
     * by the cache service and the file's existence is checked.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // </editor-fold>

    // <editor-fold desc="Playlist Support">

    private void expandPlaylist() {
        // Gives the manager a playlist shell carrying folder, modes and id, then asks it to expand
        // the resource arrays and save afterwards; the spinner shows until PLAYLIST_EXPANDED or an
        // expanding error arrives.
        Intent refreshService = new Intent("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252261_PlaylistManager.class);

        // Save a copy of the playlist to be expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio252261/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio252261_PlaylistManager.setLoadedPlaylist(builder.build());

        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252261_track_files);
        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252261_track_titles);
        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252261_track_descriptions);
        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252261_track_types);
        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252261_playlist.json");
        refreshService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshService);

        showRefreshAction();
    }

    /**
     * Puts the current playlist in the manager's static slot, then starts a SAVE to the JSON file;
     * the slot must be set before the service runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app912874.Radio252261.PlaylistManager.action.SAVE", null, this, Radio252261_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252261_playlist.json");

        Radio252261_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list with the same tracks keeps the service's position: its index if that row
        // still matches the playing item, else the item's index, else its URI's index. A service
        // list with other tracks returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Both playlists have the same tracks, make sure current position is preserved
                    int serviceIndex = currentPlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and later swaps its playlist, scrolls to the saved index, and then
     * consumes any pending auto-play when the service is connected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252261));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        // Play new track according to circumstances
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // User selected an item to play
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With nothing pending it returns before clearing the flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the local current index, then, if the adapter has an item there and the service is
     * connected, gives it the playlist and sends PLAY for that index. If the service is not bound
     * it binds again with the play intent and leaves the view update to the connection.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent resultService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            resultService.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
            startService(resultService);
            trackTitleView = null; // setTrackTitle() does a check also
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(resultService, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * Records the text in statusText even when no view exists, so it can be saved and applied
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the local and the service playlist and stores it, so
     * getPlaybackMode still finds it when neither exists; the toast shows only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and the local playlist, stores it under REPEAT_MODE, and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order of sources: local playlist, then service, then the saved preference, defaulting to
     * SEQUENTIAL; valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
                mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the listIndex written by saveListState and scrolls to 0 when none was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * A -1 result means no row is fully visible, for example with an empty list, and is saved as
     * 0; the playlist's state name and current index are stored with it.
     */
    private void saveListState() {
        if (layoutManager == null) { return; }

        int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleItem == -1 ){
            visibleItem = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", visibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is connected and holds a list the same as this one, whether or not
     * audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // </editor-fold>

    // <editor-fold desc="Metadata Support">

    private String buildNowPlayingText(AudioItem item) {
        // Adds album, artist and year in parentheses after the title, appends the URI for remote
        // items and wraps the text in listening_to; for example title Morning, artist Band, year
        // 1999 and no album give "Morning (Band, 1999)". Without a title only the URI is used.
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String track = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showYear = year != null && year.length() > 0;
            if (showAlbum || showArtist || showYear) {
                track += " (";
                if (showAlbum) {
                    track += album;
                    if (showArtist) {
                        track += ", " + artist;
                    }
                    if (showYear) {
                        track += ", " + year;
                    }
                } else {
                    if (showArtist) {
                        track += artist;
                        if (showYear) {
                            track += ", " + year;
                        }
                    } else {
                        if (showYear) {
                            track += year;
                        }
                    }
                }
                track += ")";
            }
            nowPlaying = track;
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // </editor-fold>

    // <editor-fold desc="Settings">

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no runtime write-settings grant, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // </editor-fold>

    // <editor-fold desc="Update UI">

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise sets
        // startProgressWhenReady so that onCreateOptionsMenu shows it later.
        boolean showWaiting = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showWaiting = false;
        }
        startProgressWhenReady = showWaiting;
    }

    /**
     * Collapses the action view and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The time view is forced visible on stop, so a blink cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist: sets the title if no view is cached, shows
     * the position (-1 shows 0:00), starts a one-second progress loop while playing, and sets the
     * buttons.
     */
    private void updatePlaybackViews() {
        if (audioService == null || !isPlaylistPlaying()) { return; }

        // Check service state for prepared file and set track time text and position
        if (audioService.hasTrack()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeText = position != -1
                    ? TimeFormatter.format(position)
                    : "0:00";
            setCurrentTimeText(timeText);

            if (audioService.isPlaying() && currentTimeView != null) {
                // progressRunnable posts itself again every second while the service keeps
                // playing.
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Play and pause are never shown together; pause is visible only when playing and the service
     * holds this playlist.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    // Toggles the current time display on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view's visibility; ticks do nothing until the view has been
            // looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position each second; with a seek bar it reposts on the bar, else on the
     * time view, and a -1 position shows 0:00.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // </editor-fold>

    // <editor-fold desc="Permissions">

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the pending action, then asks for confirmation; yes opens the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // matches, and no or cancel clears the pending action.
        pendingPermissionType = type;
        pendingPermissionTrack = index;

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
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * If external-storage write permission is granted, applies the action at once and clears
     * pending state; otherwise requests it, showing a rationale dialog first when the platform
     * suggests one. The group number is the request code, so onRequestPermissionsResult maps 1, 2
     * and 3 back to ringtone, notification and alarm.
     */
    private void handleStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet, check for a rationale to show
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog with rationale for needing the permissions
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252261.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale required, just ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission did not need to be requested, just carry on
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * On a grant for codes 1 to 3 applies the pending track, then clears pending state for every
     * code, including those passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After the settings screen, rechecks the grant and, if an action is pending, continues to the
     * storage-permission step; without the grant the pending action is cleared. The parent still
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // </editor-fold>

    // <editor-fold desc="Edit Ringtone">

    private String getRingtoneTypeLabel(int type) {
        // Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and phone service for ringtones; each failure toasts and stops. Otherwise it starts
     * SetRingtoneService with the item, folder and type, whose broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String description = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem itemToGet = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (itemToGet != null) {
                if (itemToGet.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't allow a ringtone to be set on a wifi-only tablet
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", itemToGet);
                service.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
                startService(service);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * False for a null URL or for the one whose lookup last failed.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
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

    // </editor-fold>
}
