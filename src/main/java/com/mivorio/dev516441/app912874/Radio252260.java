/*
 * Runs a radio playlist screen: it obtains a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives AudioService with start intents for play, pause, stop, previous and
 * next. The playlist comes from one of two places: it is built straight from string-array
 * resources, or it is loaded and expanded by Radio252260_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist for both the adapter and the service. onStart
 * binds AudioService and AudioCacheService and registers three local receivers, and onStop unbinds
 * and unregisters them. Playback broadcasts update the title, the time text, the play/pause
 * buttons and a blinking time display while paused. A per-row context menu leads to track details
 * dialogs filled by background lookups, to ringtone setting gated by write-settings and storage
 * permissions, to sharing, and to cache downloads.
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

public class Radio252260 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics activity type and lowercased into the analytics event name, so
     * renaming it changes both values reported for this screen.
     */
    private static final String APP_TYPE = "Radio";
    private static final String PACKAGE_NAME = "com.mivorio.dev516441.app912874";
    /**
     * Preference file for the playback choices PLAYLIST_MODE and REPEAT_MODE. It is a different
     * store from getPreferences, which holds the scroll index and the player state written by
     * savePlaybackState.
     */
    private static final String SHARED_PREFS_FILENAME = PACKAGE_NAME + ".AudioActivity";
    /**
     * One day in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000. onCreate passes it as the
     * maximum age of the stored playlist file; when a track details dialog is showing or pending
     * it passes 0 instead.
     */
    private static final long AUTO_REFRESH_MILLISECS = 1L * 24L * 60L * 60L * 1000L;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress
     * dialog id starts the lookup, and the info dialog id shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The menu item id of every entry is the playlist index of the
     * long-pressed row, so onContextItemSelected reads the action from the group and the track
     * from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final boolean enabled = true;
    /**
     * Static, so a single helper is shared by every instance of this screen; only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper parentNavigator = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy; every use checks it for
     * null because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, so it can be true before
     * onServiceConnected has run; onStop relies on it to decide whether to unbind the cache
     * connection.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop, so a sync never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track details dialog. They are written by fillTrackInfo and
     * the lookup callbacks, saved in onSaveInstanceState and read back in onCreate, so an open
     * dialog shows the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null while the progress dialog is waiting. It
     * is saved under "GettingTrackInfo", so a lookup interrupted by recreation is restarted when
     * the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose details lookup failed, written by TrackInfoListenerImpl.
     * It is volatile because the lookup callbacks may write it off the main thread while the UI
     * thread reads it through isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded through Radio252260_PlaylistManager rather
     * than built from resources; it decides whether onStop saves the playlist and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected and refreshAdapter runs once both the service and the
     * playlist exist, so the first track starts exactly once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean resumingFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action should be expanded while the options menu does not exist
     * yet; onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved across recreation together with
     * startProgressWhenReady.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ActiveLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share fallback passes it
     * to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index that wait on a
     * permission answer. -1 means nothing is pending, and every outcome, whether grant, denial or
     * a dismissed dialog, resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new short message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and texts; the default is replaced by applyToolbarColors once a
     * theme or palette text color is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bind already
     * requested, so onStart and playTrackAt do not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Feature switches that decide which context menu entries are added and which selected entries
     * are acted on.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink, flipped on every tick of blinkTimer.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, on the thread that constructs it, and used to post dialog work
     * from lookup callbacks back onto that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. When set it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives AudioService. On connect it shares one playlist between the service and this
     * screen, syncs the controls and performs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; any other binder type makes this cast
            // throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            Radio252260.this.syncPlayerUi();
            // A connection made while this playlist is paused blinks the time display, just as a
            // Paused state broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist equivalent to ours keeps it,
                // and this screen adopts the service's instance so the current index and state are
                // shared by one object.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // If the service holds a different non-empty playlist, neither side is changed
                    // here, so playback of that other playlist continues.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(cachingEnabled());
                        cachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(cachingEnabled());
                }
                cachingEnabled();
                // mayAutoPlay is true when the service is stopped, or paused on some other
                // playlist. Playback that is running, or paused on this playlist, is never
                // interrupted by autoplay.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                // An explicit track wins over the generic autoplay flag. Both flags are cleared
                // even when playback is not allowed, so refreshAdapter will not try again; for
                // example autoPlayTrack 3 with a stopped service plays index 3.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio252260.this.playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Generic autoplay for a fresh launch starts the first row, index 0.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        Radio252260.this.playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at its shared cache file and merges this screen's own cache
            // file into it before the sync task reads the cache state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeFile("Radio252260_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field must be assigned before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252260.this;
            cacheSyncTask.execute();
            cachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The observer is dropped with the connection because it belongs to the cache service
            // being lost.
            audioCacheBound = false;
            cacheObserver = null;
            cachingEnabled();
        }
    };

    // Toggles the current time display on and off while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped, so the tick after a hidden phase shows
                // the view and the next one hides it again.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time once and reposts itself every 1000 ms while the service reports
     * playing; when playback stops the chain ends, and syncPlayerUi starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar still receives -1
                    // and the text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost is scheduled on
                // the time view instead.
                hasTimeDisplay();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item as "title (album, artist, year)" from the non-empty parts,
     * joined by ", ". For example title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)"; only a year gives "Song (1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    title = (title + " (");
                    if (hasAlbum) {
                        title = (title + album);
                        if (hasArtist) {
                            title = (title + ", " + artist);
                        }
                        if (hasYear) {
                            title = (title + ", " + year);
                        }
                    } else {
                        if (hasArtist) {
                            title = (title + artist);
                            if (hasYear) {
                                title = (title + ", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title = (title + year);
                            }
                        }
                    }
                    title = (title + ")");
                }
                // Remote items also carry their URI after a space so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                // An item without a title falls back to its URI alone; with neither, nowPlaying
                // stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Every path, including a null item, goes through the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: check the storage permission. The request is stored first
     * because the rationale dialog and the system prompt answer later and read these fields. The
     * request code also serves as the permission request code, which lets
     * onRequestPermissionsResult map 1, 2 and 3 back to a ringtone type.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int selectedItemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTarget = selectedItemId;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the need
            // first; only its positive button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field, which still holds requestCode because only
                            // this flow and its outcomes change it.
                            ActivityCompat.requestPermissions(Radio252260.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTarget = -1;
                            break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly; onRequestPermissionsResult
            // continues from there.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: act at once. Codes map 1 to ringtone, 2 to notification and
        // 3 to alarm; any other code only clears the pending state.
        switch (requestCode) {
        case 1:
            startSetRingtone(selectedItemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetRingtone(selectedItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetRingtone(selectedItemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Final step of a live-stream details lookup. The task and the pending item are cleared first
     * so a later cancel of the progress dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Dialog work is posted to uiHandler so it runs on the handler's thread whichever
            // thread delivered the lookup result.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * a different instance, then stores it under PLAYLIST_MODE so getPlaylistMode returns it after
     * a restart. A null or empty message suppresses the toast, as the options menu paths do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the choice is on disk before the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern for the repeat mode: the service gets it through its own setter, the local
     * playlist through its field, and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by identity and means "no stream details". In that case
     * only the item title is shown. Otherwise the stream title follows the item title after a
     * blank line, and the listener counts and bitrate each go on their own line.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            // The platform line separator joins the title block and the stream lines; two
            // separators leave a blank line between the item title and the stream title.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here; the file-tag callback fills them after calling
        // this with null info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or a
     * touch outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Playback of some other playlist counts as not
     * playing, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The views are looked up lazily and cached in fields; onStop does not clear these two, so
        // later calls reuse them.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed feature switches of this player type
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean cachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolves the cache file name to a path through the cache service; false when the service is
     * not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URI differs from the last failing stream. A stream whose lookup just failed is
     * not fetched again: with lastBadHtml "u" and item.uri "u" this is false, and onPrepareDialog
     * shows the title-only dialog straight away. Null is never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Turns a position from the service into display text; callers handle the -1 "no position"
     * case before calling it.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of setting a sound where the system requires WRITE_SETTINGS. After confirmation
     * it opens the system screen that grants the permission to this package, with request code 50;
     * onActivityResult continues to the storage step if the permission was given.
     */
    private void requestWriteSettingsAndSet(int requestCode, int selectedItemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTarget = selectedItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings action is given as a literal string, the value of
                    // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI selects this app on the settings screen, so it has to match
                    // PACKAGE_NAME.
                    intent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                    Radio252260.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTarget = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track selected in
     * it. With the service holding no playlist, newPlaylist is passed on directly. With the
     * service on an unrelated playlist, nothing is changed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; an equal playlist skips the index carry-over.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry-over lookup order: the same index if it still holds the playing item,
                    // then the item itself, then its URI. For example the service at index 4
                    // playing "b.mp3" with "b.mp3" now at index 2 gives index 2; no match gives -1
                    // and the index is left alone.
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    if (audioIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioIndex = newPlaylist.indexOf(audioItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and its text
     * replaced afterwards.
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

    /**
     * -1 means no palette text color was supplied: the text color of the toolbar_theme attribute
     * is used, and if that attribute is missing primaryColor keeps its current value.
     * secondaryColor starts equal to primaryColor and is refined from the same theme; the controls
     * below are tinted with primaryColor.
     */
    private void applyToolbarColors(int bodyTextRgb) {
        if (bodyTextRgb == -1) {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                bodyTextRgb = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
                primaryColor = bodyTextRgb;
            }
        } else {
            primaryColor = bodyTextRgb;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), primaryColor);
        }
        // SRC_IN replaces the icon's colors with the tint while keeping its alpha shape.
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device has telephony. Each
     * failure ends with a long toast; success hands the item, its folder and the type to
     * SetRingtoneService.
     */
    private void startSetRingtone(int selectedItemId, int newRingtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(selectedItemId)) {
                    item = playlist.getItem(selectedItemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be stored as a sound, so they are refused before any
                    // service work starts.
                    if (item.type.isLiveStream()) {
                        String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(newRingtoneType));
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && newRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", newRingtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(newRingtoneType));
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily, and after onStop dropped nothing it keeps the cached
     * instance.
     */
    private void setCurrentTimeText(String mm_ss) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(mm_ss);
        }
    }

    /**
     * Starts playback of one row. The local index is set first, and the service is started only
     * when the adapter has an item at that index and the service reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // getItem on the adapter guards the index, so an index outside the list changes the local
        // index but starts nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlayerUi write the service's
            // now-playing text, since it only sets the title when this field is null.
            trackTitleView = null;
            // If the connection has not arrived yet, the play intent itself is used to bind;
            // onServiceConnected then syncs the controls instead of the call below.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * statusText keeps the text even when no view exists, so onSaveInstanceState can save it and
     * onCreate restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Lowercases APP_TYPE, so "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return (APP_TYPE.toLowerCase() + "_event");
    }

    /**
     * Forces a full reload: the manager is asked to expand the playlist from the resource arrays
     * and save the result. The builder's folder, modes and id are published as the current
     * playlist before the service starts, and the refresh action stays expanded until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void loadPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252260_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio252260/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio252260_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252260_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252260_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252260_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252260_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252260_playlist.json");
        // The expanded result is written back to Radio252260_playlist.json, which is why the
        // EXPANDED branch of PlaylistManagerReceiver does not save it again.
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, then restores the scroll position. It also runs the same autoplay rules as
     * onServiceConnected, so whichever of the playlist and the service becomes ready last starts
     * playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252260));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restoring right after the data swap keeps the list at the row saved in onPause instead
        // of jumping to the top.
        restoreScrollPosition();
        // Without both a playlist and a service the autoplay flags are left untouched for the
        // later connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending autoplay there is nothing more to do;
                // autoPlayPending is cleared below only after an attempt.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preference file named by SHARED_PREFS_FILENAME.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * A stored choice wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedName = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode savedMode = savedName != null ? Playlist.ShuffleMode.valueOf(savedName) : null;
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, where savePlaybackState writes it; 0
     * when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index. Called
     * from onPause and before a refresh, so a reload or a restart reopens at the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example during
            // layout, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor saver = prefs.edit();
                if (saver != null) {
                    saver.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        saver.putString("playerState", playlist.state.name());
                        saver.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    saver.commit();
                }
            }
        }
    }

    /**
     * Making the view visible after stopping keeps the time from being left hidden by a blink
     * phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to ours, whatever its playback state;
     * the state receiver and syncPlayerUi ignore the service otherwise.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install time, so no runtime
     * check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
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
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false, which
     * hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Brings the controls in line with the service, but only when it holds this playlist. The
     * title is written only when no title view is cached yet, which is the case after playTrackAt
     * or onStop cleared it.
     */
    private void syncPlayerUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // Starts a new progress chain; progressRunnable keeps it going while the service
                // plays.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist as the manager's current one and starts a SAVE to the same JSON file
     * that onCreate loads from.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.SAVE", null,
                this, Radio252260_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252260_playlist.json");
        Radio252260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Row taps play the row. Negative ids, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int selectedItemId) {
        if (selectedItemId < 0) {
            return;
        }
        playTrackAt(selectedItemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Every entry carries the row index as its item id, which
     * onContextItemSelected uses to find the track again; the track details entry appears only
     * when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedItemId) {
        if (playlist != null && playlist.isValidIndex(selectedItemId)) {
            AudioItem item = playlist.getItem(selectedItemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, selectedItemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, selectedItemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, selectedItemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, selectedItemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, selectedItemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return APP_TYPE;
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

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again, and if granted the remembered request continues to the
     * storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTarget);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar and indicator buttons. Prev and next go to the service while it holds
     * this playlist; otherwise they move only the local index and refresh the rows without
     * starting playback.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        int id = clickedView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is pushed again before every play, so a service that was playing
                // another playlist switches to this one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist index 0 is requested.
                intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // The service moves its own index and reports the change through broadcasts.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored choice: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            String message;
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(newMode, message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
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
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so the item is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track details: storing the item and showing the progress dialog is all that happens
        // here; onPrepareDialog starts the lookup for pendingTrackItem.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Sound entries pass through up to two permission stages: write settings first when it is
        // missing, then storage. The request code 1, 2 or 3 travels with the flow.
        switch (groupId) {
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (ringtoneOptionEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, itemId);
                } else {
                    requestWriteSettingsAndSet(1, itemId);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (notificationOptionEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, itemId);
                } else {
                    requestWriteSettingsAndSet(2, itemId);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM:
            if (alarmOptionEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, itemId);
                } else {
                    requestWriteSettingsAndSet(3, itemId);
                }
            }
            break;
        // Shares the row's text; if that text is empty the app name fills the listening_to format
        // instead.
        case CONTEXT_MENU_GROUP_SHARE:
            if (shareOptionEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String nowPlayingText = getNowPlayingText(selectedItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
        // Download then play: a PLAY intent for AudioService is built with the row, playlist id,
        // manager prefix, title and a PendingIntent that reloads the saved playlist file. It is
        // wrapped in a PendingIntent and handed to the cache download, so playback starts once the
        // file is cached.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // PendingIntents are matched by their intent without extras, so each gets a
                    // fresh request code from RequestCodes to keep them from sharing one identity.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252260_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio252260_PlaylistManager.createLoadIntent(this, "Radio252260_playlist.json");
                    playIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service starts the download directly; otherwise a DOWNLOAD
                        // start intent carries the same URI and autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only; live streams and items that are not downloadable are skipped, as in the
        // download-and-play entry.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(selectedItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the selection is consumed and
        // nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        // Both entries play the row, like a tap.
        case 14:
        case 15:
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current item of the playlist the service
        // holds.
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
        // Resets the stored progress of a row to 0. The current item of the active playlist is
        // stopped first; the rows are refreshed only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Removes the cached file, through the bound service or a DELETE start intent.
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.removeFile(selectedItem.uri);
                    }
                }
            }
            break;
        // Unknown groups go to the superclass, whose answer is returned.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the player bar, wire its buttons, create the
     * list, restore saved state, decide autoplay, then obtain the playlist. When the manager is
     * idle an expandable playlist is requested with LOAD and a plain one is built from resources
     * and shown at once; when it is busy its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252260_activity_title);
        // The controls layout replaces the stub, so the button lookups below find views from
        // radio_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps its own id instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track details dialog state. A saved pending item means a lookup was
        // running, which also counts as getting track info for the playlist age choice below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent myIntent = getIntent();
        boolean fromNotification = false;
        if (myIntent != null) {
            // The launch extra is read only on a fresh creation, so a rotation does not replay the
            // requested track.
            autoPlayTrack = (savedInstanceState == null) ? myIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = myIntent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification returns to existing playback, so it never autoplays.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // While the manager is loading, no second load is started here.
        if (!Radio252260_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252260_track_types, R.array.Radio252260_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh list open accepts a stored playlist up to one day old; with a details
                // dialog showing or pending the limit is 0.
                long ageLimit = !showingTrackInfo && !gettingTrackInfo ? AUTO_REFRESH_MILLISECS : 0L;
                Intent loadPlaylistIntent = new Intent("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.action.LOAD",
                        null, this, Radio252260_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252260_playlist.json");
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
                startService(loadPlaylistIntent);
            } else {
                // Resource-backed playlist: files, titles, descriptions and types come from
                // parallel string arrays, and refreshAdapter shows it right away.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio252260/radio_playlist_12";
                expander = expander.fromResources(this, R.array.Radio252260_track_files, R.array.Radio252260_track_titles,
                        R.array.Radio252260_track_descriptions, R.array.Radio252260_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Expandability is computed only on a fresh start, since saved state already restored
            // it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252260_track_types, R.array.Radio252260_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252260_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes them on every
     * show, and removeDialog forces a new instance next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and forgets the pending item, so a
            // late result finds trackInfoTask already null.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Radio252260.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is always shown as an action. The refresh item is kept only when
     * needRefreshAction is set, and a refresh requested before the menu existed is replayed here.
     * The menu is finished by the superclass's three-argument variant.
     */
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The result is handled or whatever the superclass returns for the same item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // This player shows no current track, so the entry only explains that with a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Saving first keeps the scroll row across the reload that loadPlaylist triggers.
        case R.id.refresh:
            savePlaybackState();
            loadPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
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
        // Builds the share text from the service's now-playing text, ignoring the no_track
        // placeholder, plus the stream URI for remote items. Without a service track the current
        // playlist item is used, and as a last resort the app name.
        case R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = (nowPlayingText + " ");
                    }
                    nowPlayingText = (nowPlayingText + currentItem.uri);
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        // handled stays false for both shuffle entries, so the superclass also receives them after
        // the mode is stored.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause means the row and state survive the app being stopped without further
     * callbacks.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        resumingFromRetain = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. The details dialog shows each section's
     * heading, divider and text only when its text is non-empty. The progress dialog starts the
     * lookup that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored by posting, which runs after the view has been
                        // laid out; it is applied only when a description is shown.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup target is the pending item, set from the context menu or restored from
            // saved state.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams ask the stream itself for its details; a URI that failed last time
                // goes straight to the title-only dialog.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoListenerImpl listener = new TrackInfoListenerImpl(item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Non-stream items get file-tag details, read from the bundled asset or from the
                // remote URI.
                this.pendingTrackItem = item;
                TrackDetailsLoadedCallback callback = new TrackDetailsLoadedCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // The asset path joins the playlist folder and the item URI; for example
                        // folder "Radio252260/radio_playlist_12" and uri "a.mp3" give
                        // "Radio252260/radio_playlist_12/a.mp3". An empty folder uses the URI
                        // alone.
                        String folder = (playlist != null) ? playlist.folder : "Radio252260/radio_playlist_12";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing or unopenable asset still ends with a dialog, the title-only
                        // view built by ResetTrackDialogRunnable.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new ResetTrackDialogRunnable(item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed by posting, since it is still
            // being prepared at this point.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252260.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the system prompt, using the index stored when the request
     * began. A denial or an empty result array skips the action; the pending state is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Ads are refreshed on restart only for manager-backed playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Marks that the activity is handing over a non-configuration instance, so the next resume can
     * tell it follows a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details dialog state and the loading flags read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view while the dialog is open; otherwise the
        // last stored value is kept.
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

    /**
     * Binds both services and registers the receivers for the visible period; onStop undoes these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind already connected or requested is not repeated, so a restart before
        // onServiceConnected does not bind twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache binding is attempted together with the playback binding, and its result
            // decides whether onStop unbinds it.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so one registration exists per visible period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Syncs the controls at once when the service reference is still held from an earlier
        // binding; otherwise onServiceConnected does it.
        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds, unregisters, drops the cached title and seek views, and collapses the refresh
     * action and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252260_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is only requested is unbound too, so a connection cannot arrive after the
        // activity has stopped.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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
        // Dropping these cached views makes the next syncPlayerUi write the title again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    /**
     * -1 means no toolbar color was found; the controls bar keeps its background, but the text
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout audioToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (audioToolbar != null) {
                audioToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives live-stream details and always ends in showTrackInfo, with the result or with
     * ShoutcastInfo.empty().
     */
    private class TrackInfoListenerImpl implements StreamInfoCallback {
        AudioItem item;

        TrackInfoListenerImpl(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStreamInfo(ShoutcastInfo resolved) {
                // A successful lookup clears the remembered failing stream, so every stream counts
                // as new again.
                Radio252260.this.lastBadHtml = null;
                Radio252260.this.showTrackInfo(item, resolved);
        }

        @Override
        public void onError(String url) {
                // Remember the failing stream so its info page is not fetched again
                Radio252260.this.lastBadHtml = url;
                Radio252260.this.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Handles asset and remote lookups: the file's tags fill artist, album and year. On failure
     * the dialog is reset to a title-only view instead of showing partial data.
     */
    private class TrackDetailsLoadedCallback implements TrackInfoCallback {
        AudioItem item;

        TrackDetailsLoadedCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Success: the progress dialog is removed, a title-only base is built, and the file
            // tags then fill artist, album and year.
            if (info != null) {
                trackInfoTask = null;
                pendingTrackItem = null;
                Radio252260.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, null);
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Radio252260.this.showDialog(DIALOG_TRACK_INFO);
            } else {
                // No tags: the pending state is cleared and the title-only dialog is posted
                // through uiHandler.
                pendingTrackItem = null;
                trackInfoTask = null;
                Radio252260.this.uiHandler.post(new ResetTrackDialogRunnable(item));
            }
        }
    }

    /**
     * Shows the details dialog with only a title after a failed lookup, clearing every other
     * section and resetting the scroll.
     */
    private class ResetTrackDialogRunnable implements Runnable {
        private final AudioItem item;

        ResetTrackDialogRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            Radio252260.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = "";
            if (item == null) {
                trackInfoTitle = "";
            } else {
                // A track without a title shows its URI; a null item shows an empty title, for
                // which onPrepareDialog uses track_has_no_title.
                trackInfoTitle = ((item.title == null) || (item.title.length() == 0)) ? item.uri : item.title;
            }
            trackInfoScrollY = 0;
            Radio252260.this.showingTrackInfo = true;
            Radio252260.this.showDialog(DIALOG_TRACK_INFO);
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
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one and
     * goes to the service, a missing one triggers a full expansion, and an expansion error
     * collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reattach = false;
                // "reattach" is worked out against the playlist as it was before the replacement
                // below. It is true when the service has no playlist or holds an equivalent one.
                // It stays false whenever audioService is null, so the later audioService calls
                // under "if (reattach)" never run without a service.
                if (audioService != null) {
                    reattach = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
                }
                // The repeat mode of a loaded playlist comes from getRepeatMode and the shuffle
                // mode from the stored choice, overriding whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = Radio252260.this.getPlaylistMode();
                Playlist newPlaylist = Radio252260_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field is assigned before syncServicePlaylist, which depends on the field
                    // already holding the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back, carrying the modes applied above into the
                    // file.
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    Radio252260.this.syncPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    cachingEnabled();
                }
                return;
            }
            // Nothing usable was loaded, so the playlist is rebuilt through loadPlaylist.
            if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylist();
                return;
            }
            // Expanded playlists follow the LOADED steps except the save, since the expansion
            // request already asked for one; the refresh action is collapsed even when no playlist
            // came back.
            if ("com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = false;
                if (audioService != null) {
                    reattach = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = Radio252260.this.getPlaylistMode();
                Playlist newPlaylist = Radio252260_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    cachingEnabled();
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR broadcast gets here; a saved playlist needs no reaction.
            if (!"com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app912874.Radio252260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Radio252260.this.hideRefreshAction();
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
            cachingEnabled();
        }
    }

    /**
     * Maps playback broadcasts to the controls. All of them are ignored unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check also keeps the broadcasts of some other playlist from rewriting this
            // screen's title and buttons.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the new title and the pause button, stops the blink and resets
                // the time to "0:00".
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress and clears the title unless it already shows no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(Radio252260.this.getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing resyncs the controls, which also restarts the once-a-second progress
                // chain.
                case Playing:
                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows play and blinks the time until the state changes.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are refreshed after every state change so their indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates set the time text, and the seek bar when one is cached; a missing
            // position extra counts as 0.
            if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }
            // Empty now-playing text becomes no_track. Non-empty text is blanked while the service
            // is stopped and a real title is shown, which keeps a stopped player's title clear.
            if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Radio252260.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio252260.this.getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts with a message change anything here, and the message replaces
            // the title.
            if (!"com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio252260 activity;

        /**
         * Reconciles each row's cache entry with the files on disk and with the player, on a
         * background thread, and returns whether anything changed. Locked entries are unlocked
         * when caching is off or the file is gone; downloaded unlocked entries are locked when the
         * file exists and reset to NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so rows added after this point wait for the next sync.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() and the isCurrent checks below keep the live status from
                    // being applied.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(currentItem);
                            // Rows without a cache entry are only given the live player status
                            // below.
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A locked entry stays locked only while caching is enabled and
                                // its file still exists.
                                if (cacheItem.locked) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto download is on and
                                // the track can be downloaded and is not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    // Stale live statuses are cleared: a row marked playing or
                                    // streaming that the service is not playing becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the row's status is left as it
                                    // is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the lock and downloaded checks run, since no
                    // live status is known.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemLocked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemLocked(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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

        /**
         * Runs on the main thread after the background pass; the rows are redrawn only if the task
         * was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing below hold.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
