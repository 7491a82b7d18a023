/*
 * Runs a radio playlist screen: a list of tracks plus play, pause and stop controls that drive a
 * separately bound AudioService, with a second binding to AudioCacheService for downloads and
 * cache bookkeeping. onCreate either builds the playlist directly from resource arrays or asks
 * Radio252268_PlaylistManager to load it from a JSON file, and the loaded or expanded list comes
 * back through PlaylistManagerReceiver. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the playlist and undoes all of that, so every binding and
 * receiver lives only between those two calls. Commands reach the player as intents built from the
 * service's action names, and its state broadcasts update the title, time, seek bar and play/pause
 * buttons. Setting a track as ringtone passes through a write-settings and storage-permission
 * chain that carries the request in pendingRequestCode and pendingTrackIndex, while track info
 * uses progress dialog 3 and then info dialog 2.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu callback for PlaylistAdapter, so list rows and buttons all route back into the
 * methods below.
 */
public class Radio252268 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Status bar colour from onToolbarSwatchReady, painted as the background of the music controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the play, pause and stop icons and the title and time text;
     * applyToolbarColor replaces this initial value with the theme's toolbar text colour or a
     * colour passed in.
     */
    private int toolbarColorPrimary = -536870913;
    /**
     * Secondary text colour derived from toolbarColorPrimary inside applyToolbarColor; it starts
     * equal to the same initial constant.
     */
    private int textColor = -536870913;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when a share message falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Display rotation captured once in onCreate; it stays -1 if no display is returned.
     */
    private int startRotation = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone request across the permission dialogs
     * and the system settings screen; the request code (1, 2 or 3) later chooses ringtone,
     * notification or alarm. -1 means nothing is pending, and both are reset after every result.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request is for, read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch; it is
     * consumed once both the playlist and the audio service exist and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; scroll position
     * and player state go instead to the per-activity file from getPreferences.
     */
    private static final String prefsFilename = "com.mivorio.dev516441.app912874.AudioActivity";
    /**
     * Local broadcast manager obtained in onCreate; onStart registers the receivers on it and
     * onStop unregisters them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether the list is loaded and saved through the manager or built in place, and it
     * is kept in saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once, the first time both playlist and service are ready.
     */
    private boolean initialAutoPlay;
    private Toast toast = null;
    /**
     * Set while the activity is being retained across a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
     * that has not connected yet; checking both keeps onStart from binding twice and lets onStop
     * unbind either way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference set in cacheConnection; many actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    private ActiveLoader cacheObserver;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean shareAsAction = true;
    private TextView titleView;   // Keep a reference to the (possibly inflated) textview.
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current phase of the blinking time display, flipped by the blinker on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted here run on the main thread
     * even when posted from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Background pass that reconciles cache records with files and player state; started on each
     * cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Item whose info is being fetched behind progress dialog 3; saved in instance state under
     * "GettingTrackInfo" so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info lookup failed; isNewBadHtml compares against it so a
     * later request for the same URL shows empty info without a new lookup. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress and showRefreshAction clears the flag.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up the info fields
     * and scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, read from the live view in onSaveInstanceState
     * and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The info strings fill dialog 2; a null or empty artist, album, year, metadata or description
     * hides that section, and an empty title shows a placeholder text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Last text given to the title view, kept apart from the view so it survives onStop clearing
     * titleView and is saved as "StatusText".
     */
    private String statusText;

    /**
     * Stores the text first, then finds the title view on demand because onStop and playTrackAt
     * set titleView back to null.
     */
    private void setStatusText(String str) {
        statusText = str;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    private static boolean enabled = true;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached for the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper
            = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A statusBarColor of -1 leaves the controls background alone; toolbarColor is always passed
     * on, and applyToolbarColor treats -1 as a request to read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
    {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void startPlaylistManager() {
        // Starts the playlist manager's EXPAND action; the manager reports back through a
        // PLAYLIST_EXPANDED or ERROR broadcast handled in PlaylistManagerReceiver, and
        // showRefreshAction shows progress until hideRefreshAction runs there.
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio252268_PlaylistManager.class);

        // Hand the playlist manager a default playlist built from this activity's settings.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same asset folder as the resource-built playlist in onCreate, so relative track names
        // resolve alike whichever path built the list.
        playlistBuilder.folder = "Radio252268/radio_playlist_19";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = currentPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        // The seed playlist travels through a static setter rather than the intent, so it has to
        // be set before startService for the manager to find it.
        Radio252268_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Supply the track info.
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252268_track_files);
        // The manager receives resource ids instead of strings; the four arrays are the same ones
        // onCreate uses to build the list in place.
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252268_track_titles);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252268_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252268_track_types);

        // The same file name is used for LOAD, SAVE and the load intent given to the audio
        // service, so all of them read and write one playlist file.
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252268_playlist.json");
        // Asks the manager to write the expanded playlist to the file as well, so the next launch
        // can load it instead of expanding again.
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows at once if the refresh item exists; otherwise it is remembered in
        // progressWanted for when the menu is built.
        showRefreshAction();
    }

    /**
     * Reports telephony unless the device says its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        // Only PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks
        // ringtone requests in setRingtoneFromItem.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a RingtoneManager type to the label used inside error toasts.
     */
    private String ringtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: label = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: label = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: label = getString(R.string.alarm_sound); break;
            // Any type other than ringtone, notification or alarm throws; the callers in this
            // class only pass those three constants.
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    /**
     * Runs its checks in a fixed order (storage, playlist, index, live stream, telephony) and
     * returns after the first failing one with a toast; only when all pass does it hand the item
     * to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        // The file is written to external storage, so nothing is attempted when it is not mounted.
        if (!isStorageMounted()) {
            // Can't set the ringtone because there's no external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Playlist is null until onCreate builds it or a loaded broadcast arrives.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index leaves item null and gets the same message as a missing item.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no finite file to install as a sound.
        if (item.type.isLiveStream()) {
            // Can't set the ringtone if the audio item is a live stream.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds still go through
        // on such devices.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone is set by the SetRingtoneService.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item itself plus the playlist folder and the RingtoneManager type;
        // its outcome is broadcast to SetRingtoneReceiver.
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_TYPE", type);
        // The actual copy and system setting happen in the service, so this method returns before
        // the sound is set.
        startService(intent);
     }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to write the current playlist to "Radio252268_playlist.json"; like
     * expansion, the playlist is passed through the static setter, which must come before
     * startService.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.action.SAVE", null,
                this, Radio252268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME", "Radio252268_playlist.json");

        Radio252268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the playlist on the list adapter, restores the scroll position and starts auto play
     * if it was requested.
     */
    private void refreshPlaylistAdapter() {
        // Without a recycler there is nothing to show, and auto-play is not tried either.
        if (recycler == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the new playlist.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio252268);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
        restoreScrollPosition();

        // Auto-play needs both the playlist and the bound service, and this method and
        // onServiceConnected both try it, so whichever of the two arrives later starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is left as the user set it. Example:
                // launched with AutoPlayTrack 2 while the service is stopped, track 2 plays and
                // autoPlayTrack returns to -1.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!initialAutoPlay)
                return;
            else {
                // Fresh-launch case: with no explicit track, track 0 starts under the same
                // stopped-or-paused-elsewhere rule.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Both flags are cleared only once a service was available; a playlist that arrives
            // before binding leaves the request for onServiceConnected.
            initialAutoPlay = false;
        }
    }

    /**
     * The menu item's group id encodes the action and its item id carries the track index;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // A long press on a row that is no longer in the playlist adds no menu entries.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item, because the info lookup needs its uri
            // and type.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // Generate a generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the string "radio_event" from the activity type in lower case.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id used as the
     * track index; every handled group returns true, and unknown groups or item id -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: storing the item and showing dialog 3 is enough, because onPrepareDialog
            // for dialog 3 starts the actual lookup.
            case 6: // Track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 1: // Ringtone
                {
                    // Ringtone, notification and alarm share one flow: with write-settings access
                    // the storage permission is checked next, otherwise the settings screen is
                    // requested first and onActivityResult resumes the chain with the request code
                    // saved here.
                    if (showRingtoneOption) {
                        // Write settings permission is needed to set the ringtone.
                        if (canWriteSettings()) {
                            // Check the storage permission and then set the ringtone.
                            ensureStoragePermission(RINGTONE_STORAGE_PERMISSION, itemId);
                        }
                        else {
                            // We don't have permission to change the system settings, so ask the user for it.
                            writeSettingsPermission(RINGTONE_STORAGE_PERMISSION, itemId);
                        }
                    }
                }
                break;

            case 2: // Notification sound
                {
                    if (showNotificationOption) {
                        // Write settings permission is needed to set the ringtone.
                        if (canWriteSettings()) {
                            // Check the storage permission and then set the ringtone.
                            ensureStoragePermission(NOTIFICATION_STORAGE_PERMISSION, itemId);
                        }
                        else {
                            // We don't have permission to change the system settings, so ask the user for it.
                            writeSettingsPermission(NOTIFICATION_STORAGE_PERMISSION, itemId);
                        }
                    }
                }
                break;

            case 3: // Alarm sound
                {
                    if (showAlarmOption) {
                        // Write settings permission is needed to set the ringtone.
                        if (canWriteSettings()) {
                            // Check the storage permission and then set the ringtone.
                            ensureStoragePermission(ALARM_STORAGE_PERMISSION, itemId);
                        }
                        else {
                            // We don't have permission to change the system settings, so ask the user for it.
                            writeSettingsPermission(ALARM_STORAGE_PERMISSION, itemId);
                        }
                    }
                }
                break;

            // Builds a plain-text share message for the pressed row; when there is no playlist or
            // no item, no share intent is made and a matching error toast is shown.
            case 4: // Share
                {
                    if (showShareOption) {
                        Intent share = null;
                        String shareMessage = null;
                        int errorResId = -1;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                shareMessage = describeNowPlaying(selectedItem);
                                // Falls back to the app name when the description comes out empty.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                            }
                            else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorResId = R.string.error_no_playlist;
                        }

                        if (shareMessage != null) {
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                        else if (errorResId != -1) {
                            // Show the appropriate error message.
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download and play when ready: a PLAY intent for AudioService is wrapped in a
            // PendingIntent and handed to the cache service, which fires it once the file has been
            // downloaded.
            case 11: // Download and play when ready
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be cached; others
                        // are silently ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each call takes fresh request codes from RequestCodes.next(), so a
                            // new PendingIntent does not match and reuse an earlier one created
                            // with the same action and its old extras.
                            int requestId = RequestCodes.next();
                            Playlist queuePlaylist = playlist;
                            String title = audioItem.title;

                            Intent startPlaying = new Intent("com.mivorio.dev516441.app912874.audio.action.PLAY", null,
                                this, AudioService.class);
                            // Player type 3 is the same value this activity puts on all its
                            // intents and assigns to audioService.playerType.
                            startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", itemId);
                            startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                            if (queuePlaylist != null)
                                startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_ID",
                                        queuePlaylist.id);
                            // The manager's action prefix and, below, a load PendingIntent let the
                            // audio service fetch this playlist from the JSON file itself, since
                            // the activity may be gone when the download finishes.
                            startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252268_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.TITLE", title);
                            }

                            // Intent that lets the audio service load the playlist.
                            Intent loadIntent = Radio252268_PlaylistManager.createLoadIntent(this,
                                "Radio252268_playlist.json");
                            // The load intent gets its own request code for the same reason as the
                            // play intent.
                            startPlaying.putExtra("com.mivorio.dev516441.app912874.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Flags 0 means an existing matching PendingIntent would be reused,
                            // which the fresh request code above avoids.
                            PendingIntent autoplay = PendingIntent.getService(this,
                                requestId, startPlaying, 0);
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the pending play intent starts it.
                            if (autoplay != null) {
                                if (audioCache != null) {
                                    audioCache.startDownload(audioItem.uri, false, true, autoplay);
                                }
                                else {
                                    Intent download = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(download);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Plain download: same eligibility as above, but no play intent is attached.
            case 12: // Download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // An unbound cache is reached through a DOWNLOAD intent with AUTOPLAY
                            // false.
                            if (audioCache == null) {
                                Intent download = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false);
                                startService(download);
                            }
                            else {
                                audioCache.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with no binding the request is dropped.
            case 13: // Cancel download
                {
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the pressed track through playTrackAt.
            case 14:
            case 15: // Play the track
                {
                    playTrackAt(itemId);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause acts only when the service is playing this playlist and the pressed row is its
            // current track; any other row leaves the player alone.
            case 16: // Pause
                {
                    boolean isActiveTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
                    if (audioService != null && isActiveTrack) {
                        audioService.playerType = 3;
                        // Auto-start is turned off before the pause intent so the service does not
                        // restart playback by itself.
                        audioService.setAutoStart(false);

                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            case 17: // Stop
                {
                    boolean isActiveTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
                    if (audioService != null && isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            // Resets the saved listening position of a track to 0; the active track is stopped
            // first so the player does not keep going from the old position.
            case 18: // Reset the track's progress
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Only a bound cache service can store the new position, so without it nothing
                    // changes and the list is not redrawn.
                    boolean isActiveTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a position really changed, so rows can show
                    // the reset progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the cached file directly when the cache is bound, otherwise sends a DELETE
            // intent with the item's uri.
            case 19: // Delete the downloaded file
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.removeFile(audioItem.uri);
                        }
                        else {
                            Intent delete = new Intent("com.mivorio.dev516441.app912874.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * returns the saved playback mode, or if none was saved, the playlist's, or if it doesn't exist,
     * the service's, or if that doesn't exist, then a default mode is provided.
     * @return The ShuffleMode to use when the playlist is created.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        // A saved mode wins over every other source once the user has toggled shuffle; the stored
        // string is an enum name written by setShuffleMode, and Playlist.ShuffleMode.valueOf would
        // throw on any other text.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // With no saved value this gives null, which sends control to the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Handles the control strip: play, pause and stop become service intents; previous and next go
     * to the service only when it is playing this playlist and otherwise just move the local
     * cursor; shuffle and repeat toggle modes with a short toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play needs a bound service; before binding the button does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this activity's playlist first so the TRACK_INDEX extra refers
                // to this list.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or index 0 when no playlist exists.
                startIntent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (id == R.id.prev) {
            // Without the service on this playlist, prev and next only move the selection and
            // redraw the rows so the highlight follows; nothing is played.
            boolean playingThisList = isPlayingThisPlaylist();
            if (playingThisList) {
                Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
            else if (playlist != null) {
                // Uses the playlist's own previous() step rather than the service's prev action.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean playingThisList = isPlayingThisPlaylist();
            if (playingThisList) {
                Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
            else if (playlist != null) {
                // MANUAL tells the playlist the step came from the user rather than the end of a
                // track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = currentPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * sets the repeat mode for the service and the playlist, and saves it in the preferences.
     * @param repeatMode The new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // The new mode goes to the service, the playlist and the preferences, each step skipped if
        // its target is missing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name; commit writes synchronously before the toast is shown.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reloads the content ad into the same layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * sets the shuffle mode of this playlist and the service's playlist, and saves it in the preferences.
     * @param shuffleMode The new shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // Sets the mode on this playlist and also on whatever playlist the service holds, even if
        // that is a different list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // servicePlaylist stays null when no service is bound, so only this playlist and the
        // preferences change.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key currentPlaybackMode reads first, so the
                // choice outlives this activity.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Displays a toast with the specified text.
     * @param text The text to display.
     */
    private void showToast(String text) {
        // Keeps one Toast and changes its text, so rapid toggles replace the message instead of
        // queueing several toasts.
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
     * Cancels any info lookup with interruption and drops the item and the service reference;
     * unbinding and receiver removal were already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves scroll position and playlist state every time the activity leaves the foreground, not
     * only when it is finishing.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Ads are refreshed on restart only for the expandable playlist setup.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key for the first fully visible row in the per-activity preferences, written by
     * savePlaybackState and read by restoreScrollPosition.
     */
    private final static String PREF_LISTINDEX = "listIndex";

    /**
     * updates the progress bar and the current time while the player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time from the service, then posts itself again after 1000 ms
        // while the service reports playing; once playback stops, the chain of posts ends.
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time, while the same -1 still goes to
                    // setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar when it exists, otherwise on the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No progress bar to display.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * timer runnable object. Toggles the visibility of the "current time" text view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each blinker tick shows or hides the current-time view and flips blinkVisible, so the
        // time flashes while playback is paused; the tick rate comes from Blinker.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * After stopping the blinker the time view is forced visible, since the last tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the flashing used while paused; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero and "0:00".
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
     * Sets the "current time" text to the given string.
     *
     * @param time A string that represents the current time.
     */
    private void setTimeText(String time) {
        // Finds the time view on demand, so calls made before the controls are inflated simply do
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * playlist, play in every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A service playing a different playlist still shows the play button here.
        boolean showPlay = (isPlaying && isPlayingThisPlaylist()) ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPlay) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((showPlay) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tears down everything onStart set up, in this order: save the playlist, cancel the cache
     * sync, unbind both services, unregister the three receivers, drop cached views and stop
     * progress and blinking.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skips the save while the manager is already writing the file.
        if (playlistExpandable && !Radio252268_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelling here keeps the sync task from touching the cache after the cache binding is
        // released just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress is unbound too, because bindService was already called for
        // it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound comes from the bindService return value, so only a binding that was accepted
        // is undone.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is nulled after unregistering so onStart registers a fresh one next time.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next lookup find the current view objects.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlinking();
    }

    /**
     * updates the player UI to match the audio service state: the track title, the current time
     * and the play/pause buttons. Starts the progress ticker if the player is playing.
     */
    private void updatePlayerUi() {
        // Does nothing unless the service is playing this playlist; the title is set only when
        // titleView is null, which happens after onStop or playTrackAt cleared it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                // Then set the current time.
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Starts the once-per-second progress ticker only while playing, posted on the
                // time view if it exists.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * starts playing the track at the given position. If we're not yet bound to the audio service,
     * then we bind to it, otherwise we update the UI.
     * @param position
     */
    private void playTrackAt(int position) {
        // Marks the index current in the playlist even when playback cannot start, so the
        // selection still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so this must run after onCreate has set up the
        // recycler; a position without an item, or no service, starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play intent carries only the track index, because the playlist was handed to the
            // service object just before.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app912874.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so updatePlayerUi writes the new track's title.
            titleView = null;

            // When already bound the UI updates at once; otherwise the same play intent is used to
            // bind, and onServiceConnected updates the UI later.
            if (serviceBound) {
                updatePlayerUi();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Row taps start that row's track; a negative position is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 is the track info display and dialog 3 the "getting track info" progress; these
     * legacy managed dialogs are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // The view is inflated here once per dialog instance and kept in trackInfoView, where
            // onPrepareDialog and onSaveInstanceState find the fields and scroll view.
            case 2: // Track info
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so saved state no longer
                            // reopens the dialog after a rotation.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;

            // An indeterminate progress dialog; its content is fixed, while the lookup itself is
            // started from onPrepareDialog.
            case 3: // Getting track info
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the lookup and removes the dialog, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup;
                    // with no running task the handler does nothing.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                {
                    dialog = super.onCreateDialog(id);
                }
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                {
                    // Fills the dialog only while showingTrackInfo is set and the inflated view
                    // exists.
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView tv;
                        View heading;
                        View headingLine;

                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title;
                            // An empty or missing title shows the track_has_no_title text instead.
                            tv.setText(((title = infoTitle) != null && (title.length() > 0))
                                    ? title : getString(R.string.track_has_no_title));
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        headingLine = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section has a heading, a divider line and a text; all
                        // three become visible together when the value is non-empty and are all
                        // hidden otherwise.
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(infoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        headingLine = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(infoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        headingLine = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(infoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.GONE);
                            if (tv != null)
                            tv.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(infoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        headingLine = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(infoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The saved scroll offset is restored only when a description is
                                // shown, since that section is what makes the content scroll.
                                final ScrollView scrollView
                                        = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog has laid out
                                    // its content; scrolling earlier would be clamped to an
                                    // unmeasured view.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (headingLine != null)
                                headingLine.setVisibility(View.GONE);
                            if (tv != null)
                                tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for pendingItem: live streams use StreamInfoTask, asset files
            // AssetInfoTask and other files RemoteInfoTask; each path ends in filling the info
            // fields and replacing dialog 3 with dialog 2.
            case 3: // Getting track info
                {
                    // Copied into a final local so the callbacks below keep the item even after
                    // pendingItem is cleared.
                    final AudioItem selected = pendingItem;
                    if (selected != null) {
                        if (selected.type.isLiveStream()) {
                            // A stream whose URL failed last time skips the lookup and goes
                            // straight to empty info; any other URL is queried.
                            if (isNewBadHtml(selected.uri)) {
                                pendingItem = selected;
                                // Success shows the returned info; an error records the URL in
                                // lastBadHtml and shows the dialog with no stream metadata.
                                StreamInfoCallback callback = new StreamInfoCallback() {
                                    @Override
                                    public void onStreamInfo(ShoutcastInfo info) {
                                        showTrackInfo(selected, info);
                                    }

                                    @Override
                                    public void onError(String url) {
                                        lastBadHtml = url;
                                        showTrackInfo(selected, null);
                                    }
                                };
                                StreamInfoTask streamTask = new StreamInfoTask(callback);
                                infoTask = streamTask;
                                streamTask.execute(new String[]{selected.uri});
                            }
                            else {
                                // Empty info gives a dialog with the title and description only.
                                showTrackInfo(selected, ShoutcastInfo.empty());
                            }
                        }
                        else {
                            pendingItem = selected;
                            // File tracks show artist, album and year from the lookup; a null info
                            // turns them into empty strings, which hides those sections.
                            TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    removeDialog(3);
                                    infoTask = null;
                                    pendingItem = null;
                                    infoTitle = selected.title;
                                    infoArtist = (info != null) ? info.artist : "";
                                    infoAlbum = (info != null) ? info.album : "";
                                    infoYear = (info != null) ? info.year : "";
                                    // File tracks never fill the infoShoutcast section, so it
                                    // stays hidden for them.
                                    infoShoutcast = "";
                                    infoDescription = selected.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                            // Asset tracks are read through a file descriptor from the APK assets
                            // instead of a URL.
                            if (selected.isAsset()) {
                                // The audio file is in the assets, read it from there.
                                AssetInfoTask assetTask = new AssetInfoTask(callback);
                                infoTask = assetTask;
                                try {
                                    String filename = selected.uri;
                                    // Asset path is folder plus "/" plus uri; for uri "a.mp3" and
                                    // the default folder it becomes
                                    // "Radio252268/radio_playlist_19/a.mp3", and an empty folder
                                    // leaves the uri unchanged.
                                    String audioFolder = (playlist != null) ? playlist.folder : "Radio252268/radio_playlist_19";
                                    if (audioFolder != null && !"".equals(audioFolder)) {
                                        filename = audioFolder + "/" + filename;
                                    }
                                    // openFd runs here on the calling thread, so a missing asset
                                    // throws before any task starts.
                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                                } catch (IOException e) {
                                    // On failure the progress dialog is removed later on the UI
                                    // thread, a dialog with title and description only is shown,
                                    // and a toast reports that the track data could not be read.
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(selected, ShoutcastInfo.empty());

                                                Toast toast = Toast.makeText(
                                                    Radio252268.this,
                                                    R.string.audio_error_unable_to_read_track_data,
                                                    Toast.LENGTH_LONG
                                                );
                                                toast.show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Remote files are queried by their URI in the background.
                                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                                infoTask = remoteTask;
                                remoteTask.execute(new String[]{selected.uri});
                            }
                        }
                    }
                    else {
                        // With no pending item (for example after a cancelled lookup) the progress
                        // dialog is just removed, posted so it happens after the current show
                        // completes.
                        if (uiHandler != null) {
                            Runnable uiUpdater = new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            };
                            uiHandler.post(uiUpdater);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds the options menu from resources, then adjusts the share and refresh items to the
     * current flags before passing to the base class overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share becomes an always-visible action with its own icon when shareAsAction is set,
        // otherwise it is removed.
        if (shareAsAction) {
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
        // The refresh item is kept only when needRefresh is set, and its reference is stored so
        // showRefreshAction and hideRefreshAction can expand and collapse it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is shown now.
            if (progressWanted) {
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
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
     * reads the auto-play request, then gets a playlist by one of three paths: load through the
     * manager, build from resources, or wait for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252268_activity_title);

        // Inflate the music control view and fill with music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub at run time; if inflation yields no view
        // the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // No view was created, so make sure the stub is not displayed.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found after the stub has inflated, because they live inside the controls
        // layout.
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

        // Assumes the layout contains the recycler; fixed size means item changes do not resize
        // the list itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Read once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore the saved state, including any track info being shown or retrieved.
        boolean needTrackInfo = false;
        // Only a recreated activity has saved state; restoring it brings back open or pending info
        // dialogs and the refresh item state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info lookup was interrupted; needTrackInfo notes it so
            // the load below uses a cache age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives offset 0, which scrolls the info dialog to the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again right away if there was one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags decide whether the refresh item and its progress appear in
            // onCreateOptionsMenu.
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honours AutoPlayTrack; after recreation it stays -1, so rotating
            // the device does not restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch flagged fromNotification does not auto-play.
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true and later plays track 0, while a
        // notification launch or any recreation gives false.
        initialAutoPlay = (savedInstanceState == null && !isNotification);

        // When the manager is not loading already, this activity decides how to obtain the
        // playlist.
        if (!Radio252268_PlaylistManager.isLoading(this)) {
            // The resource arrays themselves decide whether the list needs expansion by the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252268_track_types,
                    R.array.Radio252268_track_files);
            // An expandable list is loaded by the manager, which answers with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED, and the refresh item is enabled.
            if (playlistExpandable) {
                needRefresh = true;
                long cacheMaxAgeMillis = 86400000;  // Set the file cache age to 1 day = 24 * 60 * 60 * 1000.
                // While a track info dialog is shown or pending, the load is sent a max age of 0
                // instead of one day.
                if (showingTrackInfo || needTrackInfo) {
                    cacheMaxAgeMillis = 0;
                }

                // Ask the playlist manager to load the playlist. It sends a broadcast with the result.
                Intent intentService = new Intent("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.action.LOAD",
                    null, this, Radio252268_PlaylistManager.class);
                intentService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.FILENAME",
                        "Radio252268_playlist.json");
                intentService.putExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        cacheMaxAgeMillis);
                // The result arrives as a broadcast handled by PlaylistManagerReceiver once
                // onStart has registered it.
                startService(intentService);
            }
            else {
                // Build the playlist from the track resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio252268/radio_playlist_19";
                // A plain list is built synchronously from the four resource arrays and shown
                // straight away.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio252268_track_files,
                        R.array.Radio252268_track_titles, R.array.Radio252268_track_descriptions,
                        R.array.Radio252268_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = currentPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                // The id is the class name, the value isSameAs comparisons will use to recognise
                // this list.
                playlist = playlistBuilder.build();

                // Set the Playlist to the Adapter.
                refreshPlaylistAdapter();
            }
        }
        else {
            // A load is already running, so no new one starts and its broadcast brings the list;
            // on a fresh launch the flags are recomputed, after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252268_track_types,
                        R.array.Radio252268_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is already trying to expand, then set the activity to show the progress
            // bar on the refresh action button.
            if (Radio252268_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows refresh progress until its broadcast arrives.
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in startRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor read the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Sets the primary toolbar colour, derives the secondary text colour from it, and tints the
     * play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int toolbarColorPrimary) {
        // -1 means take the theme's text colour; if the theme attribute does not resolve, the
        // previous primary colour is kept.
        if (toolbarColorPrimary == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.toolbarColorPrimary = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, resId));
            }
        } else {
            this.toolbarColorPrimary = toolbarColorPrimary;
        }

        // textColor starts as the primary and is replaced by the theme's secondary text colour
        // when the theme resolves.
        textColor = this.toolbarColorPrimary;
        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, resId), this.toolbarColorPrimary);
        }

        // Apply the color to selected view items.
        {
            {
                // SRC_IN keeps each icon's shape and replaces its colour with the toolbar colour.
                ImageView iv = (ImageView) findViewById(R.id.play);
                if (iv != null) {
                    iv.setColorFilter(this.toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
                }
            }
            {
                ImageView iv = (ImageView) findViewById(R.id.pause);
                if (iv != null) {
                    iv.setColorFilter(this.toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
                }
            }
            {
                TextView tv = (TextView) findViewById(R.id.track_title);
                if (tv != null) {
                    tv.setTextColor(this.toolbarColorPrimary);
                }
            }
            {
                TextView tv = (TextView) findViewById(R.id.time_current);
                if (tv != null) {
                    tv.setTextColor(this.toolbarColorPrimary);
                }
            }
            {
                ImageView iv = (ImageView) findViewById(R.id.stop);
                if (iv != null) {
                    iv.setColorFilter(this.toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * checks if the given string is not null and not equal to the last bad HTML.
     * @param html
     * @return true if html is not null and not equal to the bad HTML, and false otherwise
     */
    private boolean isNewBadHtml(String html) {
        String badHtml = lastBadHtml;
        // The volatile field is read once into a local so the null check and the comparison see
        // the same value.
        return (html != null && !html.equals(badHtml)) ? true : false;
    }

    /**
     * Clears the task state at once, then posts the dialog change to uiHandler so it runs on the
     * main thread even when a task callback calls it from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            Runnable uiUpdater = new Runnable() {
                public void run() {
                    // Remove the dialog showing the wheel and status message.
                    removeDialog(3);

                    String metadata;
                    String title;
                    // Lines are joined with the platform line separator.
                    String line = System.getProperty("line.separator");
                    // Check for the metadata and if it is, show it on a TrackInfo dialog.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // With metadata, a non-empty song title goes under the track title after a
                        // blank line; for example "Station" and "Song" give "Station", an empty
                        // line, then "Song".
                        String shoutcastTitle = info.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            title = item.title + line + line + shoutcastTitle;
                        }
                        else {
                            title = item.title;
                        }

                        StringBuilder metadataText = new StringBuilder();
                        // A non-zero status counts as online; the following lines list current and
                        // unique listeners, peak, maximum and bitrate from the info object.
                        metadataText.append(getString((info.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        metadataText.append(line);
                        metadataText.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        metadataText.append(line);
                        metadataText.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        metadataText.append(line);
                        metadataText.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        metadataText.append(line);
                        metadataText.append(getString(R.string.metadata_bitrate, info.bitrate));

                        metadata = metadataText.toString();
                    }
                    else {
                        title  = item.title;
                        metadata = "";
                    }

                    // Stream info has no artist, album or year, so those are emptied and their
                    // sections hide in dialog 2.
                    infoTitle = title;
                    infoShoutcast = metadata;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            };
            uiHandler.post(uiUpdater);
        }
    }

    /**
     * Shows a yes/no dialog; the same click listener receives both buttons and tells them apart by
     * the which value.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(text);
        // Only BUTTON_POSITIVE proceeds in the listeners passed here; every other button falls to
        // their default branch, which clears the pending request.
        alertBuilder.setPositiveButton(android.R.string.yes, okListener);
        alertBuilder.setNegativeButton(android.R.string.no, okListener);
        alertBuilder.setOnCancelListener(onCancel);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 select ringtone, notification or alarm and travel through both
     * permission paths; 50 marks the return from the write-settings screen.
     */
    private static final int RINGTONE_STORAGE_PERMISSION = 1;
    private static final int NOTIFICATION_STORAGE_PERMISSION = 2;
    private static final int ALARM_STORAGE_PERMISSION = 3;
    private static final int STORAGE_WRITE_PERMISSION_SETTINGS = 50;

    /**
     * Records the request before asking, because the answer comes back later through
     * onActivityResult while only these fields remember which sound and track were meant.
     */
    private void writeSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes opens the system write-settings screen for this package; no or cancel
                    // clears the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open for this app rather
                            // than as a general list.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app912874"));
                            startActivityForResult(writeSettingsIntent, STORAGE_WRITE_PERMISSION_SETTINGS);
                        }
                        break;

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android 6.0 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            // In pre-marshmallow systems, we can happily write to the settings.
            return true;
        }
    }

    /**
     * Records the request, then either acts at once when storage access is granted, or asks for it
     * (after an explanation dialog when the system wants one) and lets onRequestPermissionsResult
     * finish.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted: the rationale path and the direct path both return here, and the pending
        // fields stay set for the permission callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user first sees why the permission is needed; only Yes
            // leads to the system prompt, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Let the user know why we require storage permissions.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Let the system display the permission request dialog.
                                    ActivityCompat.requestPermissions(Radio252268.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        }, pendingRequestCode);
                                }
                                break;

                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // Let the system display the permission request dialog.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                requestCode);
            return;
        }

        // Permission already granted.
        switch (requestCode) {
            // Example: ringtone for track 4 with storage already granted calls
            // setRingtoneFromItem(4, TYPE_RINGTONE) at once.
            case RINGTONE_STORAGE_PERMISSION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_STORAGE_PERMISSION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_STORAGE_PERMISSION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after a direct run, because the other paths still need the fields.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen returns no grant result, so the permission is checked again instead of
     * reading resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == STORAGE_WRITE_PERMISSION_SETTINGS) {
            // True also covers systems that never showed a prompt.
            if (canWriteSettings()) {
                // We were either granted permission, or the system didn't ask for it (e.g. pre-M).
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both fields must still be set, since a cancelled dialog may have cleared
                    // them.
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Still no access, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including this one, still goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage request started by ensureStoragePermission, using pendingTrackIndex for
     * the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // An empty results array means the request was cancelled, which counts as a denial.
        switch (requestCode) {
            case RINGTONE_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code alone picks the sound type, matching the mapping in
                    // ensureStoragePermission.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_STORAGE_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_STORAGE_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes belong to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles refresh, shuffle, repeat, share and stop menu items; any item not marked handled
     * here also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll and player state before expanding, since the expanded list
            // replaces the current one.
            case R.id.refresh:
                {
                    savePlaybackState();
                    startPlaylistManager();

                    buildEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    retVal = true;
                }
                break;

            // The shuffle items leave retVal false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
            }
            break;

            // Prefers what the service is playing, on any playlist; otherwise describes this
            // playlist's current item; if both give nothing, says the user is listening to the
            // app.
            case R.id.share: {
                // Create the text message with a string
                Intent share = null;
                // Starts empty so the length check below can pick the fallback.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingItem = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as if it were a title.
                    if (playingItem != null && playingItem.length() > 0
                            && !playingItem.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, playingItem);
                    }
                    // Remote items add their URL after a space so the recipient can open the
                    // stream.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    // A current index of -1 means nothing is selected, leaving the message empty.
                    int selIndex = playlist.getCurrentIndex();
                    if (selIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareMessage = describeNowPlaying(audioItem);
                    }
                }
                // The fallback uses the app name and accent colour from AppInfo.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(share);
                retVal = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                retVal = true;
            }
            break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Formats an item as title with artist, album and year in brackets, then wraps it in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            // Titled items use the bracket format; untitled items show their uri; a null item or
            // one with neither gives an empty description inside the wrapper.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each extra counts only when non-null and non-empty, and present ones are joined
                // by ", ".
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasMore = (hasArtist || hasAlbum || hasYear);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with no artist, album or year it is just "Song".
                if (hasMore) {
                    nowPlaying = audioItem.title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = audioItem.title;
                }
                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No title, so show the filename or url.
                nowPlaying = audioItem.uri;
            }
        }

        // The wrapper is always applied, so even an empty description comes back formatted.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item the request is
     * kept in progressWanted.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        }
        else {
            // Once the refresh button is inflated, this flag is checked.
            progressWanted = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears the pending request, so a menu
     * built later shows no progress either.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Saves the info dialog state, the pending lookup and the refresh flags; onCreate reads the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when present, so a missing key means no lookup was
        // running.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // Saved under the key "LastBad7Html", which onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        // Save state so we can restore the progress bar and refresh action.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        // needRefresh and playlistExpandable are restored so a recreated activity keeps the
        // refresh item without recomputing.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * returns true if the audio service's playlist is the same as the playlist shown on this view.
     * @return
     */
    private boolean isPlayingThisPlaylist() {
        // The service and this activity count as on the same playlist only when both exist and
        // isSameAs matches.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) ? true : false;
    }

    /**
     * Copies the current track and playback state of the audio service's playlist to the given
     * playlist, then hands the playlist to the audio service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over without index matching.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the activity's current list, index matching is
                // skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it; the method returns without
                    // handing over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the new list holds the same item there;
                    // otherwise searches for the service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Searches by item first, then by uri; for example, a current item at
                            // index 3 that moved to 5 in the new list is found at 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show what is
                // really playing.
                newPlaylist.state = audioService.getState();
            }
            // This hand-over also happens when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * restores the scroll position of the recycler view from the activity's preferences.
     * If the key doesn't exist, then position 0 is used.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to row 0.
            int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Opens the prefsFilename file privately; the modes live there, the scroll position in the
     * per-activity file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
    }

    /**
     * Saves the scroll position of the recycler view, the playlist's player state and the
     * currently selected track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, position);
                    if (playlist != null) {
                        // Also saves the playlist's state name and current index; playlist.state
                        // is assumed non-null here.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound cache, a non-empty name and a file at the cache's path for it.
     */
    private boolean cachedFileExists(String filename) {
        return audioCache != null && filename != null && filename.length() > 0
                && new File(audioCache.getFilePath(filename)).exists();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; serviceBinding stays true until
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app912874.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a refused binding is retried on the next
        // start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioReceiver == null) {
            // Register the broadcast receiver to get updates from the service.
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // These receivers are local broadcasts, so only senders inside this app reach
                // them.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register the broadcast receiver that gets updates from the SetRingtoneService service.
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev516441.app912874.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app912874.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register the broadcast receiver that gets updates from the playlist manager service.
            IntentFilter intentFilter
                = new IntentFilter("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the binding completes on a fresh start, so it only updates anything when the
        // service is already set.
        updatePlayerUi();
    }

    /**
     * Brings the cache records of the playlist's tracks in line with the cached files and the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Brings cache records for every track in line with the cached files and the player, then
         * redraws the list if anything changed; it reads the activity's fields through owner,
         * which must be set before execute.
         */
        Radio252268 owner;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            Playlist playlist = owner.playlist;
            boolean found = false;

            // Needs a playlist and a bound cache; otherwise it reports no change.
            if (playlist != null && owner.audioCache != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = owner.audioService;
                if (audioService != null) {
                    // isCurrentItem only counts when the service is on this playlist. Otherwise the
                    // player's item is swapped for AudioItem.empty().
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), so no track here matches as current.
                    AudioItem currentPlayerItem = (isCurrentPlaylist)
                        ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Stops early when cancelled, so onStop does not wait for the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentPlayerItem);

                            // Only tracks the cache already knows get their records adjusted.
                            if (owner.audioCache.isCached(url)) {
                                CacheItem cacheInfo = owner.audioCache.getCacheItem(url);
                                if (cacheInfo.locked) {
                                    // Unpin the item if its file no longer exists.
                                    if (!(cachingEnabled && owner.cachedFileExists(cacheInfo.fileName))) {
                                        // A locked (pinned) entry is unlocked when caching is off
                                        // or its file is gone.
                                        owner.audioCache.setItemLocked(url, false);
                                        found = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unlocked DOWNLOADED entry is locked if caching is on and
                                    // the file exists, otherwise reset to NONE.
                                    if (cachingEnabled && owner.cachedFileExists(cacheInfo.fileName)) {
                                        owner.audioCache.setItemLocked(url, true);
                                    }
                                    else {
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }

                                // A QUEUED entry starts downloading when auto-download is on and
                                // the item is a downloadable non-stream.
                                CacheItem.CacheState curState = cacheInfo.state;
                                if (autoDownload
                                    && curState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCache.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((curState == CacheItem.CacheState.PLAYING
                                    || curState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A track marked PLAYING or STREAMING that the player is not
                                    // on is set to STOPPED.
                                    owner.audioCache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The service is using this track, so set the cache state to
                                // streaming/playing/paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    found = true;
                                }
                                else if (audioService.isPaused()) {
                                    owner.audioCache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the lock and DOWNLOADED checks run, since there is no
                    // player state to copy.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCache.isCached(url)) {
                                CacheItem cacheItem = owner.audioCache.getCacheItem(url);
                                if (cacheItem.locked) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCache.setItemLocked(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCache.setItemLocked(url, true);
                                    }
                                    else {
                                        owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCache = owner.audioCache;
            }

            // found is true when any record changed, which makes onPostExecute redraw the list.
            return found;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean found = (Boolean) result;
            // The list is redrawn only when the pass finished and changed something.
            if (!isCancelled() && found) {
                RecyclerView recycler = owner.recycler;
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gets the AudioService instance through the binder's serviceRef, then updates the UI, lines
     * up the two playlists and tries the auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Shows the current state right away, and blinks the time if playback is paused on
            // this playlist.
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the playlist has been created, hand it to the audio service and autoplay if that's
            // the correct behaviour.
            if (playlist != null && audioService != null) {
                // A service with a non-empty playlist keeps it; if it is this list, the activity
                // adopts the service's object so both share one current index and state.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // There's an active playlist in the audio service, so sync the two.
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Same priority and stopped-or-paused check as refreshPlaylistAdapter: an explicit
                // track first, then track 0 on a fresh launch. Both flags are cleared afterwards.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as refreshPlaylistAdapter: an explicit track first, then track 0 on a
                // fresh launch, each only when the service is stopped or paused elsewhere.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                } else {
                    if (initialAutoPlay) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        initialAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheBound is set again here, since it is also cleared when the service disconnects.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches to the shared "audio_cache.dat" file and merges this activity's
            // "Radio252268_cache.dat" into it before the sync reads any records.
            audioCache.changeCurrentFile("audio_cache.dat");
            audioCache.loadAndMergeFile("Radio252268_cache.dat");
            // A new sync task starts on every connection.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio252268.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the current one, a failed
     * load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when the service has no playlist
                // or the one being replaced.
                boolean serviceIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                            ? true : false;
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                // The new list is read from the manager's static slot, not from the intent.
                Playlist newPlaylist = Radio252268_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF and shuffle comes from currentPlaybackMode, so the
                    // user's saved shuffle choice still applies.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lines up the index and state with the service, then shows the list and
                    // auto-plays if asked.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The loaded list is saved back to the file.
                    savePlaylistToFile();

                    // Hand the playlist to the audio service.
                    if (serviceIsPlaying) {
                        // A service playing another list is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so try expanding it.
                startPlaylistManager();
            }
            else if ("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list goes through the same steps as a loaded one but is not saved
                // here, because the EXPAND request asked the manager to save it; the refresh
                // progress then stops.
                boolean serviceIsPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        ? true : false;
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                Playlist newPlaylist = Radio252268_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Hand the playlist to the audio service.
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress on the refresh action.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app912874.Radio252268.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; valueOf throws on any other text. Only
                // ERROR_EXPANDING changes the UI.
                String error = intent.getStringExtra("com.mivorio.dev516441.app912874.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            // Stop the progress on the refresh action.
                            hideRefreshAction();
                        }
                        break;

                        default:
                        {
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Updates the controls from audio service broadcasts, but only while the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so this screen does not show that
            // list's state.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev516441.app912874.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app912874.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(status);

                switch (newState) {
                    // Preparing shows the title and pause button and resets the time to "0:00".
                    case Preparing: {
                        // The player is preparing to start playback.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    // Stopped resets progress, shows play, and clears the title unless it is
                    // already the no_track text.
                    case Stopped: {
                        // The player is fully stopped, and is waiting for the user to press play.
                        resetProgress();
                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                    }
                    break;

                    case Playing: {
                        // The player is playing back audio, so update the UI.
                        updatePlayerUi();

                        updatePlayButtons(true);

                        // Stop the current time clock from blinking, and then display it.
                        stopBlinking();
                    }
                    break;

                    // Paused shows play and starts the flashing time.
                    case Paused: {
                        // The player is paused, and is waiting for the user to press play.
                        updatePlayButtons(false);

                        // Start the current time clock flashing.
                        startBlinking();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app912874.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position changed, so the progress bar needs to be updated.
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int estimatedPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(estimatedPosition);
                    setTimeText(TimeFormatter.format(estimatedPosition));
                } else {
                    int estimatedPosition = intent.getIntExtra("com.mivorio.dev516441.app912874.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(estimatedPosition));
                }
            } else if ("com.mivorio.dev516441.app912874.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The player's now playing text has changed.
                String title = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text while the service is stopped becomes
                // "" when a title other than no_track is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setStatusText(title);
            } else if ("com.mivorio.dev516441.app912874.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app912874.broadcast.ERROR".equals(action)) {
                // An error occurred while trying to play the track.
                String error = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                // Player errors replace the title with the message.
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
