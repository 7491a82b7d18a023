package com.mivorio.dev516441.app912874;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Playback service that the station screens bind and start. It plays the tracks of one playlist
 * with a MediaPlayer, follows the playlist's repeat and shuffle modes, and reports its state through
 * local broadcasts and a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev516441.app912874.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager loaded last, so a PLAY for a list this service doesn't hold can adopt it. */
    private static volatile Playlist loadedPlaylist;

    /** The player type of the last request; sent back with every state change. */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /** True while a PLAY waits for its playlist to load; a playlist handed over by a screen clears it. */
    private boolean autoStart;
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;

    /** Called by the playlist managers on their worker thread when a saved playlist is read. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by the playlist managers with the list they expanded, which a newer list replaces. */
    public static void onPlaylistExpanded(Playlist source) {
        if (loadedPlaylist == source) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
                loadAndPlay(intent, id, index, title);
            } else {
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && (playlist != null)) {
            if (ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sends the playlist manager's load intent that came with the PLAY and plays the track once the
     * manager broadcasts that it loaded the playlist with this id.
     */
    private void loadAndPlay(Intent intent, final String id, final int index, final String title) {
        String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        autoStart = true;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = loadedPlaylist;
                if (autoStart && result.getAction().endsWith("PLAYLIST_LOADED") && (loaded != null) && id.equals(loaded.id)) {
                    autoStart = false;
                    playlist = loaded;
                    play(index, title);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            autoStart = false;
            stopPlayback();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Plays the track at index, or at the current index when index is not valid. A track whose title
     * differs from the given one is looked up by title. The track this service has paused resumes.
     */
    private void play(int index, String title) {
        if ((playlist == null) || (playlist.size() == 0)) {
            stopPlayback();
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if ((title != null) && !title.equals(playlist.getItem(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if ((state == PlaybackState.Paused) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            sendPosition();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String cachedFile = cachedFile(currentItem);
        streaming = !currentItem.isAsset() && (cachedFile == null);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd((folder == null) || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(fd);
                    } else {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    fd.close();
                }
            } else {
                // A downloaded file plays from the cache; other remote files and live streams play
                // by URL. Both prepare in the background.
                player.setDataSource((cachedFile != null) ? cachedFile : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** The file the download cache holds for the item, or null. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = (cache != null) ? cache.getItem(item.uri) : CacheItem.empty();
        return (cached.locked && new File(cached.fileName).exists()) ? cached.fileName : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        sendPosition();
    }

    /** The playlist decides what follows by its repeat and shuffle modes; without a next track playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /** Stops, then reports the error: the screens clear the title on Stopped and show the message after. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem.title;
        stopPlayback();
        sendError(getString(R.string.error_playing_track, title));
        return true;
    }

    /** Stops and releases the player; the current index stays, and the next PLAY starts the track at 0. */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (loadReceiver == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState value) {
        state = value;
        if (playlist != null) {
            playlist.state = value;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", value.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if ((value == PlaybackState.Preparing) || (value == PlaybackState.Playing)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(value == PlaybackState.Stopped);
        }
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The playlist id is its screen's class name; the screen keeps the current playback when
        // opened from here.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void sendPosition() {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    private void sendError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playlist itself, not a copy, so screens share its current index. May be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist for the next PLAY without touching the track that plays now. */
    public void setPlaylist(Playlist value) {
        playlist = value;
    }

    /** Called with false when a screen hands over its playlist: a PLAY still waiting for its list won't start. */
    public void setAutoStart(boolean value) {
        autoStart = value;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded in the player. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** True while the track plays from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track's title, or "" with no track. */
    public String getNowPlayingText() {
        return (hasTrack() && (currentItem.title != null)) ? currentItem.title : "";
    }

    /** The position in ms, or -1 while there is none. */
    public int getPosition() {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }
}
