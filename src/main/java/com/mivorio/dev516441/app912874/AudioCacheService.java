/*
 * Keeps one in-memory cache of audio items current, tied to a cache file name, and drives separate
 * worker services by intent: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader
 * handle cache files, and AudioCacheUpdater records downloads that finished for a cache file that
 * is no longer current. Their results come back as local broadcasts to four inner receivers, which
 * update item states and re-announce events under the AudioCache broadcast actions. Shared state
 * includes the static caches registry keyed by file name, the current cache and file name, the set
 * of pending URIs, and a download counter that keeps the service in the foreground. A status
 * change stamps lastChangeTime and a finished save sets lastSaveTime, so comparing the two decides
 * whether a save is due. onCreate has to run before anything else, because it creates the
 * broadcast manager and registers the receivers that every path relies on.
 */
package com.mivorio.dev516441.app912874;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveLoader {
    /**
     * Static registry shared by every instance, keyed by cache file name. startSave puts the cache
     * here before starting the saver with only the file name, so the saver has to find the cache
     * under that name. The map stays null until the first registration, and getCache returns null
     * until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Turns the outcome of a file deletion reported by a cache into a DELETED broadcast on
     * success, or into an ERROR broadcast whose message names the path. The listener is attached
     * to each cache that becomes current.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built at field initialisation with the same capacity that getDefaultCacheSize returns, but
     * without a status listener; onCreate attaches that. onDestroy sets this field to null, which
     * is why the public methods check it before use.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);
    private NotificationManager notificationManager;

    /**
     * Created lazily and then reused, so progress updates and each new download keep changing the
     * one notification that carries the audio_download_notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private ActiveLoader.StatusListener externalListener;
    /**
     * An empty string means no cache file has been chosen yet. changeCurrentFile treats that case
     * as a signal to merge the items gathered so far into the first file it selects.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSave refuses a second save of the same name, and the saver
     * receiver only reacts to broadcasts for this name before resetting it to an empty string.
     */
    private String savingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight. loadCache skips a repeat request for it, and the loader receiver
     * ignores CANCELLED, ERROR and FILE_NOT_FOUND broadcasts for any other name.
     */
    private String loadingFileName;
    /**
     * When it is non-empty, the saver receiver starts a load of this file once the running save
     * ends, whether that save succeeds, is cancelled or fails. The field is then cleared.
     */
    private String nextFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once per foreground start in startForegroundNotification and decremented once
     * per ended download. It is clamped at zero, and reaching zero triggers a save if the cache
     * changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs whose downloads are in flight. The field is set to null whenever the set empties and is
     * rebuilt by addPendingDownload, so every reader has to go through isPending or check for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to each cache that becomes current. Each item state change passes through here,
     * which makes isModified true until a save that starts afterwards completes.
     */
    private ActiveLoader.StatusListener statusListener = new ActiveLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev516441.app912874.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILE", fromUri);
            // Local broadcast only, so receivers have to be registered with the same
            // LocalBroadcastManager to see STATUS_CHANGE.
            broadcastManager.sendBroadcast(broadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the counter, even when the service is already in the foreground.
     * startForeground with the same id only replaces the notification, so one foreground state
     * covers several downloads, and each of them must later be matched by exactly one decrement.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty file name is ignored. A null cache removes the entry for that name, so
     * registerCache("a", null) drops "a" from the registry. Because the registry is a
     * ConcurrentHashMap, it can be read from the worker services while this service writes to it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Stores a flag named "notfound_" plus the file name as true in the private AudioCacheService
     * preferences. loadAndMergeFile reads that flag and never again asks to merge a flagged file.
     * apply() writes the flag asynchronously, but later reads in this process already see the new
     * value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean(
                            "notfound_" + fileName,
                            true
                    );
                    spe.apply();
                }
            }
        }
    }

    /**
     * Skips the request when this file is already being saved, so two quick requests start only
     * one saver. The cache is registered first so the saver can find it by name. Before Android O
     * the saver is started as a plain service; from O on it is started as a foreground service.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                startService(intent);
            } else {
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When no cache is registered under the name, a fresh empty cache is created, registered and
     * made current, and an asynchronous load is started; mergeBeforeLoad is not used in that case.
     * When a cache is registered, the service's listeners are reattached to it, and if requested
     * merge is called on it with the old current cache as the argument before it replaces that
     * cache.
     */
    private void selectFile(String fileName, boolean mergeBeforeLoad) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergeBeforeLoad && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    private void saveIfChanged() {
        if (isModified()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Three cases follow, using the current file name cur and the new name new. If new equals cur,
     * nothing happens. If cur is non-empty, the old cache is registered and saved under cur, and
     * then new is selected without a merge. If cur is empty, new is selected with a merge, so
     * items gathered before any file was chosen carry over into it. A null fileName throws,
     * because length() is called on it first.
     */
    public final void changeCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        registerCache(currentFileName, currentCache);
                        saveCache(currentFileName);
                    } else {
                        selectFile(fileName, true);
                        return;
                    }
                }
            }
            // Reached after the old file's save has started, and also when no current cache
            // exists, for example after onDestroy.
            selectFile(fileName, false);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Compares timestamps rather than using a flag. With lastChangeTime 5000 and lastSaveTime 3000
     * the cache counts as modified; after a save that started at 6000 completes, lastSaveTime
     * becomes 6000 and the result is false until the next status change.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", which onCreate creates on Android O and later. The builder is
     * ongoing and alerts only once, so repeated progress updates do not make a sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current cache, whatever name it is given. A SAVE_CACHE command carrying
     * another file name therefore writes the current items under that name.
     */
    private void saveCache(String fileName) {
        startSave(fileName, currentCache);
    }

    /**
     * The set is lazily recreated after endDownload has cleared it to null. Adding a URI that is
     * already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Skips the request when the same file is already loading. If the file was queued as
     * nextFileName, the queue entry is cleared so the saver receiver does not load it a second
     * time. Unlike saves, loads are always started with plain startService.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, state);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Passes the locked flag to the cache as its downloaded flag.
     */
    public final void setItemLocked(String fromUri, boolean locked) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, locked);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file already exists on disk (the item
     * is set to READY and ALREADY_IN_CACHE is broadcast), or when a download has been started. It
     * returns false when there is no current cache, when the URI is null or empty, or when caching
     * is disabled. overwrite only decides whether the on-disk check runs.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.hasFile(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // The item is marked QUEUED first. Then the cache directory is created if it is
            // missing, and a target path is generated and stored on the item. The downloader
            // receives the stored path back from getFilePath.
            if (CacheSettings.isCacheEnabled()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(currentCache.getCacheDir()).mkdirs();
                String toPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
                download.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", currentCache.getFilePath(fromUri));
                download.putExtra("com.mivorio.dev516441.app912874.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to. FileDownloaderReceiver
                // compares this tag with currentFileName to decide whether the result updates the
                // current cache or is passed to AudioCacheUpdater.
                download.putExtra("com.mivorio.dev516441.app912874.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.mivorio.dev516441.app912874.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.mivorio.dev516441.app912874.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                download.putStringArrayListExtra("com.mivorio.dev516441.app912874.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The foreground notification and the counter increment come before startService,
                // and the URI is added to the pending set only afterwards. Each true return from
                // this branch therefore adds one to the counter, and endDownload later has to
                // remove it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(download);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string after onDestroy has cleared the cache.
     */
    public final String getCurrentCacheDir() {
        return currentCache != null ? currentCache.getCacheDir() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that carry no text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Nothing happens for the current file or for a file already flagged as not found. Otherwise
     * the loader is started with MERGE_AND_DELETE set, and its reply is handled in the merge
     * branch of AudioCacheLoaderReceiver. A null name throws at the first length() call, before
     * the later null check is reached.
     */
    public final void loadAndMergeFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev516441.app912874.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Books the end of a download, whatever its outcome: the URI leaves pendingDownloads, and a
     * download that was counted lowers the counter. For the current file it counts even if the URI
     * was not in pendingDownloads. The last one to end saves a changed cache and leaves the
     * foreground.
     */
    private void endDownload(String fromUri, boolean isCurrent) {
        // Counted has to be worked out before the entry is removed, because isPending is false
        // once it is gone.
        boolean counted = isCurrent || isPending(fromUri);
        // The pending set goes back to null when its last URI is removed, which keeps isPending
        // false until the next download is added.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
        if (counted) {
            activeDownloads--;
            // With two downloads started, the counter is 2. The first end leaves it at 1 and keeps
            // the notification; the second brings it to 0, saves a changed cache and calls
            // stopForeground(true), which also removes the notification. The clamp keeps extra
            // ends from driving the counter below zero.
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * False when the set is null or the URI is null, so callers need no separate checks.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) &&
                (fromUri != null) &&
                (pendingDownloads.contains(fromUri));
    }

    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader is only asked to
     * cancel; the item's state and the counter change later, when its CANCELLED broadcast reaches
     * FileDownloaderReceiver and endDownload runs.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.mivorio.dev516441.app912874.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
                cancel.putExtra("com.mivorio.dev516441.app912874.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.dev516441.app912874.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false when caching is disabled or the item has no file record. It returns true
     * otherwise, even when the stored path is empty or the asynchronous delete later fails, so
     * true only means the request was accepted.
     */
    public final boolean removeFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!CacheSettings.isCacheEnabled()) {
                return false;
            } else if (currentCache.hasFile(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The cache is held in a final local, so the callback updates the cache
                        // that was current when the delete started.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(
                                new FileDeleteTask.ResultCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            // The cache is taken when the delete starts, so a file
                                            // switch in between leaves the newer cache untouched.
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }
                        ).execute(filePath);
                    } else {
                        // When the file is already gone from disk, the item is reset at once and
                        // no DELETED broadcast is sent.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This and the lookups below return false or an empty string after onDestroy has set the
     * current cache to null.
     */
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasFile(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileUrl(String filePath) {
        if (currentCache != null) {
            return currentCache.getFileUrl(filePath);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder wrapping this instance, so bound clients call the public
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing cache or the AudioCacheMap.EMPTY instance with a fresh one, so the
        // status listener is never attached to the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev516441.app912874.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev516441.app912874.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app912874.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Save and load guards start cleared when their receivers register, so the first
                // request is not mistaken for a repeat.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(name);
            }
        } else if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            loadCache(name);
        } else if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev516441.app912874.AudioCache.action.DELETE")) {
            removeFile(intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater. SAVED fires the autoplay PendingIntent when one was
     * requested and always broadcasts DOWNLOADED. When the key is still pending, SAVED, CANCELLED
     * and ERROR also repeat the bookkeeping of endDownload: they remove the key from the pending
     * set, lower the counter, and at zero save a changed cache and leave the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the SAVED handling
                                // still finishes.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the download was tagged with the current cache file name. An event
     * for another file still updates the current cache if that cache contains the URI, so a
     * download shared by both caches is not lost.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            String fromUri, toPath;
            if ("com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Records the URI as pending even if it was not started through startDownload,
                    // so isPending reports it and a later repeat request returns early.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app912874.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // Runs whether or not the item matched the current cache, so the counter and
                    // the pending set are settled for every finished download.
                    endDownload(fromUri, isCurrent);
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT, and the file name, KEY and PATH are then set
                            // explicitly. From Android O on the updater is started as a foreground
                            // service.
                            Intent updater = new Intent("com.mivorio.dev516441.app912874.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.mivorio.dev516441.app912874.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updater.putExtra("com.mivorio.dev516441.app912874.extra.KEY", fromUri);
                            updater.putExtra("com.mivorio.dev516441.app912874.extra.PATH", toPath);
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                startService(updater);
                            } else {
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev516441.app912874.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev516441.app912874.extra.TOTAL_BYTES", 0);
                        toPath = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.TO_PATH");
                        // Show only the file name part of the target path
                        String filePath = "";
                        if (toPath != null) {
                            filePath = toPath;
                            // Falls back to a backslash only when the path contains no '/'. For
                            // example, "/data/cache/a1.mp3" becomes "a1.mp3", and a path with no
                            // separator is shown whole.
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) {
                                index = filePath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filePath = filePath.substring(index + 1);
                            }
                        }
                        // The long byte counts are cast to int for the notification's progress
                        // bar. Updating with notify on the same id leaves the foreground state and
                        // the counter unchanged.
                        Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int)max, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        // Only the item state changes here; the cancelled file is left in place.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    endDownload(fromUri, isCurrent);
                }
            } else if ("com.mivorio.dev516441.app912874.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty message goes out in the FILE extra of an ERROR broadcast;
                        // without one, the plain broadcastError form is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    endDownload(fromUri, isCurrent);
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader in two modes. With MERGE_AND_DELETE set, a file loaded
     * by loadAndMergeFile is merged and then retired. Without it, the reply finishes the ordinary
     * load tracked by loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Nothing happens unless a cache is registered under the loaded name.
                            // The merged cache is then registered under the current file name, so
                            // the current name now maps to the combined items.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != currentCache) && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // Deletes the merged file from the app's private files directory;
                                // the result is ignored. The not-found flag and the removal from
                                // the registry make sure the file is never merged again. Stamping
                                // lastChangeTime makes the next saveIfChanged write the merged
                                // contents.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Only a reply for the current file is applied. selectFile is called with
                        // merge set, so items added to the placeholder cache while the load ran
                        // are merged into the loaded cache. Replies for a file the user has since
                        // left are ignored.
                        selectFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                // When a merge source file is missing, the flag is set so loadAndMergeFile stops
                // asking for it. A missing file for an ordinary load is reported as an error
                // instead.
                if (intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                // Errors during a merge load are not reported; only errors on the tracked ordinary
                // load are broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver for the save tracked by savingFileName. Each outcome
     * clears that guard and then starts any queued nextFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is the time the save started, so status changes made while the
                    // save was running still count as modified afterwards.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev516441.app912874.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Cancelled and failed saves leave lastSaveTime unchanged, so isModified stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
}
