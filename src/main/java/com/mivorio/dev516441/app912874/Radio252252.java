/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that list
 * in step with a bound AudioService and AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of it. The playlist is either built
 * at once from four resource arrays or requested from Radio252252_PlaylistManager, whose LOADED,
 * EXPANDED, NOT_LOADED and ERROR broadcasts replace the shown list. A background CacheSyncTask
 * reconciles cache entries with playback each time the cache service connects. Long-press menus
 * set tracks as ringtone, notification or alarm through a write-settings and storage permission
 * flow, and show track info through a progress dialog that runs an info task.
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
 * Three listener roles are combined here: taps on the control buttons arrive in onClick, row taps
 * arrive in onItemClick, and the adapter's long-press menu is built in onCreateItemContextMenu and
 * answered in onContextItemSelected.
 */
public class Radio252252 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //--- Constants ---

    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id, so every value in this set must differ from the others.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO  = 6;
    private static final int CONTEXT_MENU_ADD_TO_QUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_IMMEDIATELY = 12;
    private static final int CONTEXT_MENU_CANCEL_QUEUED_TRACK = 13;
    private static final int CONTEXT_MENU_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_TRACK_DIRECT_PLAY = 15;
    private static final int CONTEXT_MENU_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_TRACK_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Dialog ids for showDialog. DIALOG_PROGRESS starts the info fetch in onPrepareDialog, and the
     * fetch callbacks remove it and then show DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle key for lastFailedUrl, written in onSaveInstanceState and read back in onCreate.
     */
    protected  static final String LAST_BAD7_HTML_URL = "LastBad7Html";

    //--- Members ---

    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * instance state and compared against the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Nearly every caller
     * checks it for null, because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and set to true on connection, so onStop only
     * unbinds a bind that actually succeeded.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it so a sync
     * does not keep running after the activity stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog. They are kept as fields so they can be saved in
     * onSaveInstanceState and shown again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value after recreation makes onCreate treat
     * track info as showing, and onPrepareDialog reads it to pick the info task.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last live stream URL whose info request failed; isNewBadUrl skips a second query for that
     * URL. volatile makes a write from a callback visible to any thread that reads it next.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource track types allow expansion. It decides whether onCreate sends a LOAD
     * request, whether onStop saves the list, and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. It is consumed, at most
     * once, by setupAdapter or by the audio service connection.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose expanded action view shows load progress. It stays null until
     * onCreateOptionsMenu runs with refreshPending set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * the progress once the item is available. It is saved across recreation.
     */
    private boolean showProgressOnReady;
    /**
     * Whether the refresh item is kept in the options menu. It is true for expandable playlists
     * and saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is shown. It is cleared by the dialog's OK button or by
     * cancel, and it shortens the playlist max age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It may be swapped for the service's own instance on connect, or for
     * the manager's loaded list when a broadcast arrives.
     */
    private Playlist playlist;
    private ActiveLoader cacheSession;

    /**
     * Views are looked up lazily on first use. onStop clears titleView and seekBar so the next
     * start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the accent color has not yet been fetched from AppInfo. It is used for the app name
     * in share text.
     */
    private int appAccentColor = -1;
    /**
     * FILE_SAVE_* value and list position waiting for a permission result; -1 in both means
     * nothing is pending. They are set together and cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart. Intents to the service in this class pass the
     * literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarColors runs from onCreate or from the swatch callback.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceStarting marks a bindService call whose connection has not been reported yet. onStop
     * unbinds when either flag is set, so a pending bind is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on. showShareAction decides whether the options menu keeps its
     * share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the next blinker tick applies to the time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. Task callbacks
     * use it to move dialog and UI work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. It is cleared
     * after the first auto-play attempt, whether or not playback started.
     */
    private int autoPlayTrackIndex = -1;

    private static boolean enabled=true;
    /**
     * Static, so it is shared by every instance of this activity. isParentReachable asks it about
     * the "material" target.
     */
    private static MivorioActivity.ActivityHelper sNavHelper = new MivorioActivity.ActivityHelper();

    /**
     * onRequestPermissionsResult handles these three codes itself and passes any other code to the
     * superclass.
     */
    static final private int FILE_SAVE_RINGTONE = 1;
    static final private int FILE_SAVE_NOTIFICATION = 2;
    static final private int FILE_SAVE_ALARM = 3;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252252_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the type before appending the suffix, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four resource arrays. A fresh
     * playlist with this folder, the saved shuffle mode, repeat OFF and the class name as id is
     * handed over first. The intent carries the array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING set to true. Progress is shown until PlaylistManagerReceiver sees
     * EXPANDED or an ERROR_EXPANDING status and calls hideRefreshButton.
     */
    private void loadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252252_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio252252/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // Stored in the manager's static slot before startService, so it is already set when the
        // EXPAND intent is sent.
        Radio252252_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252252_track_files);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252252_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252252_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252252_track_types);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252252_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Accepts only the RingtoneManager.TYPE_* values 1, 2 and 4. Any other value, including
     * FILE_SAVE_ALARM's 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
 
    /**
     * -1 means no text color is known, so the theme's default primary color is used; if the toolbar
     * theme cannot be resolved, the previous themeColor stays. The accent derives from themeColor,
     * and only themeColor is applied to the controls below. A missing view is skipped.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int defaultToolbarLightThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultToolbarLightThemeRes != 0) {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, defaultToolbarLightThemeRes));
            }
        } else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        final int defaultToolbarLightThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultToolbarLightThemeRes != 0) {
            accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, defaultToolbarLightThemeRes), themeColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its colors with themeColor. The same
        // color goes to the title and time text.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves into the activity's private preferences the first fully visible row, the playlist
     * state name and the current index. It is called from onPause and before a refresh, and does
     * nothing until the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list; 0 is stored instead so the restore scroll stays in range.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences activityState = getPreferences(MODE_PRIVATE);
            if (activityState != null) {
                SharedPreferences.Editor editor = activityState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back only listIndex, with 0 when nothing was saved, and scrolls there. Without a
     * layout manager it does nothing.
     */
    private void restoreListPosition() {
        final SharedPreferences activityState = getPreferences(MODE_PRIVATE);
        if (activityState != null) {
            final int listIndex = activityState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. It differs from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE name wins. Without it, the mode falls back to the current playlist,
     * then to the service, then to SEQUENTIAL. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * scroll position. With a playlist and a bound service it also runs any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // (parent, item listener, context menu listener, playlist, row layout)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252252));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Example: launched with AutoPlayTrack 2 while the service is stopped, index 2 plays. If
        // the service is paused on this same list, nothing plays. Both flags are cleared either
        // way, so a later call does not retry.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * True only when the bound service holds a list that isSameAs the shown one. The audio
     * receiver and most UI updates act only in this case.
     */
    private boolean isActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and to the shown list, persists REPEAT_MODE, and shows
     * toastMsg if it is neither null nor empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final  SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates both the shown list and whatever list the service holds, even a different one. It
     * persists PLAYLIST_MODE, which getPlaylistMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service may hold another playlist object; it gets the same shuffle mode.
        final Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        final  SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Writes the current playlist to Radio252252_playlist.json through the manager service,
     * passing the list through setLoadedPlaylist before sending the SAVE intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.action.SAVE", null, this, Radio252252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252252_playlist.json");
        Radio252252_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapsing the action view ends the progress display. Clearing showProgressOnReady stops
     * onCreateOptionsMenu from showing it again after a menu rebuild.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgressOnReady = false;
    }

    private void showRefreshButton() {
        // Without a menu item yet, remember to show progress once the menu is created
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        showProgressOnReady = startWhenReady;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a missing card gives false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
     * without voice service, returns false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks whether the
     * file exists at the path the cache service builds.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * After stopping, the time is forced visible, because a stop in mid-cycle could leave it
     * hidden.
     */
    private void stopBlinking() {
        if (mBlinker != null && currentTimeView != null) {
            mBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while the service is bound
     * and holds the shown list.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isActivePlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is refilled only when titleView is still null. playTrackAt and onStop
            // clear it to force a refill.
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            // A position of -1 means no position is known and shows as "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                String displayTime = TimeFormatter.format(position);
                setTimeText(displayTime);
            } else {
                setTimeText("0:00");
            }
            // Starts the one-second tick; progressRunnable reposts itself while playing.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks up the time view on first use; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * One-second progress tick. It sets the seek bar to the service position when the bar exists,
     * updates the time text, and reposts itself only while the service reports playing, so the
     * tick stops after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String displayTime = TimeFormatter.format(position);
                        setTimeText(displayTime);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // With a seek bar the repost goes through the bar, otherwise through the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String displayTime = TimeFormatter.format(position);
                        setTimeText(displayTime);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is set before the view lookup, so the text survives into saved state even without
     * a title view.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes index current in the shown list, then asks the service to play it. It returns without
     * starting anything when the service is unbound or the adapter has no item at index.
     * recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service takes this list, player type 3 and autostart off before the PLAY intent
        // carries TRACK_INDEX.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        final Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so the next updatePlaybackUi refills the title for the new track.
        titleView = null;
        // If not yet bound, it binds with the same intent and marks serviceStarting so onStop can
        // unbind. When already bound, the UI is refreshed at once.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony present for the ringtone type only. Each failure shows a long toast and returns.
     * ringtoneType must be one of the RingtoneManager TYPE values, since the storage and live
     * stream messages call ringtoneTypeName.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        if (!hasExternalStorage()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The track, the playlist folder and the type go to SetRingtoneService.
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // Syncs the cache state of the playlist items in the background
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, as cacheConnection does, because doInBackground reads every
         * service and list through it.
         */
        Radio252252 radio;

        /**
         * Returns a Boolean that tells whether any cache entry was changed. It returns false at
         * once when there is no playlist or no cache service. The loop checks isCancelled before
         * each item, so onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    final AudioCacheService cacheService = radio.cacheService;
                }
                return changed;
            }

            // Both settings are read once per run. Auto save decides whether downloaded files stay
            // locked; auto download decides whether queued items are fetched.
            final boolean doAutoSave = CacheSettings.isCacheEnabled();
            final boolean fetchQueuedFiles = CacheSettings.isAutoDownloadEnabled();

            final AudioService audioService = radio.audioService;
            // With a bound service, playback states are also reconciled. Without one, the second
            // loop only handles locked and downloaded entries.
            if (audioService != null) {
                final Playlist syncList = radio.playlist;
                final boolean activeList = syncList.isSameAs(audioService.getPlaylist());
                // When the list is not active, currentItem is only a placeholder, because both
                // later uses of sameAsCurrent also require activeList.
                AudioItem currentItem = activeList ? audioService.getCurrentItem() : AudioItem.empty();
                final int itemCount = syncList.size();
                final AudioCacheService cacheService = radio.cacheService;

                for (int i = 0; i < itemCount && !isCancelled(); i += 1) {
                    final AudioItem trackItem = syncList.getItem(i);
                    if (trackItem != null) {
                        final String itemUrl = trackItem.uri;
                        final boolean sameAsCurrent = trackItem.isSameAs(currentItem);

                        // A locked entry stays locked only if auto save is on and its file still
                        // exists. An unlocked DOWNLOADED entry is locked under the same test, and
                        // otherwise it is reset to NONE. Example: auto save off and state
                        // DOWNLOADED gives NONE.
                        if (cacheService.isCached(itemUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                            if (cacheItem.locked) {
                                boolean keepItem = doAutoSave && radio.cachedFileExists(cacheItem.fileName);
                                if (!keepItem) {
                                    // Without auto save, or with its file gone, the item is no longer locked
                                    cacheService.setItemLocked(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean doLock = doAutoSave && radio.cachedFileExists(cacheItem.fileName);
                                if (doLock) {
                                    cacheService.setItemLocked(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // itemStatus is read from the CacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState itemStatus = cacheItem.state;
                            // Queued items are fetched only when auto download is on, and only if
                            // they are downloadable and not live streams.
                            if (fetchQueuedFiles && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(trackItem.uri);
                                }
                            } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                    || itemStatus == CacheItem.CacheState.STREAMING)
                                    && (!activeList || !sameAsCurrent)) {
                                // A PLAYING or STREAMING mark is cleared to STOPPED unless this
                                // row is the service's current item on the active list.
                                cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (activeList && sameAsCurrent) {
                            if (audioService.isPlaying()) {
                                radio.cacheService.setItemStatus(itemUrl,
                                        audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                // Any other service state leaves the entry alone and does not
                                // count as a change.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Same lock and downloaded rules as above, without playback states. Entries kept
                // as they are skip the changed flag through continue.
                final Playlist syncList = radio.playlist;
                final int itemCount = syncList.size();
                final AudioCacheService cacheService = radio.cacheService;

                for (int i = 0; i < itemCount && !isCancelled(); i += 1) {
                    final AudioItem trackItem = syncList.getItem(i);
                    if (trackItem != null) {
                        final String itemUrl = trackItem.uri;
                        if (cacheService.isCached(itemUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                            if (cacheItem.locked) {
                                boolean keepItem = doAutoSave && radio.cachedFileExists(cacheItem.fileName);
                                if (keepItem) {
                                    continue;
                                }
                                cacheService.setItemLocked(itemUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean doLock = doAutoSave && radio.cachedFileExists(cacheItem.fileName);
                                if (doLock) {
                                    cacheService.setItemLocked(itemUrl, true);
                                } else {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // AsyncTask runs this on the main thread, where the adapter can be notified. All rows
            // are redrawn only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference gives the AudioService.
            // Its get may yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isActivePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with no list or an empty list takes the shown one. A service already on
            // the same list keeps its own object, which replaces the shown one so both share one
            // current index and state. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // As in setupAdapter, a pending auto-play starts only when the service is
                // stopped, or paused on another list. Both flags are cleared so it happens at most
                // once.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is switched to audio_cache.dat, the activity's own cache file is
            // merged in, and only then does the sync task start, so the sync sees the merged
            // entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Radio252252_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio252252.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService is kept; cachedFileExists and the menu actions still use it after a
            // disconnect.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the time view; timeBlinkVisible holds the state the next tick applies.
     */
    private Blinker mBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // sameList is computed before the shown list is replaced. It is false with no service
            // or when the service holds a different list, and true when the service has no list.
            // The loaded list gets repeat OFF and the saved shuffle mode, goes to the service, the
            // adapter and the JSON file, and the UI is refreshed.
            if ("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio252252_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupAdapter();
                    savePlaylist();

                    // When sameList holds, the service is given the new list again and player type
                    // 3.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isActivePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources, which shows
                // progress until EXPANDED or an error arrives.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without saving, since loadPlaylist already asked for a
                // save after expanding, and without the UI refresh.
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio252252_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    setupAdapter();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no loaded list is available, so progress never stays on after an
                // expand ends.
                hideRefreshButton();
            } else if ("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a constant. Only ERROR_EXPANDING
                    // ends the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts that concern another playlist are ignored, so another screen's playback
            // does not change these controls.
            if (!isActivePlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button and resets progress. Stopped resets
                // progress and clears the title unless it already reads no_track. Playing
                // refreshes and starts the tick. Paused shows the play button and starts the
                // blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when missing. The seek bar moves only if it exists,
            // and the time text is updated in both branches.
            if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text while stopped is
                // blanked, unless the status already reads no_track, so a stopped player does not
                // show a stale title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // The condition holds only for the ERROR action. A null message leaves the current
            // title as it is.
            if (!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, carrying over the current track and playback state
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no list on the service, the new list is handed over unchanged.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // At both call sites playlist was just set to newPlaylist. A service list that is
                // neither equal to it nor isSameAs newPlaylist causes a return without handing
                // anything over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept only if the new list holds the same item
                    // there. Otherwise the service's current item is searched for by item, then by
                    // URI. Example: track X was at 3 and is now at 5, so indexOf gives 5 and the
                    // new list's current index becomes 5.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list shows playing or paused as before.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // Made once with empty text, then reused for every message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252252_activity_title);

        // The control stub is filled with radio_controls. NO_ID keeps the id the inflated root has
        // in its own layout, and a failed inflate hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The three control buttons send clicks to onClick.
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

        // playTrackAt and the receivers call recyclerView.getAdapter without a null check, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance since changes in content do not change layout size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance, since -1 marks it as not yet known.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean showTrackInfo = false;

        // Restores dialog, title and menu state after recreation. A restored pendingItem turns
        // showTrackInfo on, which makes the playlist max age 0 below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            showProgressOnReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            refreshPending = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }

        // Check intent for autoPlay, extra containing track index
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh start; a recreated activity
            // ignores it.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification or a recreation does not auto-play the first track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the list, and only the flags are set here.
        final boolean playlistLoading = Radio252252_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio252252_track_types,
                                                R.array.Radio252252_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A saved playlist is reused for a day unless track info is being shown
                long maxAge = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.action.LOAD",
                        null, this, Radio252252_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                        "Radio252252_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio252252/radio_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252252_track_files,
                        R.array.Radio252252_track_titles,
                        R.array.Radio252252_track_descriptions,
                        R.array.Radio252252_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252252_track_types,
                        R.array.Radio252252_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio252252_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the theme's toolbar colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Cancel goes to
     * cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service holds this list; in every other case
     * play shows. Example: another list playing gives mine false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean mine = playing && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the position. An invalid index
        // adds no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setTrackAsRingtone.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id is the list position set in onCreateItemContextMenu. An id of -1 is not one
        // of this activity's track entries.
        final int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        final int groupId = aItem.getGroupId();

        // Only ringtone, notification, alarm, share and track info are added by
        // onCreateItemContextMenu. Any other group id reaching this switch is still handled by
        // position.
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        // FILE_SAVE_* values double as permission request codes and as
                        // pendingRingtoneType. setRingtoneWithPermission maps them to the
                        // RingtoneManager.TYPE_* values; the two sets differ for alarm (3 against
                        // 4), so they must not be swapped.
                        setRingtoneWithPermission(FILE_SAVE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(FILE_SAVE_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(FILE_SAVE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(FILE_SAVE_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(FILE_SAVE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(FILE_SAVE_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    // The share text comes from buildNowPlayingText, with the app name used when
                    // it is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Play, pause and stop only act when the position is the current track of the
            // service's list.
            case CONTEXT_MENU_TRACK_PLAY:
            case CONTEXT_MENU_TRACK_DIRECT_PLAY:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_TRACK_PAUSE:
                if (audioService != null && playlist != null) {
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_STOP:
                if (audioService != null && playlist != null) {
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_QUEUED_TRACK:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // On the current track, playback stops and its saved progress is reset. On any other
            // track only the progress is reset, which needs the cache service. Rows are redrawn
            // only when something changed.
            case CONTEXT_MENU_TRACK_RESET:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ADD_TO_QUEUE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Two Intents: One to queue item for download (and start service
                        // if needed), other for when download completes and this item
                        // should start playing.
                        int requestCode = RequestCodes.next();
                        final Playlist activePlaylist = playlist;
                        final String trackTitle = item.title;
                        final Intent startIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252252_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Radio252252_PlaylistManager.createLoadIntent(this, "Radio252252_playlist.json");
                        // Each PendingIntent gets its own RequestCodes.next value, and flags 0 are
                        // used. The load intent rides inside the play intent.
                        final PendingIntent loadTracks = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", loadTracks);
                        final PendingIntent pending = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pending != null) {
                            // Start cache service even if active list isn't from cache service
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                // Without a bound cache service the download is requested by
                                // intent, with AUTOPLAY true and the play PendingIntent attached.
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_IMMEDIATELY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Downloading but NOT queueing
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            // The same fallback without autoplay, so the file is fetched but
                            // nothing plays.
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.removeFile(item.uri);
                        } else {
                            // Without a bound cache service the delete is requested by intent.
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // pendingItem is read by onPrepareDialog for DIALOG_PROGRESS, which starts
                        // the info fetch.
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * requestType is a FILE_SAVE_* value. The request is recorded first so a permission result can
     * finish it. With storage permission granted it maps the value to a RingtoneManager TYPE, runs
     * setTrackAsRingtone and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestType, int position) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a yes/no dialog comes first. Yes requests the permission
            // with pendingRingtoneType as the code; no or cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252252.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            } else {
                // Without a rationale the request goes out directly, and
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }
        switch (requestType) {
            case FILE_SAVE_RINGTONE:
                setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case FILE_SAVE_NOTIFICATION:
                setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case FILE_SAVE_ALARM:
                setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending pair is recorded before asking. Yes opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles; no or cancel clears the
     * pair.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        action.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                        startActivityForResult(action, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // When the grant happened and a request is pending, it goes back through
            // setRingtoneWithPermission, which may still ask for storage permission.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, since such a save
        // would overlap that work.
        if (playlistExpandable && !Radio252252_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceStarting is set also undoes a bind whose connection has not
        // arrived yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and set to null, so onStart registers fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again on the next start; progress and blinking are stopped.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
        stopBlinking();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type from preferences; the bind intent below passes the literal 3.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE; audioConnection then updates the UI.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
        // that manager arrive. The three filters match the actions each receiver handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound and holds this list.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so a recreation scrolls back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when an info fetch is pending, and its presence reopens that
        // flow in onCreate.
        if (pendingItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_URL, lastFailedUrl);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken only while the dialog is shown; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, showProgressOnReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as an always-visible action with a share icon, or removed.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshPending. Progress asked for before the menu
        // existed is shown now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the MivorioActivity overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Handled here by showing the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt from resources.
                saveListPosition();
                loadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share: {
                // The service's now-playing text is used unless it is empty or no_track, with a
                // remote item's URI appended. Without a service track, the shown list's current
                // item is used, and the app name is the last fallback. Example: "Song" plus remote
                // URI u gives the listening_to text for Song, then a space, then u.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stops the service whatever list it plays, unlike the context menu stop.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a title with details in brackets. Example: title "T", album "A", no artist, year "Y"
     * gives "T (A, Y)". Remote items get a space and the URI appended. An item without a title
     * uses its URI or "", and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                nowPlayingText = uri != null && uri.length() > 0 ?
                        item.uri : "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatchColor of -1 leaves the controls' background unchanged. A textColor of -1 falls back
     * to the theme color in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (layoutContainer != null) {
                layoutContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The shown list's current index is played, or 0 when there is no
                        // playlist.
                        intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isActivePlaylist implies a bound service, so audioService is not null here.
                    // Otherwise the selection moves only in the shown list and the rows are
                    // redrawn.
                    if (isActivePlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isActivePlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Show toast, swap mode
                    final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    // The current mode comes from getPlaylistMode, so the saved preference decides
                    // the toggle.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
                    // OFF.
                    final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a recreation does not reopen
                            // the dialog.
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
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling tears down only when a task exists; it clears the pending
                        // item and removes the dialog so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section shows only for a non-empty value, with its heading and line hidden
        // otherwise; the title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll is applied after the new text is laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams use StreamInfoTask unless their URL equals lastFailedUrl. Assets use
            // AssetInfoTask and other items use RemoteInfoTask. With no pending item the progress
            // dialog is removed through a post.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are only queried if their url hasn't failed before
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback listener = new StreamInfoCallback() {

                            @Override
                            public void onStreamInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url) {
                                // The URL is remembered so the next request for it skips the query
                                // and shows plain info.
                                lastFailedUrl = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // The last failed URL again, so the dialog shows plain info without a query.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result falls back to the plain display built from the item alone.
                        if (info == null) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }
                        trackInfoTask = null;
                        pendingItem = null;
                        // Work is posted to handler so dialog calls run on the main looper.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                // Remote metadata replaces the playlist's title only when
                                // non-empty. Album, artist and year are taken as returned.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }

                };
                // The item URI is a file name inside the playlist's asset folder.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : "Radio252252/radio_playlist_5";
                        // Example: folder "Radio252252/radio_playlist_5" and URI "a.mp3" give
                        // "Radio252252/radio_playlist_5/a.mp3"; a null or empty folder leaves the
                        // URI alone.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        task.execute(getAssets().openFd(fullPath));
                    } catch (IOException e) {
                        // If the asset cannot be opened, pending state is cleared and plain info
                        // is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(infoListener);
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URL other than the last failed one. Example: lastFailedUrl u and URL u
     * gives false; a null URL also gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the pending task and item, then posts the dialog work. Artist, album and year are
     * blanked, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;
                    // Only a non-empty stream info object builds the stats block. status 0 reads
                    // as offline and any other value as online, followed by listeners, peak,
                    // maximum and bitrate, each on its own line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended to the title after a blank
                        // line. Example: "T", a line separator, an empty line, then the
                        // song title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(lineSeparator).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        stringBuilder.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        stringBuilder.append(lineSeparator).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        stringBuilder.append(lineSeparator).append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = stringBuilder.toString();
                    } else {
                        // Without stream info, only the item's title and description are shown.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each FILE_SAVE_* code maps to its RingtoneManager TYPE using pendingTrackIndex. An empty
        // result or a denial does nothing.
        switch (requestCode) {
            case FILE_SAVE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case FILE_SAVE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case FILE_SAVE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, including those passed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each value must stay unique
     * within the bundle.
     */
    static final protected String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final protected String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final protected String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final protected String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final protected String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final protected String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final protected String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final protected String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final protected String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String SAVE_STATUS_TEXT = "StatusText";
    protected static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final protected String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

}
