/*
 * Shows a list of radio stations and controls their playback through a bound AudioService, sending
 * it play, pause, stop, previous and next as intents. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop undoes each step, so display updates
 * arrive only while the screen is visible. The playlist is either built from resource arrays or
 * loaded and expanded by Radio252265_PlaylistManager, whose broadcasts replace mPlaylist and may
 * hand it to the service. Long-press menus open track-info dialogs filled by background tasks, set
 * sounds behind permission prompts and manage cached files, and CacheSyncTask reconciles those
 * files with playback state.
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
 * The activity serves as the click listener for its own control buttons and as the adapter's
 * item-click and context-menu listener. refreshList passes this three times to PlaylistAdapter for
 * these three roles.
 */
public class Radio252265 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Permission request kinds, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * outside the 1 to 3 range that the permission kinds use as their own request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_LIST_RINGTONE = 1;
    private static final int MENU_LIST_NOTIFICATION_SOUND = 2;
    private static final int MENU_LIST_ALARM_SOUND = 3;
    private static final int MENU_LIST_SHARE = 4;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the list
     * position, so group constants must stay distinct. onCreateItemContextMenu adds only groups 1
     * to 4 and 6; the other groups are handled in the default branch of that switch.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_LIST_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_LIST_DOWNLOAD = 12;
    private static final int MENU_LIST_CANCEL_DOWNLOAD = 13;
    private static final int MENU_LIST_PLAY_ITEM = 14;
    private static final int MENU_LIST_SEEK_ITEM = 15;
    private static final int MENU_LIST_PAUSE_ITEM = 16;
    private static final int MENU_LIST_STOP_ITEM = 17;
    private static final int MENU_LIST_RESET_ITEM = 18;
    private static final int MENU_LIST_DELETE_FILE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Dialog 2
     * shows the gathered details, and dialog 3 shows a spinner while a task gathers them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type handed to the AudioService
    private static final int PLAYER_TYPE = 3;

    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND requests and to its
     * createLoadIntent, so each of these paths reads or writes the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio252265_playlist.json";
    /**
     * Used as the playlist folder. onPrepareDialog also prefixes asset paths with it when no
     * playlist has been loaded yet.
     */
    private static final String PLAYLIST_KEY = "Radio252265/radio_playlist_17";

    /**
     * Last text that setTrackTitle put in the title view. It is saved across recreation and
     * compared with the no-track string to decide whether a stop should blank the title.
     */
    private String mStatusText;

    /**
     * -1 means unset. onCreate fills it from the accent color, and the share paths pass it to
     * AppInfo.getAppName.
     */
    int mThemeColor = -1;

    /**
     * Set from the binder in mConnection and cleared in onDestroy. Because binding completes
     * asynchronously, nearly every path checks it for null before use.
     */
    private AudioService mService;
    private boolean mIsBound;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
     * onStart prevents a second registration while one is live.
     */
    private AudioServiceReceiver mReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    /**
     * Cache service taken from mCacheConnection. Several menu actions fall back to sending an
     * intent to AudioCacheService when this is null.
     */
    private AudioCacheService mCacheService;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private boolean mCacheBound;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask mCacheTask;
    /**
     * Root of the inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View mTrackInfoView;

    /**
     * Values shown by the track-info dialog. They are saved and restored with the instance state,
     * so a recreated dialog shows the same content.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. A posted scrollTo restores it after the text is
     * set, and trackScrollReset sets it to 0 for each newly fetched item.
     */
    int mTrackInfoScrollY;

    /**
     * Item whose details are being fetched, non-null while the progress dialog is up. It is saved
     * as a parcelable so onPrepareDialog can start the fetch again when the managed dialog is
     * shown after recreation.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Running background fetch for track details. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask mTrackTitleTask;
    /**
     * Last stream URL whose metadata fetch failed; isNewUrl uses it to skip another attempt on
     * that URL. It is declared volatile because a task callback writes it.
     */
    volatile String mLastBadHtml;

    /**
     * True when the resource playlist can be expanded by the playlist manager. It enables the
     * refresh action, saving in onStop and the ad refresh in onRestart.
     */
    private boolean mPlaylistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. The first point
     * where both service and playlist exist plays track 0 if the service is stopped, or paused on
     * another list, and then clears the flag.
     */
    private boolean mAutoPlayPending;

    /**
     * Refresh item from the options menu, or null when the menu is not built yet or the item was
     * removed.
     */
    private MenuItem mRefreshActionMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu honours the request.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. The value is saved with the instance state.
     */
    private boolean mNeedRefresh;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean mShowingTrackInfo;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Playlist on screen. setupPlaylist may replace it with the service's instance, and the
     * playlist manager broadcasts may replace it with a loaded one.
     */
    private Playlist mPlaylist;
    private ActiveLoader mCacheLoader;

    private boolean mRetained;

    private SeekBar mSeekBar;

    private TextView mTitleTextView;
    private TextView mCurrentTimeTextView;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * Permission kind and list position kept across the asynchronous permission and settings
     * prompts. Both return to -1 when a prompt ends, is declined or is served.
     */
    private int mPendingPermissionType = -1;
    private int mPendingRingtone = -1;
    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * One toast instance is reused, with only its text replaced, for every message showToast
     * displays.
     */
    private Toast mToast = null;
    private int mToolbarColor;

    /**
     * True from bindService until onStop. It keeps onStart from binding twice before
     * onServiceConnected sets mIsBound, and it makes onStop unbind even if the connection never
     * arrived.
     */
    private boolean isBindRequested = false;

    /**
     * Switches for the context menu entries. All start true, and no code in this class changes
     * them.
     */
    private boolean mCanSetRingtone = true;
    private boolean mCanSetNotificationSound = true;
    private boolean mCanSetAlarmSound = true;
    private boolean mCanShare = true;
    private boolean mShowShareAction = true;
    private boolean mStatusTextVisible = false;

    private static boolean mIsChecked = true;
    /**
     * Shared across instances; isParentReachable passes it the current activity.
     */
    private static MivorioActivity.ActivityHelper mActivityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Created on the thread that creates the activity. It is used to move track-info results onto
     * that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Lowercases the word Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. The receivers and buttons use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if ((mService != null) && (mPlaylist != null)) {
            Playlist playingPlaylist = mService.getPlaylist();
            result = mPlaylist.isSameAs(playingPlaylist);
        }
        return result;
    }

    /**
     * Shows pause while playing and play otherwise. Each button is looked up on first use if it is
     * not cached, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int playVisible = View.VISIBLE;
        int pauseVisible = View.GONE;

        // Playback of another list must not show a pause button on this screen.
        playing = playing && isPlayingCurrentPlaylist();

        if (playing) {
            playVisible = View.GONE;
            pauseVisible = View.VISIBLE;
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(playVisible);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(pauseVisible);
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out the empty parts, then appends the URI
     * for remote items. Without a title it falls back to the URI alone, and the result is wrapped
     * in the listening_to string. Example: title Morning, no artist, album Live, year 1999 gives
     * Morning (Live, 1999).
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            String title = ai.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                int artistLength = (artist != null ? artist.length() : 0);
                int albumLength = (album != null ? album.length() : 0);
                int yearLength = (year != null ? year.length() : 0);
                // The parentheses appear only when at least one of the three parts is non-empty.
                if (artistLength > 0 || albumLength > 0 || yearLength > 0) {
                    title += " (";
                    if (artistLength > 0) {
                        title += artist;
                        if (albumLength > 0)
                            title += ", " + album;
                        if (yearLength > 0)
                            title += ", " + year;
                    }
                    else if (albumLength > 0) {
                        title += album;
                        if (yearLength > 0)
                            title += ", " + year;
                    }
                    else if (yearLength > 0) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI after a space, so shared text carries the stream
                // address.
                if (ai.isRemote())
                    nowPlaying = (title.length() > 0 ? title + " " : title) + ai.uri;
                else
                    nowPlaying = title;
            }
            else {
                // An untitled item with an empty URI leaves nowPlaying empty, so only the format
                // string's own text remains.
                if ((ai.uri != null) && (ai.uri.length() > 0))
                    nowPlaying = ai.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks in turn for external storage, a loaded playlist, a valid position, a non-live item
     * and, for ringtones only, a phone radio. The first failed check shows a toast and returns.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ai = (mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null);
        if (ai == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (ai.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // isCellular is true when no TelephonyManager exists or the phone type is not NONE. So
        // this check stops only ringtone requests on a device that reports PHONE_TYPE_NONE.
        if (!isCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", ai);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Stores the kind and position first so the permission callback can finish the job. If storage
     * permission is already granted, it sets the sound at once and clears the pending pair.
     * Otherwise it shows a rationale dialog when the platform suggests one, or requests the
     * permission directly, and the kind doubles as the request code for
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int permissionType, final int position) {
        final String writeSettingsPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        mPendingPermissionType = permissionType;
        mPendingRingtone = position;

        int permissionResult = ContextCompat.checkSelfPermission(this, writeSettingsPermission);

        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean canAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, writeSettingsPermission);
            if (canAsk) {
                DialogInterface.OnClickListener selected = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses mPendingPermissionType, which equals permissionType because
                                // it was set on entry.
                                ActivityCompat.requestPermissions(Radio252265.this, new String[]{writeSettingsPermission}, mPendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other button, drops the pending
                                // request.
                                mPendingPermissionType = -1;
                                mPendingRingtone = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionType = -1;
                        mPendingRingtone = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), selected, cancelled);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {writeSettingsPermission}, permissionType);
            }
        }
        else {
            switch (permissionType) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                // Unknown kinds do nothing, but the pending pair is still cleared below.
                default:
                    break;
            }
            mPendingPermissionType = -1;
            mPendingRingtone = -1;
        }
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Saves the pending pair and, on approval, opens the system write-settings page for this
     * package. onActivityResult with REQUEST_CODE_WRITE_SETTINGS resumes the request once
     * canWriteSettings holds.
     */
    private void requestWriteSettingsFor(int permissionType, int position) {
        mPendingPermissionType = permissionType;
        mPendingRingtone = position;

        DialogInterface.OnClickListener selected = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionType = -1;
                        mPendingRingtone = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingPermissionType = -1;
                mPendingRingtone = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), selected, cancelled);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. A cancel by
     * back press or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelled)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, okClicked).setNegativeButton(android.R.string.no, okClicked).setOnCancelListener(cancelled).create().show();
    }

    /**
     * Null or empty messages are ignored. The toast is created on the first call, and later calls
     * only replace its text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks whether a
     * file exists at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return (mCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * On connection it stores the service, refreshes title, time and buttons, and restarts the
     * blinker if this list is paused. It then adopts or installs the playlist through
     * setupPlaylist and performs any pending auto-play.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mIsBound = true;
            updateNowPlaying();
            if ((mService != null) && (isPlayingCurrentPlaylist()) && (mService.getState() == AudioService.PlaybackState.Paused) && (mBlinker != null))
                mBlinker.start();
            if ((mPlaylist != null) && (mService != null)) {
                setupPlaylist();
                boolean serviceSync = mPlaylist.isSameAs(mService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on a different
                // list. A pause on this list is left for the user to resume.
                boolean canAutoPlay = mService.isStopped() || (mService.isPaused() && !serviceSync);
                // An explicit track from the launch intent wins over the default track 0. Both
                // flags are cleared whether or not playback started, so auto-play is tried only
                // once.
                if (mAutoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    mAutoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mService keeps its last value.
            mIsBound = false;
        }
    };

    /**
     * Calls changeCurrentFile with audio_cache.dat and loadAndMergeFile with this screen's cache
     * file, then starts CacheSyncTask with this activity so that cache states match the list.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheBound = true;
            mCacheService.changeCurrentFile("audio_cache.dat");
            mCacheService.loadAndMergeFile("Radio252265_cache.dat");
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Radio252265.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mCacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker mBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips mStatusTextVisible and shows or hides the time view, so the time
            // alternates on every tick the Blinker gives.
            if (mCurrentTimeTextView != null) {
                if (mStatusTextVisible)
                    mCurrentTimeTextView.setVisibility(View.VISIBLE);
                else
                    mCurrentTimeTextView.setVisibility(View.INVISIBLE);
                mStatusTextVisible = !mStatusTextVisible;
            }
        }
    });

    /**
     * Handles the audio service's local broadcasts and ignores all of them while the service plays
     * another playlist. State changes reset or update the seek bar, time, title, buttons and
     * blinker, then redraw the list. Position updates move the seek bar and time, while text
     * changes and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                boolean playing = true;
                // valueOf needs the extra to be a PlaybackState name; a null or unknown name
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls the cached
                        // reference.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        playing = false;
                        updatePlayPauseButtons(playing);
                        // Stopping the blinker can leave the time hidden mid-blink, so the time is
                        // forced visible.
                        if ((mBlinker != null) && (mCurrentTimeTextView != null)) {
                            mBlinker.stop();
                            mCurrentTimeTextView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if ((mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        playing = false;
                        updatePlayPauseButtons(playing);
                        if (mBlinker != null)
                            mBlinker.start();
                        break;

                    // Shows the service's text at once and counts as playing, so the pause button
                    // appears while the service prepares.
                    case Preparing:
                        if (mService != null)
                            setTrackTitle(mService.getNowPlayingText());
                        updatePlayPauseButtons(playing);
                        if ((mBlinker != null) && (mCurrentTimeTextView != null)) {
                            mBlinker.stop();
                            mCurrentTimeTextView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(playing);
                        if ((mBlinker != null) && (mCurrentTimeTextView != null)) {
                            mBlinker.stop();
                            mCurrentTimeTextView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }
                // Redraws every row so the per-row playback state follows the new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is formatted by TimeFormatter even when there is no seek bar, so
                // the time text still advances.
                if (mSeekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows no-track, which
                // matches the Stopped branch above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((mService != null) && (mService.getState() == AudioService.PlaybackState.Stopped) && (mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track))))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                // Only non-null error messages replace the title.
                String error = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so the text survives recreation even when the view
     * is missing. The view is looked up on first use because onStop and playTrack null the
     * reference.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitleTextView == null) {
            mTitleTextView = (TextView) findViewById(R.id.track_title);
        }
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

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
            }
            else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat OFF and the saved shuffle mode, sync it with the service and redraw,
     * and LOADED also saves it. NOT_LOADED falls back to expanding the resource list, while an
     * expansion error only hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced. It is true when the service has no
                // playlist or holds the old one, in which case the new list is installed in the
                // service.
                boolean playerServicePlaying = ((mService != null) && ((mService.getPlaylist() == null) || (mService.getPlaylist().isSameAs(mPlaylist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252265_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the service's current index is copied into the
                    // list before the adapter shows it.
                    syncWithServicePlaylist(mPlaylist);
                    refreshList();
                    // LOADED saves the adopted list back through the manager. EXPANDED skips this
                    // step, because loadPlaylistFromResources asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playerServicePlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    if ((mService != null) && (isPlayingCurrentPlaylist()) && (mService.getState() == AudioService.PlaybackState.Paused) && (mBlinker != null))
                        mBlinker.start();
                }
            }
            else if ("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerServicePlaying = ((mService != null) && ((mService.getPlaylist() == null) || (mService.getPlaylist().isSameAs(mPlaylist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252265_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(mPlaylist);
                    refreshList();
                    if (playerServicePlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Keeps the service's current track when the service is already playing this list
    private void syncWithServicePlaylist(Playlist playlist) {
        // When the service holds a list that is not equal to this one but isSameAs it, the
        // service's current index is kept if it still names the service's current item. Otherwise
        // that item is searched for by object, then by URI. The service's state is copied to the
        // list and the list is installed, except when the service holds an unrelated list, where
        // the method returns first.
        if ((mService != null) && (playlist != null)) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Equal lists need no index copy; only the state is taken over.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    // A service playing an unrelated list keeps that list, because this return
                    // comes before setPlaylist.
                    if (!servicePlaylist.isSameAs(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list is on index 4, but item 4 here differs from the
                    // service's current item. Then indexOf, and after it indexOfUri, locate that
                    // item in this list, and -1 is returned when neither finds it.
                    if ((index == -1) || !AudioItem.areSame(playlist.getItem(index), mService.getCurrentItem())) {
                        AudioItem current = mService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1)
                                index = playlist.indexOfUri(current.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a lost item leaves the list's own index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.state = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.playerType = PLAYER_TYPE;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252265_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A title color of -1 means none was supplied. Any other title color becomes the controls bar
     * background, and the background color then drives applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int backgroundColor) {
        if (titleTextColor != -1) {
            mToolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(mToolbarColor);
        }

        applyToolbarTheme(backgroundColor);
    }

    /**
     * Default color and tint for the controls, replaced by applyToolbarTheme.
     */
    private int mCurrentColor = 0xDFFFFFFF;
    private int mCurrentTint = 0xDFFFFFFF;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is cleared after the
     * first auto-play attempt.
     */
    private int mAutoPlayTrack = -1;

    // Tints the player controls with the toolbar theme's color
    private void applyToolbarTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                backgroundColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeResId));
                mCurrentColor = backgroundColor;
            }
        }
        else {
            mCurrentColor = backgroundColor;
        }
        mCurrentTint = mCurrentColor;
        int toolbarThemeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            mCurrentTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeResId), mCurrentColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(mCurrentColor);
        label = (TextView) findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(mCurrentColor);
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether a parent screen is reachable for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return mActivityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to contain the music_controls stub and the recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates radio_controls into the music_controls stub, wires the buttons and the list, and
     * restores dialog and refresh state. It then picks where the playlist comes from: a manager
     * load already running, a new LOAD request for an expandable list, or a direct build from
     * resources. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252265_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so the controls inside it are still found
            // by findViewById.
            stub.setInflatedId(View.NO_ID);
            View radioView = stub.inflate();
            if (radioView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, because it is used here without a null
        // check.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mThemeColor == -1)
            mThemeColor = AppInfo.getAccentColor(this);

        boolean isInterstitialShowing = false;
        // Restores state so a recreated activity reopens its dialogs with the same content and
        // keeps the refresh action.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog in progress sets the manager's maximum age to 0 in the LOAD request below.
            isInterstitialShowing = mShowingTrackInfo || (mGettingTrackInfo != null);
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play comes only from a fresh launch; after recreation the intent's
            // AutoPlayTrack extra is ignored.
            mAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification must not restart playback.
        mAutoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is loading, no new request is sent, and the refresh action shows only
        // while it is expanding.
        if (Radio252265_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio252265_track_types, R.array.Radio252265_track_files);
                mNeedRefresh = mPlaylistExpandable;
            }
            if (Radio252265_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio252265_track_types, R.array.Radio252265_track_files);
            if (mPlaylistExpandable) {
                mNeedRefresh = true;
                // Example: 24 × 60 × 60 × 1000 = 86,400,000 ms is passed as the maximum age of the
                // saved playlist; 0 is passed instead while a track-info dialog is open.
                long expireTime = 24L * 60L * 60L * 1000L;  //24 hours
                if (isInterstitialShowing || mShowingTrackInfo)
                    expireTime = 0;
                Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.action.LOAD", null, this, Radio252265_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);

                startService(playlistIntent);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without a playlist manager request.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252265_track_files, R.array.Radio252265_track_titles, R.array.Radio252265_track_descriptions, R.array.Radio252265_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id loadPlaylistFromResources
                // sets.
                resourceBuilder.id = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the starting rotation in mLastRotation. getDefaultDisplay is deprecated on newer
        // APIs, which the annotation suppresses.
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            mLastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the scroll offset of an open track-info dialog together with the dialog, refresh and
     * title fields that onCreate reads back. The keys must stay the same in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if ((mShowingTrackInfo) && (mTrackInfoView != null)) {
            View v = mTrackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int y = v.getScrollY();
                mTrackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with the START action and player type, binds the cache service,
     * registers each of the three receivers once and refreshes the now-playing display. onStop
     * reverses all of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mIsBound && !isBindRequested) {
            isBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // The result of bindService is stored, so a failed bind is tried again on the next start.
        if (!mCacheBound)
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);

        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver = new AudioServiceReceiver();
            if (mReceiver != null)
                mBroadcastManager.registerReceiver(mReceiver, filter);
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null)
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null)
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
        }

        // Covers the case where the service is already bound and no broadcast is due soon.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed only when the playlist can be expanded.
        if (mPlaylistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Reads the position from the service once a second while it plays, updating the seek bar when
     * present and otherwise only the time text. It reposts itself through a view, so the loop ends
     * once playback stops or the service is gone. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int pos = mService.getPosition();
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        mSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = mService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        // Reposting through the time view needs that view to exist.
                        // updateNowPlaying starts this loop only after setCurrentTimeText has
                        // found it.
                        mCurrentTimeTextView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (mCurrentTimeTextView == null) {
            mCurrentTimeTextView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(time);
        }
    }

    /**
     * Builds the managed dialogs. The track-info layout is inflated here and kept in
     * mTrackInfoView for onPrepareDialog. Cancelling the progress dialog stops the fetch and
     * forgets the item, so no info dialog opens afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackTitleTask != null) {
                            mTrackTitleTask.cancel(true);
                            mTrackTitleTask = null;
                            mGettingTrackInfo = null;
                            // removeDialog drops the cached instance, so the next show goes
                            // through onCreateDialog again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, it fills each section and hides the section's heading, rule and text
     * when the value is empty. For the progress dialog, it starts the matching fetch: stream
     * metadata for a live stream whose URL has not failed before, embedded tags from an asset
     * file, or tags from a remote URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((mShowingTrackInfo) && (mTrackInfoView != null)) {
                String title = mTrackInfoTitle;
                TextView tv;

                tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    tv.setText((title != null) && (title.length() > 0) ? title : getString(R.string.track_has_no_title));
                }

                View heading = null;
                View line = null;

                heading = mTrackInfoView.findViewById(R.id.artist_heading);
                line = mTrackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(mTrackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView v = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the scroll range can reach the saved offset.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    int y = mTrackInfoScrollY;
                                    v.scrollTo(0, y);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem ai = mGettingTrackInfo;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // A URL that failed last time gets the plain dialog at once instead of another
                    // network attempt.
                    if (isNewUrl(ai.uri)) {
                        //load the data for a new track info title from shoutcast
                        mGettingTrackInfo = ai;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo track) {
                                showTrackInfo(ai, track);
                            }

                            @Override
                            public void onError(String url) {
                                // The failing URL is stored before the plain dialog is shown.
                                mLastBadHtml = url;
                                showTrackInfo(ai, null);
                            }
                        };
                        // Kept in mTrackTitleTask so that cancelling the spinner or destroying the
                        // activity can stop the task.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        mTrackTitleTask = task;
                        task.execute(new String[] {ai.uri});
                    }
                    else {
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Items that are not live read their tags through AssetInfoTask for assets and
                    // through RemoteInfoTask otherwise, and both report through the same callback.
                    mGettingTrackInfo = ai;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Removes the spinner, clears the task state, copies title and
                            // description from the item and the tags from the result, then opens
                            // the info dialog with the scroll reset. A null result leaves artist,
                            // album and year empty.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            mTrackTitleTask = null;
                            mGettingTrackInfo = null;
                            mTrackInfoTitle = ai.title;
                            mTrackInfoArtist = (info != null) ? info.artist : "";
                            mTrackInfoAlbum = (info != null) ? info.album : "";
                            mTrackInfoYear = (info != null) ? info.year : "";
                            mTrackInfoShoutcast = "";
                            mTrackInfoDescription = ai.description;
                            trackScrollReset();
                            mShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        mTrackTitleTask = task;
                        try {
                            String path = ai.uri;
                            // Asset paths are relative to the playlist folder. With no playlist
                            // PLAYLIST_KEY is used, and an empty folder leaves the URI unchanged.
                            String folder = (mPlaylist != null) ? mPlaylist.folder : PLAYLIST_KEY;
                            if ((folder != null) && (!"".equals(folder)))
                                path = folder + "/" + path;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            mTrackTitleTask = null;
                            mGettingTrackInfo = null;
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(ai, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        mTrackTitleTask = task;
                        task.execute(new String[] {ai.uri});
                    }
                }
            }
            else {
                // With no item, the spinner is removed on a later turn of the message loop rather
                // than inside the prepare call.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task state at once and does the rest on the handler's thread, so a task callback
     * can call it. Stream metadata adds the current song to the title, plus lines for status,
     * listeners, peak, maximum and bitrate. A null or empty result leaves only the item's title.
     * Artist, album and year are cleared on both paths.
     */
    private void showTrackInfo(final AudioItem ai, final ShoutcastInfo track) {
        mTrackTitleTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    int msg;
                    // The identity comparison with empty() recognises the no-data value that
                    // callers pass.
                    if ((track != null) && (track != ShoutcastInfo.empty())) {
                        mTrackInfoTitle = ((track.getSongTitle().length() > 0) ? ai.title + newline + newline + track.getSongTitle() : ai.title);
                        // Any non-zero status counts as online.
                        msg = track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        mTrackInfoShoutcast = getString(msg) + newline
                                + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, track.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, track.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    else {
                        mTrackInfoTitle = ai.title;
                        mTrackInfoShoutcast = "";
                    }
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = ai.description;
                    trackScrollReset();
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(ai.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. A refresh shown before
     * the menu existed is applied now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (mShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefresh) {
            mRefreshActionMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            mRefreshActionMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (mRefreshActionMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshActionMenuItem);
            mStartProgressWhenReady = false;
        }
        else
            mStartProgressWhenReady = true;
    }

    /**
     * Always clears the pending flag, so a later menu build does not show the action again.
     */
    private void hideRefreshAction() {
        if (mRefreshActionMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshActionMenuItem);
        mStartProgressWhenReady = false;
    }

    /**
     * Refresh saves the list position and asks the manager to rebuild the list from resources.
     * Share uses the service's now-playing text and a remote item's URI, then this list's current
     * item, then the app name. Repeat items need a playlist, and items not handled here go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String desc = "";
                String nowPlayingDescription = "";
                if ((mService != null) && (mService.hasTrack())) {
                    nowPlayingDescription = mService.getNowPlayingText();
                    // The no-track placeholder is never shared as a listening text.
                    if ((nowPlayingDescription != null) && (nowPlayingDescription.length() > 0) && (!nowPlayingDescription.equals(getString(R.string.no_track)))) {
                        desc = getString(R.string.listening_to, nowPlayingDescription);
                    }
                    AudioItem ai = mService.getCurrentItem();
                    if ((ai != null) && (ai.isRemote())) {
                        if (desc.length() > 0)
                            desc += " ";
                        desc += ai.uri;
                    }
                }
                else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
                    desc = buildNowPlayingText(mPlaylist.getCurrentItem());
                }

                // Example: with nothing playing and no current index, the text is listening_to
                // with the app name.
                if (desc.length() == 0)
                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first visible row, playback state and current index each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        mRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int mLastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops references, so a late callback finds no item. Unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (mTrackTitleTask != null) {
            mTrackTitleTask.cancel(true);
            mTrackTitleTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels cache syncing,
     * unbinds both services, unregisters the receivers and nulls the cached title and seek bar
     * views. The blinker is stopped with the time left visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((mPlaylistExpandable) && (!Radio252265_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
        // isBindRequested covers a bind whose connection has not arrived yet, which still needs an
        // unbind.
        if (mIsBound || isBindRequested) {
            unbindService(mConnection);
            mIsBound = false;
            isBindRequested = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        mTitleTextView = null;
        mSeekBar = null;

        hideRefreshAction();
        if ((mBlinker != null) && (mCurrentTimeTextView != null)) {
            mBlinker.stop();
            mCurrentTimeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the current index. Previous and
     * next go to the service only while it plays this list; otherwise they move this list's index
     * and redraw. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = PLAYER_TYPE;
                    intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", ((mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (mService != null) {
                    intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (mService != null) {
                    intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(mService.getPrevAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(mService.getNextAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Example: a list in ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs.
                // With no playlist the mode counts as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode mode = (mPlaylist != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that row.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this list's index. If the adapter has an item at that position and the service is
     * known, it installs the list and sends a play intent with the position. A lost connection is
     * bound again with the same intent; otherwise the display is refreshed at once.
     */
    private void playTrack(int position) {
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(position);
        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null)
            ai = adapter.getItem(position);
        if (ai != null) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.playerType = PLAYER_TYPE;
                mService.setAutoStart(false);
                Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);

                startService(intent);
                // Nulling the view makes updateNowPlaying look it up again and reload the title.
                mTitleTextView = null;
                if (!mIsBound) {
                    isBindRequested = true;
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Acts only while the service plays this list. With a track, it sets the title if the view was
     * dropped, shows the position and starts progressUpdater when playing; without a track the
     * time shows 0:00. In both cases the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if ((mService != null) && isPlayingCurrentPlaylist()) {
            boolean playing;
            if (mService.hasTrack()) {
                if (mTitleTextView == null) {
                    // The title is set only when the view reference was cleared, so a text set by
                    // a broadcast is not replaced on every call.
                    setTrackTitle(mService.getNowPlayingText());
                }
                int pos = mService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if ((mService.isPlaying()) && (mCurrentTimeTextView != null)) {
                    mCurrentTimeTextView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            playing = mService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Resumes a pending ringtone request once write-settings access is granted; without the grant
     * the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // setRingtoneWithPermission then checks storage permission, which may start a
                    // second prompt.
                    if ((mPendingPermissionType != -1) && (mPendingRingtone != -1))
                        setRingtoneWithPermission(mPendingPermissionType, mPendingRingtone);
                }
                else {
                    mPendingPermissionType = -1;
                    mPendingRingtone = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the permission kinds, and a grant sets the sound for the stored
     * position. The pending pair is cleared after every outcome, including denial and codes passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtone, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtone, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtone, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        mPendingPermissionType = -1;
        mPendingRingtone = -1;
    }

    /**
     * Offers track info for a non-null item, then the sound and share actions; the ringtone entry
     * appears only where isCellular holds. Each entry stores the list position as its item id for
     * onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((mPlaylist != null) && (mPlaylist.isValidIndex(position))) {
            AudioItem ai = mPlaylist.getItem(position);
            if (ai == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(ai.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            if (mCanSetRingtone && isCellular())
                menu.add(MENU_LIST_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (mCanSetNotificationSound)
                menu.add(MENU_LIST_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (mCanSetAlarmSound)
                menu.add(MENU_LIST_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (mCanShare)
                menu.add(MENU_LIST_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the position from the item id and the action from the group id. Sound actions pass
     * through write-settings and then storage permission. Share builds the listening text for that
     * row, and the remaining groups fetch info, manage downloads and cache, or control playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case MENU_LIST_RINGTONE:
                if (mCanSetRingtone) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsFor(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case MENU_LIST_NOTIFICATION_SOUND:
                if (mCanSetNotificationSound) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsFor(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_LIST_ALARM_SOUND:
                if (mCanSetAlarmSound) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsFor(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_LIST_SHARE:
                if (mCanShare) {
                    Intent intent = null;
                    if (mPlaylist != null) {
                        AudioItem ai = mPlaylist.getItem(position);
                        if (ai != null) {
                            String desc = buildNowPlayingText(ai);
                            if (desc.length() == 0)
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            default:
                Intent intent = null;
                boolean trackClick = false;
                switch (menuItem.getGroupId()) {
                    // Only records the item and opens the spinner; onPrepareDialog starts the
                    // fetch.
                    case MENU_TRACK_INFO:
                        if (mPlaylist != null) {
                            final AudioItem ai = mPlaylist.getItem(position);
                            if (ai != null) {
                                mGettingTrackInfo = ai;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;

                    case MENU_LIST_DOWNLOAD_AND_PLAY:
                        if (mPlaylist != null) {
                            AudioItem ai = mPlaylist.getItem(position);
                            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Two separate request codes keep the play and load pending
                                // intents distinct, so neither replaces the other.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = mPlaylist;
                                String title = ai.title;
                                Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", PLAYER_TYPE);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252265_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                                // The play intent carries a pending load intent for
                                // PLAYLIST_FILENAME, alongside the playlist id and the manager's
                                // action prefix.
                                Intent loadIntent = Radio252265_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    // A bound cache service starts the download directly with the
                                    // play intent. Otherwise the same request is sent to
                                    // AudioCacheService as a DOWNLOAD intent with auto-play.
                                    if (mCacheService != null) {
                                        mCacheService.startDownload(ai.uri, false, true, pendingPlay);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    trackClick = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case MENU_LIST_DOWNLOAD:
                        if (mPlaylist != null) {
                            AudioItem ai = mPlaylist.getItem(position);
                            if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Without a bound cache service, a DOWNLOAD intent without
                                // auto-play is prepared here and sent after the switch.
                                if (mCacheService == null) {
                                    intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                }
                                else
                                    mCacheService.downloadFile(ai.uri);
                            }
                        }
                        break;

                    case MENU_LIST_CANCEL_DOWNLOAD:
                        if ((mPlaylist != null) && (mCacheService != null)) {
                            AudioItem ai = mPlaylist.getItem(position);
                            if (ai != null)
                                mCacheService.cancelDownload(ai.uri);
                        }
                        break;

                    case MENU_LIST_PLAY_ITEM:
                    case MENU_LIST_SEEK_ITEM:
                        playTrack(position);
                        trackClick = true;
                        break;

                    case MENU_LIST_PAUSE_ITEM:
                        // Pause and stop apply only to the row that is current in the list the
                        // service is playing.
                        if ((mService != null) && (mPlaylist != null) && (mPlaylist.isSameAs(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                            mService.playerType = PLAYER_TYPE;
                            mService.setAutoStart(false);
                            intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        }
                        break;

                    case MENU_LIST_STOP_ITEM:
                        if ((mService != null) && (mPlaylist != null) && (mPlaylist.isSameAs(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                            mService.playerType = PLAYER_TYPE;
                            mService.setAutoStart(false);
                            intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                        }
                        break;

                    case MENU_LIST_RESET_ITEM:
                        // Reset stops playback when the row is current in the service's list, and
                        // zeroes its saved progress when the cache service is bound. Any other row
                        // only has its progress zeroed, which needs the cache service.
                        if ((mService != null) && (mPlaylist != null)) {
                            boolean changed = false;
                            if ((mPlaylist.isSameAs(mService.getPlaylist())) && (mPlaylist.isCurrentIndex(position))) {
                                mService.playerType = PLAYER_TYPE;
                                mService.setAutoStart(false);
                                mService.stopPlayback();
                                if (mCacheService != null)
                                    mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
                                changed = true;
                            }
                            else if (mCacheService != null) {
                                mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    case MENU_LIST_DELETE_FILE:
                        if (mPlaylist != null) {
                            AudioItem ai = mPlaylist.getItem(position);
                            if (ai != null) {
                                if (mCacheService == null) {
                                    intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", ai.uri);
                                }
                                else
                                    mCacheService.removeFile(ai.uri);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
                // Intents prepared by the cases above are sent here once.
                if (intent != null)
                    startService(intent);
                // Only play and download-and-play count as track clicks.
                if (trackClick) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
        }
        return true;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. With both list and service present, it runs pending auto-play under
     * the same stopped-or-paused-elsewhere rule as mConnection.
     */
    private void refreshList() {
        if (mRecyclerView == null)
            return;

        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio252265));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        restoreScrollPosition();

        if ((mPlaylist != null) && (mService != null)) {
            if (mAutoPlayTrack >= 0) {
                boolean serviceSync = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !serviceSync)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else if (mAutoPlayPending) {
                boolean serviceSync = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !serviceSync)) {
                    playTrack(0);
                }
            }
            else
                return;
            mAutoPlayPending = false;
        }
    }

    /**
     * If the service already holds a non-empty list that isSameAs this one, that instance replaces
     * mPlaylist so both share index and state. If the service holds none or an empty one, this
     * list is handed over. A different non-empty list in the service is left alone.
     */
    private void setupPlaylist() {
        if (mPlaylist == null)
            return;

        Playlist servicePlaylist = null;
        if (mService != null) {
            servicePlaylist = mService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (mPlaylist.isSameAs(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.playerType = PLAYER_TYPE;
                    mService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }
            else {
                mService.setPlaylist(mPlaylist);
                mService.playerType = PLAYER_TYPE;
                mService.setAutoStart(false);
            }
        }
    }

    /**
     * Publishes mPlaylist through the manager's static setter before starting SAVE, so the save
     * request works on the list that is current now.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.action.SAVE", null, this, Radio252265_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio252265_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(playlistIntent);
    }

    /**
     * Gives the manager a list built from only this screen's folder, id and modes, then sends
     * EXPAND with the four resource array ids and a request to save afterwards. The result arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh action shows until then.
     */
    private void loadPlaylistFromResources() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252265_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio252265_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252265_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252265_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252265_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252265_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE comes first, then the current playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null) {
            AudioService service = mService;
            if (mPlaylist != null)
                mode = mPlaylist.shuffleMode;
            else if (service != null) {
                mode = mService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * True on devices that report a phone type, and also when no TelephonyManager is available.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE ));

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

    private void trackScrollReset() {
        mTrackInfoScrollY = 0;
    }

    /**
     * A null URL counts as not new; any other URL is new unless it equals the last failed one.
     */
    private boolean isNewUrl(String url) {
        if ((url != null) && (!url.equals(mLastBadHtml)))
            return true;
        return false;
    }

    private final static String MESSAGE_POSITION_KEY = "listIndex";

    /**
     * Scrolls to the row that saveListPosition stored under listIndex, or to 0 when none is
     * stored.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences sp;

        sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt(MESSAGE_POSITION_KEY, 0);

            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's state name and current index. commit writes synchronously, so the values are
     * stored before the method returns.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(MESSAGE_POSITION_KEY, firstPosition);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.state.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the service, the list and the REPEAT_MODE preference, then shows the toast if one is
     * given. Options-menu calls pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (mService != null)
            mService.setRepeatMode(mode);
        if (mPlaylist != null)
            mPlaylist.repeatMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Sets the mode on this list and on the service's list, which may be a different object, and
     * stores it as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (mPlaylist != null)
            mPlaylist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (mService != null)
            servicePlaylist = mService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The task reads the activity's playlist, cache service and player
         * service from its worker thread.
         */
        Radio252265 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * For each cached item: a locked entry is unlocked when caching is off or its file is
         * gone, and an unlocked downloaded entry is locked if its file exists or reset to NONE
         * otherwise. With a service present, queued items download under auto-download, PLAYING or
         * STREAMING marks on items that are not current become STOPPED, and the current item gets
         * STREAMING, PLAYING or PAUSED. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = activity.mPlaylist;
            if (playlist != null && activity.mCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService service = activity.mService;
                if (service != null)
                {
                    boolean playingThisList = playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList)
                        currentItem = service.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so onStop ends the loop early.
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem ai = playlist.getItem(j);
                        if (ai != null)
                        {
                            String url = ai.uri;
                            boolean isCurrent = ai.isSameAs(currentItem);
                            if (activity.mCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                                if (cacheItem.locked)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.mCacheService.setItemLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.mCacheService.setItemLocked(url, true);
                                    else
                                        activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream())
                                        activity.mCacheService.downloadFile(ai.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                                {
                                    activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Applies to the current item whether or not it has a cache entry.
                            if (playingThisList && isCurrent)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                        activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.mCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (service.isPaused())
                                {
                                    activity.mCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a service, only locked and downloaded entries are reconciled, and
                    // playback marks stay as they are.
                    int count = playlist.size();
                    for (int l = 0; l < count && !isCancelled(); l++)
                    {
                        AudioItem ai = playlist.getItem(l);
                        if (ai != null)
                        {
                            String url = ai.uri;
                            if (activity.mCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                                if (cacheItem.locked)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.mCacheService.setItemLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.mCacheService.setItemLocked(url, true);
                                    else
                                        activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns the boolean changed boxed as a Boolean, so the cast and the
            // unboxing hold.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
