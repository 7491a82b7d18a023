/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a second binding to AudioCacheService that tracks download and playing state for each row.
 * onCreate builds the playlist straight from resource arrays, or asks Radio252258_PlaylistManager
 * to load a saved copy. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes each of these steps. Service callbacks and broadcasts write into shared fields
 * such as playlist, audioService, autoPlayTrack and autoPlayPending, and updateProgress and
 * updateControls repaint the control row from them. Context menu actions set sounds through a
 * write-settings then storage permission chain, share text, fetch track info behind a progress
 * dialog, and send download and cache commands.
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

public class Radio252258 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list's playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist. When the service already holds a playlist that isSameAs this one, the
     * activity takes the service's instance so both see the same current index and state.
     */
    private Playlist playlist;
    /**
     * Static, so every instance of the activity shares one helper; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string.
     */
    private String statusText;
    private ActiveLoader activeLoader;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAccentColor, and it is passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex, this records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist row a permission flow is for, so the asynchronous result callbacks
     * can resume the request. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerMode;
    /**
     * Obtained from the binder's serviceRef in onServiceConnected and nulled in onDestroy. Nearly
     * every method null-checks it, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Created once and then reused. Each showToast call sets new text on the same Toast instead of
     * making another one.
     */
    private Toast toast;
    /**
     * Colour for the control icons and labels. applyThemeColor overwrites it from the toolbar
     * theme or from the toolbar swatch. tintColor holds the secondary text colour derived from it.
     */
    private int themeTextColor;
    private int tintColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested stops onStart and playTrack from binding a second time while a
     * connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These views are looked up lazily. onStop nulls trackTitleView and seekBar so they are looked
     * up again, and the next updateProgress then re-reads the track title from the service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Feature switches, all true by default. The first four decide which context menu entries are
     * added and honoured. shareVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null exactly while the receiver is registered with broadcastManager. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set on cache connection. cacheBound holds the result of bindService, so it can be true
     * before the service object arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Radio252258.CacheSyncTask cacheSyncTask;
    /**
     * Blink phase of the elapsed-time label. It flips on every blinker tick.
     */
    private boolean blinkVisible;
    /**
     * A Handler made when the activity is constructed, which Android does on the main thread.
     * Runnables posted to it can therefore touch views and managed dialogs.
     */
    private final Handler handler;
    private Blinker blinker;
    /**
     * Inflated in onCreateDialog for id 2. It is filled in onPrepareDialog and read again in
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    private int displayRotation;
    /**
     * Contents of the track-info dialog. They are saved to the instance state so a rotation can
     * show the same dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row index from the launch extra "AutoPlayTrack", or -1 for none. It is read only on a fresh
     * launch. Whichever arrives last, the service connection or refreshPlaylistView, plays that
     * row and resets the field to -1.
     */
    private int autoPlayTrack;
    /**
     * True on a fresh launch that did not come from a notification. Once both the playlist and the
     * service are present, row 0 is played if the player is idle, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Remembers that the refresh action should show its expanded state once the options menu
     * exists. onCreateOptionsMenu checks it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a fetch was in progress, and it is cleared when results arrive or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed. Because it is volatile, a write made on
     * one thread is visible to reads on another. isNewBadHtml compares against it so a stream that
     * just failed is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's load and expand path rather than being built
     * directly from resources. It decides whether onStop saves the playlist and whether onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;
    private static boolean enabled;
    private ServiceConnection cacheConnection;
    private ServiceConnection playerConnection;
    private Runnable progressRunnable;

    static {
        enabled = true;
        activityHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * Only defaults and callbacks are set up here. Views and services are attached later in
     * onCreate and onStart, so each callback null-checks what it touches.
     */
    public Radio252258() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.themeTextColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationSoundAllowed = true;
        this.alarmSoundAllowed = true;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        // Toggles the elapsed-time label on every blink tick
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
                // space, so the control row does not shift while blinking. Nothing happens until
                // the time label has been looked up.
                if (Radio252258.this.currentTimeView != null) {
                    TextView target;
                    int visibility;
                    if (Radio252258.this.blinkVisible) {
                        target = Radio252258.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        target = Radio252258.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    // The view is changed first and the phase flipped after. Starting from false,
                    // the first tick hides the label and the second shows it again.
                    target.setVisibility(visibility);
                    Radio252258.this.blinkVisible = !Radio252258.this.blinkVisible;
                }

            }
        });
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service object is obtained through the binder's serviceRef. The control row
                // is refreshed at once, and a paused service on this playlist restarts the
                // blinking time label.
                Radio252258.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio252258.this.serviceBound = true;
                Radio252258.this.updateProgress();
                if (Radio252258.this.audioService != null && Radio252258.this.isPlayingThisPlaylist() && Radio252258.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio252258.this.blinker != null) {
                        Radio252258.this.blinker.start();
                    }
                }

                // Playlists are reconciled here. If the service holds a non-empty playlist that
                // isSameAs ours, the activity adopts the service's instance and hands it to the
                // adapter. If the service holds none or an empty one, it is given ours. A
                // different non-empty service playlist is left untouched.
                if (Radio252258.this.playlist != null && Radio252258.this.audioService != null) {
                    Playlist playlist = Radio252258.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio252258.this.playlist.isSameAs(playlist)) {
                            Radio252258.this.playlist = playlist;
                            Radio252258.this.audioService.playerType = 3;
                            Radio252258.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio252258.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Radio252258.this.audioService.setPlaylist(Radio252258.this.playlist);
                        Radio252258.this.audioService.playerType = 3;
                        Radio252258.this.audioService.setAutoStart(false);
                    }

                    boolean isSame = Radio252258.this.playlist.isSameAs(Radio252258.this.audioService.getPlaylist());
                    // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
                    // !isSame). For example, a player paused on this same playlist gives false, so
                    // auto-play does not override a track the user paused.
                    boolean canAutoPlay = Radio252258.this.audioService.isStopped() || Radio252258.this.audioService.isPaused() && !isSame;
                    // An explicit track index takes priority over the plain auto-play flag. Both
                    // are cleared whether or not playback started, so each request is acted on at
                    // most once.
                    if (Radio252258.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio252258.this.playTrack(Radio252258.this.autoPlayTrack);
                        }
                        Radio252258.this.autoPlayTrack = -1;
                        Radio252258.this.autoPlayPending = false;
                    } else if (Radio252258.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio252258.this.playTrack(0);
                        }
                        Radio252258.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio252258.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Switches the cache service to its shared data file and merges in the file named
                // for this activity. Then a CacheSyncTask is started to reconcile the cache
                // entries with the playlist rows. The task is started only after the file switch
                // and merge calls have returned.
                Radio252258.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio252258.this.cacheBound = true;
                Radio252258.this.audioCacheService.changeCurrentFile("audio_cache.dat");
                Radio252258.this.audioCacheService.loadAndMergeFile("Radio252258_cache.dat");
                Radio252258.this.cacheSyncTask = new CacheSyncTask();
                // playerRef must be set before execute, because doInBackground dereferences it
                // without a null check.
                Radio252258.this.cacheSyncTask.playerRef = Radio252258.this;
                Radio252258.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // activeLoader is dropped along with the binding.
                Radio252258.this.cacheBound = false;
                Radio252258.this.activeLoader = null;
            }
        };
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Repaints the position about once a second. The runnable re-posts itself only
                // while the service reports isPlaying, so pausing or stopping ends the loop. A
                // position of -1 means no position: the label shows "0:00" and the seek bar
                // receives -1.
                if (Radio252258.this.audioService != null) {
                    if (Radio252258.this.seekBar != null) {
                        int position = Radio252258.this.audioService.getPosition();
                        if (position != -1) {
                            Radio252258.this.seekBar.setProgress(position);
                            Radio252258.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio252258.this.seekBar.setProgress(position);
                            Radio252258.this.setCurrentTime("0:00");
                        }

                        // The repeat is posted through the seek bar when one exists, and otherwise
                        // through the time label.
                        if (Radio252258.this.audioService.isPlaying()) {
                            Radio252258.this.seekBar.postDelayed(Radio252258.this.progressRunnable, 1000L);
                        }

                    } else {
                        int position = Radio252258.this.audioService.getPosition();
                        if (position != -1) {
                            Radio252258.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio252258.this.setCurrentTime("0:00");
                        }

                        if (Radio252258.this.audioService.isPlaying()) {
                            Radio252258.this.currentTimeView.postDelayed(Radio252258.this.progressRunnable, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds the share text "title (artist, album, year)", using only the parts that are
     * non-empty. For a remote item it then adds a space and the item's uri. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is
     * used, and without both the text is empty. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String descr = title;
                // The parenthesis appears only when at least one extra field is present. A title
                // alone is used as it stands.
                if (hasArtist || hasAlbum || hasYear) {
                    descr = title + " (";
                    if (hasArtist) {
                        descr = descr + artist;
                        if (hasAlbum) {
                            descr = descr + ", " + album;
                        }

                        if (hasYear) {
                            descr = descr + ", " + year;
                        }
                    } else if (hasAlbum) {
                        descr = descr + album;
                        if (hasYear) {
                            descr = descr + ", " + year;
                        }
                    } else if (hasYear) {
                        descr = descr + year;
                    }

                    descr = descr + ")";
                }

                // descr already holds the non-empty title here, so the length check adds the space
                // before the uri every time.
                if (item.isRemote()) {
                    if (descr.length() > 0) {
                        descr = descr + " ";
                    }

                    descr = descr + item.uri;
                }

                description = descr;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, description);
    }

    /**
     * Last step of the set-as-sound chain. The trigger and row are stored first, because the
     * rationale dialog and the asynchronous permission result both read them later. When the
     * permission is already granted, triggers 1, 2 and 3 go straight to setAsSound as ringtone,
     * notification and alarm, and the pending values are cleared.
     */
    private void checkStoragePermission(int triggerId, int itemIndex) {
        this.pendingRequestCode = triggerId;
        this.pendingItemIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED means the permission still has
        // to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes before the system prompt. The request reuses
            // pendingRequestCode as its request code, so onRequestPermissionsResult receives the
            // same 1 to 3 value and knows which sound type to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive
                        // answer keeps the pending values, because the result callback still needs
                        // them.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252258.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252258.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio252258.this.pendingRequestCode = -1;
                                Radio252258.this.pendingItemIndex = -1;
                                return;
                            default:
                                Radio252258.this.pendingRequestCode = -1;
                                Radio252258.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252258.this.pendingRequestCode = -1;
                        Radio252258.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Request code equals the trigger, and pendingItemIndex keeps the row for the result
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, triggerId);
            return;
        }

        switch (triggerId) {
            case 1:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Called from the stream-info callbacks. The task and pending item are cleared at once, so a
     * state save no longer records a fetch in progress. The dialog work is posted to handler: it
     * removes the progress dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final ShoutcastInfo resolvedTrack = metadata;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it. A later showDialog(3) therefore builds it again and runs
                    // onPrepareDialog, which starts a fresh fetch.
                    Radio252258.this.removeDialog(3);
                    Radio252258.this.setTrackInfo(audioItem, resolvedTrack);
                    Radio252258.this.trackInfoScrollY = 0;
                    Radio252258.this.showingTrackInfo = true;
                    Radio252258.this.showDialog(2);
                    Radio252258.this.isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Fills the track-info fields for a live stream. ShoutcastInfo.empty() is compared by identity
     * and treated like null, so only the item title is shown. Artist, album and year are always
     * emptied so onPrepareDialog hides those sections. Example: title "Jazz" with station name
     * "Station" and separator "\n" gives "Jazz\n\nStation".
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo resolvedTrack) {
        String listeners;
        if (resolvedTrack != null && resolvedTrack != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = resolvedTrack.getSongTitle().length() > 0 ? audioItem.title + separator + separator + resolvedTrack.getSongTitle() : audioItem.title;
            // One line each for online status (a non-zero status reads as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            listeners = new StringBuilder()
                    .append(this.getString(resolvedTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(resolvedTrack.currentListeners), Integer.valueOf(resolvedTrack.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedTrack.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedTrack.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(resolvedTrack.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            listeners = "";
        }

        this.trackInfoShoutcast = listeners;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then persists the mode under PLAYLIST_MODE, which getPlaylistMode reads
     * first. commit writes synchronously. The toolbar toggle passes a message for the toast, and
     * the options menu passes null, which shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audPlaylist = null;
        if (this.audioService != null) {
            audPlaylist = this.audioService.getPlaylist();
        }

        if (audPlaylist != null) {
            audPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPrefs = this.getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * The service gets the mode through its setter and the activity's playlist gets it directly.
     * It is then persisted under REPEAT_MODE. As with shuffle, a toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = this.getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * One listener serves both buttons, so callers switch on `which` to tell yes from no. The
     * cancel listener covers Back and taps outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility (VISIBLE, GONE), so exactly one shows when both views
     * exist. Pause appears only when the argument is true and the service is on this playlist.
     * Playback of another playlist shows play here.
     */
    private void updateControls(boolean isCurrentPlaylistPlaying) {
        boolean isPlaying = false;
        if (isCurrentPlaylistPlaying && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        // Looked up lazily, because the buttons live in the layout inflated from the ViewStub in
        // onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * whether the file exists at the path the cache service maps the name to. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed one. Example: after a stream at
     * uri U fails, lastBadHtml is U, so the next info request for U skips the network and shows
     * only the item's own title.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The pending values are stored first. On yes, the system write-settings screen for this
     * package opens with request code 50, and onActivityResult continues to the storage check if
     * access was granted there. A no or a cancel clears the pending values.
     */
    private void requestWriteSettings(int triggerId, int itemIndex) {
        this.pendingRequestCode = triggerId;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio252258.this.pendingRequestCode = -1;
                        Radio252258.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                        Radio252258.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio252258.this.pendingRequestCode = -1;
                        Radio252258.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio252258.this.pendingRequestCode = -1;
                Radio252258.this.pendingItemIndex = -1;
            }
        });
    }

    // Adopts the player's current track position into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds exactly the activity's current playlist, its
                // index is left alone. Otherwise only a service playlist that isSameAs the new one
                // has its position carried over. Any other playlist returns early, and the service
                // then keeps its own.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used first, if the new playlist has the service's
                    // current item at that index. Otherwise the current item is searched by
                    // identity and then by uri. Example: the service is on index 4, but a reload
                    // moved that track to 5; areSame fails at 4 and indexOf finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid result such as -1 leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so the rows draw the service's play, pause or stop
                // state.
                newPlaylist.state = this.audioService.getState();
            }
            // Also runs when the service has no playlist yet, so a fresh service receives the new
            // one directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored, so callers may pass an optional message unchecked.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means the colour is taken from the toolbar theme. onCreate passes -1, and
     * onToolbarSwatchReady passes the swatch's text colour. If the theme id resolves to 0 while
     * the colour is -1, themeTextColor keeps its previous value. SRC_IN replaces each icon's own
     * colour with the text colour while keeping its shape.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
                this.themeTextColor = color;
            }
        } else {
            this.themeTextColor = color;
        }

        this.tintColor = this.themeTextColor;
        // The secondary colour is read from the same toolbar theme, with themeTextColor passed as
        // the second argument.
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), this.themeTextColor);
        }

        ImageView imgView = (ImageView) this.findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) this.findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.themeTextColor);
        }

        label = (TextView) this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.themeTextColor);
        }

        imgView = (ImageView) this.findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and a phone radio for ringtones. Each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type. getSoundTypeName throws for any other type, so soundType must be ringtone,
     * notification or alarm.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intentSetAsSound = new Intent(this, SetRingtoneService.class);
                    intentSetAsSound.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intentSetAsSound.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intentSetAsSound.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intentSetAsSound);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * If the layout has no time label the call does nothing, and the lookup is tried again next
     * time.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Sets the index on the activity's playlist first, so the playlist handed to the service
     * already points at the requested row, and also passes the index as an extra. Nothing happens
     * when the adapter has no item at that index or the service object is missing. recyclerView
     * must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the title view makes updateProgress fetch the new now-playing text from the
            // service.
            this.trackTitleView = null;
            // While unbound, the play intent also binds the service. updateProgress then runs from
            // onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateProgress();
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the text still survives a state
     * save.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names, and
     * throws IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(resId);
    }

    private static String eventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to EXPAND the playlist from the resource arrays. The manager
     * receives a built playlist (folder, automatic source, saved shuffle mode, repeat OFF, id set
     * to this class name) through its static slot, and the array ids, file name and
     * save-after-expanding flag through the intent. The result arrives as PLAYLIST_EXPANDED, and
     * the refresh action stays expanded until that or an expansion error calls hideRefreshItem.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252258_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio252258/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio252258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252258_track_files);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252258_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252258_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252258_track_types);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252258_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards swaps the playlist into it, then scrolls
     * to the saved row. Auto-play requests are then consumed as in onServiceConnected, because
     * either the playlist or the service can become available last. Returns at once if onCreate
     * has not set the RecyclerView yet.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending, the return leaves autoPlayPending as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so an explicit track request also clears the plain
            // auto-play flag.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this private named file, separate from
     * the per-activity list position kept in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. valueOf throws IllegalArgumentException if the stored name is not
     * a ShuffleMode constant. Without a preference the mode comes from the activity's playlist,
     * then from the service, then defaults to SEQUENTIAL. Example: nothing saved, no playlist and
     * no service gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences sharedPrefs = this.getPrefs();
        String savedMode = sharedPrefs != null ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playbackOrder = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * A missing "listIndex" gives 0, which scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, which the layout manager returns when no row is
     * fully visible (for example an empty list), is stored as 0. The playlist's state name and
     * current index are written alongside. commit writes synchronously, which matters because
     * onPause calls this.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state. Playing, paused and stopped all count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so those versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts
     * as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the "mounted" state string. A read-only mount reports a different state, so it
     * counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise startProgressWhenReady
     * records the request so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not expand the item again.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is read from the service only
     * when the title view reference is null, which is the case after onStop or playTrack, so text
     * set by broadcasts is not overwritten. When playing, it starts the once-a-second
     * progressRunnable. Without a track the time reads "0:00". The play and pause buttons are
     * updated in both cases.
     */
    private void updateProgress() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    this.setTrackTitle(currentTrackTitle);
                }

                int position = this.audioService.getPosition();
                String currentTimeString;
                if (position != -1) {
                    currentTimeString = TimeFormatter.format(position);
                } else {
                    currentTimeString = "0:00";
                }

                this.setCurrentTime(currentTimeString);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent. The SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.action.SAVE", null, this, Radio252258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252258_playlist.json");
        Radio252258_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored. A RecyclerView reports -1 for a row that is not bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row, and onContextItemSelected
     * decodes both. The info entry is added only for an existing item. The ringtone entry also
     * needs a phone radio, and the other entries depend only on their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252258_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * 50 is the write-settings request code from requestWriteSettings. If access is now granted
     * and a request is pending, the storage permission step continues with the same pending
     * values. Otherwise the pending values are dropped. The result is passed to super in every
     * case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service, then sends the play action with the playlist's
     * current index (0 when there is no playlist). Pause and stop are ignored until the service
     * object exists. For previous and next, the service moves only when it is on this playlist;
     * otherwise just the activity's cursor moves and the list redraws, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    this.startService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0).putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3));
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlaylistMode, so a saved
                // preference counts even before a playlist exists.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Item id -1 goes to super unchanged. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to
     * 13 download or cancel, 14 to 18 control playback and progress, and 19 deletes from the
     * cache. Each recognised group returns true even when its feature flag turns the action off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Sound requests go through write-settings access first and then the
                        // storage permission, and each step can pause for a dialog and resume from
                        // a callback.
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }

                    return true;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }

                    return true;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }

                    return true;
                case 4:
                    if (this.shareAllowed) {
                        // The intent stays null when the playlist or the item is missing. A toast
                        // is shown instead and no activity starts.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = this.describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audItem = this.playlist.getItem(itemId);
                        if (audItem != null) {
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to choose and start
                            // the fetch.
                            this.pendingTrackItem = audItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download, then play. Each PendingIntent gets its own request code from
                // RequestCodes.next(). PendingIntents with equal intents and request codes are
                // shared, so reusing one code would let a later download take over an earlier
                // one's play or load intent. With the cache service connected the download starts
                // directly. Otherwise a DOWNLOAD intent carries the same play intent. Live streams
                // and non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audItem = this.playlist.getItem(itemId);
                        if (audItem != null && audItem.isDownloadable() && !audItem.type.isLiveStream()) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist audPlaylist = this.playlist;
                            String audChosenTitle = audItem.title;
                            Intent intentPlayTrack = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                            intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                            intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                            if (audPlaylist != null) {
                                intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", audPlaylist.id);
                            }

                            intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252258_PlaylistManager.getActionPrefix());
                            if (audChosenTitle != null && !audChosenTitle.isEmpty()) {
                                intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", audChosenTitle);
                            }

                            // A PendingIntent for the manager's LOAD of the saved playlist file
                            // travels inside the play intent, under its own request code.
                            Intent intentLoadPlaylist = Radio252258_PlaylistManager.createLoadIntent(this, "Radio252258_playlist.json");
                            intentPlayTrack.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentLoadPlaylist, 0));
                            PendingIntent pendingPlayTrack = PendingIntent.getService(this, autoPlayRequestCode, intentPlayTrack, 0);
                            // If no PendingIntent is returned, an error toast is shown and no
                            // download starts.
                            if (pendingPlayTrack != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audItem.uri, false, true, pendingPlayTrack);
                                } else {
                                    Intent intentDownloadTrack = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intentDownloadTrack.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audItem.uri);
                                    intentDownloadTrack.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                    intentDownloadTrack.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", pendingPlayTrack);
                                    this.startService(intentDownloadTrack);
                                }
                                eventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audItem = this.playlist.getItem(itemId);
                        if (audItem != null && audItem.isDownloadable() && !audItem.type.isLiveStream()) {
                            // Downloads without auto-play. A bound cache service is called
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
                            if (this.audioCacheService == null) {
                                Intent intentDownloadTrack = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intentDownloadTrack.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audItem.uri);
                                intentDownloadTrack.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                this.startService(intentDownloadTrack);
                            } else {
                                this.audioCacheService.downloadFile(audItem.uri);
                            }
                        }
                    }

                    return true;
                case 13:
                    // Cancelling needs a bound cache service. Without one this group does nothing
                    // and still returns true.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audItem = this.playlist.getItem(itemId);
                        if (audItem != null) {
                            this.audioCacheService.cancelDownload(audItem.uri);
                        }
                    }

                    return true;
                case 14:
                case 15:
                    // Both groups play the row the same way a list tap does.
                    this.playTrack(itemId);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // 16 and 17 pause or stop only when the service is on this playlist and the row is
                // playable. setAutoStart(false) is set before the action is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                    }

                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                    }

                    return true;
                case 18:
                    // Resets the row's saved progress to 0. If the row is the service's current
                    // item on this playlist, playback is stopped first. If it is not, the reset
                    // happens only with the cache service bound. The list redraws only when a
                    // reset actually happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audItem = this.playlist.getItem(itemId);
                        if (audItem != null) {
                            // Like the download groups, this uses the bound service when present
                            // and otherwise sends a DELETE intent to AudioCacheService.
                            if (this.audioCacheService == null) {
                                Intent intentDeleteFromCache = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intentDeleteFromCache.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audItem.uri);
                                this.startService(intentDeleteFromCache);
                            } else {
                                this.audioCacheService.removeFile(audItem.uri);
                            }
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The control stub is inflated before play, pause and stop are looked up,
        // because those buttons live inside it. The RecyclerView and its layout manager exist
        // before any refreshPlaylistView. The saved bundle is read before deciding the playlist's
        // maximum age.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252258_activity_title);
        // The control row is a ViewStub replaced by R.layout.radio_controls. View.NO_ID as the
        // inflated id keeps the inflated root's own id.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // gettingTrackInfo is true if the info dialog was showing or a fetch was in progress
            // when the state was saved.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the same
            // track again.
            this.autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is still loading from an earlier request, no second load starts. The
        // result reaches the activity through the receiver registered in onStart.
        if (!Radio252258_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252258_track_types, R.array.Radio252258_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved playlist file is accepted for one day (24 × 60 × 60 × 1000 = 86400000
                // ms). 0 is passed instead while an info dialog is showing or a fetch is pending.
                long expiryTime = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.action.LOAD", null, this, Radio252258_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252258_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
                this.startService(playlistIntent);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio252258/radio_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio252258_track_files, R.array.Radio252258_track_titles, R.array.Radio252258_track_descriptions, R.array.Radio252258_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load these flags are recomputed. After recreation they
            // come from the bundle.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252258_track_types, R.array.Radio252258_track_files);
            }

            if (Radio252258_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // STREAM_MUSIC makes the hardware volume keys adjust playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager winManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded when a display is available.
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme until onToolbarSwatchReady supplies a
        // swatch colour.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 is the progress spinner shown while
     * info is fetched. Each is built once here and reused, and onPrepareDialog runs before every
     * show. OK and cancel on the info dialog both clear showingTrackInfo, so a later recreation
     * does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio252258.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio252258.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and clears the pending item, so a state
                // save will not restart the fetch. removeDialog forces a fresh dialog, and a fresh
                // prepare, next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio252258.this.trackInfoTask != null) {
                            Radio252258.this.trackInfoTask.cancel(true);
                            Radio252258.this.trackInfoTask = null;
                            Radio252258.this.pendingTrackItem = null;
                            Radio252258.this.removeDialog(3);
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
     * The share item is always shown as an action. The refresh item exists only when refreshNeeded,
     * and a refresh requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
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

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled, and the references to the pending item and the service
        // are dropped before super.onDestroy runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isAlreadyHandled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text whenever the service has a
                // track, even one from another playlist. The placeholder no_track text is skipped,
                // and remote items add their uri. Otherwise the playlist's current item is
                // described through describeTrack, and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String songTitle = this.audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, songTitle);
                    }

                    AudioItem chosenItem = this.audioService.getCurrentItem();
                    if (chosenItem != null && chosenItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + chosenItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                isAlreadyHandled = true;
                break;
            // The shuffle cases leave isAlreadyHandled false, so super.onOptionsItemSelected still
            // sees these items.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat cases apply and count as handled only when a playlist exists.
                // Otherwise the item falls through to super.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    isAlreadyHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    isAlreadyHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    isAlreadyHandled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                isAlreadyHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the reload, so refreshPlaylistView can scroll
                // back to it.
                this.saveListState();
                this.loadPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                isAlreadyHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isAlreadyHandled = true;
                break;
            default:
                break;
        }

        return isAlreadyHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) is shown together
            // with its heading and divider only when its text is non-empty, and hidden as a group
            // otherwise. An empty title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a posted runnable, so it runs after the
                            // dialog has laid out the description. It is restored only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252258.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Starts the fetch that matches the item. A live stream queries stream info, unless it
            // is the last failed URL, in which case it is shown at once with
            // ShoutcastInfo.empty(). An asset is read from an opened file descriptor. Anything
            // else is fetched from its uri. With no pending item, the spinner is simply removed.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoCallback shoutcastListener = new StreamInfoCallback() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                Radio252258.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url) {
                                // The failing URL is recorded before the dialog is shown, so the
                                // next request for the same stream skips the network.
                                Radio252258.this.lastBadHtml = url;
                                Radio252258.this.showTrackInfo(item, null);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Radio252258.this.trackInfoTask = null;
                        Radio252258.this.pendingTrackItem = null;
                        Radio252258.this.removeDialog(3);
                        // An empty or missing tag title falls back to the playlist item's title.
                        // Artist, album and year are null when no info came back, and
                        // onPrepareDialog hides those sections.
                        Radio252258.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Radio252258.this.trackInfoArtist = info != null ? info.artist : null;
                        Radio252258.this.trackInfoAlbum = info != null ? info.album : null;
                        Radio252258.this.trackInfoYear = info != null ? info.year : null;
                        Radio252258.this.trackInfoShoutcast = "";
                        Radio252258.this.trackInfoDescription = item.description;
                        Radio252258.this.trackInfoScrollY = 0;
                        Radio252258.this.showingTrackInfo = true;
                        Radio252258.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : "Radio252258/radio_playlist_11";
                        // Example: folder "Radio252258/radio_playlist_11" with uri "a.mp3" opens
                        // "Radio252258/radio_playlist_11/a.mp3". A null or empty folder opens the
                        // uri as it stands.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, showing only
                        // the item's own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio252258.this.removeDialog(3);
                                    Radio252258.this.setTrackInfo(item, null);
                                    Radio252258.this.trackInfoScrollY = 0;
                                    Radio252258.this.showingTrackInfo = true;
                                    Radio252258.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // The removal is posted, so it happens after the current prepare and show have
            // finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252258.this.removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the triggers from checkStoragePermission. When the first result
        // is granted, the remembered row is set as that sound type. The pending values are cleared
        // afterwards in every case, denial included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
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
        // Marks that the activity is being recreated for a configuration change. onPause clears it
        // again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only during a fetch, and onCreate treats its presence as a
        // fetch in progress. The keys must match the ones onCreate reads, including
        // "LastBad7Html".
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The bind happens once per start, because onStop resets both flags. cacheBound takes
        // bindService's return value directly, so onStop also unbinds a cache binding that was
        // requested but has not connected yet.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Repaints the control row in case the service object is already present from an earlier
        // binding.
        this.updateProgress();
    }

    /**
     * Saves the expandable playlist unless a save is already running, stops cache sync, unbinds
     * and drops the receivers. unbindService throws when not bound, hence the bind flag checks.
     * serviceBindRequested is reset so the next onStart binds again. Views are nulled so they are
     * looked up again, which also makes updateProgress re-read the track title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio252258_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
        // The blinker is stopped and the label forced visible, so the time label is not left
        // hidden partway through a blink.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        // -1 means no swatch colour. The control row background changes only for a real swatch,
        // and the text colour is applied in both cases.
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the content view.
        this.setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with repeat OFF and the saved shuffle mode, sync it with the service and redraw the list.
     * NOT_LOADED falls back to expanding from resources. ERROR with ERROR_EXPANDING ends the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the old list.
                // It is true when the service exists and holds either no playlist or one that
                // isSameAs the old one. Example: a service on another playlist gives false, and
                // that playlist is left alone.
                boolean reattach = !(Radio252258.this.audioService == null
                        || Radio252258.this.audioService.getPlaylist() != null && !Radio252258.this.audioService.getPlaylist().isSameAs(Radio252258.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = Radio252258.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio252258_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio252258.this.playlist = loadedPlaylist;
                    Radio252258.this.playlist.repeatMode = repeatMode;
                    Radio252258.this.playlist.shuffleMode = playbackOrder;
                    Radio252258.this.syncServicePlaylist(Radio252258.this.playlist);
                    Radio252258.this.refreshPlaylistView();
                    // After a load the adopted playlist is saved back through the manager.
                    Radio252258.this.savePlaylist();
                    if (reattach) {
                        Radio252258.this.audioService.setPlaylist(Radio252258.this.playlist);
                        Radio252258.this.audioService.playerType = 3;
                    }

                    Radio252258.this.updateProgress();
                    if (Radio252258.this.audioService != null && Radio252258.this.isPlayingThisPlaylist() && Radio252258.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio252258.this.blinker != null) {
                            Radio252258.this.blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252258.this.loadPlaylist();
            } else if ("com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = !(Radio252258.this.audioService == null
                        || Radio252258.this.audioService.getPlaylist() != null && !Radio252258.this.audioService.getPlaylist().isSameAs(Radio252258.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = Radio252258.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio252258_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio252258.this.playlist = expandedPlaylist;
                    Radio252258.this.playlist.repeatMode = repeatMode;
                    Radio252258.this.playlist.shuffleMode = playbackOrder;
                    Radio252258.this.syncServicePlaylist(Radio252258.this.playlist);
                    Radio252258.this.refreshPlaylistView();
                    if (reattach) {
                        Radio252258.this.audioService.setPlaylist(Radio252258.this.playlist);
                        Radio252258.this.audioService.playerType = 3;
                    }
                }

                // The expanded branch saves nothing itself, since the expand request already asked
                // the manager to save after expanding. It ends the refresh indicator whether or
                // not a playlist arrived.
                Radio252258.this.hideRefreshItem();
            } else if (!"com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app912874.Radio252258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio252258.this.hideRefreshItem();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();
            // All player broadcasts are ignored unless the service is on this playlist.
            if (Radio252258.this.isPlayingThisPlaylist()) {
                String statusText;
                if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                    statusText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name. Preparing shows the new
                    // title and the pause button and resets the time. Stopped resets the time,
                    // shows play and clears the title unless it is no_track. Playing restarts the
                    // progress loop. Paused shows play and starts the blinking time label.
                    switch (AudioService.PlaybackState.valueOf(statusText)) {
                        case Preparing:
                            if (Radio252258.this.audioService != null) {
                                Radio252258.this.setTrackTitle(Radio252258.this.audioService.getNowPlayingText());
                            }

                            Radio252258.this.updateControls(true);
                            if (Radio252258.this.blinker != null && Radio252258.this.currentTimeView != null) {
                                Radio252258.this.blinker.stop();
                                Radio252258.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio252258.this.seekBar != null) {
                                Radio252258.this.seekBar.setProgress(0);
                            }

                            Radio252258.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Radio252258.this.seekBar == null) {
                                Radio252258.this.seekBar = (SeekBar) Radio252258.this.findViewById(R.id.seekbar);
                            }

                            if (Radio252258.this.seekBar != null) {
                                Radio252258.this.seekBar.setProgress(0);
                            }

                            Radio252258.this.setCurrentTime("0:00");
                            Radio252258.this.updateControls(false);
                            if (Radio252258.this.blinker != null && Radio252258.this.currentTimeView != null) {
                                Radio252258.this.blinker.stop();
                                Radio252258.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio252258.this.statusText != null && !Radio252258.this.statusText.equals(Radio252258.this.getString(R.string.no_track))) {
                                Radio252258.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio252258.this.updateProgress();
                            Radio252258.this.updateControls(true);
                            if (Radio252258.this.blinker != null && Radio252258.this.currentTimeView != null) {
                                Radio252258.this.blinker.stop();
                                Radio252258.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio252258.this.updateControls(false);
                            if (Radio252258.this.blinker != null) {
                                Radio252258.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows redraw to reflect the new playback state.
                    RecyclerView.Adapter adapter = Radio252258.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                    String position;
                    if (Radio252258.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent, which shows as the start of the
                        // track.
                        int progress = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                        Radio252258.this.seekBar.setProgress(progress);
                        position = TimeFormatter.format(progress);
                        Radio252258.this.setCurrentTime(position);
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                        position = TimeFormatter.format(progress);
                        Radio252258.this.setCurrentTime(position);
                    }

                } else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. When the player is stopped and the
                    // current title is not no_track, incoming text is replaced with "", so a
                    // stopped player shows a blank title.
                    statusText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                    if (statusText != null && statusText.length() != 0) {
                        if (Radio252258.this.audioService != null && Radio252258.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio252258.this.statusText != null && !Radio252258.this.statusText.equals(Radio252258.this.getString(R.string.no_track))) {
                            statusText = "";
                        }
                    } else {
                        statusText = Radio252258.this.getString(R.string.no_track);
                    }

                    Radio252258.this.setTrackTitle(statusText);
                } else if (!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                        statusText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                        if (statusText != null) {
                            Radio252258.this.setTrackTitle(statusText);
                        }
                    }

                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread, reading the activity's
     * fields through playerRef. With the service bound it also starts queued downloads when
     * auto-download is on, marks the service's current item as PLAYING, STREAMING or PAUSED, and
     * marks other rows left in a playing state as STOPPED. Without the service it only fixes
     * locks. It returns whether anything changed, and cancellation is checked before each row.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252258 playerRef;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.playerRef.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.playerRef.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = this.playerRef.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // isCurrentItem is used only together with isCurrentPlaylist, so rows are
                    // matched against the service's item only when the service is on this
                    // playlist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.playerRef.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.playerRef.audioCacheService.getCacheItem(url);
                                // Locked entries are unlocked unless caching is enabled and the
                                // cached file still exists. Unlocked DOWNLOADED entries are locked
                                // when that holds, and otherwise reset to NONE.
                                if (cacheItem.locked) {
                                    if (!(cacheEnabled && this.playerRef.isCachedFilePresent(cacheItem.fileName))) {
                                        this.playerRef.audioCacheService.setItemLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.playerRef.isCachedFilePresent(cacheItem.fileName)) {
                                        this.playerRef.audioCacheService.setItemLocked(url, true);
                                    } else {
                                        this.playerRef.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download
                                // enabled, and only for downloadable items that are not live
                                // streams.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.playerRef.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.playerRef.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the service's current item, isStreaming separates STREAMING from
                            // PLAYING, and isPaused gives PAUSED. Any other player state leaves
                            // the entry alone and moves to the next row.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = this.playerRef.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.playerRef.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.playerRef.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.playerRef.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.playerRef.audioCacheService.getCacheItem(url);
                                // Same lock rules as the bound case. The continue statements skip
                                // rows where nothing changes, so the changed flag is set only
                                // after an actual update.
                                if (cacheItem.locked) {
                                    if (cacheEnabled && this.playerRef.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.playerRef.audioCacheService.setItemLocked(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.playerRef.isCachedFilePresent(cacheItem.fileName)) {
                                        this.playerRef.audioCacheService.setItemLocked(url, true);
                                    } else {
                                        this.playerRef.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the adapter can be redrawn. The boolean
            // from doInBackground arrives boxed as a Boolean. The list redraws only when the task
            // was not cancelled and reported a change.
            Boolean cacheUpdated = (Boolean) result;
            if (!this.isCancelled() && cacheUpdated && this.playerRef.recyclerView != null) {
                RecyclerView.Adapter adapter = this.playerRef.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
