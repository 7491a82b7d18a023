/*
 * Runs a playlist screen for radio streams and tracks. It shows a Playlist in a RecyclerView,
 * drives playback by sending intents to a bound AudioService, and follows per-track download state
 * through a bound AudioCacheService. The playlist is either built here from resource arrays or
 * loaded and expanded by Radio252264_PlaylistManager, which reports back through local broadcasts;
 * the receivers then install that playlist, hand it to the service and rebind the list adapter.
 * isPlaylistPlaying compares this screen's playlist with the service's by isSameAs and gates most
 * UI updates, so service events about another playlist are ignored. onStart binds both services
 * and registers the three receivers, and onStop saves state, unbinds and unregisters them again.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener, so taps on rows and on the controls end up in the same playTrack and
 * menu-handling code.
 */
public class Radio252264 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean debugLogging = true;

    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it tells onStop whether to unbind and tells playTrack whether it must bind
     * first.
     */
    private boolean serviceBound = false;
    /**
     * Null until audioConnection delivers the service and reset to null in onDestroy, so every use
     * in this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist on screen. It can be replaced by the service's copy when the service connects,
     * or by the manager's playlist when a load or expand broadcast arrives, and it is compared
     * with the service's playlist by isSameAs.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays need expanding by the playlist manager. In that case the
     * playlist arrives through broadcasts, onStop saves it and onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem stays null until the options menu exists. startProgressWhenReady remembers a
     * showRefreshAction request made before that, and needRefreshAction decides whether the
     * refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private View trackInfoView;
    /**
     * State of track-info dialog 2. onPrepareDialog reads these fields, and onSaveInstanceState
     * stores them so a recreated activity can fill the dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and is compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo, and it is
     * passed when the app name is fetched for the default share text.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * These start values stay in place until applyThemeColors replaces them. themeColor keeps its
     * value when neither a swatch color nor a toolbar theme resource is available.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;

    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is non-null only
     * while a lookup is pending, and it is saved under "GettingTrackInfo" so a recreated activity
     * knows that a lookup was under way.
     */
    AudioItem trackInfoItem;

    /**
     * -1 means no ringtone request is pending. Otherwise these hold the ringtone kind (1 ringtone,
     * 2 notification, 3 alarm) and the track index while a permission dialog or the system
     * settings screen is open.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * startupAutoPlay is true on a fresh launch that did not come from a notification.
     * autoPlayTrack is the "AutoPlayTrack" intent extra, -1 for none. Each is consumed once, by
     * whichever of onServiceConnected and bindListAdapter first sees both a playlist and the
     * service.
     */
    private boolean startupAutoPlay;
    private boolean retainingInstance;
    private int autoPlayTrack = -1;

    /**
     * Feature switches. They decide which context-menu entries are added and whether the matching
     * handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * URI of the last stream whose info lookup failed. isNewBadHtml compares against it so that
     * stream is not queried again, and it is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private AudioCacheService cacheService;
    /**
     * Set before bindService is called so that onStart does not bind a second time while the
     * connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that constructs it, and used to post dialog work
     * from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of the blinker flips the current-time view between visible and invisible, which
     * marks a paused track; stopping the blinker is followed by forcing the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A single Toast is created lazily and reused by showToast, so each message replaces the text
     * of that one Toast.
     */
    private Toast toast = null;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cases that set handled keep the item from the superclass; the shuffle cases
        // leave it false, so super.onOptionsItemSelected also receives them.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String shareText = "";
                // With a service track, the text is listening_to filled with the now-playing
                // title, skipping the no_track placeholder, followed by a space and the URI when
                // the current item is remote. A remote item with no title yields just its URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // If we didn't build a custom message above, use a default message
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Plain-text share intent holding the composed message; the system picks the
                // receiving app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action is addressed to the running service's own class, so
                    // startService delivers it to that service's onStartCommand rather than
                    // creating a new component.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Both shuffle items go through setPlaylistMode with no toast message, which updates
            // both playlist copies and the saved preference.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a local playlist; without one the item is not marked handled and
            // reaches the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because expandPlaylist leads to a new adapter
                // binding that restores the position from preferences.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the track index added in onCreateItemContextMenu, and the group id
        // selects the action. Every known group reports the item as handled, even when its feature
        // is disabled.
        int itemId = item.getItemId();
        // A menu item id of -1 carries no track index, so such an item goes straight to the
        // superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 share one flow. If settings can be written,
                // applyRingtoneWithPermission goes on to the storage permission; if not, the
                // write-settings screen is requested and onActivityResult resumes with the stored
                // kind and index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, itemId);
                        }
                        else {
                            // Ask for permission.
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, itemId);
                        }
                        else {
                            // Ask for permission.
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, itemId);
                        }
                        else {
                            // Ask for permission.
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    // Shares one chosen row rather than the current track, using
                    // buildListeningText and the app-name fallback for an empty result.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then
                // starts the lookup, and its callback replaces dialog 3 with the info dialog 2.
                case 6:
                    AudioItem audioItem;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:    // Queue for caching.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be queued. The
                        // download carries a PendingIntent so that playback of this row can start
                        // when the download finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoplayIntent = null;

                            // Each PendingIntent here takes its own code from RequestCodes.next().
                            // PendingIntents whose intents differ only in extras are matched by
                            // request code, so distinct codes keep one download's intent from
                            // overwriting another's.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that starts playback once the download has finished.
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev516441.app912874.audio.action.PLAY", null, this, AudioService.class);

                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                            // Player type 3 matches the value this class assigns to
                            // audioService.playerType wherever it hands over a playlist.
                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX", Radio252264_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                            }

                            // The load intent for the saved playlist file is wrapped in its own
                            // PendingIntent and attached as an extra, so the deferred PLAY intent
                            // carries a way to have the manager load that file.
                            Intent loadIntent = Radio252264_PlaylistManager.createLoadIntent(this, "Radio252264_playlist.json");
                            startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            autoplayIntent = PendingIntent.getService(
                                    this, requestCode, startIntent, 0);

                            if (autoplayIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same download request, with the autoplay flag and
                                // PendingIntent as extras, is sent as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent i = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(i);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // The same eligibility test as queueing, but the download is started
                        // without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent i;
                            if (cacheService == null) {
                                i = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:    // Remove from cache.
                    // Cancelling needs the bound cache service; if it is not bound, the item is
                    // marked handled and nothing happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both groups start playback of the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:    // Context menu Pause
                    // Pause acts only when this row is the current track of the playlist the
                    // service is playing; on any other row the item is marked handled and nothing
                    // is sent.
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        }
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17:    // Context menu Stop
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        }
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                // Resets a row's playback progress to 0. If the row is the service's current
                // track, playback is stopped first; rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        boolean updateViews = false;

                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                updateViews = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                updateViews = true;
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updateViews = true;
                        }

                        if (updateViews) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:    // Delete.
                    // Deleting goes through the bound cache service when there is one; otherwise a
                    // DELETE intent is sent to AudioCacheService with the item's URI.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent i;
                            if (cacheService == null) {
                                i = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            } else {
                                cacheService.removeFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

            }
        }

        // Groups not listed above, such as a group with no case, leave handled false and are
        // passed to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise a phone type of
     * PHONE_TYPE_NONE means there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Walks the playlist off the UI thread and brings each cached item's lock and state into line
     * with the files on disk and with the service's playback. doInBackground returns Boolean true
     * when it changed anything, and onPostExecute then redraws the list. cacheConnection starts it
     * after loading the cache files, and onStop cancels it; the loop checks isCancelled between
     * items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Radio252264 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during the walk takes
                // effect on the next run.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueingEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentTrack = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    String uri;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        boolean thisTrackIsCurrent = item.isSameAs(currentTrack);
                        CacheItem.CacheState status = CacheItem.CacheState.NONE;
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Example: a locked item with caching on and its file present stays
                            // locked; if the file was deleted, or caching is off, it is unlocked
                            // and the run reports a change.
                            if (cacheItem.locked) {
                                // If caching is disabled or the cached file is gone, unlock the item.
                                boolean lock = false;
                                if (isCacheEnabled) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            lock = true;
                                        }
                                    }
                                }

                                if (!lock) {
                                    activity.cacheService.setItemLocked(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean lock = false;
                                if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        lock = true;
                                    }
                                }

                                if (lock) {
                                    activity.cacheService.setItemLocked(uri, lock);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // The status is read from the cache item after the lock and state
                            // fixes above.
                            status = cacheItem.state;
                            // With auto-download on, a QUEUED item starts downloading here,
                            // subject to the same downloadable and non-live test used by the menu.
                            if (isQueueingEnabled && status == CacheItem.CacheState.QUEUED) {
                                // Start downloading queued items.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // Make sure playing or streaming items have correct status.
                                if (!isCurrent || !thisTrackIsCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's status then follows the service. Example: playing
                        // and streaming gives STREAMING, playing from a file gives PLAYING, and
                        // paused gives PAUSED; a stopped service leaves the status as set above.
                        if (isCurrent && thisTrackIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemStatus(uri, status);
                                result = true;
                            }
                            else if (audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setItemStatus(uri, status);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only lock and state are reconciled; queued downloads and
                    // playback status are left alone.
                    String uri;
                    AudioItem item;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.locked) {
                                // If caching is disabled or the cached file is gone, unlock the item.
                                boolean lock = false;
                                if (isCacheEnabled) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            lock = true;
                                        }
                                    }
                                }

                                if (!lock) {
                                    activity.cacheService.setItemLocked(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean lock = false;
                                if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        lock = true;
                                    }
                                }

                                if (lock) {
                                    activity.cacheService.setItemLocked(uri, lock);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The adapter is refreshed only if the task was not cancelled
            // and the walk reported a change.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Applies service broadcasts (state, position, now-playing text, errors) to the controls and
     * the list. Every broadcast is dropped unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!isPlaylistPlaying()) {
                // Ignore events while the service is not playing this playlist.
                return;
            }

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateFromService();    // Refresh the title and time before showing
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new title and the pause button, and resets the seek bar
                    // and time to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Rows are redrawn after any state change so their per-track status follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar progress and the formatted
                    // time text.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }

            else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. Example: a non-empty text arriving while the
                // service is stopped and the title shows something other than no_track is replaced
                // with "", so a stopped player keeps a blank title.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                }
                setTrackTitle(msg);
            }

            else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            if ("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the manager's current playlist as this
     * screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is worked out before the playlist is replaced. It is false without a
                // service, true when the service has no playlist, and otherwise true only if the
                // service's playlist isSameAs the old one.
                boolean shouldPlay = audioService != null
                        ? (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true
                        : false;
                // Every load resets repeat to OFF and takes the shuffle mode from getPlaylistMode,
                // so a saved preference wins over what the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist currentPlaylist = Radio252264_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The service is synced before the adapter is rebound, so rows already reflect
                    // the service's current index; the result is then saved back to the playlist
                    // file.
                    syncServicePlaylist(playlist);

                    bindListAdapter();
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();

                    // A paused track makes the current time blink, as it does when the service
                    // connects.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            // The track is paused, so make the current time blink.
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            }

            else if ("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is started here; the expand request
                // already asked the manager to save afterwards.
                boolean shouldPlay = audioService != null
                        ? (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true
                        : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist currentPlaylist = Radio252264_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    bindListAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager has no playlist to offer.
                hideRefreshAction();
            }

            else if ("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, which is to hide the refresh progress.
                String statusMsg = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMsg);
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

    // Hands the newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist that isEqualTo this screen's playlist skips the index search,
                // but its state is still copied below.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist with a different identity is left alone: the method
                    // returns without handing over the new playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 playing X, but in the new playlist X sits
                    // at 2. getItem(4) differs from X, so indexOf finds 2 (or indexOfUri matches
                    // by URI) and the new playlist's current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Search for the currently playing track in the new playlist.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // With no service playlist, the new playlist is handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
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
     * The view is looked up once and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }


    /**
     * Polls the service position once a second while it plays, then stops rescheduling itself when
     * playback ends; updateFromService starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        // Posting on the seek bar keeps the next poll on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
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
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService may still be null after get(), which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so they are correct before any playlist handover
            // or autoplay below.
            updateFromService();
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    // The track is paused, so make the current time blink.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Check if audioService already has a playlist with the same id.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist with the same identity, its copy
                // becomes this screen's playlist, keeping the service's current index. An empty or
                // missing service playlist is replaced by this screen's, with autostart off.
                if (servicePlaylist != null && servicePlaylist.size() != 0){
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Autoplay is allowed when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist gives false, so the user's paused track is
                // not replaced.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                // An explicit track from the launch intent takes priority over starting at track
                // 0; both flags are cleared so autoplay happens once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                }
                else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; onStop decides from serviceBound and bindRequested whether
            // to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;
            // The cache file is switched and this screen's cache file merged in before the sync
            // task starts, so the task sees the merged entries.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Radio252264_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio252264.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedInfo = null;
        }
    };

    /**
     * True when html is non-null and differs from the last failed URI; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    TrackInfoTask infoTask;

    /**
     * Fills the info-dialog fields from an item and optional Shoutcast data, then swaps progress
     * dialog 3 for dialog 2. The work is posted to the handler so task callbacks can call this
     * from any thread, and the pending-lookup fields are cleared first.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clean up and allocate required objects on the UI thread, but return immediately.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutCastMessage = "";
                    // Example: title "Station" with song title "Song" gives "Station", two line
                    // separators, then "Song"; with no Shoutcast data or an empty song title, only
                    // "Station".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        boolean haveTitle = info.getSongTitle().length() > 0;
                        String crlf = System.getProperty("line.separator");
                        if (haveTitle) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online. The other lines are current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastMessage = status + crlf

                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf

                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf

                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf

                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutCastMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Both Yes and No go to the same listener, which tells them apart by the button code; back or
     * tapping outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, ok)
                .setNegativeButton(android.R.string.no, ok)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only while the service plays this screen's playlist; in every
        // other case the play button shows.
        isPlaying = isPlaying && isPlaylistPlaying();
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

    /**
     * Example: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventPrefix() {
        String result = "Radio";
        return result.toLowerCase() + "_event";
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the mode comes from the local playlist, then the
     * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Holds the shuffle and repeat preferences under a fixed file name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app912874.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on both the local and the service playlist, which can be the same object, and
     * then persists it with commit, which writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service applies repeat through its own setter, while the local playlist gets the field
     * directly, and the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean cacheBound;
    private ActiveLoader cachedInfo;


    /**
     * -1 means no swatch color. The muted dark color tints the music-controls background; the dark
     * vibrant color goes to applyThemeColors, where -1 falls back to the toolbar theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedDarkColor, int darkVibrantColor) {
        int color = mutedDarkColor;
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // If a swatch is not available, use the primary theme color if available.
        color = darkVibrantColor;
        applyThemeColors(color);
    }

    /**
     * Resolves themeColor and secondaryThemeColor and tints the play, pause and stop icons and the
     * title and time text with themeColor. If fallbackColor is -1 and the toolbar theme has no
     * resource, themeColor keeps its previous value.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            int colorThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (colorThemeRes != 0) {
                fallbackColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, colorThemeRes));
                themeColor = fallbackColor;
            }
        } else {
            themeColor = fallbackColor;
        }

        secondaryThemeColor = themeColor;
        int colorThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (colorThemeRes != 0) {
            secondaryThemeColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, colorThemeRes), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Transport buttons. Play, pause and stop need the bound service, while prev and next move the
     * local index when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Play resumes at the playlist's current index; without a playlist it sends 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the local index moves and the rows are redrawn to show the new selection.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode from getPlaylistMode, so a saved preference
                // decides what the next mode is.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step; without a playlist the cycle starts from OFF.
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the local index to the track, hands the playlist to the service and sends PLAY with
     * the index. The track is looked up through the adapter, so nothing is sent if the adapter is
     * missing or has no item there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Let updateFromService() load the track title again.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected calls updateFromService once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateFromService();
        }
    }

    /**
     * The group ids here are the ones onContextItemSelected switches on, and each item id carries
     * the row index. The ringtone entry is offered only on devices that report telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Radio";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252264_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252264_activity_title);
        // The stub is inflated with the radio-controls layout; if inflation yields no view, the
        // stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of
            // taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View stubView = musicControlsStub.inflate();
            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and wired to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // Fixed-size rows let the RecyclerView skip re-measuring itself when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean savedShowingTrackInfo = false;

        // Restores the info-dialog fields and flags. A saved trackInfoItem counts as a dialog in
        // progress, which bypasses the one-day age limit passed to the manager below.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedShowingTrackInfo = true;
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

        boolean launchedFromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The launch extra is honoured only on a fresh start, not after recreation.
            autoPlayTrack = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh start from a notification gives false, so starting the screen does not
        // restart playback.
        startupAutoPlay = savedInstanceState == null && !launchedFromNotification;

        // If the manager is already loading or expanding, nothing new is started; the result
        // arrives through playlistReceiver.
        if (!Radio252264_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252264_track_types, R.array.Radio252264_track_files);
            if (playlistExpandable) {
                // If we are expanding and then either resuming or the user switches activities
                // we will need the Refresh menu item, so set needRefreshAction now, even before
                // the action bar is created with the corresponding menu item.
                needRefreshAction = true;

                // Have the playlist manager load the saved playlist.
                long maxOkTime;
                // While the info dialog is up, 0 is passed as the maximum age; otherwise one day,
                // 1000 x 60 x 60 x 24 = 86,400,000 ms.
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxOkTime = 0;
                } else {
                    maxOkTime = 1000L * 60 * 60 * 24;   // One day.
                }

                Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.action.LOAD", null, this, Radio252264_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252264_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOkTime);
                startService(intent);
            }
            else {
                // Non-expandable playlists are built here directly. The id must equal the one set
                // in expandPlaylist, because isSameAs decides everywhere whether the service is
                // playing this playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder and id match those used in expandPlaylist and as the asset-path
                // fallback in onPrepareDialog.
                builder.folder = "Radio252264/radio_playlist_16";
                builder = builder.fromResources(this, R.array.Radio252264_track_files, R.array.Radio252264_track_titles, R.array.Radio252264_track_descriptions, R.array.Radio252264_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                bindListAdapter();
            }
        }
        else {
            // With the manager busy, the expandable flag is recomputed only on a fresh start, and
            // the refresh progress is shown while an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252264_track_types, R.array.Radio252264_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252264_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's text color until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog built around trackInfoView; id 3 is the indeterminate progress
     * shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory = null;
        ProgressDialog progress = null;

        switch (id) {
            case 2:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon; with sharing off it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResourceId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconResourceId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A showRefreshAction call made before the menu
        // existed is replayed here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each section's heading, divider and text
        // are shown when its value is non-empty and hidden otherwise.
        View view = trackInfoView;
        if (id == 2) {
            if (showingTrackInfo && view != null) {
                String titleText;
                TextView textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText = (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    textView.setText(titleText);
                }
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView) view.findViewById(R.id.artist_text);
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

                view = trackInfoView;
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView) view.findViewById(R.id.album_text);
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

                view = trackInfoView;
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView) view.findViewById(R.id.year_text);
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

                view = trackInfoView;
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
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

                view = trackInfoView;
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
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

                        // The scroll position is restored in a post, so it runs after the dialog's
                        // views are laid out; the method then returns, as the description is the
                        // last section.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                            public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                            }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                // An empty description hides its section.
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
        } else if (id != 3) {
            // Don't do anything for other dialog IDs.
        }
        else if (trackInfoItem != null) {
            // For dialog 3, the lookup depends on the item: live streams query Shoutcast data,
            // assets read tags from the APK, and other items use a remote task. Each path ends in
            // showTrackInfo or onTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item.type.isLiveStream()) {
                // A stream whose URI last failed is not queried again and shows the dialog without
                // Shoutcast data.
                if (isNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback() {
                        @Override
                        public void onStreamInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(item, shoutcastInfo);
                        }

                        @Override
                        public void onError(String url) {
                            // The failed URI is remembered, so a second request for the same
                            // stream skips the network.
                            lastBadHtml = url;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    });
                    infoTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                    return;
                }
                else {
                    ShoutcastInfo stationInfo = ShoutcastInfo.empty();
                    showTrackInfo(item, stationInfo);
                    return;
                }
            }
            else {
                trackInfoItem = item;
                TrackInfoCallback trackInfoHandler = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // The file's tags fill the dialog; without them artist, album and year are blank.
                        removeDialog(3);
                        infoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = item.title;
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Example: folder "Radio252264/radio_playlist_16" and URI "a.mp3" give
                        // "Radio252264/radio_playlist_16/a.mp3"; an empty folder leaves just the
                        // URI.
                        String assetPath = (playlist != null) ? playlist.folder : "Radio252264/radio_playlist_16";
                        if (assetPath != null && !"".equals(assetPath)) {
                            assetPath = assetPath + "/" + url;
                        } else {
                            assetPath = url;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and the dialog
                        // shows the title and description alone.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoHandler);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            }
        }
        else {
            // Without a pending item the progress dialog has nothing to wait for, so removal is
            // posted to run after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        switch (req) {
            // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. On
            // return the permission is checked again: if granted, the stored request continues to
            // the storage-permission step; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(req, result, data);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds passed to requestPermissions and map to
        // RingtoneManager types. For every code the pending fields are cleared afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // last stored value is kept in the field and not written to the bundle.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while a connection is still pending, and the START
        // intent carries player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present, since onStop unregisters and
        // nulls them.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes controls in case a service connection from an earlier start already set
        // audioService.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio252264_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so onStart
        // binds again.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next updateFromService reload the title and the
        // Stopped handler look the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending info lookup so its callback does not act on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The content ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Builds the listening_to text for one item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a remote item adds a space and its URI. Without a title
     * the URI is used, and a null item gives an empty fill.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                boolean isArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean isAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean isYear = year != null && year.length() > 0;

                trackTitle += trackName;
                if (isArtist || isAlbum || isYear) {
                    trackTitle += " (";
                    if (isArtist) {
                        trackTitle += artist;
                        if (isAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (isYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (isAlbum) {
                        trackTitle += album;
                        if (isYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (isYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state still
     * reflects the latest title.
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
     * Refreshes title, time and buttons from the service when it plays this playlist. The title is
     * set only when trackTitleView is null, which playTrack and onStop arrange. A playing track
     * also starts progressUpdater after one second.
     */
    private void updateFromService() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    setCurrentTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user; Yes opens the system write-settings screen
     * for this package with request code 50, and No or cancel clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestWritePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestWritePermission.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                                startActivityForResult(requestWritePermission, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before handing the item to SetRingtoneService. When the
     * permission is missing, the kind and index stay pending and onRequestPermissionsResult
     * finishes the work; when granted, the work runs here and the pending fields are cleared.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and its Yes
            // button requests the permission with pendingPermissionType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio252264.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The ringtone kind doubles as the request code, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
            return;
        }

        // Permission is already granted.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);

    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid row, an item that is not a
     * live stream, and telephony for the ringtone kind, with a toast for each failure. It then
     * starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFromMenu(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The central test for whether service events and controls concern this screen: both objects
     * must exist and the playlists must be isSameAs each other.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id and folder, then sends
     * EXPAND with the resource array ids, asking it to save afterwards, and shows the refresh
     * progress until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252264_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio252264/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio252264_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252264_track_files);
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252264_track_titles);
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252264_track_descriptions);
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252264_track_types);
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252264_playlist.json");
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    /**
     * The playlist is handed to the manager through its static setter before SAVE is sent, since
     * the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev516441.app912874.Radio252264.PlaylistManager.action.SAVE", null, this, Radio252264_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252264_playlist.json");
        Radio252264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // An INVALID_POSITION (-1) result, such as when no row is fully visible, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored next to the scroll position.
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
     * Scrolls to the saved first row, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * scrolling. If the service is bound, it consumes a pending autoplay under the same
     * stopped-or-paused-elsewhere rule used by onServiceConnected.
     */
    private void bindListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        boolean isSamePlaylist = false;
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startupAutoPlay) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay pending, startupAutoPlay is left as it is.
                return;
            }
            startupAutoPlay = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the display rotation read in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

}
