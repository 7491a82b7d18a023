/*
 * Runs a screen that lists a radio playlist and controls its playback through a bound
 * AudioService, with an AudioCacheService tracking downloads and play states for each row.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio252263_PlaylistManager to load or expand it, and PlaylistManagerReceiver later adopts the
 * result, syncs it with the service and redraws the list. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, cancels the cache sync task, unbinds
 * and unregisters them. Playback changes arrive as broadcasts and through a self-reposting
 * one-second progress runnable. A context menu on each row starts ringtone, share, cache and
 * playback actions, and the ringtone actions pass through a write-settings then storage permission
 * flow that parks its request in pendingType and pendingIndex.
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

public class Radio252263 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the accent colour has not been fetched yet; onCreate asks AppInfo for it only while
     * it still holds -1, and the value is later passed to AppInfo.getAppName when the share text
     * falls back to the app name.
     */
    int accentColor = -1;
    /**
     * True while info dialog 2 should be on screen. It is set just before showDialog(2), cleared
     * by that dialog's OK and cancel listeners, and saved across recreation. When it is restored
     * as true, onCreate sends a maximum playlist age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view. It is captured in onSaveInstanceState only
     * while the dialog shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever fresh info is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its heading,
     * rule and text in onPrepareDialog. They are filled on the main thread by showTrackInfo or the
     * TrackInfoCallback and written to the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. If it survives into the
     * saved state, onCreate treats that as a dialog having been open. It is cleared once a loader
     * reports back or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the completion paths set it back to null.
     */
    TrackInfoTask infoLoader;
    /**
     * Stream url whose info fetch last failed. It is written from the stream task's error callback
     * and read in onPrepareDialog, where a request for the same url skips the fetch and shows
     * empty info instead.
     */
    volatile String lastBadHtml;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * The three sound request codes 1, 2 and 3 are used as context menu group ids and as
     * permission request codes, so one value carries the user's choice from the menu through the
     * permission callback. Only at the end is it mapped to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = RINGTONE_PERMISSION_REQUEST + 1;
    private static final int ALARM_PERMISSION_REQUEST = NOTIFICATION_PERMISSION_REQUEST + 1;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3; onActivityResult
     * reacts only to this code.
     */
    private static final int SPECIAL_WRITE_SETTINGS_REQUEST = 50;

    /**
     * A ringtone request parked while a dialog, the permission prompt or the settings screen is
     * open. -1 in either field means nothing is pending, and each way out of the flow resets both
     * to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem has been found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set to true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable. When true, the playlist comes from the manager service, is
     * saved again in onStop, and onRestart refreshes the ads.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    private ActiveLoader activeLoader;

    private Playlist playlist;

    /**
     * autoPlayPending asks to start track 0 once both a playlist and the service are available. It
     * is false after recreation and when the launching intent has the fromNotification extra set.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch,
     * otherwise -1. refreshList or onServiceConnected consumes it, whichever first sees both a
     * playlist and a service, and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Last text put into the title view. It is kept for the saved state and so the Stopped and
     * now-playing handlers can tell the no_track text apart from a real title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast instance is reused, so repeated mode changes update its text rather than creating
     * a new toast each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Fallback text colours used until applyToolbarColor derives them from the toolbar theme or
     * from a swatch.
     */
    private int textColor = 0xdfffffff;
    private int textColorAlt = 0xdfffffff;

    private View trackInfoView;

    /**
     * Captured from the binder in audioConnection. Most methods check it for null before use,
     * since it is null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * bindRequested marks that a bind call was made, and serviceBound marks a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Visibility the next blinker tick applies to the elapsed time; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Built when the activity is constructed on the main thread, so runnables that info task
     * callbacks post here run on the main thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * When the connection is made, takes the service from the binder's serviceRef, refreshes the
     * controls, reconciles the service's playlist with this one and then honours any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            // serviceRef is read through get(), so audioService can be null here; every later step
            // in this method checks for that.
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // updateFromService does nothing until this activity has a playlist that matches the
            // service's, so before the playlist loads this only records the binding.
            updateFromService();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    // The broadcast receiver starts blinking only when it gets a Paused broadcast,
                    // so a service that is already paused when the connection is made is handled
                    // here.
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that is the same list by isSameAs replaces this
                    // activity's own object, so the activity and the service then share one
                    // playlist with its index and state, and the adapter is pointed at it. A
                    // different list in the service is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // isSame is computed after the hand-over above, so when this list was just
                    // given to the service it is true, and a paused service then does not
                    // autoplay.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSame;
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        // Clearing both flags here stops refreshList from replaying the same
                        // request later; it is cleared even when canAutoPlay was false.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * When the connection is made, calls changeCurrentFile with audio_cache.dat and
     * loadAndMergeFile with this screen's own Radio252263_cache.dat, then starts a CacheSyncTask
     * to bring the cache records in line with the playlist and the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;

            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Radio252263_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads playlist, audioService, cacheService and recyclerView through this
            // back-reference while it runs.
            cacheTask.activity = Radio252263.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    // toggles the elapsed time visibility while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time according to blinkVisible and then flips it, so
            // two ticks make one on-off cycle; the tick rate belongs to Blinker.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Only the MEDIA_MOUNTED state counts; read-only, removed or shared storage all count as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it is treated as
     * held. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony. A missing TelephonyManager is treated as
     * a phone, so the ringtone option stays available then.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage step of the ringtone flow. It is reached when settings can be written, and again
     * from onActivityResult. It parks the request and, without WRITE_EXTERNAL_STORAGE, either
     * explains first or asks straight away, using the sound code as the permission request code so
     * onRequestPermissionsResult knows which type to set. When the permission is held, it maps the
     * code to a type and starts the service at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // Rationale is shown after an earlier denial. Yes asks for the permission, and No or a
            // cancel drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType was set to ringtoneType at the top of the
                                        // method, so the request code is the same sound code here
                                        // as in the direct request below.
                                        ActivityCompat.requestPermissions(Radio252263.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
            // code sets nothing, but the pending request is still cleared below.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION_REQUEST:
                    startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Used when settings cannot be written. It parks the request and, if the user agrees, opens
     * the system write-settings screen for this package. onActivityResult picks the request back
     * up from pendingType and pendingIndex.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names the app whose write-settings toggle the
                                // system screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                                startActivityForResult(intent, SPECIAL_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid item, an item that is not a live
     * stream and, for ringtones only, telephony, and shows a long toast for the first check that
     * fails. Only when every check passes does it start SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void startRingtoneService(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service's playlist is the same list as this activity's by isSameAs. It does
     * not check that audio is running, so a paused or stopped service on this list also counts,
     * and most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null url that differs from the last failed one. A null url is never new, so a
     * live item without a uri gets empty info without any fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Yes and No share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key and taps
     * outside the dialog, which produce no click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClick)
                .setNegativeButton(android.R.string.no, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when started is true and the service is on this list; in any
     * other case play is shown. Both buttons are looked up lazily and cached, and a layout that
     * lacks either one is tolerated.
     */
    private void updateControlButtons(boolean started) {
        boolean isPlaying = started && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers can pass a null prompt to change a mode
        // silently.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour: the primary text colour then comes from the themed context of
     * the toolbar_theme attribute, and if that attribute resolves to 0 the previous textColor is
     * kept. As an int, opaque white 0xFFFFFFFF also equals -1 and so takes the theme path as well.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeRes));
            }
        } else {
            textColor = color;
        }
        textColorAlt = textColor;
        // The secondary colour is derived from the same theme with textColor as its fallback; then
        // the primary colour tints the play, pause and stop icons and the title and time texts.
        int themeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            textColorAlt = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeRes), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, so pressing play switches the
                    // service over to this list even if it was on another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The playlist's current index is sent as the track, or 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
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
                // When the service is on this list, it moves the track itself. Otherwise only the
                // playlist's current index moves and the whole list redraws.
                if (isPlayingThisPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the stored preference. Any
                // mode other than SEQUENTIAL counts as on, so the next press turns it off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                String toast;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(mode, toast);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode counts as OFF, so the first press then selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toast = "";
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(mode, toast);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is passed straight to playTrack,
        // which checks the item through the adapter.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // group 4: share
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An id of -1 carries no row and goes straight to the superclass.
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case RINGTONE_PERMISSION_REQUEST:
                    if (ringtoneEnabled) {
                        // Write-settings comes first. Only when it is held does the flow move on
                        // to the storage permission; without it the request is parked and the
                        // settings screen is offered. The same pattern repeats for notification
                        // and alarm sounds.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case ALARM_PERMISSION_REQUEST:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Storing the item and opening progress dialog 3 is what starts the
                            // fetch, because onPrepareDialog(3) launches the loader for
                            // trackInfoItem.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                // The app name text is used only when the built share text is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                // Builds the PLAY intent that should run once the download is ready and wraps it
                // in a PendingIntent under a fresh RequestCodes value, so it cannot match an
                // earlier PendingIntent. It attaches a second PendingIntent that reloads the
                // playlist file, then either asks the bound cache service to download with that
                // autoplay intent or starts AudioCacheService with a DOWNLOAD intent that carries
                // it.
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Two separate RequestCodes.next() calls give the autoplay and reload
                            // PendingIntents distinct request codes.
                            int reqCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252263_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio252263_PlaylistManager.createIntent(this, "Radio252263_playlist.json");
                            PendingIntent reloadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                    reloadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    reqCode,
                                    intent,
                                    0);
                            // Only when the autoplay PendingIntent exists is the download started;
                            // otherwise an error toast is shown.
                            if (autoplayIntent != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                } else {
                                    cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Without a bound cache service, the download goes out as an explicit DOWNLOAD
                // intent on the application context; with one, it is called directly. Live streams
                // and items that are not downloadable are skipped without a message.
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                case 15: // play or stream
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act on the service only when it is on this list and the
                // row is its current track; pause and stop ignore other rows.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, playback stops through a direct service call rather than
                // an intent and the saved progress is set to 0. For any other row only the
                // progress is reset, which needs the cache service. Either way the list redraws.
                case 18: // stop playback and reset progress
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service when there is one, and otherwise to
                // AudioCacheService as a DELETE intent on the application context.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.removeFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                View v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = v;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running loader, forgets the item and discards the dialog.
                // With infoLoader already null, a cancel leaves the managed dialog in place.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoLoader != null) {
                                    infoLoader.cancel(true);
                                    infoLoader = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is set, so a dialog prepared with
                // it false keeps its earlier contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View headerLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the new text has been laid out;
                            // ScrollView clamps the offset to the current content height, so
                            // running it earlier would cut it short.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local because the callbacks below run later,
                // after trackInfoItem has been cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose url failed last time is not fetched again. It goes
                        // straight to showTrackInfo with ShoutcastInfo.empty(), which
                        // showTrackInfo compares against in order to show only the title and
                        // description.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url) {
                                    // Recording the failed url makes the next request for the same
                                    // stream skip the fetch.
                                    lastBadHtml = url;
                                    showTrackInfo(item, null);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoLoader = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoLoader = null;
                                trackInfoItem = null;
                                // A null info still opens the dialog, with empty album, artist and
                                // year fields.
                                final String album = info != null ? info.album : null;
                                final String genre = info != null ? info.genre : null;
                                final String year = info != null ? info.year : null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item != null && item.title != null ? item.title : "";
                                            trackInfoAlbum = album != null ? album : "";
                                            // The artist field is filled from the info's genre, so
                                            // the dialog's artist section shows the genre.
                                            trackInfoArtist = genre != null ? genre : "";
                                            trackInfoYear = year != null ? year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item != null && item.description != null ? item.description : "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoader = assetTask;
                            try {
                                String fileName = item.uri;
                                // A relative asset name is resolved under the playlist folder, or
                                // under this screen's default folder when there is no playlist.
                                // For example, "a.mp3" becomes
                                // "Radio252263/radio_playlist_15/a.mp3". An empty folder leaves
                                // the name as given.
                                String folder = playlist != null ? playlist.folder : "Radio252263/radio_playlist_15";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch turns that into a toast and discards the
                                // progress dialog.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoLoader = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio252263.this,  R.string.unable_to_find_file, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoLoader = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no item, the progress dialog is only removed. The removal is posted so
                    // that it runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when there is no title view, so it can still be
        // saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // currentTimeView is cached here and is also used by the blinker, the progress runnable
        // and the stop handling.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter rather than the playlist;
     * nothing is sent unless both the item and the service exist. The PLAY intent carries only the
     * index, so the service is handed this playlist first.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateFromService look it up again and write
            // the service's now playing text.
            trackTitleView = null;
            // If no connection exists yet, it binds with the same PLAY intent; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
     * request codes have to be mapped to a type before they reach this method.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from scratch. It stores a playlist built from only this screen's
     * folder, source, modes and id as the manager's current playlist, then asks
     * Radio252263_PlaylistManager to EXPAND it from the four resource arrays and save the result
     * to the JSON file. The refresh action shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252263_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio252263/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist reaches the manager through this static setter rather than the intent, so
        // it is set before the service is started.
        Radio252263_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252263_track_files);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252263_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252263_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252263_track_types);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252263_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * May be called from a task callback. It clears the loader state at once and posts all dialog
     * and field work to the main thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        infoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item1 = item;
            final ShoutcastInfo info1 = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With real stream info, the title gets the current song after a blank line:
                    // "Jazz" and song "Tune" become "Jazz", two line breaks, then "Tune". The
                    // shoutcast section lists status, current and unique listeners, peak, maximum
                    // and bitrate, one per line. A status other than 0 counts as online.
                    if (info1 != null && info1 != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info1.getSongTitle().length() > 0) {
                            trackInfoTitle = item1.title + newline + newline + info1.getSongTitle();
                        } else {
                            trackInfoTitle = item1.title;
                        }
                        trackInfoShoutcast = getString(info1.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info1.currentListeners, info1.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info1.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info1.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info1.bitrate);
                    } else {
                        trackInfoTitle = item1.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item1.uri);
                }
            });
        }
    }

    /**
     * With a title, any of artist, album and year are added in brackets, comma separated. For
     * example "Song", "A" and "1999" give "Song (A, 1999)". The uri follows when isRemote() is
     * set. With no title, only the uri is used and metadata is ignored. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = false;
            if (title != null && title.length() > 0) {
                hasTitle = true;
                text = title;
            }
            if (!hasTitle) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined by ", ". Title "Song" with only album
                // "B" and year "2001" gives "Song (B, 2001)"; with only the year it gives "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // For a remote item the uri follows after one space, so a title with no metadata
                // gives "Song" followed by a space and the uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A named preferences file for the shuffle and repeat modes. saveState and restoreScroll use
     * getPreferences instead, which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // shuffle mode.
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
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
     * Applies the mode to this playlist and to the service's playlist object, which may be the
     * same object after adoption, then stores the mode's name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, here the main thread.
                ed.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist field is set directly;
     * the choice is also stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's state and
     * current index. Nothing is saved without a layout manager. restoreScroll reads listIndex
     * back.
     */
    private void saveState() {
        int firstItem = 0;
        if (layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setupExpandedRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip measuring itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position, and then gives a pending autoplay its single chance if the service is
     * already connected. Without a service, onServiceConnected runs the same check later.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252263);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        // Both a playlist and a service are needed. Without one of them, the autoplay flags stay
        // set for the next caller.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSame). Autoplay therefore fires only while the service is stopped, or while
                // it is paused on a different playlist. It never interrupts playback that is
                // already running, and it never restarts a pause on this same list. Either way the
                // request is cleared, so it is tried only once.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the saved listIndex, or to row 0 when nothing has been saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int firstItem = 0;
        if (prefs != null) {
            firstItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Uses the same static hand-over as loadPlaylist: the playlist is set as current before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.action.SAVE", null, this, Radio252263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252263_playlist.json");
        Radio252263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Progress is shown by expanding the refresh item's action view. If the menu has not been
     * built yet, the request waits in startProgressWhenReady.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any waiting request, so a menu built later will not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the current one by isEqualTo but is the
                // same list as the new one by isSameAs, the new playlist's cursor is moved to the
                // service's track. A service on an unrelated list makes the method return with
                // nothing changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the same item
                    // there. Otherwise the current item is looked up, first as an item and then by
                    // uri. For example, if the service plays index 4 but the reloaded list has
                    // that track at 6, indexOf gives 6 and the cursor moves there.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // If the index is still -1 or out of range, the new playlist's cursor stays
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied over whenever the service has a playlist, including
                // when the lists were equal.
                newPlaylist.state = audioService.getState();
            }
            // Reached unless the early return fired, so the service then holds the new playlist
            // object, even when it had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is on this list. It sets the title only when the title view
     * has not been cached yet, shows the position or 0:00, and when audio is playing starts the
     * one-second progress loop on currentTimeView.
     */
    private void updateFromService() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition means no position is known and shows as 0:00.
                    int position = audioService.getPosition();
                    String currentTime = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs every second while the service plays. It writes the position to the seek bar when one
     * is cached and to the time text, then reposts itself on whichever view it used. It stops when
     * the service is not playing or is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if ( audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if ( audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are named by the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only here, so showRefreshAction and hideRefreshAction act on it only
        // after the menu has been created.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveState();
                loadPlaylist();
                getEventName();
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
                // Prefers the service's now playing text, unless it is the no_track text, and adds
                // the uri for remote items. Without a track in the service, it builds the text
                // from the playlist's current item. The app name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += current.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so they also reach the superclass after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPECIAL_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    startRingtoneService(pendingIndex, type);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startRingtoneService(pendingIndex, type);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    startRingtoneService(pendingIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252263_activity_title);

        // setInflatedId(View.NO_ID) keeps the id that the radio_controls layout gives its root
        // instead of copying the stub's id onto it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        setupExpandedRecycler();

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // wasShowingDialog becomes true when an info fetch was under way at recreation.
        boolean wasShowingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingDialog = true;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh launch, so recreating the screen does
            // not start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. The flags are
        // recomputed only on a fresh launch, and progress is shown if it is expanding; the
        // manager's broadcast delivers the playlist later.
        if (!Radio252263_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252263_track_types, R.array.Radio252263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is sent as MAX_AGE_MILLISECS. When
                // an info dialog was open or loading, 0 is sent instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (wasShowingDialog || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.action.LOAD", null, this, Radio252263_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252263_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built at once from the four resource arrays
                // and shown straight away, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio252263/radio_playlist_15";
                builder = builder.fromResources(this,
                        R.array.Radio252263_track_files,
                        R.array.Radio252263_track_titles,
                        R.array.Radio252263_track_descriptions,
                        R.array.Radio252263_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252263_track_types, R.array.Radio252263_track_files);
            }
            if (Radio252263_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view here, so it matches what the user last saw.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the bind is
            // accepted, before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateFromService();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveState();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio252263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cached title view and seek bar are dropped so they are looked up again later; the
        // blinker is stopped and the time is left visible.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is on another list. STATE_CHANGED drives the
     * buttons, blinker, seek bar and title for each state and then redraws the list.
     * POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked unless it is the no_track text, which
                        // stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateFromService();
                        updateControlButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pause shows the play button and starts the blinking time; the other states
                    // stop the blinker and leave the time visible.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text arriving while the service is stopped is
                // blanked when the current title is anything other than no_track, and shown when
                // the title is no_track or unset.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
            if (!"com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
     * with repeat OFF and the stored shuffle mode, sync it with the service and redraw. LOADED
     * also saves it and starts blinking if the service is paused on it; EXPANDED hides the refresh
     * progress. NOT_LOADED falls back to a full rebuild, and ERROR hides progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or the same list
                // as the old one. In that case the service is handed the new object again after
                // the sync.
                boolean isPlayingThisPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isPlayingThisPlaylist = false;
                    }
                }

                // Repeat is reset to OFF on each load, while shuffle comes from getPlaylistMode.
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio252263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the playlist is rebuilt by expanding the
                // resource arrays.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isPlayingThisPlaylist = false;
                    }
                }

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                Playlist expandedPlaylist = Radio252263_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.Radio252263.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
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
     * Brings each playlist item's cache record in line, off the main thread. A locked record loses
     * its lock when caching is off or its file is missing. A DOWNLOADED record is locked when
     * caching is on and its file exists, and otherwise reset to NONE. With a service it also
     * starts queued auto downloads, sets PLAYING or STREAMING records that are not the current
     * track to STOPPED, and marks the current track PLAYING, STREAMING or PAUSED; onPostExecute
     * redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252263 activity;

        @Override
        protected final void onPostExecute(Object changedObj) {
            // doInBackground always returns a boxed boolean, so this cast holds.
            Boolean changed = (Boolean)changedObj;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean isPlayingThisPlaylist = true;
                boolean isCurrentTrack = true;
                boolean keepFile = true;
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // which each row's isSameAs is compared against.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each row, so the cancel(true) in onStop ends
                    // the loop between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // For example, with caching on, a locked record whose file name is
                                // empty or whose file is gone is unlocked and changed is set. A
                                // locked record with its file present is left as it is.
                                if (cacheItem.locked) {
                                    if (keepFiles) {
                                        keepFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keepFile) {
                                            if (activity.cacheService != null) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                keepFile = file.exists();
                                            } else {
                                                keepFile = false;
                                            }
                                        }
                                    } else {
                                        keepFile = false;
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setItemLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles) {
                                        keepFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keepFile) {
                                            if (activity.cacheService != null) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                keepFile = file.exists();
                                            } else {
                                                keepFile = false;
                                            }
                                        }
                                    } else {
                                        keepFile = false;
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record in PLAYING or STREAMING is set to STOPPED unless it
                                    // belongs to the service's current track on this list.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri is cached, so the current track's
                            // status is set even for a stream with no cache entry.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the lock and DOWNLOADED rules apply; auto downloads
                    // and play states are left alone.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if (keepFiles) {
                                        keepFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keepFile) {
                                            if (activity.cacheService != null) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                keepFile = file.exists();
                                            } else {
                                                keepFile = false;
                                            }
                                        }
                                    } else {
                                        keepFile = false;
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setItemLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles) {
                                        keepFile = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (keepFile) {
                                            if (activity.cacheService != null) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                keepFile = file.exists();
                                            } else {
                                                keepFile = false;
                                            }
                                        }
                                    } else {
                                        keepFile = false;
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
